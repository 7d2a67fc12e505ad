/*
 * Id and name pair for one station service, built empty and filled through setters. Default Java
 * serialization writes both fields into the stored list.
 */
package ru.evdenia.bean;

import java.io.Serializable;

/**
 * Услуга на АЗС (элемент списка в AZSBean и FavoriteBean).
 * Списки хранятся в базе одним сериализованным полем, поэтому serialVersionUID менять нельзя.
 */
public class ServiceBean implements Serializable {

    private static final long serialVersionUID = 4916427005832149617L;

    private String id;
    private String name;

    public ServiceBean() {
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
