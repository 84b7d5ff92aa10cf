package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyLocation;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public interface KeyPressed extends KeyEvent {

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
     * @return the character value or {@code '\000'} if not available
     */
    default char keyChar() {
        String keyChar = KeyEventConversion.cast(this).getKeyChar();
        return keyChar.isEmpty() ? '\u0000' : keyChar.charAt(0);
    }

    final class Builder {

        private final com.teamdev.jxbrowser.ui.event.internal.rpc.KeyPressed.Builder builder;

        private Builder(KeyCode keyCode) {
            this.builder = com.teamdev.jxbrowser.ui.event.internal.rpc.KeyPressed.newBuilder()
                                                                                 .setKeyCode(com.teamdev.jxbrowser.ui.internal.rpc.KeyCode.fromPublic(keyCode))
                                                                                 .setKeyLocation(com.teamdev.jxbrowser.ui.internal.rpc.KeyLocation.STANDARD);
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
         *
         * @param keyChar the character value or {@code '\000'} if not available
         */
        public Builder keyChar(char keyChar) {
            builder.setKeyChar(String.valueOf(keyChar));
            return this;
        }

        public KeyPressed build() {
            return builder.build();
        }
    }
}
