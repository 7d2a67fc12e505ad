/*
 * Plain holder of one fuel entry for a selection list: name and id are fixed at construction, and
 * only the favourite mark can change afterwards.
 */
package ru.evdenia.bean;

/** Вид топлива в списке выбора: название, идентификатор услуги и отметка "избранное" */
public class FuelBean {

    private String name;
    private boolean favorite;
    private String id;

    public FuelBean(String name, boolean favorite, String id) {
        this.name = name;
        this.favorite = favorite;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
