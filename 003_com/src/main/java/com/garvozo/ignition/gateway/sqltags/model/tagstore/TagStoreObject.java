/*
 * Pairs an entity id with an object of type T, and the Long constructor wraps the number in a
 * LongEntityId. The setters are protected, so only subclasses and this package can change either
 * part.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;

import java.io.Serializable;

public class TagStoreObject<T> implements Serializable {

	EntityId tsi;
	T obj;
	
	protected TagStoreObject ()
	{	
	}
	
	public TagStoreObject(Long id, T entity) {
		this(new LongEntityId(id), entity);
	}
	
	public TagStoreObject(EntityId id, T entity) {
		super();
		this.tsi = id;
		obj = entity;
	}

	public EntityId getId() {
		return tsi;
	}

	protected void setId(EntityId id) {
		this.tsi = id;
	}

	public T getEntity() {
		return obj;
	}

	protected void setEntity(T value) {
		obj = value;
	}
	
	
}
