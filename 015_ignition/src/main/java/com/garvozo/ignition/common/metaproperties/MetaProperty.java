package com.garvozo.ignition.common.metaproperties;

import com.garvozo.ignition.common.CopyConstructorClonable;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.CloneUtil;

import java.io.Serializable;

public class MetaProperty implements Serializable, CopyConstructorClonable {

	private String _propName;
	private Object _value;

	public MetaProperty() {}

	protected MetaProperty(String name, Object value) {
		_propName = name;
		_value = value;
	}

	protected MetaProperty(MetaProperty copy) {
		_propName = copy._propName;
		// The copy gets its own clone of the value where one can be made, so changing a mutable
		// value on the copy leaves the source untouched.
		_value = CloneUtil.cloneIfPossible(copy._value);
	}

	public final String getName() {
		return _propName;
	}

	public void setName(String name) {
		_propName = name;
	}

	/**
	 * Converts the stored value to the requested type on each call; the stored value itself is
	 * never changed.
	 */
	public <T> T getValueAs(Class<T> clazz) {
		return (T) TypeUtilities.coerce(_value, clazz);
	}

	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}

	@Override
	public String toString() {
		return String.format("MetaProperty['%s',%s]", getName(), getValue());
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof MetaProperty)) {
			return false;
		}
		final MetaProperty other = (MetaProperty) obj;
		// Names match without regard to case, so 'Foo' and 'FOO' with equal values are equal;
		// hashCode uses the name alone, folded the same way, so it agrees with this.
		return getName().equalsIgnoreCase(other.getName()) && TypeUtilities.equals(other.getValue(), getValue());
	}

	@Override
	public int hashCode() {
		return TypeUtilities.hashCodeIgnoreCase(getName());
	}
}
