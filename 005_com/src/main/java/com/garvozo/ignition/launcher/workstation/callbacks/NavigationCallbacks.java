/*
 * Registers trace-level logging for navigation start and redirect events on a JxBrowser
 * Navigation, writing each event's own string form; the listeners only observe and return nothing,
 * so navigation proceeds as it would without them.
 */
package com.garvozo.ignition.launcher.workstation.callbacks;

import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

public final class NavigationCallbacks {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(NavigationCallbacks.class);

    public static void apply(Navigation navigation) {

        navigation.on(NavigationStarted.class, event -> {
            LOGGER.tracef("NavigationStarted %s", event);
        });

        navigation.on(NavigationRedirected.class, event -> {
            LOGGER.tracef("NavigationRedirected %s", event);
        });
    }

    private NavigationCallbacks() {
    }
}
