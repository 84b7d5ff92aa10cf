package com.garvozo.ignition.designer.concurrency.ui.animation;

import java.awt.Color;

import org.jdesktop.animation.timing.interpolation.Evaluator;

/**
 * Interpolates between two {@link FadeValue}s for the timing framework's property setters: each of
 * the icon, foreground and background colours moves linearly, alpha included, from the first value
 * to the second as the fraction goes from 0 to 1.
 */
public class EvaluatorFade extends Evaluator<FadeValue> {

    @Override
    public FadeValue evaluate(FadeValue v0, FadeValue v1, float fraction) {
        return new FadeValue(
            mix(v0.getIconColor(), v1.getIconColor(), fraction),
            mix(v0.getForegroundColor(), v1.getForegroundColor(), fraction),
            mix(v0.getBackgroundColor(), v1.getBackgroundColor(), fraction)
        );
    }

    private static Color mix(Color c0, Color c1, float fraction) {
        if (c0 == null || c1 == null) {
            // With either colour missing there is nothing to blend, so the value jumps from the
            // first to the second at the halfway point; a fraction of exactly 0.5 already gives
            // the second.
            return fraction < 0.5f ? c0 : c1;
        }
        return new Color(
            channel(c0.getRed(), c1.getRed(), fraction),
            channel(c0.getGreen(), c1.getGreen(), fraction),
            channel(c0.getBlue(), c1.getBlue(), fraction),
            channel(c0.getAlpha(), c1.getAlpha(), fraction)
        );
    }

    private static int channel(int a, int b, float fraction) {
        // Rounded, then clamped to 0 to 255, since a fraction outside 0 to 1 would give a channel
        // the Color constructor rejects. Example: a = 100, b = 200, fraction 0.25 gives 125.
        return Math.max(0, Math.min(255, Math.round(a + (b - a) * fraction)));
    }
}
