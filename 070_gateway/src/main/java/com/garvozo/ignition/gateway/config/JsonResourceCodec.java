/*
 * Turns a configuration object into JSON and back, and maps a stored resource onto that. decode
 * reads the required "config.json" entry and, when present, "backupConfig.json", parsing each
 * through the reader overload, which hands the parsed tree to the implementor's JSON decoder.
 * buildGson gives implementors one shared Gson setup with the byte and secret adapters already
 * registered.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.io.Reader;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

public interface JsonResourceCodec<R> extends ResourceCodec<R> {

    JsonElement encodeToJson(R config);

    R decodeFromJson(JsonElement json) throws DecodingException;

    default R decodeFromJson(Reader reader) throws DecodingException {
        JsonElement json;
        try {
            // Any failure while parsing is rewrapped as DecodingException, and the reader is
            // closed whether or not parsing succeeds.
            json = JsonParser.parseReader(reader);
        } catch (Exception e) {
            throw new DecodingException("Error parsing JSON", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return decodeFromJson(json);
    }

    @Override
    default DecodedResource<R> decode(Resource resource) throws DecodingException {
        Reader configReader = resource.getDataReader("config.json").orElseThrow(
            () -> new DecodingException("Resource '%s' does not contain a 'config.json' file".formatted(resource.getResourceName()))
        );

        R config = decodeFromJson(configReader);

        // A missing backup is not an error, but a malformed one fails the whole decode.
        Reader backupReader = resource.getDataReader("backupConfig.json").orElse(null);
        if (backupReader != null) {
            R backup = decodeFromJson(backupReader);
            return new DecodedResourceImpl<>(resource, config, backup);
        } else {
            return new DecodedResourceImpl<>(resource, config);
        }
    }

    static Gson buildGson(@Nullable Consumer<GsonBuilder> builderConsumer) {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(ImmutableBytes.class, new ImmutableBytes.GsonAdapter());
        builder.registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter());

        builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // The caller's customizations run after the defaults are set, so setting the date format
        // again replaces it; pretty printing is applied afterwards either way.
        if (builderConsumer != null) {
            builderConsumer.accept(builder);
        }

        return builder.setPrettyPrinting().create();
    }
}
