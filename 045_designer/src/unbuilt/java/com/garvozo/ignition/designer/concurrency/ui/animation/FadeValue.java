/*
 * Holds one set of icon, text and background colors that the update button's animators interpolate
 * between. Two pairs of factories give a bright flash state and the resting state it fades back
 * to, one pair for a normal update and one for a conflict. Value equality lets the button skip
 * frames where nothing changed.
 */
package com.garvozo.ignition.designer.concurrency.ui.animation;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;

import java.awt.Color;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 *  Holds the icon, foreground and background colors of one state
 *  for a color animator.
 */
public class FadeValue {

    private static Color WARNING = new Color(250, 75, 75, 255);

    private Color iconColor;
    private Color backgroundColor;
    private Color foregroundColor;

    public FadeValue(Color iconColor, Color foregroundColor, Color backgroundColor) {

        this.iconColor = iconColor;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getIconColor() {
        return iconColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public boolean equals(Object obj) {

        // Equal only when all three colors match; any object that is not a FadeValue, including
        // null, gives false.
        if (obj instanceof FadeValue) {
            FadeValue that = (FadeValue)obj;
            return (new EqualsBuilder().
                append(iconColor, that.iconColor).
                append(foregroundColor, that.foregroundColor).
                append(backgroundColor, that.backgroundColor).build());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal values get equal hashes.
        return Objects.hash(iconColor, foregroundColor, backgroundColor);
    }

    // static factory methods.

    public static FadeValue createWarning() {
        // Flash state: icon and text in Base000 on the warning red background.
        return new FadeValue(Colors.Base000, Colors.Base000, WARNING);
    }

    /**
     * Resting state after a warning flash; it differs from createGoodBase only in the icon color.
     */
    public static FadeValue createWarningBase() {
        return new FadeValue(Colors.IconNegative, Colors.Base900, Colors.Base100);
    }

    public static FadeValue createGood() {
        return new FadeValue(Colors.Base000, Colors.Base000, Colors.IconPositive);
    }

    public static FadeValue createGoodBase() {
        return new FadeValue(Colors.IconDefault, Colors.Base900,Colors.Base100);
    }
}
