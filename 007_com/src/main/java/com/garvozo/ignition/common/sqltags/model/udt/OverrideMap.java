package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Mergable;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 Map of per-tag override values, keyed by path, each tag's overrides held in a PropertySet.
 It can be merged with other OverrideMaps.
 */
public class OverrideMap extends HashMap<String, PropertySet> implements Serializable, Mergable<OverrideMap> {
    private static final long serialVersionUID = 1L;

    public OverrideMap() {

    }

    /**
     * Copying constructor, will create a new copy of every PropertySet in the passed in overrideMap if localOnly
     * is true or just create a reference to sets if false. Essentially produces a shallow copy if false.
     * Empty sets are not copied.
     *
     * @param copy the OverrideMap to make a copy of
     * @param localOnly if false, the object will only hold a reference to the subordinate PropertySet objects
     */
    public OverrideMap(OverrideMap copy, boolean localOnly) {
        // A null source yields an empty map.
        if (copy != null) {
            for (Map.Entry<String, PropertySet> e : copy.entrySet()) {
                // Only with localOnly does each set get its own BasicPropertySet; otherwise the
                // same set objects are shared with the source map.
                PropertySet ps = localOnly
                        ? new BasicPropertySet(e.getValue(), localOnly)
                        : e.getValue();


                // Empty sets are skipped so the copy never holds keys without overrides.
                if (ps.getCount() > 0)
                    put(e.getKey(), ps);
            }
        }
    }

    /**
     * Replaces each property set in this map with an extension of it by the set under the same key in other.
     *
     * @param other the override map whose sets extend the ones in this map.
     */
    public void extend(OverrideMap other) {
        // Keys from both maps are visited, so keys found only in other are added, extending a null
        // set of this map.
        Set<String> keys = new HashSet<String>();
        if (size() > 0)
            keys.addAll(keySet());
        if (other != null && other.size() > 0)
            keys.addAll(other.keySet());

        for (String key : keys) {
            PropertySet extension = other == null ? null : other.get(key);

            // Where other has no set for a key, an empty set is used as the extension, leaving
            // this map's values in effect.
            put(key, ExtendedPropertySet.extend(get(key), extension == null ? new BasicPropertySet() : extension));
        }
    }

    /**
     * Gets the set at the given path in this override map, if it's unset a new empty basic set is inserted and
     * returned.
     *
     * @param key the key to establish overrides for
     * @return the set for the specified path
     */
    public PropertySet getOrCreate(String key) {
        PropertySet ret = get(key);
        if (ret == null) {
            ret = new BasicPropertySet();
            put(key, ret);
        }

        return ret;
    }

    /**
     * Merge this OverrideMap with otherOverrideMap, the elements within otherOverrideMap will
     * overwrite and merge with the ones within this. If an OverrideMapDiff is passed, then its
     * removed keys will be removed from this, similar to a patch diff. Empty sets are dropped afterwards.
     *
     * @param other the OverrideMap to merge into this this OverrideMap
     */
    @Override
    public void merge(OverrideMap other, boolean localOnly) {
        if (other == null)
            return;

        // For a key already present, the incoming set is merged into the existing set object,
        // which changes it in place; a new key stores other's set by reference.
        for (Map.Entry<String,PropertySet> e : other.entrySet()) {
            if (containsKey(e.getKey()))
                get(e.getKey()).merge(e.getValue());
            else {
                put(e.getKey(), e.getValue());
            }
        }

        // Apply removals carried by a diff
        if (other instanceof OverrideMapDiff) {
            for (String key : ((OverrideMapDiff) other).getRemoved())
                remove(key);
        }

        // Drops sets left empty, e.g. after a merge cleared every property.
        compact();
    }

    /**
     * Removes empty sets
     */
    public void compact() {
        Iterator<Map.Entry<String,PropertySet>> itr = entrySet().iterator();

        while (itr.hasNext()) {
            if (itr.next().getValue().getCount() == 0)
                itr.remove();
        }
    }
}
