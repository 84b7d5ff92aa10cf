/*
 * Serializable pair of a bind type string and a binding string; parameter(...) builds one whose
 * type is "parameter".
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;

public class BoundValue implements Serializable {
	private static final long serialVersionUID = 1L;
	String bindType;
	String binding;

	public static BoundValue parameter(String binding) {
		return new BoundValue("parameter", binding);
	}

	/**
	 * A null copy leaves both fields null instead of throwing.
	 */
	public BoundValue(BoundValue copy) {
		if (copy != null) {
			this.bindType = copy.bindType;
			this.binding = copy.binding;
		}
	}

	public BoundValue(String bindType, String binding) {
		this.bindType = bindType;
		this.binding = binding;
	}

	public String getBindType() {
		return bindType;
	}

	public String getBinding() {
		return binding;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BoundValue)) return false;
		BoundValue other = (BoundValue) o;
		// The bind type is compared without case but the binding with case; hashCode uses
		// only the binding, so equal values hash alike.
		return TypeUtilities.equals(binding, other.binding) &&
				TypeUtilities.equalsIgnoreCase(bindType, other.bindType);
	}

	@Override
	public int hashCode() {
		return binding == null ? 0 : binding.hashCode();
	}

	@Override
	public String toString() {
		return String.format("{bindType=%s, binding=%s}", bindType, binding);
	}
}
