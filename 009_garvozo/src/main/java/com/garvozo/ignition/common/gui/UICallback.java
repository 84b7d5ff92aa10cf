package com.garvozo.ignition.common.gui;

import java.util.Locale;

/**
 * Locale-aware sink for user-facing messages; args accompany the message for formatting.
 */
public interface UICallback {

    /**
     * For callers that have no user to tell: messages are dropped, and the locale is the default.
     */
    UICallback NOOP = new UICallback() {
        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public void warn(String message, Object... args) {
        }

        @Override
        public void error(String message, Object... args) {
        }

        @Override
        public void info(String message, Object... args) {
        }
    };

    Locale getLocale();

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void info(String message, Object... args);
}
