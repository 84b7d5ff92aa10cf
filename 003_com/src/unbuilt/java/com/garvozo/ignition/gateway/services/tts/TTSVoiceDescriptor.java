/*
 * Identifies a TTS voice by engine, locale and name. parse builds one from "engine/locale/name",
 * and toString writes the same shape with empty parts for nulls. equals and hashCode both work on
 * that text case-insensitively, so they stay consistent with each other.
 */
package com.garvozo.ignition.gateway.services.tts;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

/**
 * A fully qualified TTS voice identifier. The format for this is "engine/locale/name".
 * For example: "acapela/en-US/Jack".
 */
public class TTSVoiceDescriptor implements Serializable {
    Locale locale;
    String name;
    String engine;

    public TTSVoiceDescriptor(Locale locale) {
        this.locale = locale;
    }

    public TTSVoiceDescriptor(String engine, Locale loc, String name) {
        this.engine = engine;
        this.locale = loc;
        this.name = name;
    }

    public static TTSVoiceDescriptor parse(String qualifiedId) {
        String[] parts = qualifiedId == null ? null : qualifiedId.split("/");
        // Requires exactly three parts: "a/b" throws, and so does "a/en-US/", because split drops
        // the trailing empty part.
        if (parts != null && parts.length == 3) {
            return new TTSVoiceDescriptor(parts[0], LocaleUtils.toLocale(parts[1]), parts[2]);
        }

        throw new IllegalArgumentException(
                String.format("The provided value '%s' does not match the pattern \"engine/locale/name\" expected for a voice identifier.", qualifiedId));
    }

    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getEngine() {
        return engine;
    }

    @Override
    public String toString() {
        // A locale-only descriptor for Locale.US prints "/en_US/".
        return String.format("%s/%s/%s", engine == null ? "" : engine, locale == null ? "" : locale, name == null ? "" : name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
               obj instanceof TTSVoiceDescriptor &&
               obj.toString().equalsIgnoreCase(this.toString());

    }

    @Override
    public int hashCode() {
        return this.toString().toLowerCase().hashCode();
    }
}
