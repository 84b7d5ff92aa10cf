/*
 * Declares the two value-category settings of the "opc" tag type, the server name and the item
 * path, each defaulting to an empty string, and exposes them as a list in that order.
 */
package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.Arrays;
import java.util.List;

public class OpcTagTypeProperties extends WellKnownTagProps {

    public static final String OPC_BROWSER = "__opc";
    public static final String TAG_TYPE = "opc";

    public static final Property<String> OPCServer = desc("opcServer",
            String.class, "", CAT_VALUE);
    public static final Property<String> OPCItemPath = cfg("opcItemPath",
            String.class, "", CAT_VALUE, OPC_BROWSER);

    /**
     * Arrays.asList gives a fixed-size list, and values() returns this same list object rather
     * than a copy.
     */
    public static List<Property<?>> VALUES = Arrays.asList(
            OpcTagTypeProperties.OPCServer,
            OpcTagTypeProperties.OPCItemPath);

    public  static List<Property<?>> values() {
        return VALUES;
    }

}
