package com.garvozo.ignition.common.util;

import java.util.Locale;
import java.util.Objects;

/**
 * An operating system and processor architecture combination, such as the one this JVM runs on
 * ({@link #getCurrent()}). Modules and native libraries declare the platforms they support.
 */
public final class Platform {

    public static final Platform WINDOWS_X64 = new Platform(OperatingSystem.Windows, Architecture.X64);
    public static final Platform LINUX_X64 = new Platform(OperatingSystem.Linux, Architecture.X64);
    public static final Platform LINUX_ARM = new Platform(OperatingSystem.Linux, Architecture.ARM);
    public static final Platform LINUX_AARCH64 = new Platform(OperatingSystem.Linux, Architecture.AARCH_64);

    /**
     * Read once when the class loads, so later changes to the properties are not seen. A missing
     * property gives Other.
     */
    private static final Platform CURRENT = new Platform(
        OperatingSystem.fromString(System.getProperty("os.name", "")),
        Architecture.fromString(System.getProperty("os.arch", "")));

    private final OperatingSystem operatingSystem;
    private final Architecture architecture;

    public Platform(OperatingSystem operatingSystem, Architecture architecture) {
        this.operatingSystem = operatingSystem;
        this.architecture = architecture;
    }

    /**
     * @return the platform this JVM runs on, from the "os.name" and "os.arch" system properties
     */
    public static Platform getCurrent() {
        return CURRENT;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    @Override
    public boolean equals(Object o) {
        // Both parts are enums, so identity comparison is enough.
        return this == o || (o instanceof Platform that
            && operatingSystem == that.operatingSystem
            && architecture == that.architecture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operatingSystem, architecture);
    }

    @Override
    public String toString() {
        // Prints as, for example, "Linux-X64".
        return operatingSystem + "-" + architecture;
    }

    public enum OperatingSystem {
        Windows,
        Linux,
        OSX,
        HPUX,
        Other;

        /**
         * Reads an operating system name such as the "os.name" property ("Windows 10", "Linux", "Mac OS X") or a
         * constant's name, ignoring case. Unknown names give {@link #Other}.
         */
        public static OperatingSystem fromString(String s) {
            String name = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
            // startsWith rather than contains, so "darwin", which contains "win", is not taken for
            // Windows.
            if (name.startsWith("win")) {
                return Windows;
            } else if (name.contains("linux")) {
                return Linux;
            } else if (name.contains("mac") || name.contains("os x") || name.equals("osx") || name.contains("darwin")) {
                return OSX;
            } else if (name.contains("hp-ux") || name.equals("hpux")) {
                return HPUX;
            }
            return Other;
        }
    }

    public enum Architecture {
        X86,
        X64,
        ARM,
        AARCH_64,
        Itanium,
        Other;

        /**
         * Reads an architecture name such as the "os.arch" property ("amd64", "x86_64", "aarch64", "arm") or a
         * constant's name, ignoring case. Unknown names give {@link #Other}.
         */
        public static Architecture fromString(String s) {
            String name = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
            return switch (name) {
                case "x86", "i386", "i486", "i586", "i686" -> X86;
                // "x64" is the constant's name in lower case; the others are forms the JVM
                // reports.
                case "x64", "amd64", "x86_64", "x86-64" -> X64;
                // Listed explicitly because "arm64" starts with "arm" and would otherwise fall to
                // ARM.
                case "aarch64", "aarch_64", "arm64" -> AARCH_64;
                case "ia64", "ia64w", "itanium" -> Itanium;
                // Any other "arm" name, such as "armv7l", gives ARM.
                default -> name.startsWith("arm") ? ARM : Other;
            };
        }
    }
}
