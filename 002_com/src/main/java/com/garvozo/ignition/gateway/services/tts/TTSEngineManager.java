package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.gateway.services.ModuleService;

import java.util.List;

/**
 * Service responsible for maintaining the text to speech engines. This is provided as a service that
 * can be accessed by other modules.
 */
public interface TTSEngineManager extends ModuleService{
	/**
	 * Gets the descriptors of the registered text to speech engines.
	 *
	 * @return the registered engines
	 */
	public List<TTSEngineDescriptor> getRegisteredTTSEngines();

	/**
	 * Registers a text to speech engine to the manager.
	 *
	 * @param descriptor the engine descriptor
	 */
	public void registerTTSEngine(TTSEngineDescriptor descriptor);

	/**
	 * Unregisters and properly shuts down a registered engine.
	 *
	 * @param id the id for the engine
	 */
	public void unregisterTTSEngine(String id);

	/**
	 * Gets a list of the registered voices.
	 *
	 * @return the list of available voice, identified
	 */
	public List<TTSVoiceDescriptor> getVoices();

	/**
	 * Gets a talker that will render utterances in the specified voice. The talker will include
	 * an available wave stream to read from.
	 *
	 * @param voice the voice to create
	 * @return the text to speech renderer for this voice
	 */
	public TTSTalker getTalkerFor(TTSVoiceDescriptor voice);
}
