// Stand-in for the engine's print scaling (made by the protocol's Scaling message).
package com.teamdev.jxbrowser.print;

/**
 * The scaling of printed pages, in percent.
 */
public interface Scaling {

    static Scaling of(int percent) {
        return com.teamdev.jxbrowser.print.internal.rpc.Scaling.newBuilder().setValue(percent).build();
    }

    int value();
}
