/*
 * Holds which edition the application runs as, in one static global that the isStandard, isEdge,
 * isMaker and isCloud checks read. The global starts from the PLATFORM_EDITION system property,
 * resolved by from, and init can replace it at startup. Each constant carries a short name, used
 * by from and toString, and a displayed name, used in warning text.
 */
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.SystemProps;

import org.apache.commons.lang3.StringUtils;

public enum PlatformEdition {
    STANDARD("", ""), EDGE("edge", "Edge"), MAKER("maker", "Maker Edition"), CLOUD("cloud", "Cloud Edition");

    /**
     * Evaluated when the enum class initializes, after the constants exist; volatile so a value
     * set by init on one thread is seen by readers on others.
     */
    private static volatile PlatformEdition globalEdition =
        PlatformEdition.from(SystemProps.PLATFORM_EDITION.getValueOrNull());

    private final String name;
    private final String displayedName;
    /**
     * Built lazily and not final; for CLOUD it becomes "%s is not supported on Ignition Cloud
     * Edition.", with the caller filling in %s.
     */
    private String warningMessageTemplate;

    PlatformEdition(String name, String displayedName) {
        this.name = name;
        this.displayedName = displayedName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public String getWarningMessageTemplate() {
        if (warningMessageTemplate == null) {
            warningMessageTemplate = "%s is not supported on Ignition " + displayedName + ".";
        }
        return warningMessageTemplate;
    }

    /**
     * Call this once at application startup
     */
    public static void init(PlatformEdition edition) {
        globalEdition = edition;
    }

    public static PlatformEdition get() {
        return globalEdition;
    }

    /**
     * Returns true when the current global edition is STANDARD.
     */
    public static boolean isStandard() {
        return STANDARD.equals(globalEdition);
    }

    /**
     * Returns true when the current global edition is EDGE.
     */
    public static boolean isEdge() {
        return EDGE.equals(globalEdition);
    }

    /**
     * Returns true when the current global edition is MAKER.
     */
    public static boolean isMaker() {
        return MAKER.equals(globalEdition);
    }

    /**
     * Returns true when the current global edition is CLOUD.
     */
    public static boolean isCloud() {
        return CLOUD.equals(globalEdition);
    }

    @Override
    public String toString() {
        // Returns the short name, not the constant name, so for EDGE this gives "edge", which from
        // maps back to EDGE.
        return name;
    }

    /**
     * Matching ignores case, so "MAKER" or "Maker" give MAKER; STANDARD is never compared and is
     * returned for null or any unmatched name.
     */
    public static PlatformEdition from(String name) {
        if (StringUtils.equalsIgnoreCase(EDGE.name, name)) {
            return EDGE;
        } else if (StringUtils.equalsIgnoreCase(MAKER.name, name)) {
            return MAKER;
        } else if (StringUtils.equalsIgnoreCase(CLOUD.name, name)) {
            return CLOUD;
        } else {
            return STANDARD;
        }
    }
}
