// Stands in for com.garvozo.metro.api.codecs.MessageCodecFactory of the gateway network library.
package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.impl.codecs.JavaSerializationCodec;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of message codecs: by id, and which codec encodes data of which classes. Java
 * serialization ("_js_") is registered from the start.
 */
public class MessageCodecFactory {
    private static final MessageCodecFactory INSTANCE = new MessageCodecFactory();

    private final Map<String, MessageCodec> codecsById = new ConcurrentHashMap<>();
    private final Map<Class<?>, MessageCodec> codecsByClass = new ConcurrentHashMap<>();

    protected MessageCodecFactory() {
        registerCodec(new JavaSerializationCodec());
    }

    public static MessageCodecFactory get() {
        return INSTANCE;
    }

    /**
     * Registers the codec under its id; a codec registered again under the same id replaces the
     * older one.
     */
    public void registerCodec(MessageCodec codec) {
        codecsById.put(codec.getId(), codec);
    }

    /**
     * Registers the codec and makes it the one for data of the given classes.
     */
    public void registerCodecForClasses(MessageCodec codec, Class<?>... classes) {
        registerCodec(codec);
        for (Class<?> clazz : classes) {
            codecsByClass.put(clazz, codec);
        }
    }

    public Optional<MessageCodec> getCodec(String id) {
        return Optional.ofNullable(codecsById.get(id));
    }

    /**
     * The codec for data of this class: one registered for the class or a supertype of it, or else
     * Java serialization.
     */
    public MessageCodec getCodecFor(Class<?> clazz) {
        for (Map.Entry<Class<?>, MessageCodec> e : codecsByClass.entrySet()) {
            if (e.getKey().isAssignableFrom(clazz)) {
                return e.getValue();
            }
        }
        return codecsById.get(JavaSerializationCodec.ID);
    }
}
