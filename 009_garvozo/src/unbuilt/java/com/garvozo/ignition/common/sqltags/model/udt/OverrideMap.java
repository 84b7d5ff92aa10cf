package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OverrideMap extends HashMap<String, PropertySet> implements Serializable {
    private static final long serialVersionUID = 1L;

    public OverrideMap() {}

    /**
     * With localOnly, each set is rebuilt through BasicPropertySet's localOnly constructor;
     * otherwise the same set instances are shared. Empty sets are dropped either way.
     */
    public OverrideMap(OverrideMap copy, boolean localOnly) {
        for (Map.Entry<String, PropertySet> e : copy.entrySet()) {
            PropertySet ps = localOnly ?
                             new BasicPropertySet(e.getValue(), localOnly) :
                             e.getValue();
            if (ps.getCount() > 0) {
                put(e.getKey(), ps);
            }
        }
    }

    /**
     * Takes the provided <code>OverrideMap</code> and extends it on top of this one.
     *
     * @param other the map to extend on top of this one; ignored if null
     */
    public void merge(final OverrideMap other) {
        if (other != null) {
            for (final Map.Entry<String, PropertySet> e : other.entrySet()) {
                // Each set from other is layered over this map's set for the same key. Keys
                // present only in this map stay untouched.
                put(e.getKey(), ExtendedPropertySet.extend(get(e.getKey()), e.getValue()));
            }
        }
    }
}
