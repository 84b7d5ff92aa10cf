/*
 * Works out once, when the class loads, short labels for the host operating system and processor
 * architecture from the JVM system properties, and stores them in two public constants. Each value
 * comes from a lowercase substring match, and an unrecognised host yields an empty string.
 */
package com.garvozo.ignition.launcher.common.utils;

import java.util.Locale;

public final class SystemUtils {

    /**
     * Both constants are set by static initialisation, so the properties are read only once per
     * class load.
     */
    public static final String OS   = computeOS();
    public static final String ARCH = computeArch();

    private static String computeOS() {
        final String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        // The first matching branch wins, so a name such as "mac os x" is caught by the "mac" test
        // before the later checks run.
        if (osName.contains("win")) {
            return "windows";
        } else if (osName.contains("mac") || osName.contains("osx")) {
            return "osx";
        } else if (osName.contains("linux")) {
            return "linux";
        } else if (osName.contains("hpux") || osName.contains("hp-ux")) {
            return "hpux";
        } else {
            return "";
        }
    }

    private static String computeArch() {
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);

        // The 64-bit tests must come before the x86 branch, because "x86_64" also contains "x86"
        // and would otherwise be labelled "x86".
        if (osArch.contains("x86_x64") || osArch.contains("amd64") || osArch.contains("x86_64")) {
            return "x64";
        } else if (osArch.contains("x86") || osArch.contains("i386") || osArch.contains("i686")) {
            return "x86";
        } else if (osArch.contains("itanium") || osArch.contains("ia64")) {
            return "itanium";
        } else if (osArch.contains("arm")) {
            return "arm";
        } else if (osArch.contains("aarch64")) {
            return "aarch64";
        } else {
            return "";
        }
    }

    private SystemUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
