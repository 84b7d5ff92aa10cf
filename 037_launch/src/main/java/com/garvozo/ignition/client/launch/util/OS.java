/*
 * Detects the host platform once, when the class initializes, from os.name and os.arch, and
 * exposes that platform's parameters through static accessors. Each constant carries a platform
 * tag, the Java executable name, an optional architecture tag and a tar flag. getJavaPath combines
 * these with LaunchContext data to locate the bundled runtime's executable.
 */
package com.garvozo.ignition.client.launch.util;

import com.garvozo.ignition.client.launch.LaunchContext;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/**
 * OS Enum with named constants for hosted platforms.
 */
public enum OS {
    WINDOWS("win", "java.exe", null, false),
    MACOS("mac", "java", null, true),
    /**
     * Shares the "mac" tag with MACOS and differs only by the "aarch64" architecture tag; only
     * macOS is split by architecture.
     */
    MACOS_ARM("mac", "java", "aarch64", true),
    LINUX("nix", "java", null, true);

    /**
     * Stays null when no branch matches, for example for an os.name of "SunOS". Inside the static
     * accessors, OS names this field rather than the enum type, because a variable name takes
     * precedence over a type name.
     */
    private static OS OS;

    static {
      // Lower-casing with Locale.ROOT makes the checks independent of both letter case and the
      // default locale.
      String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
      String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);

      if (os.contains("win")) {
          OS = WINDOWS;
      } else if (os.contains("mac") || os.contains("osx")) {
        if (arch.contains("aarch64")) {
          OS = MACOS_ARM;
        } else {
          OS = MACOS;
        }
      } else if(os.contains("linux")) {
          OS = LINUX;
      } else {
          OS = null;
      }
    }

    private final String osParam;
    private final String javaExecString;
    private final String archParam;
    /**
     * False only for WINDOWS; every other constant sets it true.
     */
    private final boolean tar;

    OS(String osParam, String javaExecString, String archParam, boolean tar) {
        this.osParam = osParam;
        this.javaExecString = javaExecString;
        this.archParam = archParam;
        this.tar = tar;
    }

    public static OS get() {
        return OS;
    }

    public static String osParam() {
        return OS.osParam;
    }

    public static String javaExecString() {
        return OS.javaExecString;
    }

    /**
     * Empty for every constant except MACOS_ARM.
     */
    public static Optional<String> archParam() {
        return Optional.ofNullable(OS.archParam);
    }

    /**
     * Resolves to <resource dir>/runtimes/<JRE version from the launch manifest>/bin/<executable>,
     * ending in java.exe on WINDOWS and java elsewhere.
     */
    public static Path getJavaPath(LaunchContext context) {
        return context.getResourceDir().toPath().resolve("runtimes")
                        .resolve(context.getLaunchManifest().getJreVersion()).resolve("bin").resolve(OS.javaExecString);
    }

    public static boolean tar() {
        return OS.tar;
    }
}
