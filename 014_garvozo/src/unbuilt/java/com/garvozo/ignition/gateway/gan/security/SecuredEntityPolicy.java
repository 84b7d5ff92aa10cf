/*
 * Holds one entity's policy properties for one zone, plus a priority kept outside the property
 * set. The priority lets getPolicyFor choose the highest-priority policy among the zones that
 * match a request.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity.AccessLevel;

import javax.annotation.Nullable;

/**
 * The policy properties of a secured entity, with a priority used to choose between zones.
 */

public class SecuredEntityPolicy extends BasicPropertySet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays 0 unless a zone policy record supplies a priority.
	 */
	private int priority = 0;
	
	public SecuredEntityPolicy() {
	}
	
	public SecuredEntityPolicy(AccessLevel level) {
		set(SecuredEntity.ACCESS_LEVEL, level);
	}
	
	public SecuredEntityPolicy(AccessLevel level, PropertySet properties) {
		this(level);
		// The access level is set before the merge, so the merged properties are applied on top of
		// it.
		merge(properties);
	}

	@Nullable
	public AccessLevel getAccessLevel() {
		return getOrDefault(SecuredEntity.ACCESS_LEVEL);
	}
	
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	
}
