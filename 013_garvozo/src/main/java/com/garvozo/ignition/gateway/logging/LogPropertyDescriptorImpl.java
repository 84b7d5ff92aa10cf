/*
 * Describes one log property by its key, with a localized description that can be set only once;
 * description() returns an empty string until a description is set.
 */
package com.garvozo.ignition.gateway.logging;

import com.garvozo.ignition.common.i18n.LocalizedString;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LogPropertyDescriptorImpl implements LogPropertyDescriptor {
	private String key;
	private LocalizedString keyDescription;

	public LogPropertyDescriptorImpl(@NonNull String key) {
		this.key = key;
	}

	@Override
	public @NonNull String key() {
		return key;
	}

	public @NonNull String description() {
		return keyDescription != null ? keyDescription.toString() : "";
	}

	public @Nullable LocalizedString getKeyDescription() {
		return keyDescription;
	}


	/**
	 * A non-null description is kept permanently, while passing null leaves the description open
	 * to a later call.
	 */
	public void addDescriptionIfMissing(LocalizedString keyDescription) {
		// Only add description if it is not yet set
		if (this.keyDescription == null) {
			this.keyDescription = keyDescription;
		}
	}

}
