package com.garvozo.ignition.gateway.services.tts;

import javax.sound.sampled.AudioInputStream;

/**
 * Identifies an object that can take a sentence and produce a jvm compliant AudioInputStream. This is the core
 * of the Text to Speech service mechanism.
 */
public interface TTSTalker {
	/**
	 * Determines if the renderer is in a state where it can render a sentence.
	 *
	 * @return true if the engine is ready to render text, false otherwise
	 */
	public boolean isAvailable();

	/**
	 * Render the provided sentence into a AudioInputStream, that can be read from by the engine. Subsequent
	 * calls of this method will cause the previous stream to be unusable.
	 *
	 * @param text the text to render
	 * @return the audio stream
	 * @throws Exception if the engine could not be used to render the text
	 */
	public AudioInputStream render(String text) throws Exception;
}
