/*
 * Mutable name and id pair held in serialized user data. equals and hashCode both use the two
 * fields and treat null as a value of its own, so two objects with null names and equal ids are
 * equal.
 */
package ru.evdenia.bean;

import java.io.Serializable;

/**
 * Услуга (вид топлива) пользователя: название и идентификатор. Хранится в User.services, поэтому
 * serialVersionUID менять нельзя. Равенство по названию и идентификатору.
 */
public class ServiceObject implements Serializable {

    private static final long serialVersionUID = -2201745961470305318L;

    private String name;
    private String id;

    public ServiceObject() {
    }

    public ServiceObject(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof ServiceObject)) return false;
        ServiceObject other = (ServiceObject) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal objects give equal hashes, and two null fields give 0.
        // Changing name or id while the object sits in a hashed collection leaves it filed under
        // the old hash.
        return 31 * (name == null ? 0 : name.hashCode()) + (id == null ? 0 : id.hashCode());
    }
}
