/*
 * Models a scroll-wheel event as an interface whose default accessors read location, screen
 * location, key modifiers, scroll type and the two scroll deltas from the object returned by
 * MouseEvents.cast(this), mapping the scroll type with toPublic(). newBuilder requires a location.
 * The Builder copies each later value into an internal rpc builder, and build() returns that
 * message as a MouseWheel. No button or mouse-modifier setters exist here.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.ScrollType;

public interface MouseWheel extends MouseEvent {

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

    default KeyModifiers keyModifiers() {
        return MouseEvents.cast(this).getKeyModifiers();
    }

    default ScrollType scrollType() {
        return MouseEvents.cast(this).getScrollType().toPublic();
    }

    default float deltaX() {
        return MouseEvents.cast(this).getDeltaX();
    }

    default float deltaY() {
        return MouseEvents.cast(this).getDeltaY();
    }

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.MouseWheel.Builder builder;

        private Builder(Point location) {
            // Only the location is set at creation, cast to the internal Point type, so scroll
            // type and deltas hold whatever the rpc builder defaults to until set.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.MouseWheel.newBuilder()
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
         * Sets the state of Shift, Ctrl, Meta, and Alt keys.
         */
        public Builder keyModifiers(KeyModifiers keyModifiers) {
            Preconditions.checkNotNull(keyModifiers);
            builder.setKeyModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.KeyModifiers) keyModifiers);
            return this;
        }

        /**
         * Sets the type of scrolling.
         */
        public Builder scrollType(ScrollType scrollType) {
            Preconditions.checkNotNull(scrollType);
            // fromPublic converts the public scroll type, and scrollType() reverses it with
            // toPublic.
            builder.setScrollType(com.teamdev.jxbrowser.ui.internal.rpc.ScrollType.fromPublic(scrollType));
            return this;
        }

        /**
         * Sets the horizontal scroll amount.
         */
        public Builder deltaX(float deltaX) {
            // The delta is stored without checks: negative, zero and fractional values such as
            // -1.5f pass through unchanged.
            builder.setDeltaX(deltaX);
            return this;
        }

        /**
         * Sets the vertical scroll amount.
         */
        public Builder deltaY(float deltaY) {
            // The vertical delta follows the same rule, unchecked and independent of deltaX.
            builder.setDeltaY(deltaY);
            return this;
        }

        public MouseWheel build() {
            return builder.build();
        }
    }
}
