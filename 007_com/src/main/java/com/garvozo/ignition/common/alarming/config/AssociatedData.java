/*
 * An alarm property made at runtime from a name and a value type, for associated data on an alarm.
 * It has no default or description, is always bindable and never advanced, and is grouped under
 * one fixed category.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

/**
 * A dynamically created alarm property for associated data, matched by name case-insensitively.
 */
public class AssociatedData implements AlarmProperty<Object> {
	private static final LocalizedString CATEGORY = new LocalizedString("SQLTag.Alarms.AssociatedData");

	Class<?> dtype;
	LocalizedString nameLS;
	int hashCode;
	public AssociatedData(String name, Class<?> dtype) {
		this.nameLS = LocalizedString.createRaw(name);
		this.dtype = dtype;
		// The hash is taken from the lower-cased name to match the case-insensitive equals, so
		// "Area" and "AREA" both hash from "area".
		hashCode = name.toLowerCase().hashCode();
	}

	@Override
	public Class<? extends Object> getType() {
		return dtype;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public String getName() {
		return this.nameLS.toString();
	}

	@Override
	public LocalizedString getDisplayName() {
		return nameLS;
	}

	@Override
	public LocalizedString getCategory() {
		return CATEGORY;
	}

	@Override
	public LocalizedString getDescription() {
		return null;
	}

	@Override
	public boolean isBindable() {
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches any Property whose name equals this one ignoring case, not only other
		// AssociatedData objects; a null argument fails the instanceof test and gives false.
		return (obj instanceof Property && ((Property<?>)obj).getName().equalsIgnoreCase(this.getName()));
	}
}
