package com.garvozo.ignition.common.messages;

import java.util.Locale;

/**
 * The first message a designer sends to the gateway, before logging in: the version hash of its
 * own code (0 to skip the version check) and the locale it runs in.
 */
public record HandshakeRequest(long versionHash, Locale locale) {
}
