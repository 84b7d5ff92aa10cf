/*
 * Models a mouse-button press as an interface whose default accessors read location, screen
 * location, button, key and mouse modifiers and click count from the object returned by
 * MouseEvents.cast(this). newBuilder null-checks the location and creates a Builder that writes
 * into an internal rpc builder. Each setter validates its argument, converts or casts it to the
 * internal type and returns the same Builder, so calls can be chained before build() returns the
 * internal message as a MousePressed.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.MouseButton;
import com.teamdev.jxbrowser.ui.MouseModifiers;
import com.teamdev.jxbrowser.ui.Point;

public interface MousePressed extends MouseEvent {

    static Builder newBuilder(Point location) {
        Preconditions.checkNotNull(location);
        return new Builder(location);
    }

    @Override
    default Point location() {
        return MouseEvents.cast(this).getLocation();
    }

    @Override
    default Point locationOnScreen() {
        return MouseEvents.cast(this).getLocationOnScreen();
    }

    default MouseButton button() {
        return MouseEvents.cast(this).getButton().toPublic();
    }

    default KeyModifiers keyModifiers() {
        return MouseEvents.cast(this).getKeyModifiers();
    }

    default MouseModifiers mouseModifiers() {
        return MouseEvents.cast(this).getMouseModifiers();
    }

    default int clickCount() {
        return MouseEvents.cast(this).getClickCount();
    }

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.MousePressed.Builder builder;

        private Builder(Point location) {
            // The button defaults to NO_BUTTON, so a press built without button() reports no
            // button. The location must be the internal Point type or the cast throws
            // ClassCastException.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.MousePressed.newBuilder()
                                                                                   .setButton(com.teamdev.jxbrowser.ui.internal.rpc.MouseButton.NO_BUTTON)
                                                                                   .setLocation((com.teamdev.jxbrowser.ui.internal.rpc.Point) location);
        }

        /**
         * Sets on-screen location of this event.
         */
        public Builder locationOnScreen(Point locationOnScreen) {
            Preconditions.checkNotNull(locationOnScreen);
            builder.setLocationOnScreen((com.teamdev.jxbrowser.ui.internal.rpc.Point) locationOnScreen);
            return this;
        }

        /**
         * Sets the identifier of the button that changed state.
         */
        public Builder button(MouseButton mouseButton) {
            Preconditions.checkNotNull(mouseButton);
            // fromPublic maps the public enum to the internal one; button() applies toPublic to
            // convert it back when read.
            builder.setButton(com.teamdev.jxbrowser.ui.internal.rpc.MouseButton.fromPublic(mouseButton));
            return this;
        }

        /**
         * Sets the state of Shift, Ctrl, Meta, and Alt keys.
         */
        public Builder keyModifiers(KeyModifiers keyModifiers) {
            Preconditions.checkNotNull(keyModifiers);
            builder.setKeyModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.KeyModifiers) keyModifiers);
            return this;
        }

        /**
         * Sets the state of all mouse buttons.
         */
        public Builder mouseModifiers(MouseModifiers mouseModifiers) {
            Preconditions.checkNotNull(mouseModifiers);
            // The cast succeeds only for the internal rpc MouseModifiers type.
            builder.setMouseModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.MouseModifiers) mouseModifiers);
            return this;
        }

        /**
         * Sets the number of mouse clicks associated with this event.
         */
        public Builder clickCount(int clickCount) {
            // Negative counts throw IllegalArgumentException: clickCount(-1) fails, while
            // clickCount(0) and clickCount(2) are stored. There is no upper bound.
            Preconditions.checkArgument(clickCount >= 0);
            builder.setClickCount(clickCount);
            return this;
        }

        public MousePressed build() {
            return builder.build();
        }
    }
}
