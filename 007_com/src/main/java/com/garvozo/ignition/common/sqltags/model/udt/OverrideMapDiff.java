/*
 * An OverrideMap that also records deleted keys, which OverrideMap.merge then removes from its
 * target; remove adds a key to that set, while put and getOrCreate take it out, so the latest
 * action on a key decides.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.config.PropertySet;

import java.util.HashSet;
import java.util.Set;

public class OverrideMapDiff extends OverrideMap {

    private static final long serialVersionUID = 1L;
    Set<String> removed = new HashSet<>();

    @Override
    public PropertySet remove(Object key) {
        removed.add((String) key);
        return super.remove(key);
    }

    @Override
    public PropertySet put(String key, PropertySet value) {
        removed.remove(key);
        return super.put(key, value);
    }

    @Override
    public PropertySet getOrCreate(String key) {
        removed.remove(key);
        return super.getOrCreate(key);
    }

    public Set<String> getRemoved() {
        return removed;
    }
}
