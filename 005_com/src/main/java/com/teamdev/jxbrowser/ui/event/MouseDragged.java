/*
 * Models a mouse-drag event as an interface whose default accessors read location, screen
 * location, button and modifiers from the object returned by MouseEvents.cast(this), converting
 * the button with toPublic(). newBuilder checks the required location and hands it to a Builder
 * that fills an internal rpc builder. Each setter rejects null, converts or casts its argument to
 * the internal type and returns the same Builder for chaining. build() returns the internal
 * message as a MouseDragged.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.MouseButton;
import com.teamdev.jxbrowser.ui.MouseModifiers;
import com.teamdev.jxbrowser.ui.Point;

public interface MouseDragged extends MouseEvent {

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

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.MouseDragged.Builder builder;

        private Builder(Point location) {
            // The button starts as NO_BUTTON, so a drag built without button() still carries a
            // defined value. The location is cast to the internal Point type, so a Point of
            // another implementation throws ClassCastException.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.MouseDragged.newBuilder()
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
            // The public button is mapped to the internal enum with fromPublic, the reverse of the
            // toPublic call in button().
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
            // Like the other modifier setters, this cast only succeeds when the argument is
            // already the internal rpc MouseModifiers type.
            builder.setMouseModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.MouseModifiers) mouseModifiers);
            return this;
        }

        public MouseDragged build() {
            return builder.build();
        }
    }
}
