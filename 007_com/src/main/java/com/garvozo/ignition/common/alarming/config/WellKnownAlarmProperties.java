/*
 * Base class for named alarm property constants. Each carries a value type, a default, and a
 * bindable flag that is true unless a subclass constructor sets it. Identity is the name alone,
 * compared without case, so the constant equals any Property with the same name. The static
 * values() helper collects a subclass's public static AlarmProperty fields by reflection, giving
 * the list used to register the constants.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;

public abstract class WellKnownAlarmProperties<T> implements AlarmProperty<T> {
	
	private static final long serialVersionUID = -4056367485573519769L;
	
	Class<T> dtype;
	/**
	 * Defaults to true; only the four-argument constructor changes it.
	 */
	boolean bindable = true;
	T defaultVal;
	String simpleName; // simple - no qualifications or namespaces
	/**
	 * The field is transient, so after deserialization it is null and is recomputed on first use.
	 */
	private transient Integer hashCodeCache;
	
	public WellKnownAlarmProperties() {}
	
	protected WellKnownAlarmProperties(String simpleName, Class<T> dtype, T defaultVal) {
		this.dtype = dtype;
		this.defaultVal = defaultVal;
		this.simpleName = simpleName;
	}
	
	protected WellKnownAlarmProperties(String simpleName, Class<T> dtype, T defaultVal, boolean bindable) {
		this(simpleName, dtype, defaultVal);
		this.bindable = bindable;
	}
	
	public String name() {
		return simpleName;
	}
	
	@Override
	public String getName() {
		return simpleName;
	}
	
	@Override
	public Class<T> getType() {
		return dtype;
	}
	
	@Override
	public boolean isBindable() {
		return bindable;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}
	
	@Override
	public T getDefaultValue() {
		return defaultVal;
	}
	
	protected static AlarmProperty<?>[] values(Class<? extends WellKnownAlarmProperties> c) {
		// getFields returns only public fields, including inherited ones. f.get(null) reads the
		// static value without an instance.
		Field[] fields = c.getFields();
		List<AlarmProperty<?>> ret = new ArrayList<AlarmProperty<?>>();
		
		if (fields != null) {
			try {
				for (Field f : fields) {
					if (Modifier.isStatic(f.getModifiers()) && AlarmProperty.class.isAssignableFrom(f.getType())) {
						ret.add((AlarmProperty<?>) f.get(null));
					}
				}
			} catch (IllegalArgumentException e) {
				// A reflection failure is logged, and whatever was collected before it is still
				// returned.
				LogManager.getLogger(c).fatal("Error retrieving static member variables.", e);
			} catch (IllegalAccessException e) {
				LogManager.getLogger(c).fatal("Error retrieving static member variables.", e);
			}
		}
		
		return ret.size() == 0 ? new AlarmProperty<?>[0] : ret.toArray(new AlarmProperty<?>[ret.size()]);
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj)  {
			return true;
		}
		
		if (obj instanceof Property<?>) {
			Property<?> other = (Property<?>)obj;	
			// Matches any Property, not only this class, by comparing names without case.
			return getName().equalsIgnoreCase(other.getName());
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			// Hashing the lower-cased name keeps hashCode consistent with the case-insensitive
			// equals.
			hashCodeCache = getName().toLowerCase().hashCode();
		}
		return hashCodeCache;
	}
}
