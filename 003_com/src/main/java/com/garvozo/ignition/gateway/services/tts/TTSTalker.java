/*
 * Declares what a text-to-speech engine must provide: an availability check, a deprecated speed
 * setter, and rendering text into an audio stream.
 */
package com.garvozo.ignition.gateway.services.tts;

import javax.sound.sampled.AudioInputStream;

/**
 * Interface for TTS engine implementations.
 */
public interface TTSTalker {
    boolean isAvailable();

    @Deprecated
    void setDesiredSpeed(TTSSpeed speed);

    AudioInputStream render(String content) throws Exception;
}
