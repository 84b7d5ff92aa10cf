package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * Simple model that detaches if created directly from an object, rather than caching. 
 */
public class DetachingModel<T> extends AbstractReadOnlyModel<T> {
	
	T obj = null; 
	
	public DetachingModel(T obj) {
		this.obj = obj;
	}

	/**
	 * After detach this returns null, since the object is not reloaded.
	 */
	public T getObject() {
		return obj;
	}
	
	public void detach() {
		obj = null;
	}

}
