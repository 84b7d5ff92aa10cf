package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

/**
 * The "extension" keyword: an object of extra, application-specific settings for the schema
 * (see {@link JsonSchema#getExtension(String)}). It never fails validation.
 */
public class ExtensionValidator extends BaseJsonValidator {

    private final JsonObject extensions;

    public ExtensionValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.EXTENSION);
        if (!schemaNode.isJsonObject()) {
            throw new JsonSchemaException("Expected an object at " + schemaPath + ": " + schemaNode);
        }
        // The object is kept as given, without a copy.
        this.extensions = schemaNode.getAsJsonObject();
    }

    /**
     * @return the setting under the given name, if there is one.
     */
    public Optional<JsonElement> getExtension(String key) {
        return Optional.ofNullable(extensions.get(key));
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Only carries settings, so any value passes.
        return pass();
    }
}
