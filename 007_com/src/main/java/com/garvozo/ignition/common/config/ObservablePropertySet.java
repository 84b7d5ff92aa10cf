package com.garvozo.ignition.common.config;

import java.beans.PropertyChangeListener;

/**
 * An {@link ObservablePropertySet} can be used to listen for changes to values
 * in the {@link PropertySet}. Any change to a listened Property within a
 * PropertySet will result in the listeners being notified.
 */
public interface ObservablePropertySet extends PropertySet {
	
	/**
	 * Listener without a property receives every change.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	public void addPropertyChangeListener(Property<?> prop, PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	public void removePropertyChangeListener(Property<?> prop, PropertyChangeListener listener);
}
