/*
 * Holds TTS engine descriptors keyed by id, with every map access synchronized on the map itself,
 * and publishes itself as the TTSEngineManager service. Registering an id that is already present
 * first removes and shuts down the old engine. getVoices gathers the voices of every engine, and
 * getTalkerFor resolves a requested voice to one of them, then asks the owning engine for a
 * talker. setupService registers and announces readiness; shutdownService reverses both steps in
 * the opposite order.
 */
package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.PlatformModuleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TTSEngineManagerImpl implements TTSEngineManager, PlatformModuleService {
    final LoggerEx log = LoggerEx.newBuilder().build("Platform.Services.TTS.Manager");
    /**
     * HashMap iteration order decides the order of both getRegisteredTTSEngines and getVoices, so
     * neither follows registration order.
     */
    private final Map<String, TTSEngineDescriptor> ttsEngineRegistry = new HashMap<>();

    private GatewayContext context;

    @Override
    public List<TTSEngineDescriptor> getRegisteredTTSEngines() {
        synchronized (ttsEngineRegistry) {
            return List.copyOf(ttsEngineRegistry.values());
        }
    }

    @Override
    public void registerTTSEngine(@NonNull TTSEngineDescriptor descriptor) {
        // Going through unregisterTTSEngine means a replaced engine is shut down before the new
        // descriptor is stored.
        unregisterTTSEngine(descriptor.id());

        synchronized (ttsEngineRegistry) {
            ttsEngineRegistry.put(descriptor.id(), descriptor);
        }

        log.debugf("Registered tts engine '%s'", descriptor.id());
    }

    @Override
    public void unregisterTTSEngine(String id) {
        TTSEngineDescriptor engine;
        synchronized (ttsEngineRegistry) {
            engine = ttsEngineRegistry.remove(id);
        }
        // shutdown runs after the lock is released, so a slow engine shutdown does not block
        // readers of the registry.
        if (engine != null) {
            log.debugf("Stopping tts engine '%s'.", id);
            engine.engine().shutdown();
        }
    }

    @Override
    public List<TTSVoiceDescriptor> getVoices() {
        synchronized (ttsEngineRegistry) {
            // Voices from all engines are flattened into one list whose cross-engine order is
            // unspecified, which is what decides the "last one wins" language match in
            // getTalkerFor.
            return ttsEngineRegistry.values()
                    .stream()
                    .flatMap(descriptor -> descriptor.engine().getSupportedVoices().stream())
                    .toList();
        }
    }

    @Override
    public @Nullable TTSTalker getTalkerFor(@Nullable TTSVoiceDescriptor voice) {
        if (voice == null) {
            return null;
        }

        // The requested voice itself is used when an engine offers it. Otherwise voices are keyed
        // by language only, so when several share a language the last one from getVoices wins.
        // For example, en-US and en-GB both map to "en".
        var available = getVoices();
        var voices = new HashMap<String, TTSVoiceDescriptor>();
        for (TTSVoiceDescriptor v : available) {
            voices.put(v.getLocale().getLanguage(), v);
        }

        // indexOf relies on TTSVoiceDescriptor.equals; on a match the engine's own listed instance
        // is used instead of the caller's object.
        int requested = available.indexOf(voice);
        var official = requested >= 0 ? available.get(requested) : voices.get(voice.getLocale().getLanguage());

        TTSEngineDescriptor eng;
        synchronized (ttsEngineRegistry) {
            // The voice's getEngine value is used as the registry id; null results when no voice
            // shares the language or when that engine was unregistered after getVoices ran.
            eng = official == null ? null : ttsEngineRegistry.get(official.getEngine());
        }
        return eng == null ? null : eng.engine().getTalker(official);
    }

    @Override
    public void setupService(GatewayContext context) {
        // The context is kept so shutdownService can reach the module services manager later.
        this.context = context;

        // Registration must come first, since notifyServiceReady finds the entry by this instance
        // and would otherwise match nothing and notify no subscriber.
        context.getModuleServicesManager().registerService(TTSEngineManager.class, this);
        context.getModuleServicesManager().notifyServiceReady(this);
    }

    @Override
    public void shutdownService() {
        if (context != null && context.getModuleServicesManager() != null) {
            // Notifying before unregistering matters: notifyServiceShutdown searches entries by
            // instance, so once the entry is removed subscribers would never hear of the shutdown.
            context.getModuleServicesManager().notifyServiceShutdown(this);
            context.getModuleServicesManager().unregisterService(TTSEngineManager.class);
        }
    }
}
