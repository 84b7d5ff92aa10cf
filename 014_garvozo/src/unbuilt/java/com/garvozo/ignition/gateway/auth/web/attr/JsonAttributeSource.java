package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Attributes held as a JSON tree. Paths are resolved with JsonUtilities.read and the result is
 * converted with the supplied Gson.
 */
public class JsonAttributeSource extends AbstractAttributeSource {

    /**
     * Pretty-printing Gson instance, used only to render the attributes in {@link #toString()}.
     */
    private static final Gson PRETTY_PRINT_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private final Gson gson;
    private final JsonElement jsonElement;

    /**
     * Constructs a new {@link JsonAttributeSource} instance with the given signed document, {@link Gson}
     * instance, and {@link JsonElement}.
     *
     * @param signedAttributesDocument the signed attributes document; may be null
     * @param gson a {@link Gson} instance used to handle deserializing attributes
     * @param jsonElement the {@link JsonElement} representation of the data
     */
    public JsonAttributeSource(@Nullable String signedAttributesDocument,
                               @Nonnull Gson gson,
                               @Nonnull JsonElement jsonElement) {
        super(signedAttributesDocument);
        this.gson = gson;
        this.jsonElement = jsonElement;
    }

    /**
     * Returns the {@link T} attribute value residing at the provided {@code attributePath}. Thrown exceptions include
     * details of the original exception for any debugging purposes.
     *
     * @param attributePath the path from the root node to the attribute value
     * @param clazz the expected type which the resolved element should map to
     * @param <T> the desired type which the resolved element should map to
     * @return an optional containing the value of the attribute
     * @throws AttributeSourceException if unable to get the attribute value at the specified path
     */
    @Override
    @Nonnull
    public <T> Optional<T> get(@Nonnull String attributePath, @Nonnull Class<T> clazz) throws AttributeSourceException {
        try {
            // Catching Exception also wraps runtime failures from path reading or Gson conversion,
            // such as a type mismatch, so callers only see AttributeSourceException. Optional.map
            // turns a null conversion result into an empty Optional.
            return Optional.of(jsonElement)
                    // If the path does not resolve, the whole expression evaluates to `Optional.empty()`
                    .flatMap(jsonElement -> JsonUtilities.read(jsonElement, attributePath))
                    .map(jsonElement -> gson.fromJson(jsonElement, clazz));
        } catch (Exception e) {
            throw new AttributeSourceException(
                    String.format("Unable to get attribute value of type '%s' from path '%s'", clazz, attributePath),
                    e
            );
        }
    }

    /**
     * Returns a {@link JsonElement} form of all the attributes from this source. This {@link JsonElement} is a deep
     * copy of the source of this class.
     *
     * @return the deep copy of the json element representation of these attributes
     */
    @Override
    @Nonnull
    public JsonElement toJsonTree() {
        // The copy matters because callers such as a collection add the returned tree into their
        // own JsonObject. Any later change they make must not reach the held element.
        return jsonElement.deepCopy();
    }

    /**
     * Returns a {@link String} form of all the attributes from this source. The resultant string is the result of the
     * {@link Gson#toJson(Object)} method with pretty printing set.
     *
     * @return the JSON string representation of these attributes
     */
    @Override
    public String toString() {
        // Uses the static pretty-printer, not the injected Gson, so this output does not depend on
        // the caller's Gson settings.
        return PRETTY_PRINT_GSON.toJson(jsonElement);
    }
}
