/*
 * Maps edge edition flag strings such as "edge-iiot" to enum constants and back through toString.
 * from matches a string against each constant's flag ignoring case, and create applies from to a
 * list of flags in order.
 */
package com.garvozo.ignition.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum EdgeEdition {
    PANEL("edge-panel"),
    ENTERPRISE("edge-eam"),
    TRANSMISSION("edge-transmission"),
    IIOT("edge-iiot"),
    SYNC("edge-sync"),
    COMPUTE("edge-compute");

    private final String name;

    EdgeEdition(String name) {
        this.name = name;
    }

    /**
     * A single unknown flag makes from throw, so the whole list fails; a null list throws
     * NullPointerException.
     */
    public static List<EdgeEdition> create(List<String> edgeFlags) {
        List<EdgeEdition> edgeEditions = new ArrayList<>(6);
        for(String edgeFlag: edgeFlags) {
            edgeEditions.add(EdgeEdition.from(edgeFlag));
        }
        return edgeEditions;
    }

    public static List<EdgeEdition> getAllEditions() {
        // Arrays.asList gives a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(PANEL, ENTERPRISE, TRANSMISSION, IIOT, SYNC, COMPUTE);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Example: "EDGE-SYNC" gives SYNC; null or any unmatched string throws
     * IllegalArgumentException.
     */
    public static EdgeEdition from(String name) {
        if (StringUtils.equalsIgnoreCase(PANEL.name, name)) {
            return PANEL;
        } else if (StringUtils.equalsIgnoreCase(ENTERPRISE.name, name)) {
            return ENTERPRISE;
        } else if (StringUtils.equalsIgnoreCase(TRANSMISSION.name, name)) {
            return TRANSMISSION;
        } else if (StringUtils.equalsIgnoreCase(IIOT.name, name)) {
            return IIOT;
        } else if (StringUtils.equalsIgnoreCase(SYNC.name, name)) {
            return SYNC;
        } else if (StringUtils.equalsIgnoreCase(COMPUTE.name, name)) {
            return COMPUTE;
        } else {
            throw new IllegalArgumentException("Unknown edge edition");
        }
    }
}
