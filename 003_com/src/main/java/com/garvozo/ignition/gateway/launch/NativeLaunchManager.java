/*
 * Names the native launcher and workstation package files for each operating system, plus the
 * short parameter strings for operating systems and client kinds. It also declares one
 * availability query for each Windows, Linux and OSX launcher, workstation and designer package.
 * The interface holds no state, and implementations decide what each query answers.
 */
package com.garvozo.ignition.gateway.launch;

public interface NativeLaunchManager {
    String VISION_LAUNCHER_WINDOWS = "visionclientlauncher.exe";
    String VISION_LAUNCHER_LINUX = "visionclientlauncher.tar.gz";
    String VISION_LAUNCHER_OSX = "visionclientlauncher.dmg";
    String WORKSTATION_WINDOWS = "perspectiveworkstation.exe";
    String WORKSTATION_LINUX = "perspectiveworkstation.tar.gz";
    String WORKSTATION_OSX = "perspectiveworkstation.dmg";
    String DESIGNER_LAUNCHER_WINDOWS = "designerlauncher.exe";
    String DESIGNER_LAUNCHER_LINUX = "designerlauncher.tar.gz";
    String DESIGNER_LAUNCHER_OSX = "designerlauncher.dmg";
    /**
     * The legacy launcher has only Windows and Linux scripts, with no OSX entry.
     */
    String LEGACY_LAUNCHER_WINDOWS = "legacyClient.bat";
    String LEGACY_LAUNCHER_LINUX = "legacyClient.sh";

    String PARAM_WINDOWS = "windows";
    String PARAM_LINUX = "linux";
    /**
     * Both "osx" and "mac" are declared as parameter strings for the Apple platform.
     */
    String PARAM_OSX = "osx";
    String PARAM_MAC = "mac";
    String PARAM_DESIGNER = "designer";
    String PARAM_VISION_CLIENT = "vision_client";
    String PARAM_WORKSTATION = "workstation";
    String PARAM_VISION = "vision";
    String LEGACY_LAUNCHER = "legacy";

    /**
     * Each query covers one client kind on one operating system, which makes nine queries in all.
     */
    boolean hasWindowsLauncher();
    boolean hasLinuxLauncher();
    boolean hasOSXLauncher();
    boolean hasWindowsWorkstation();
    boolean hasLinuxWorkstation();
    boolean hasOSXWorkstation();
    boolean hasWindowsDesignerLauncher();
    boolean hasLinuxDesignerLauncher();
    boolean hasOSXDesignerLauncher();
}
