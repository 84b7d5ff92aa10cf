/*
 * Colour helpers for painting: linear interpolation between two colours, alpha tinting of packed
 * ARGB values, and parsing of dash patterns for strokes. blendColors unpacks its foreground colour
 * into 0..1 channel fractions and passes them to tint, which works on a packed int.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PaintingUtils {
    /**
     * Fully transparent white.
     */
    public static final Color TRANSPARENT = new Color(255, 255, 255, 0);

    /**
     * Interpolates over the range 0 to hi.
     */
    public static Color gradient(Color c1, Color c2, double value, double hi) {
        return gradient(c1, c2, value, hi, 0);
    }

    public static Color gradient(Color c1, Color c2, double value, double hi, double lo) {
        if (value <= lo) {
            return c1;
        } else if (value >= hi) {
            return c2;
        } else if (lo >= hi) {
            return Color.black;
        }

        // Example: c1 black, c2 white, value 25, lo 0 and hi 100 give percentage 0.25, so each
        // channel is 0 - 0.25 * (0 - 255) = 63.75, truncated to 63. Values at or beyond either end
        // return that end colour unchanged.
        double percentage = (value - lo) / (hi - lo);

        int r = (int) (c1.getRed() - (percentage * (c1.getRed() - c2.getRed())));
        int g = (int) (c1.getGreen() - (percentage * (c1.getGreen() - c2.getGreen())));
        int b = (int) (c1.getBlue() - (percentage * (c1.getBlue() - c2.getBlue())));
        int alpha = (int) (c1.getAlpha() - (percentage * (c1.getAlpha() - c2.getAlpha())));

        return new Color(r, g, b, alpha);
    }

    /**
     * Take two colors and return a new opaque color which tints c1 towards c2, weighted by
     * c2's alpha and by c1's alpha and brightness.
     *
     * @param c1 the background color
     * @param c2 the foreground color
     * @return the resulting blended color
     */
    public static Color blendColors(Color c1, Color c2) {
        int rgb = c2.getRGB();
        float tA = ((rgb >> 24) & 0xff) / 255f;
        float tR = ((rgb >> 16) & 0xff) / 255f;
        float tG = ((rgb >> 8) & 0xff) / 255f;
        float tB = (rgb & 0xff) / 255f;

        return new Color(tint(c1.getRGB(), tR, tG, tB, tA));
    }

    public static int tint(int rgba, float tR, float tG, float tB, float tA) {
        int cA = (rgba >> 24) & 0xff;
        int cR = (rgba >> 16) & 0xff;
        int cG = (rgba >> 8) & 0xff;
        int cB = rgba & 0xff;

        // The tint strength is c1's alpha times the tint alpha times c1's mean brightness. An
        // opaque white background with an opaque red tint gives alpha 1 and pure red, while black
        // gives alpha 0 and is returned unchanged.
        int avgRgb = (cR + cG + cB) / 3;

        float alpha = cA / 255f * tA;
        alpha *= (avgRgb / 255f);

        if (alpha != 0) {
            float aInv = 1f - alpha;

            cR = (int) (((alpha * tR) + (aInv * (cR / 255f))) * 255f);
            cG = (int) (((alpha * tG) + (aInv * (cG / 255f))) * 255f);
            cB = (int) (((alpha * tB) + (aInv * (cB / 255f))) * 255f);
        }

        // Repacks using the original alpha cA. Each channel stays within 0 to 255 because it is a
        // weighted average of two values in that range.
        return ((cA << 8 | cR) << 8 | cG) << 8 | cB;
    }

    public static float[] parseDashPattern(String pattern)
    throws NumberFormatException {
        // Comma, space and hyphen all separate numbers, so "4, 2" and "4-2" both yield {4, 2}, and
        // a minus sign never reaches a number.
        StringTokenizer tok = new StringTokenizer(pattern, ", -", false);
        ArrayList<Float> list = new ArrayList<>(5);
        try {
            while (tok.hasMoreTokens()) {
                String nextNum = tok.nextToken();
                Float nextVal = new Float(nextNum);
                list.add(nextVal);
            }
        } catch (NumberFormatException e) {
            // Rethrown with the whole pattern in the message.
            throw new NumberFormatException("Error setting line stroke pattern. Pattern '" + pattern + "' contains non-numbers.");
        }

        // A pattern with no tokens, such as an empty or all-separator string, gives null rather
        // than an empty array.
        if (list.size() > 0) {
            float[] vals = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                vals[i] = list.get(i).floatValue();
            }
            return vals;
        } else
            return null;
    }

}
