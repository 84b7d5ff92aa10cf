// Stand-in for the engine's Chromium developer tools of a browser.
package com.teamdev.jxbrowser.browser;

import java.util.Optional;

/**
 * The developer tools of a browser.
 */
public interface DevTools {

    void show();

    /**
     * @return the address to debug the browser remotely at, if remote debugging is on
     */
    Optional<String> remoteDebuggingUrl();
}
