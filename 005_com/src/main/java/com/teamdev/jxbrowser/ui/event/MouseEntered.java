/*
 * Models the pointer entering an area as an interface whose default accessors return the location
 * and on-screen location read from the object returned by MouseEvents.cast(this). The Builder
 * behind newBuilder fills an internal rpc builder. The location is required at creation, while the
 * other fields are optional setters that reject null and return the same Builder. build() returns
 * the internal message as a MouseEntered.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.MouseButton;
import com.teamdev.jxbrowser.ui.MouseModifiers;
import com.teamdev.jxbrowser.ui.Point;

public interface MouseEntered extends MouseEvent {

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

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.MouseEntered.Builder builder;

        private Builder(Point location) {
            // Unlike the press, release and drag builders, no button is set here, so one is
            // present only if button() is called. The cast needs location to be the internal Point
            // type.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.MouseEntered.newBuilder()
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
            // This interface declares no button accessor of its own, so the value set here lives
            // in the built message without a matching default method in this file.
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
            builder.setMouseModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.MouseModifiers) mouseModifiers);
            return this;
        }

        public MouseEntered build() {
            return builder.build();
        }
    }
}
