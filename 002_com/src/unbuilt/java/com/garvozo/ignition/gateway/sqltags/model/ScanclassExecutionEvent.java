/*
 * Scan class event that also carries the tag property values changed by one execution. It keeps
 * the collection reference it is given and returns that same reference.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;

import java.util.Collection;

public class ScanclassExecutionEvent extends ScanclassEvent {
    
    private static final long serialVersionUID = 1L;
    
    private Collection<TagPropertyValue> valueChanges;

    public ScanclassExecutionEvent(ExecutableScanClass source, Collection<TagPropertyValue> valueChanges) {
        super(source);
        this.valueChanges = valueChanges;
    }
    
    public Collection<TagPropertyValue> getValueChanges() {
        return valueChanges;
    }

}
