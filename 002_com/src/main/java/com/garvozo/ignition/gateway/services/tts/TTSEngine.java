package com.garvozo.ignition.gateway.services.tts;

import java.util.List;

/**
 * Interface to a wrapper for a Text to Speech engine. Defines methods needed to enumerate
 * and use the provided voices.
 */
public interface TTSEngine {
	/**
	 * Gets the unique id for this engine.
	 *
	 * @return the id
	 */
	public String getId();

	/**
	 * Called when a TTSEngineManager obtains this engine, to prepare it for use.
	 *
	 * @throws Exception of the engine doesn't successfully initialize
	 */
	public void initialize() throws Exception;

	/**
	 * Called when an engine is to be removed from service.
	 */
	public void shutdown();

	/**
	 * Gets the list of supported voices.
	 *
	 * @return the voices
	 */
	public List<TTSVoiceDescriptor> getSupportedVoices();

	/**
	 * Gets the talker to use for this engine.
	 *
	 * @param voice the voice to use
	 * @return the configured talker
	 */
	public TTSTalker getTalker(TTSVoiceDescriptor voice);
}
