/*
 * Shows several MutableConfigObjects as one so they can be edited together. A read gives the
 * shared value when every object agrees and a default otherwise. Sets and unsets go to each object
 * in list order. hasValue and isModified are true if any object says so, while isOverridden is
 * true only if all objects do.
 */
package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.MutableConfigObject;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.util.List;

public class IntersectedConfigObject implements MutableConfigObject {
    protected List<? extends MutableConfigObject> objects;

    public IntersectedConfigObject(List<? extends MutableConfigObject> objects) {
        // getProperty and isOverridden start from element 0, so an empty or null list is refused
        // here.
        if (objects == null || objects.size() == 0) {
            throw new IllegalArgumentException("Cannot create an intersected config object with no elements.");
        }

        this.objects = objects;
    }

    public Object getProperty(Property prop) {
        Object val = objects.get(0).getProperty(prop);

        for (int i = 1; i < objects.size(); i++) {
            // Example: values 3, 3, 4 differ at index 2, so the result is the default even though
            // most objects agree.
            if (!TypeUtilities.equals(val, objects.get(i).getProperty(prop))) {
                val = getDefault(prop);
                break;
            }
        }

        return val;
    }

    protected Object getDefault(Property prop) {
        // Only TagProp properties carry a default here; any other property type gives null when
        // the values differ.
        return prop instanceof TagProp ? ((TagProp) prop).getDefaultValue() : null;
    }

    public void setProperty(Property prop, Object value) {
        for (MutableConfigObject o: objects) {
            o.setProperty(prop, value);
        }
    }
    
    public boolean hasValue(Property prop) {
        for (int i = 0; i < objects.size(); i++)  {
            if (objects.get(i).hasValue(prop))
                return true;
        }
        
        return false;
    }
    
    public boolean isOverridden(Property prop) {
        // If the flags differ the answer is false; if they all match, the shared flag is returned,
        // so the result is true only when every object is overridden.
        boolean val = objects.get(0).isOverridden(prop);
        
        for (int i = 1; i < objects.size(); i++)  {
            if (val != objects.get(i).isOverridden(prop))
                return false;
        }
        
        return val;
    }
    
    public boolean isModified(Property prop) {
        for (MutableConfigObject m : objects) {
            if (m.isModified(prop)) {
                return true;
            }
        }
        return false;
    }
    
    public void unsetProperty(Property prop) {
        for (MutableConfigObject o: objects) {
            o.unsetProperty(prop);
        }
    }
}
