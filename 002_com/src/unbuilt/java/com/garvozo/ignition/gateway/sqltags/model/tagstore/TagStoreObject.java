/*
 * Pairs any stored entity with its EntityId. The Long constructor wraps the key in a LongEntityId,
 * and the protected setters and no-arg constructor let subclasses assign the id and entity later.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;

import java.io.Serializable;

public class TagStoreObject<T> implements Serializable {
    EntityId tsi;
    T obj;

    protected TagStoreObject() {
    }

    public TagStoreObject(Long id, T entity) {
        this(new LongEntityId(id), entity);
    }

    public TagStoreObject(EntityId id, T entity) {
        this.tsi = id;
        this.obj = entity;
    }

    public EntityId getId() {
        return tsi;
    }

    public T getEntity() {
        return obj;
    }

    protected void setId(EntityId id) {
        this.tsi = id;
    }

    protected void setEntity(T value) {
        this.obj = value;
    }


}
