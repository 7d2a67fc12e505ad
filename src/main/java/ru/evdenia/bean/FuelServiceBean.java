/*
 * Id and name pair for one fuel kind. The public no-argument constructor and the setters let it be
 * filled field by field, and default Java serialization writes both fields.
 */
package ru.evdenia.bean;

import java.io.Serializable;

/**
 * Вид топлива на АЗС (элемент списка в AZSBean и FavoriteBean).
 * Списки хранятся в базе одним сериализованным полем, поэтому serialVersionUID менять нельзя.
 */
public class FuelServiceBean implements Serializable {

    private static final long serialVersionUID = 2780963154420857361L;

    private String id;
    private String name;

    public FuelServiceBean() {
    }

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
}
