package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.i18n.LocalizedString;

/**
 * Record representing a TTS engine and its {@link LocalizedString name} to be used for presentation purposes.
 *
 * @param id          engine ID unique to the system.
 * @param displayName name of the TTS engine.
 * @param engine      the engine extension to use when synthesizing speech.
 * @see TTSManager#registerEngine(TTSEngineDescriptor)
 * @see TTSManager#getEngines()
 */
public record TTSEngineDescriptor(String id, LocalizedString displayName, TTSEngine engine) {}
