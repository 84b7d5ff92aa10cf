// Stand-in for the engine's check for a headless UI toolkit.
package com.teamdev.jxbrowser.internal.ui;

import java.awt.GraphicsEnvironment;

/**
 * Whether the UI toolkit in use draws nothing on screen of its own.
 */
public final class HeadlessToolkits {

    private HeadlessToolkits() {
    }

    public static boolean isHeadlessToolkit() {
        return GraphicsEnvironment.isHeadless();
    }
}
