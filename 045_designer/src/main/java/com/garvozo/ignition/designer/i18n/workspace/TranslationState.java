/*
 * Three-way choice of translation status: Any, Untranslated or Translated.
 */
package com.garvozo.ignition.designer.i18n.workspace;

public enum TranslationState {
    Any,
    Untranslated,
    Translated
}
