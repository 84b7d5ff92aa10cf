package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.config.MutableConfigObject;
import com.garvozo.ignition.common.config.Property;

/**
 * Methods in this class delegate directly to the target. The no-argument constructor allows
 * populating the target later than the constructor, via setTarget().
 */
public class DelegateMutableConfigObject implements MutableConfigObject {
	/**
	 * Stays null until it is passed to the constructor or setTarget, and every call before that
	 * fails with a NullPointerException.
	 */
	MutableConfigObject target;

	public DelegateMutableConfigObject() {}

	public DelegateMutableConfigObject(MutableConfigObject target)
	{
		this.target = target;
	}

	public void setTarget(MutableConfigObject target) {
		this.target = target;
	}

	public Object getProperty(Property prop) {
		return target.getProperty(prop);
	}

	public void setProperty(Property prop, Object value) {
		target.setProperty(prop, value);
	}

    public boolean hasValue(Property prop) {
		return target.hasValue(prop);
	}

	public boolean isOverridden(Property prop) {
		return target.isOverridden(prop);
	}

	public void unsetProperty(Property prop) {
		target.unsetProperty(prop);
	}

	public boolean isModified(Property prop) {
		return target.isModified(prop);
	}
}
