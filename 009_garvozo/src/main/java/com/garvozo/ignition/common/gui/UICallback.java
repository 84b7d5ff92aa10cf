package com.garvozo.ignition.common.gui;

import java.util.Locale;

/**
 * Locale-aware sink for user-facing messages; args accompany the message for formatting.
 */
public interface UICallback {
    Locale getLocale();

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void info(String message, Object... args);
}
