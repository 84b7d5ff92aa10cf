// Stand-in for the engine's system property helpers.
package com.teamdev.jxbrowser.internal;

/**
 * System property helpers.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * @return whether the property is set (to any value)
     */
    public static boolean hasProperty(String name) {
        return System.getProperty(name) != null;
    }
}
