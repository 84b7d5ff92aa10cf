/*
 * Maps five speech speeds to SSML rate keywords and gets each speed's display name from the
 * localized resource bundle. The bundle key is built from the constant's lowercased name.
 */
package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * Enum representing different speech speeds. This translates directly to a voice's <code>rate</code> parameter.
 */
public enum TTSSpeed implements Localized {
	Normal("default"),
	VerySlow("x-slow"),
	Slow("slow"),
	Fast("fast"),
	VeryFast("x-fast");

	String ssml;

	TTSSpeed(String ssmlCode) {
		this.ssml = ssmlCode;
	}

	public String toSSMLValue() { return ssml; }

	@Override
	public String toString() {
		return toString(Locale.getDefault());
	}

	public String toString(Locale locale) {
		// For example, VerySlow looks up the key enums.ttsspeed.veryslow, and toSSMLValue returns
		// x-slow.
		return BundleUtil.get().getStringLenient(locale, "enums.ttsspeed." + name().toLowerCase());
	}
}
