/*
 * Holds three string constants for translation update, full translation and keyboard update
 * messages.
 */
package com.garvozo.ignition.common.i18n;

public class LocalizationMessages {

    public static final String TRANSLATION_UPDATE = "_l10n_upd_";
    public static final String TRANSLATION_FULL = "_l10n_full_";

    public static final String KEYBOARD_UPDATE = "_keyboard_upd_";
}
