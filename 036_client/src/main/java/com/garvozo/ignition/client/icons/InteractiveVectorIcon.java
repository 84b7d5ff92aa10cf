/*
 * A vector icon that also carries recolored copies of itself for the selected, disabled, focused
 * and inherited states, answering the InteractiveIcon getters. The private constructor makes a
 * state's icon, via copy() and setColor, only when that state's color is non-null, so the getter
 * for a state without a color returns null. Instances come from the nested builder, which collects
 * shape, size and colors and hands them to the constructor, or from getInteractive, which reads
 * shape and size off an existing VectorIcon and fills the builder.
 */
package com.garvozo.ignition.client.icons;

import java.awt.Color;
import java.awt.Shape;

import javax.annotation.Nullable;
import javax.swing.Icon;

public class InteractiveVectorIcon extends VectorIcon implements InteractiveIcon {

    private Icon selected;
    private Icon disabled;
    private Icon focused;
    private Icon inherited;
    
    private InteractiveVectorIcon(
            Shape shape, int width, int height, @Nullable Color color,
            @Nullable Color selectedColor, @Nullable Color disabledColor, @Nullable Color focusedColor,
            @Nullable Color inheritedColor) {
        // The base color may be null and is passed on to VectorIcon as given.
        super(shape, width, height, color);

        // copy() runs after the super call, so it sees the shape, size and base color already set
        // on this icon.
        if (selectedColor != null) selected = copy().setColor(selectedColor);
        if (disabledColor != null) disabled = copy().setColor(disabledColor);
        if (focusedColor != null) focused = copy().setColor(focusedColor);
        if (inheritedColor != null) inherited = copy().setColor(inheritedColor);
    }

    /**
     * The given icon's shape and size in a color per state: primary for the normal state, then
     * selected, disabled, focused and inherited. A null color gives no icon for that state.
     */
    public static InteractiveVectorIcon getInteractive(VectorIcon icon, Color primary, Color selected,
                                                       Color disabled, Color focused, Color inherited) {
        return new InteractiveVectorIconBuilder(icon.getShape(), icon.getIconWidth(), icon.getIconHeight())
            .withBase(primary)
            .withSelected(selected)
            .withDisabled(disabled)
            .withFocused(focused)
            .withInherited(inherited)
            .build();
    }

    @Override
    public Icon getIcon() {
        // This object, drawn in its base color, is the normal-state icon, matching what the
        // interface default gives for an Icon.
        return this;
    }

    @Nullable
    public Icon getSelected() {
        return selected;
    }

    @Nullable
    public Icon getFocused() {
        return focused;
    }

    @Nullable
    public Icon getDisabled() {
        return disabled;
    }

    /**
     * The icon for something inherited, such as a resource a project inherits from its parent.
     */
    @Override
    @Nullable
    public Icon getInherited() {
        return inherited;
    }

    /**
     * Colors left unset stay null, so any with-method that is never called gives no icon for that
     * state, or a null base color.
     */
    public static final class InteractiveVectorIconBuilder {
        private Shape shape;
        private int width;
        private int height;
        private Color baseColor;
        private Color selectedColor;
        private Color focusedColor;
        private Color disabledColor;
        private Color inheritedColor;

        /**
         * Package-private, so code outside this package gets a builder through getInteractive.
         */
        InteractiveVectorIconBuilder(Shape shape, int width, int height) {
            this.shape = shape;
            this.width = width;
            this.height = height;
        }

        /**
         * Each setter returns the builder for chaining; setting a color twice keeps the last one.
         */
        public InteractiveVectorIconBuilder withBase(Color c) { baseColor = c; return this; }
        public InteractiveVectorIconBuilder withSelected(Color c) { selectedColor = c; return this; }
        public InteractiveVectorIconBuilder withFocused(Color c) { focusedColor = c; return this; }
        public InteractiveVectorIconBuilder withDisabled(Color c) { disabledColor = c; return this; }
        public InteractiveVectorIconBuilder withInherited(Color c) { inheritedColor = c; return this; }

        /**
         * Each call makes a new icon from the current fields, so one builder can produce several
         * icons.
         */
        public InteractiveVectorIcon build() {
            return new InteractiveVectorIcon(shape, width, height, baseColor, selectedColor, disabledColor, focusedColor,
                inheritedColor);
        }
    }
}
