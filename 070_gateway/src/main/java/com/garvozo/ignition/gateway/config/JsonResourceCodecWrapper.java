/*
 * Passes each method it overrides to the codec given at construction, which unwrap returns. decode
 * and the reader overload are not overridden, so they use the interface defaults and reach the
 * wrapped codec only through decodeFromJson(JsonElement).
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.Objects;

public class JsonResourceCodecWrapper<R> implements JsonResourceCodec<R> {

    private final JsonResourceCodec<R> codec;

    public JsonResourceCodecWrapper(JsonResourceCodec<R> codec) {
        // A null codec fails here rather than on first use.
        this.codec = Objects.requireNonNull(codec, "codec cannot be null");
    }

    public JsonResourceCodec<R> unwrap() {
        return codec;
    }

    @Override
    public JsonElement encodeToJson(R config) {
        return codec.encodeToJson(config);
    }

    @Override
    public R decodeFromJson(JsonElement json) throws DecodingException {
        return codec.decodeFromJson(json);
    }

    @Override
    public void encode(R config, ResourceBuilder builder) {
        codec.encode(config, builder);
    }

    @Override
    public void encode(R config, R backupConfig, ResourceBuilder builder) {
        codec.encode(config, backupConfig, builder);
    }
}
