package com.garvozo.ignition.client.util.gui.i18n;

/**
 * An extension of the LocalizedListCellRenderer that uses the name of the enum
 * as the key for rendering enum values.
 */
public class LocalizedEnumListCellRenderer extends LocalizedListCellRenderer {
	/**
	 * Create a new LocalizedEnumListCellRenderer with the given prefix for the enum
	 * display names.
	 *
	 * @param propertyPrefix the prefix for the enum constants' display names.
	 */
	public LocalizedEnumListCellRenderer(String propertyPrefix) {
		super(propertyPrefix);
	}

	/**
	 * This method will detect if the value is an enum and, if so, use
	 * the enum name as the key. Other values are handled by the superclass.
	 *
	 * @param o The value to get the key for.
	 * @return The key value of the property we will be looking for.
	 */
	protected String getKeyNameForValue(Object o) {
		// Enums are keyed by name(), not toString(), so an overridden toString does not change the
		// lookup key.
		if (!(o instanceof Enum)) {
			return super.getKeyNameForValue(o);
		}

		return ((Enum) o).name();
	}
}
