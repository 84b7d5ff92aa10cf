package com.garvozo.ignition.gateway.services.tts;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Describes a text to speech voice that can be selected to speak a block of text. This voice is
 * the core of the {@link TTSEngineManager} and the classes that comprise its service.
 */
public class TTSVoiceDescriptor implements Serializable{
	Locale locale;
	String name;
	String engine;

	/**
	 * Constructs a voice descriptor with no name, with the specified locale.
	 *
	 * @param locale the locale of the voice
	 */
	public TTSVoiceDescriptor(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Constructs a text to speech voice descriptor
	 *
	 * @param engine the text to speech engine id
	 * @param locale the locale
	 * @param name the name of the voice
	 */
	public TTSVoiceDescriptor(String engine, Locale locale, String name) {
		this.engine = engine;
		this.locale = locale;
		this.name = name;
	}

	/**
	 * Get the Locale of this voice.
	 *
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Gets the specified name of this voice.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the associated {@link TTSEngine}'s name.
	 *
	 * @return the associated text to speech engine name
	 */
	public String getEngine() {
		return engine;
	}

	/**
	 * Gets the text representation of this voice, separated by a slash.
	 *
	 * @return the voice descriptor as a string
	 */
	@Override
	public String toString() {
		// Null parts print as empty segments, so a voice built with only a locale renders as
		// "/en_US/" and two voices with every part null both render as "//".
		return String.format("%s/%s/%s", engine == null ? "" : engine, locale == null ? "" : locale, name == null ? "" : name);
	}

	/**
	 * Utility for comparing voice descriptors to each other.
	 *
	 * @param obj the object to compare
	 * @return true if both voices are the same
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality compares the slash strings ignoring case, so "Eng/en_US/Anna" equals
		// "eng/en_us/anna"; hashCode lowercases the same string to stay consistent with this.
		return obj != null && obj instanceof TTSVoiceDescriptor && obj.toString().equalsIgnoreCase(toString());
	}

	/**
	 * Gets the hash code for this voice descriptor.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return toString().toLowerCase().hashCode();
	}

	/**
	 * Helper method to parse a voice descriptor in slash separated format into a text representation
	 * of a voice. Does not take into account if the voice is available or if the locale is supported.
	 *
	 * @param value the string in engine/locale/name format
	 * @return the voice descriptor
	 */
	public static TTSVoiceDescriptor parse(String value) {
		// A null value skips the split and falls into the same IllegalArgumentException as a
		// malformed string. Because split drops trailing empty strings, "eng/en_US/" yields two
		// parts and is rejected, even though toString can produce it.
		String[] parts =  value == null ? null :  value.split("/");

		if (parts == null || parts.length != 3) {
			throw new IllegalArgumentException(String.format("The provided value '%s' does not match the pattern \"engine/locale/name\" expected for a voice identifier.", value));
		}

		// LocaleUtils.toLocale throws IllegalArgumentException for a segment that is not a locale
		// format, such as "english".
		return new TTSVoiceDescriptor(parts[0], LocaleUtils.toLocale(parts[1]), parts[2]);
	}
}
