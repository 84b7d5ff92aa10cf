package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;

/**
 * Base of gradients with several color stops. The fields are open to subclasses, which build their
 * paint contexts from them; painting itself is done by the JDK's gradient contexts.
 */
public abstract class MultipleGradientPaint implements Paint {

    /** What the gradient does outside its 0..1 range. */
    public enum CycleMethod {
        /** the end colors continue */
        NO_CYCLE,
        /** the gradient repeats back and forth */
        REFLECT,
        /** the gradient repeats from its start */
        REPEAT
    }

    /** The color space the colors are interpolated in. */
    public enum ColorSpaceType {
        SRGB,
        LINEAR_RGB
    }

    /** Positions of the color stops, increasing from 0 to 1. */
    protected float[] fractions;
    /**
     * Same length as fractions, and at least two entries.
     */
    protected Color[] colors;
    protected CycleMethod cycleMethod;
    protected ColorSpaceType colorSpace;
    /** Applied to the gradient's geometry; subclasses may change it. */
    protected AffineTransform gradientTransform;
    private final int transparency;

    protected MultipleGradientPaint(float[] fractions, Color[] colors, CycleMethod cycleMethod,
                                    ColorSpaceType colorSpace, AffineTransform gradientTransform) {
        // Nulls are checked before the lengths are read, so a null array gives a
        // NullPointerException instead of a failure on length.
        if (fractions == null || colors == null) {
            throw new NullPointerException("Fractions and colors must be non-null");
        }
        if (fractions.length != colors.length) {
            throw new IllegalArgumentException("Fractions and colors must have equal size");
        }
        if (colors.length < 2) {
            throw new IllegalArgumentException("At least two colors are needed");
        }
        float previous = -1f;
        for (float f : fractions) {
            // Fractions must be strictly increasing within 0..1. Because previous starts at -1,
            // the first fraction may be 0. For example, {0, 0.5, 1} passes but {0, 0.5, 0.5} is
            // rejected. Neither end has to be exactly 0 or 1.
            if (f < 0f || f > 1f || f <= previous) {
                throw new IllegalArgumentException("Fractions must increase from 0 to 1");
            }
            previous = f;
        }
        if (cycleMethod == null || colorSpace == null || gradientTransform == null) {
            throw new NullPointerException("Cycle method, color space and transform must be non-null");
        }
        // The arrays and transform are copied, so later changes to the caller's arrays do not
        // alter the paint.
        this.fractions = fractions.clone();
        this.colors = colors.clone();
        this.cycleMethod = cycleMethod;
        this.colorSpace = colorSpace;
        this.gradientTransform = new AffineTransform(gradientTransform);

        // The paint is opaque only if every color has alpha 255; a single translucent stop makes
        // it TRANSLUCENT. This is worked out once from the constructor's colors and is not updated
        // if a subclass later replaces the colors field.
        boolean opaque = true;
        for (Color c : colors) {
            opaque &= c.getAlpha() == 0xff;
        }
        this.transparency = opaque ? Transparency.OPAQUE : Transparency.TRANSLUCENT;
    }

    /**
     * Copies are returned, so callers cannot change the stops.
     */
    public final float[] getFractions() {
        return fractions.clone();
    }

    public final Color[] getColors() {
        return colors.clone();
    }

    public final CycleMethod getCycleMethod() {
        return cycleMethod;
    }

    public final ColorSpaceType getColorSpace() {
        return colorSpace;
    }

    public final AffineTransform getTransform() {
        return new AffineTransform(gradientTransform);
    }

    @Override
    public int getTransparency() {
        return transparency;
    }

    /**
     * Anything other than REFLECT or REPEAT maps to NO_CYCLE. The constructor keeps cycleMethod
     * non-null, so the switch never sees null from this class.
     */
    static java.awt.MultipleGradientPaint.CycleMethod toAwt(CycleMethod m) {
        switch (m) {
            case REFLECT:
                return java.awt.MultipleGradientPaint.CycleMethod.REFLECT;
            case REPEAT:
                return java.awt.MultipleGradientPaint.CycleMethod.REPEAT;
            default:
                return java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE;
        }
    }

    /**
     * Anything other than LINEAR_RGB maps to SRGB.
     */
    static java.awt.MultipleGradientPaint.ColorSpaceType toAwt(ColorSpaceType t) {
        return t == ColorSpaceType.LINEAR_RGB
            ? java.awt.MultipleGradientPaint.ColorSpaceType.LINEAR_RGB
            : java.awt.MultipleGradientPaint.ColorSpaceType.SRGB;
    }
}
