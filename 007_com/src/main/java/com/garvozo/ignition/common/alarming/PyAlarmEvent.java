package com.garvozo.ignition.common.alarming;

/**
 * A mixed Java/Python API for alarm events, where Python can be used wherever a regular Java interface is used.
 */
public interface PyAlarmEvent {

    /**
     * Retrieve the value of the specified property, by name.
     *
     * @param propertyName the name of the property to retrieve
     * @return the value of the property
     */
    Object get(String propertyName);

    /**
     * Retrieve the value of the specified property. If the property is not set, its default value will be
     * returned.
     *
     * @param propertyName the name of the property to retrieve
     * @return the value of the property, or the property's default value
     */
    Object getOrDefault(String propertyName);

    /**
     * Retrieve the value of the specified property. If the property is not set, the given default will be
     * returned.
     *
     * @param propertyName the name of the property to retrieve
     * @param dflt         the value to return if no other value is found
     * @return the value of the property, or the default value
     */
    Object getOrElse(String propertyName, Object dflt);

    /**
     * Test to see if this alarm has any value for the specified property.
     *
     * @param propertyName the name of the property to check for
     * @return true if it has a setting for the property
     */
    Boolean contains(String propertyName);

    /**
     * Sets the value of the property on this alarm instance.
     *
     * @param propertyName the name of the property to set
     * @param value        the value this property should have
     */
    void set(String propertyName, Object value);

    /**
     * Sets the value of the property globally.
     *
     * @param propertyName the name of the property to set
     * @param value        the value this property should have
     */
    void setGlobal(String propertyName, Object value);

    /**
     * Retrieve a reference to the source alarm event.
     *
     * @return a reference to the source alarm event
     */
    AlarmEvent sourceEvent();
}
