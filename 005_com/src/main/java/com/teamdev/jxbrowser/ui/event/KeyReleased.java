/*
 * Exposes a key-release event as a read-only interface whose default accessors pull each field
 * from the object returned by KeyEventConversion.cast(this), mapping the internal key code and
 * location to public ones with toPublic(). Instances come from newBuilder. It wraps an internal
 * rpc builder and converts public values on each setter. Its build() result is returned directly
 * as a KeyReleased.
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyLocation;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public interface KeyReleased extends KeyEvent {

    static Builder newBuilder(KeyCode keyCode) {
        // A null key code fails here with NullPointerException before any builder is created.
        Preconditions.checkNotNull(keyCode);
        return new Builder(keyCode);
    }

    @Override
    default KeyCode keyCode() {
        return KeyEventConversion.cast(this).getKeyCode().toPublic();
    }

    @Override
    default KeyModifiers keyModifiers() {
        return KeyEventConversion.cast(this).getKeyModifiers();
    }

    @Override
    default KeyLocation keyLocation() {
        return KeyEventConversion.cast(this).getKeyLocation().toPublic();
    }

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.KeyReleased.Builder builder;

        private Builder(KeyCode keyCode) {
            // The key location starts as STANDARD, so a built event has one even if keyLocation is
            // never called.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.KeyReleased.newBuilder()
                                                                                  .setKeyCode(com.teamdev.jxbrowser.ui.internal.rpc.KeyCode.fromPublic(keyCode))
                                                                                  .setKeyLocation(com.teamdev.jxbrowser.ui.internal.rpc.KeyLocation.STANDARD);
        }

        /**
         * Sets the state of Shift, Ctrl, Meta, and Alt keys.
         */
        public Builder keyModifiers(KeyModifiers keyModifiers) {
            Preconditions.checkNotNull(keyModifiers);
            // The cast requires the public modifiers object to be the internal rpc type; any other
            // implementation fails with ClassCastException.
            builder.setKeyModifiers((com.teamdev.jxbrowser.ui.event.internal.rpc.KeyModifiers) keyModifiers);
            return this;
        }

        /**
         * Sets the key location.
         */
        public Builder keyLocation(KeyLocation keyLocation) {
            Preconditions.checkNotNull(keyLocation);
            builder.setKeyLocation(com.teamdev.jxbrowser.ui.internal.rpc.KeyLocation.fromPublic(keyLocation));
            return this;
        }

        public KeyReleased build() {
            return builder.build();
        }
    }
}
