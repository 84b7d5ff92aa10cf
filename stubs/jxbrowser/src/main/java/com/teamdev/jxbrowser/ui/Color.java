// Stand-in for the engine's colour (made by the protocol's Color message).
package com.teamdev.jxbrowser.ui;

/**
 * A colour, each channel from 0 to 1.
 */
public interface Color {

    static Color of(float red, float green, float blue, float alpha) {
        return com.teamdev.jxbrowser.ui.internal.rpc.Color.newBuilder()
            .setRed(red).setGreen(green).setBlue(blue).setAlpha(alpha).build();
    }

    float red();

    float green();

    float blue();

    float alpha();
}
