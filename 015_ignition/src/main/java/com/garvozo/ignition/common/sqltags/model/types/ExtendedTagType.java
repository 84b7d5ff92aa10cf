package com.garvozo.ignition.common.sqltags.model.types;

import java.io.Serializable;

/**
 * A tag type: one of the core {@link TagType}s, refined by a sub type (empty for the core types
 * themselves, the custom type number for custom tags).
 */
public interface ExtendedTagType extends Serializable {

    /**
     * Being Serializable, implementations must hold only serializable or transient fields.
     */
    TagType getCoreType();

    String getSubType();
}
