/*
 * Keeps engine descriptors in a map keyed by engine id and hands out voices and talkers from them,
 * with the map's own monitor guarding every access. setupService registers this object with the
 * module services manager as the TTSEngineManager and marks it ready. shutdownService reverses
 * this, announcing shutdown before it unregisters. Registering an id that is already present first
 * shuts the old engine down. getTalkerFor picks a voice from the combined voices of all engines
 * and asks the engine named by that voice for a talker.
 */
package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.PlatformModuleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;

public class TTSEngineManagerImpl implements TTSEngineManager, PlatformModuleService {
    LoggerEx log = new LoggerEx(LogManager.getLogger("Platform.Services.TTS.Manager"));

    Map<String, TTSEngineDescriptor> ttsEngineRegistry = new HashMap<String, TTSEngineDescriptor>();
    List<TTSVoiceDescriptor> voiceCache = null;

    GatewayContext context;

    @Override
    public List<TTSEngineDescriptor> getRegisteredTTSEngines() {
        synchronized (ttsEngineRegistry) {
            // Returns a copy, so callers can iterate while engines are added or removed.
            return new ArrayList<TTSEngineDescriptor>(ttsEngineRegistry.values());
        }
    }

    @Override
    public void registerTTSEngine(TTSEngineDescriptor descriptor) {
        // Runs before the put so that an engine being replaced under the same id is shut down
        // rather than left running.
        unregisterTTSEngine(descriptor.getId());
        synchronized (ttsEngineRegistry) {
            ttsEngineRegistry.put(descriptor.getId(), descriptor);
        }
        log.debugf("Registered tts engine '%s'", descriptor.getId());
    }

    @Override
    public void unregisterTTSEngine(String id) {
        TTSEngineDescriptor engine;
        synchronized (ttsEngineRegistry) {
            // An unknown id removes nothing and skips shutdown. A removed engine is shut down
            // after the lock is released, so its shutdown does not block other registry calls.
            engine = ttsEngineRegistry.remove(id);
        }
        if (engine != null) {
            log.debugf("Stopping tts engine '%s'.", id);
            engine.getEngine().shutdown();
        }
    }

    @Override
    public List<TTSVoiceDescriptor> getVoices() {
        List<TTSVoiceDescriptor> ret = new ArrayList<TTSVoiceDescriptor>();
        synchronized (ttsEngineRegistry) {
            // Every engine's getSupportedVoices is called while the registry lock is held. The
            // combined list follows HashMap order, not registration order, and that order decides
            // which voice wins in getTalkerFor.
            for (TTSEngineDescriptor e : ttsEngineRegistry.values()) {
                ret.addAll(e.getEngine().getSupportedVoices());
            }
        }
        return ret;
    }

    /*
     * Picks the requested voice, or else an available voice with the same language, and returns a
     * talker from that voice's engine.
     */
    @Override
    public TTSTalker getTalkerFor(TTSVoiceDescriptor voice) {
        if (voice == null) {
        	return null;
        }

        // The requested voice itself is used when an engine offers it. Otherwise voices are keyed
        // by language only, so when several share a language the last one returned wins.
        List<TTSVoiceDescriptor> available = getVoices();
        Map<String,TTSVoiceDescriptor> voices = new HashMap<>();
        for(TTSVoiceDescriptor v: available) {
           voices.put(v.getLocale().getLanguage().toString(),v);
        }
        
        // indexOf uses equals, so a descriptor equal to an offered one counts as found, and the
        // offered instance is the one used. Example: a request for a voice no engine has, with
        // language "de", falls back to the "de" voice that came last in available; with no "de"
        // voice at all, official is null.
        int requested = available.indexOf(voice);
        TTSVoiceDescriptor official = (requested>=0)?(available.get(requested)):(voices.get(voice.getLocale().getLanguage().toString()));
      
        TTSEngineDescriptor eng;
        synchronized (ttsEngineRegistry) {
			// official.getEngine() is used as the engine id key; a voice whose engine has been
			// unregistered since getVoices ran gives null.
			eng = (official==null)?(null):(ttsEngineRegistry.get(official.getEngine()));
        }
        // The talker is fetched outside the lock. The result is null when no voice or no engine
        // matched.
        return (eng==null)?(null):(eng.getEngine().getTalker(official));
    }

    @Override
    public void setupService(GatewayContext context) {
        // context is stored first because shutdownService depends on it. Registration must come
        // before notifyServiceReady, which finds the entry by this instance.
        this.context = context;
        context.getModuleServicesManager().registerService(TTSEngineManager.class, this);
        context.getModuleServicesManager().notifyServiceReady(this);
    }

    @Override
    public void shutdownService() {
        // Does nothing if setupService never ran. Shutdown is announced before unregistering
        // because unregistering discards the consumers that would receive it.
        if (context != null && context.getModuleServicesManager() != null) {
            this.context.getModuleServicesManager().notifyServiceShutdown(this);
            this.context.getModuleServicesManager().unregisterService(TTSEngineManager.class);
        }
    	
    }


    protected class ErroredTTSEngine implements TTSEngine {
        private String id;

        public ErroredTTSEngine(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void initialize() throws Exception {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<TTSVoiceDescriptor> getSupportedVoices() {
            return Collections.emptyList();
        }

        @Override
        public TTSTalker getTalker(TTSVoiceDescriptor desc) {
            return null;
        }
    }

}
