/*
 * Holds bound parameter sets for a UDT type path: get(null) returns the type's own set, and each
 * member's set sits in a TreeMap, so getMembers lists keys in sorted order.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeMap;

public class ParameterModel implements Serializable {

    TagPath udt;
    BoundPropertySet root;
    TreeMap<TagPath, BoundPropertySet> model = new TreeMap<>();

    public ParameterModel(TagPath udtPath, BoundPropertySet rootParams) {
        udt = udtPath;
        root = rootParams;
    }

    /**
     * Stores the set under the key that BasicTagPath.subPath(udt, member) returns, not under
     * member. get looks keys up unchanged, so callers should pass keys that getMembers yields.
     */
    public void add(TagPath member, BoundPropertySet parameters) {
        model.put(BasicTagPath.subPath(udt, member), parameters);
    }

    public Collection<TagPath> getMembers() {
        return model.keySet();
    }

    public TagPath getTypePath() {
        return udt;
    }

    public BoundPropertySet get(TagPath member) {
        if (member == null) {
            return root;
        }
        return model.get(member);
    }
}
