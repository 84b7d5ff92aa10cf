/*
 * Callbacks the launcher uses to show its splash panel and report launch failures.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;

public interface LauncherParent
{
    void showSplash(SplashPanel splash);

    void handleError(String message);
}
