/*
 * Names the native client launcher file and its download parameter for three platforms, and
 * reports which of those launchers are available.
 */
package com.garvozo.ignition.gateway.launch;

public interface NativeLaunchManager {
    String LAUNCHER_WINDOWS = "clientlauncher.exe";
    String LAUNCHER_LINUX = "clientlauncher.tar.gz";
    String LAUNCHER_OSX = "ClientLauncher.dmg";

    String PARAM_WINDOWS = "windows";
    String PARAM_LINUX = "linux";
    String PARAM_OSX = "osx";

    boolean hasWindowsLauncher();
    boolean hasLinuxLauncher();
    boolean hasOSXLauncher();
}
