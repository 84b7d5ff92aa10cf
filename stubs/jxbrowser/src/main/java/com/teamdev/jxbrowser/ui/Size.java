// Stand-in for the engine's size (made by the protocol's Size message).
package com.teamdev.jxbrowser.ui;

/**
 * A size, in pixels.
 */
public interface Size {

    static Size of(int width, int height) {
        return com.teamdev.jxbrowser.ui.internal.rpc.Size.newBuilder().setWidth(width).setHeight(height).build();
    }

    int width();

    int height();
}
