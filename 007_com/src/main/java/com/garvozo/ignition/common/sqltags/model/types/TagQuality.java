package com.garvozo.ignition.common.sqltags.model.types;

/**
 * @deprecated this enumeration has no values.
 */
@Deprecated
public enum TagQuality {
}
