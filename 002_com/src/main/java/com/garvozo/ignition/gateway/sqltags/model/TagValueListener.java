package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;

import java.util.List;

/**
 * A listener for tag value changes.
 */
public interface TagValueListener {

    /**
     * Receives a batch of changed values in one call, not one call per value.
     */
    public void tagValuesChanged(List<TagPropertyValue> vals);

}
