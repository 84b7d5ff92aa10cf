package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * A lookup helper to find a built-in {@link Property} from its name.
 */
public class WellKnownAlarmPropertyDirectory {

    /**
     * Filled once in the static initializer. Lookups here are case-sensitive, unlike property
     * equality.
     */
    private static Map<String, Property<?>> values;

    static {
        add(CommonAlarmProperties.values());
        // AlarmModeProperties are added after CommonAlarmProperties, so on a duplicate name the
        // mode property replaces the common one.
        add(AlarmModeProperties.values());
    }


    /**
     * Retrieve a built-in property from its name
     */
    public static Property<?> get(String id) {
        return values.get(id);
    }

    /**
     * A null array is ignored. The map is created lazily on the first call.
     */
    protected static void add(Property<?>[] props) {
        if (props == null)
            return;

        if (values == null)
            values = new HashMap<String, Property<?>>();

        if (props != null) {
            for (Property<?> prop : props) {
                values.put(prop.getName(), prop);
            }
        }
    }

    public static boolean contains(Property<?> prop) {
        return values.containsKey(prop.getName());
    }
}
