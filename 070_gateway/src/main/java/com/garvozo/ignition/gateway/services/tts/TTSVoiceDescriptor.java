package com.garvozo.ignition.gateway.services.tts;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TTSVoiceDescriptor {
	/**
	 * Engine and name may be empty but the locale segment must not be, and no segment may contain
	 * a slash; "/en_US/" parses to a locale with null engine and name.
	 */
	private static final Pattern voiceRegex = Pattern.compile("(?<engineId>[^/]*)/(?<locale>[^/]+)/(?<name>[^/]*)");

	private final Locale locale;
	private final String name;
	private final String engine;

	/**
	 * Returns a new {@link TTSVoiceDescriptor} for the given {@link Locale}. Note that the name/engine fields
	 * default to <code>null</code>.
	 *
	 * @param locale {@link Locale} of the voice's name.
	 */
	public TTSVoiceDescriptor(Locale locale) {
		// With null engine and name, toString() gives "/en_US/" for Locale.US, which parse() reads
		// back to an equal descriptor.
		this(null, locale, null);
	}

	/**
	 * Returns a new {@link TTSVoiceDescriptor} representing identifying information about a TTS voice.
	 * <p>
	 * Voices in Ignition have string identifiers of the form <code>engine/locale/name</code>, with the locale and name
	 * matching what SSML specifies in its definition of <code>voice-name-list</code> entries.
	 * <p>
	 * This is <em>not</em> the same as an {@link TTSEngine engine's} <code>voiceId</code>.
	 *
	 * @param name   the name of the voice. In the case of system voices, this is usually the voice's <code>displayName</code>.
	 * @param locale {@link Locale} of the voice's name.
	 * @param engine the name of a TTS engine.
	 */
	public TTSVoiceDescriptor(@Nullable String engine, Locale locale, @Nullable String name) {
		this.engine = engine;
		this.locale = locale;
		this.name = name;
	}

	public static @NonNull TTSVoiceDescriptor parse(@Nullable String value) throws InvalidTTSVoiceDescriptorException {
		if (null == value) {
			throw InvalidTTSVoiceDescriptorException.invalidFormat(null);
		}

		Matcher matcher = voiceRegex.matcher(value);

		if (!matcher.matches()) {
			throw InvalidTTSVoiceDescriptorException.invalidFormat(value);
		}

		var engineId = matcher.group("engineId");
		var localeString = matcher.group("locale");
		var name = matcher.group("name");
		Locale locale;

		try {
			// LocaleUtils rejects malformed strings with a runtime exception, which is wrapped so
			// callers only handle the checked exception.
			locale = LocaleUtils.toLocale(localeString);
		} catch (RuntimeException e) {
			throw InvalidTTSVoiceDescriptorException.invalidLocale(matcher.group("locale"), e);
		}

		// Empty segments become null so that parse(toString()) round-trips: toString() writes null
		// fields back as empty text.
		return new TTSVoiceDescriptor(engineId.isEmpty() ? null : engineId, locale, name.isEmpty() ? null : name);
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
		return "%s/%s/%s".formatted(null == engine ? "" : engine,
			null == locale ? "" : locale,
			null == name ? "" : name
		);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares the formatted string ignoring case, so "Eng/en_US/Anna" equals
		// "eng/en_us/anna"; hashCode lowercases the same string to stay consistent with this.
		return obj instanceof TTSVoiceDescriptor tts && tts.toString().equalsIgnoreCase(this.toString());
	}

	@Override
	public int hashCode() {
		return this.toString().toLowerCase().hashCode();
	}

	public static class InvalidTTSVoiceDescriptorException extends Exception {
		InvalidTTSVoiceDescriptorException(String message, Exception cause) { super(message, cause); }

		InvalidTTSVoiceDescriptorException(String message) { super(message); }


		static InvalidTTSVoiceDescriptorException invalidFormat(String value) {
			return new InvalidTTSVoiceDescriptorException(
				"The provided value '%s' does not match the pattern \"engine/locale/name\" expected for a voice identifier.".formatted(value)
			);
		}

		static InvalidTTSVoiceDescriptorException invalidLocale(String value, Exception cause) {
			return new InvalidTTSVoiceDescriptorException(
				"The provided locale '%s' is not a valid locale for a voice identifier.".formatted(value),
				cause
			);
		}
	}
}
