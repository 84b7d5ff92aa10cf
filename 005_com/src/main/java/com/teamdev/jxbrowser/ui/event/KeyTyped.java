package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyLocation;
import com.teamdev.jxbrowser.ui.KeyModifiers;

/**
 * A key typed event; unlike KeyPressed, keyChar here assumes the character string is never empty.
 */
public interface KeyTyped extends KeyEvent {

    static Builder newBuilder(KeyCode keyCode) {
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

    /**
     * Returns the character of this key event. For example, if the associated key
     * event is <b>Press 7 while the SHIFT key is held down</b>, the result
     * is '&amp;'.
     *
     * @return the character value
     */
    default char keyChar() {
        // Throws StringIndexOutOfBoundsException if no character was set, because there is no
        // empty check here as KeyPressed has.
        return KeyEventConversion.cast(this).getKeyChar().charAt(0);
    }

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.KeyTyped.Builder builder;

        private Builder(KeyCode keyCode) {
            // Location defaults to STANDARD; modifiers and character stay unset until their
            // setters are called.
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.KeyTyped.newBuilder()
                                                                               .setKeyCode(com.teamdev.jxbrowser.ui.internal.rpc.KeyCode.fromPublic(keyCode))
                                                                               .setKeyLocation(com.teamdev.jxbrowser.ui.internal.rpc.KeyLocation.STANDARD);
        }

        /**
         * Sets the state of Shift, Ctrl, Meta, and Alt keys.
         */
        public Builder keyModifiers(KeyModifiers keyModifiers) {
            Preconditions.checkNotNull(keyModifiers);
            // Requires the RPC KeyModifiers type; a caller's own KeyModifiers implementation
            // throws ClassCastException.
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

        /**
         * Sets the character of this key event. For example, if the associated key
         * event is <b>Press 7 while the SHIFT key is held down</b>, the result
         * is '&amp;'.
         */
        public Builder keyChar(char keyChar) {
            // Stores the char as a one character string; for example '&' becomes "&", and keyChar
            // returns its first char.
            builder.setKeyChar(String.valueOf(keyChar));
            return this;
        }

        public KeyTyped build() {
            return builder.build();
        }
    }
}
