// Stand-in for the engine's error for an operation the rendering mode does not support.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.RenderingMode;

/**
 * The operation is not available in the engine's rendering mode.
 */
public final class UnsupportedRenderingModeException extends RuntimeException {
    public UnsupportedRenderingModeException(RenderingMode renderingMode) {
        super("The operation is not supported in the " + renderingMode + " rendering mode");
    }
}
