/*
 * Detects the operating system once, in the static initializer, from os.name and os.arch, and the
 * static is* methods answer from that cached value. macOS on aarch64 counts as MACOS_ARM, and an
 * unrecognised system leaves the value null, so every is* method returns false.
 */
package com.garvozo.ignition.launcher.common.utils;

/**
 * An enum specifying which operating system your Java code is believed to be running on
 */
public enum OS {

    WINDOWS,
    MACOS,
    MACOS_ARM,
    LINUX;

    private static OS OS;

    static {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        if (os.contains("win")) {
            OS = WINDOWS;
        } else if (os.contains("mac") || os.contains("osx")) {
            if (arch.contains("aarch64")) {
                OS = MACOS_ARM;
            } else {
                OS = MACOS;
            }
        } else if (os.contains("linux")) {
            OS = LINUX;
        } else {
            OS = null;
        }
    }

    public static boolean isWindows() {
        return OS == WINDOWS;
    }


    public static boolean isMacOS() {
        return OS == MACOS || OS == MACOS_ARM;
    }


    public static boolean isMacOSArm() {
        return OS == MACOS_ARM;
    }

    public static boolean isLinux() {
        return OS == LINUX;
    }
}
