/*
 * Names the platform edition and keeps one process-wide current edition, read at class load from
 * the "edition" system property and replaceable with init. The is methods compare against that
 * current value.
 */
package com.garvozo.ignition.common.model;

import org.apache.commons.lang3.StringUtils;

public enum PlatformEdition {
	STANDARD(""),
    EDGE("edge"),
    MAKER("maker");

    private final String name;

    PlatformEdition(String name) {
        this.name = name;
    }

    private static volatile PlatformEdition globalEdition = from(System.getProperty("edition"));

    public static void init(PlatformEdition edition) {
        PlatformEdition.globalEdition = edition;
    }

    public static PlatformEdition get() {
        return globalEdition;
    }
	
    public static boolean isStandard() {
        return PlatformEdition.STANDARD.equals(globalEdition);
    }
    
    public static boolean isEdge() {
        return PlatformEdition.EDGE.equals(globalEdition);
    }

    public static boolean isMaker() {
        return PlatformEdition.MAKER.equals(globalEdition);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matching ignores case; null, empty or any unmatched string falls back to STANDARD, e.g.
     * "Edge" gives EDGE and "pro" gives STANDARD.
     */
    public static PlatformEdition from(String name) {
        if (StringUtils.equalsIgnoreCase(EDGE.name, name)) {
            return EDGE;
        } else if (StringUtils.equalsIgnoreCase(MAKER.name, name)) {
            return MAKER;
        }
        return STANDARD;
    }
}
