package com.garvozo.ignition.common.config;

/**
 * A property set that supports the retrieval of qualified values.
 */
public interface QualifiedValuePropertySet extends QualifiedValuePropertySource, PropertySet  {

}
