/*
 * Buffers sets and unsets for a MutableConfigObject in a change map and a removal set, and answers
 * reads from the buffer first. commit passes them to the wrapped object: every buffered set first,
 * then every removal. A set that puts back the wrapped object's current value drops the buffered
 * change rather than recording it.
 */
package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ConfigObject;
import com.garvozo.ignition.common.config.MutableConfigObject;
import com.garvozo.ignition.common.config.Property;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates a wrapper around a MutableConfigObject that delays any set/unsets until commmit is called.
 */
public class DelayedCommitConfigObject implements MutableConfigObject {
    private MutableConfigObject source;
    /**
     * Pending values by property; a property here shadows the source on read.
     */
    private Map<Property, Object> changes;
    /**
     * Pending unsets. setProperty and unsetProperty keep a property out of this set and the change
     * map at the same time.
     */
    private Set<Property> removals;
    
    public DelayedCommitConfigObject(MutableConfigObject source) {
        this.source = source;
        changes = new HashMap<Property, Object>();
        removals = new HashSet<Property>();
    }
    
    public ConfigObject getSource() {
        return source;
    }
    
    public boolean commit() {
         // Returns false, and touches nothing, when no set or unset is pending.
         if (changes.size() > 0 || removals.size() > 0 ) {
             for (Map.Entry<Property, Object> e: changes.entrySet()) {
                 source.setProperty(e.getKey(), e.getValue());
             }
             
             for(Property p: removals) {
                 source.unsetProperty(p);
             }
             return true;
         }
         
        return false;
    }

    public Object getProperty(Property prop) {
        if (changes.containsKey(prop)) {
            return changes.get(prop);
        }
        
    	return source.getProperty(prop);
    }

    /**
     * A revert needs a change already buffered. Example: source has 5; set 7 buffers 7; set 5 then
     * drops the entry. A first set to 5 is still buffered.
     */
    protected boolean isRevert(Property prop, Object value) {
        return changes.containsKey(prop) && TypeUtilities.equals(source.getProperty(prop), value);
    }
    
    public void setProperty(Property prop, Object value) {
        if (isRevert(prop, value)) {
            changes.remove(prop);
        }
        else {
            changes.put(prop, value);
        }

        // A set after an unset cancels the pending unset.
        removals.remove(prop);
    }

    public void unsetProperty(Property prop) {
        changes.remove(prop);
        removals.add(prop);
    }

    public boolean hasValue(Property prop) {
        // A buffered change wins; otherwise a pending unset hides the source's value, since &&
        // binds before ||.
        return changes.containsKey(prop) || !removals.contains(prop) && source.hasValue(prop);
        
    }
    
    public boolean isOverridden(Property prop) {
        // A pending unset clears the override flag even before commit.
        return source.isOverridden(prop) && !removals.contains(prop);
    }
    
    public void revert(Property prop) {
        changes.remove(prop);
    }

    public boolean isModified(Property prop) {
        return changes.containsKey(prop) || removals.contains(prop);
    }
}
