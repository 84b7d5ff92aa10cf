package com.garvozo.ignition.gateway.i18n;

/**
 * This class will be dispatched on the event bus when changes are made to the translatable terms
 */
public final class TranslationUpdateEvent {
}
