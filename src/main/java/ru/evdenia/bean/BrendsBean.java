/*
 * ORMLite row for one fuel station brand, with id as the primary key and a stored selection flag.
 * The public DB_ constants are the same strings used in the @DatabaseField annotations, so queries
 * built from them match the schema.
 */
package ru.evdenia.bean;

import com.j256.ormlite.field.DatabaseField;

/** Класс Бренд АЗС, используется для хранения брендов и выбора их в фильтре */
public class BrendsBean {

    public static final String DB_ID = "id";
    public static final String DB_NAME = "name";
    /**
     * The column name differs from the field name. Tables use the column name, so changing this
     * constant changes the schema.
     */
    public static final String DB_SELECTED = "isSelected";

    // Идентификатор бренда с сервера
    @DatabaseField(columnName = DB_ID, id = true)
    private String id;
    // Название бренда, совпадает с полем brand у АЗС
    @DatabaseField(columnName = DB_NAME)
    private String name;
    // Выбран ли бренд в фильтре
    @DatabaseField(columnName = DB_SELECTED)
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
