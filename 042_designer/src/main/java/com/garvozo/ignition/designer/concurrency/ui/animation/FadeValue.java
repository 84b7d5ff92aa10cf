/*
 * Bundles an icon color, a foreground color and a background color into one value with no setters,
 * compared and hashed by those three colors. Static factories give two preset pairs, warning and
 * good. In each pair the base variant uses foreground Base900 and background Base100, and the
 * other variant sets its icon and foreground to Base000.
 */
package com.garvozo.ignition.designer.concurrency.ui.animation;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class FadeValue {
    /**
     * Background of the warning preset; only createWarning reads it.
     */
    private static Color WARNING = new Color(250, 75, 75, 255);
    private Color iconColor;
    private Color backgroundColor;
    private Color foregroundColor;


    /**
     * Parameters come in the order icon, foreground, background, which differs from the order the
     * fields are declared in; the factories below follow the parameter order.
     */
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
        // EqualsBuilder compares each pair with equals and treats two nulls as equal. hashCode
        // uses the same three fields, so the two methods stay consistent.
        if (obj instanceof FadeValue that) {
            return new EqualsBuilder()
                .append(iconColor, that.iconColor)
                .append(foregroundColor, that.foregroundColor)
                .append(backgroundColor, that.backgroundColor)
                .build();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(iconColor, foregroundColor, backgroundColor);
    }

    public static FadeValue createWarning() {
        return new FadeValue(
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.Base000,
            WARNING
        );
    }

    public static FadeValue createWarningBase() {
        return new FadeValue(
            IgnitionLookAndFeel.Colors.IconNegative,
            IgnitionLookAndFeel.Colors.Base900,
            IgnitionLookAndFeel.Colors.Base100
        );
    }

    public static FadeValue createGood() {
        return new FadeValue(
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.IconPositive
        );
    }

    public static FadeValue createGoodBase() {
        return new FadeValue(
            IgnitionLookAndFeel.Colors.IconDefault,
            IgnitionLookAndFeel.Colors.Base900,
            IgnitionLookAndFeel.Colors.Base100
        );
    }
}
