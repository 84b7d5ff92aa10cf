// Stand-in for the engine's operating system checks.
package com.teamdev.jxbrowser.os;

import com.teamdev.jxbrowser.logging.Logger;

import java.util.Locale;

/**
 * The operating system and processor the engine runs on: Windows, macOS or Linux, on x86-64 or
 * ARM64.
 */
public final class Environment {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private Environment() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    private static boolean isSupportedArchitecture() {
        return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64") || OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64");
    }

    /**
     * @throws EnvironmentException if the engine does not run on this operating system or
     *                              processor
     */
    public static void checkEnvironment() {
        if (!(isWindows() || isMac() || isLinux())) {
            throw new EnvironmentException("Unsupported operating system: " + System.getProperty("os.name"));
        }
        if (!isSupportedArchitecture()) {
            throw new EnvironmentException("Unsupported processor architecture: " + System.getProperty("os.arch"));
        }
    }

    /**
     * @return whether the engine runs on this operating system and processor
     */
    public static boolean isSupported() {
        return (isWindows() || isMac() || isLinux()) && isSupportedArchitecture();
    }

    /**
     * Logs the operating system, its version and the processor.
     */
    public static void traceEnvironment() {
        Logger.info(String.format("OS: %s %s, arch: %s, Java: %s %s",
            System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"),
            System.getProperty("java.vendor"), System.getProperty("java.version")));
    }
}
