package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;

/**
 * A color in the HSL space: hue in degrees (0..360), saturation and lightness in percent
 * (0..100), and alpha from 0 to 1. Converts to and from RGB colors.
 */
public class HSLColor {

    private final float[] hsl;
    private final float alpha;

    public HSLColor(Color rgb) {
        this.hsl = fromRGB(rgb);
        this.alpha = rgb.getAlpha() / 255f;
    }

    /**
     * @return hue (0..360), saturation (0..100) and lightness (0..100)
     */
    public float[] getHSL() {
        // Cloned so that callers cannot change this color's components.
        return hsl.clone();
    }

    /**
     * @return the alpha, from 0 to 1
     */
    public float getAlpha() {
        return alpha;
    }

    public Color getRGB() {
        return toRGB(hsl, alpha);
    }

    /**
     * @return hue (0..360), saturation and lightness (0..100) of the color
     */
    public static float[] fromRGB(Color color) {
        // Components come back from 0 to 1, without alpha.
        float[] rgb = color.getRGBColorComponents(null);
        float r = rgb[0], g = rgb[1], b = rgb[2];
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float h = 0;
        if (max == min) {
            h = 0;
        } else if (max == r) {
            // Adding 360 before the modulo keeps the hue in 0..360 when blue exceeds green.
            // Example: r 1, g 0, b 0.5 gives -30 + 360, which is 330.
            h = ((60 * (g - b) / (max - min)) + 360) % 360;
        } else if (max == g) {
            h = (60 * (b - r) / (max - min)) + 120;
        } else {
            h = (60 * (r - g) / (max - min)) + 240;
        }
        float l = (max + min) / 2;
        float s;
        if (max == min) {
            s = 0;
        } else if (l <= .5f) {
            s = (max - min) / (max + min);
        } else {
            s = (max - min) / (2 - max - min);
        }
        return new float[]{h, s * 100, l * 100};
    }

    public static Color toRGB(float[] hsl, float alpha) {
        return toRGB(hsl[0], hsl[1], hsl[2], alpha);
    }

    public static Color toRGB(float h, float s, float l) {
        return toRGB(h, s, l, 1f);
    }

    public static Color toRGB(float h, float s, float l, float alpha) {
        float[] rgb = new float[3];
        toRGB(h, s, l, rgb);
        // Color's float constructor throws outside 0..1, so alpha is clamped too.
        return new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]), clamp(alpha));
    }

    /**
     * Converts hue (degrees), saturation and lightness (percent) to red, green and blue from 0 to 1,
     * written into the array.
     */
    public static void toRGB(float h, float s, float l, float[] rgb) {
        // The double modulo wraps negative hues as well: -30 becomes 330, which is 0.9167 of a
        // turn.
        h = ((h % 360f) + 360f) % 360f / 360f;
        s = clamp(s / 100f);
        l = clamp(l / 100f);
        // Example: lightness 0.5 and saturation 1 give q 1 and p 0, a fully saturated color.
        float q = l < 0.5f ? l * (1 + s) : (l + s) - (s * l);
        float p = 2 * l - q;
        rgb[0] = clamp(hueToRGB(p, q, h + (1.0f / 3.0f)));
        rgb[1] = clamp(hueToRGB(p, q, h));
        rgb[2] = clamp(hueToRGB(p, q, h - (1.0f / 3.0f)));
    }

    private static float hueToRGB(float p, float q, float h) {
        // The plus and minus third offsets can leave 0..1, so h is wrapped back by one turn.
        if (h < 0) {
            h += 1;
        }
        if (h > 1) {
            h -= 1;
        }
        if (6 * h < 1) {
            return p + ((q - p) * 6 * h);
        }
        if (2 * h < 1) {
            return q;
        }
        if (3 * h < 2) {
            return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
        }
        return p;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
