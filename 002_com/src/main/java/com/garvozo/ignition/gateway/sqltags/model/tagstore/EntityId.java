package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import java.io.Serializable;

/**
 * Represents a concrete type of ID that is specific to a particular TagStore, and is intended to be opaque outside that
 * domain.  For instance, it could be an internal database key, an object reference, or even a TagPath.
 */
public interface EntityId extends Serializable {
}
