// Stand-in for the engine's page margins (made by the protocol's PageMargins message).
package com.teamdev.jxbrowser.print;

/**
 * The margins of a printed page, in points.
 */
public interface PageMargins {

    static PageMargins of(int top, int bottom, int left, int right) {
        return com.teamdev.jxbrowser.print.internal.rpc.PageMargins.newBuilder()
            .setTop(top).setBottom(bottom).setLeft(left).setRight(right).build();
    }

    int top();

    int bottom();

    int left();

    int right();
}
