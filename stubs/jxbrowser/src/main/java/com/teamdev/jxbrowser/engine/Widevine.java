// Stand-in for the engine's Widevine (DRM) component.
package com.teamdev.jxbrowser.engine;

import java.util.concurrent.CompletableFuture;

/**
 * The engine's Widevine component.
 */
public interface Widevine {

    /**
     * Activates the component; completes with the result.
     */
    CompletableFuture<WidevineActivationStatus> activate();
}
