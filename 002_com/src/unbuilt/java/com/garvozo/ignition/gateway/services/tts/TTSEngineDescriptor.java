package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.i18n.LocalizedString;

/**
 * Basic model for the description of a Text to Speech Engine. This is used to wrap user facing information
 * around a loaded text to speech model.
 */
public class TTSEngineDescriptor {
	/**
	 * These fields are assigned only in the constructor and have no setters, so a descriptor keeps
	 * the engine it was built with.
	 */
	private String id;
	private LocalizedString name;
	private TTSEngine engine;

	/**
	 * Constructs a descriptor for a voice engine.
	 *
	 * @param id the id for the engine
	 * @param displayName the display name for the engine
	 * @param engine the actual engine
	 */
	public TTSEngineDescriptor(String id, LocalizedString displayName, TTSEngine engine) {
		// No argument is checked, so a null id, name or engine is stored as given and returned
		// as-is by the getters.
		this.id = id;
		this.name = displayName;
		this.engine = engine;
	}

	/**
	 * Gets the id of the engine.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the name for the engine.
	 *
	 * @return the localized string
	 */
	public LocalizedString getDisplayName() {
		return this.name;
	}

	/**
	 * Gets the associated TTSEngine.
	 *
	 * @return the engine
	 */
	public TTSEngine getEngine() {
		return engine;
	}
}
