/*
 * IntersectedPropertySet built from a list of property sets; the raw List cast lets a list of any
 * PropertySet subtype reach the superclass constructor.
 */
package com.garvozo.ignition.designer.sqltags.config.model.controllers;

import com.garvozo.ignition.common.config.IntersectedPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.List;

public class IntersectedTagConfig extends IntersectedPropertySet {
    public IntersectedTagConfig(List<? extends PropertySet> propertySets) {
        super((List) propertySets);
    }
}
