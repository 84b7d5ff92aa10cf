/*
 * Serializes one record type by Gson reflection in both directions and can check decoded records
 * with a validator. Encoding writes the record's JSON tree to config.json, plus backupConfig.json
 * in the three-argument form. Both decode paths parse with the codec's Gson, pass the result
 * through validate, and turn any other exception into a DecodingException.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.io.Reader;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class GsonResourceCodec<R> implements JsonResourceCodec<R> {
    protected final Class<R> recordType;
    protected final Gson gson;

    protected final @Nullable ResourceValidator<R> validator;

    public GsonResourceCodec(Class<R> recordType, Gson gson) {
        this(recordType, gson, null);
    }

    public GsonResourceCodec(Class<R> recordType, Gson gson, @Nullable ResourceValidator<R> validator) {
        this.recordType = recordType;
        this.gson = gson;
        this.validator = validator;
    }

    @Override
    public void encode(R config, ResourceBuilder builder) {
        builder.putData("config.json", gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(config))));
    }

    @Override
    public void encode(R config, R backupConfig, ResourceBuilder builder) {
        builder.putData("config.json", gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(config)))).
                putData("backupConfig.json", gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(backupConfig))));
    }

    @Override
    public JsonElement encodeToJson(R resource) {
        return gson.toJsonTree(resource);
    }

    @Override
    public R decodeFromJson(Reader reader) throws DecodingException {
        // DecodingException is rethrown as it is so its type and message survive; any other
        // exception, such as a Gson parse error, is wrapped.
        try {
            return validate(gson.fromJson(reader, recordType));
        } catch (DecodingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DecodingException(ex);
        }
    }

    @Override
    public R decodeFromJson(JsonElement json) throws DecodingException {
        try {
            return validate(gson.fromJson(json, recordType));
        } catch (DecodingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DecodingException(ex);
        }
    }

    /**
     * Overridable by subclasses. With no validator every record is returned unchanged; if the
     * validator reports errors, they are all thrown together in one ValidationException.
     */
    protected R validate(R resource) throws ValidationException {
        if (validator != null) {
            Optional<ValidationErrors> errors = validator.validate(resource);
            if (errors.isPresent()) {
                throw new ValidationException(errors.get());
            }
        }
        return resource;
    }

    public static <R> GsonResourceCodec<R> create(
        Class<R> recordType,
        @Nullable Consumer<GsonBuilder> gsonBuilderCustomizer) {

        // The instance uses the Gson from JsonResourceCodec.buildGson with the given customizer,
        // which may be null, and has no validator.
        return new GsonResourceCodec<>(recordType, JsonResourceCodec.buildGson(gsonBuilderCustomizer));
    }
}
