// Stand-in for the engine's point on screen or in a view (made by the protocol's Point message).
package com.teamdev.jxbrowser.ui;

/**
 * A point, in pixels.
 */
public interface Point {

    static Point of(int x, int y) {
        return com.teamdev.jxbrowser.ui.internal.rpc.Point.newBuilder().setX(x).setY(y).build();
    }

    int x();

    int y();
}
