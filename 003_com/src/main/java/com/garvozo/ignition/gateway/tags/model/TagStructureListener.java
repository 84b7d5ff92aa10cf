/*
 * Callback handed a TagStructureEvent describing a tag structure change.
 */
package com.garvozo.ignition.gateway.tags.model;

public interface TagStructureListener {

    public void tagStructureChanged(TagStructureEvent evt);
}
