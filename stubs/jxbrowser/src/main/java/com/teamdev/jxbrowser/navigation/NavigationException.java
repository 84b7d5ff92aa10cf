// Stand-in for the engine's error for a page that failed to load.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.net.NetError;

/**
 * A page could not be loaded.
 */
public class NavigationException extends RuntimeException {

    private final NetError netError;

    public NavigationException(String message, NetError netError) {
        super(message);
        this.netError = netError;
    }

    public NetError netError() {
        return netError;
    }
}
