// Stand-in for the engine's rectangle (made by the protocol's Rect message).
package com.teamdev.jxbrowser.ui;

/**
 * A rectangle: its top-left corner and its size, in pixels.
 */
public interface Rect {

    static Rect of(Point origin, Size size) {
        return com.teamdev.jxbrowser.ui.internal.rpc.Rect.newBuilder()
            .setOrigin((com.teamdev.jxbrowser.ui.internal.rpc.Point) origin)
            .setSize((com.teamdev.jxbrowser.ui.internal.rpc.Size) size)
            .build();
    }

    /**
     * @return the rectangle at 0,0 of size 0x0
     */
    static Rect empty() {
        return of(Point.of(0, 0), Size.of(0, 0));
    }

    Point origin();

    Size size();

    default int x() {
        return origin().x();
    }

    default int y() {
        return origin().y();
    }

    default int width() {
        return size().width();
    }

    default int height() {
        return size().height();
    }
}
