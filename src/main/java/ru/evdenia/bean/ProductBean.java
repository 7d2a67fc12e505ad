/*
 * Id and name pair for one product, filled through setters after the no-argument constructor.
 * Default Java serialization stores both fields inside the serialized list column.
 */
package ru.evdenia.bean;

import java.io.Serializable;

/**
 * Товар на АЗС (элемент списка в AZSBean и FavoriteBean).
 * Списки хранятся в базе одним сериализованным полем, поэтому serialVersionUID менять нельзя.
 */
public class ProductBean implements Serializable {

    private static final long serialVersionUID = -7351809214367640132L;

    private String id;
    private String name;

    public ProductBean() {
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
