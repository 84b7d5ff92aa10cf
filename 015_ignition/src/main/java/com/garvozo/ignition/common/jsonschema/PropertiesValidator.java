package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The "properties" keyword: a schema for each named member of an object. Members that the object
 * has are validated against their schemas; other members are not checked here.
 */
public class PropertiesValidator extends BaseJsonValidator {

    /**
     * A linked map keeps schema order for getPropertyNames and deriveDefaultObject.
     */
    private final Map<String, JsonSchema> schemas = new LinkedHashMap<>();

    public PropertiesValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.PROPERTIES);
        if (!schemaNode.isJsonObject()) {
            throw new JsonSchemaException("Expected an object at " + schemaPath + ": " + schemaNode);
        }
        for (Map.Entry<String, JsonElement> e : schemaNode.getAsJsonObject().entrySet()) {
            // A repeated name in the schema object cannot occur here; entrySet gives each key
            // once.
            schemas.put(e.getKey(), childSchema(schemaPath + "/" + e.getKey(), e.getValue()));
        }
    }

    /**
     * @return the declared property names, in schema order.
     */
    public List<String> getPropertyNames() {
        // This is a copy, so changing it leaves the validator unchanged.
        return new ArrayList<>(schemas.keySet());
    }

    public Optional<JsonSchema> findSchemaForProperty(String propertyName) {
        return Optional.ofNullable(schemas.get(propertyName));
    }

    /**
     * @return an object holding the default value of each property that has one.
     */
    public JsonObject deriveDefaultObject(boolean includeExamples) {
        JsonObject ret = new JsonObject();
        schemas.forEach((name, schema) -> {
            JsonElement value = schema.getDefaultValue(includeExamples);
            // Properties without a default are left out, so the result may be an empty object.
            if (value != null) {
                ret.add(name, value);
            }
        });
        return ret;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // A value that is not an object passes. This keyword only checks members.
        if (node == null || !node.isJsonObject()) {
            return pass();
        }
        Set<ValidationMessage> errors = new HashSet<>();
        JsonObject obj = node.getAsJsonObject();
        schemas.forEach((name, schema) -> {
            JsonElement value = obj.get(name);
            // Absent members are skipped. RequiredValidator reports missing ones.
            if (value != null) {
                // The path grows by ".name", so "$.settings" becomes "$.settings.port".
                errors.addAll(schema.validate(value, rootNode, at + "." + name));
            }
        });
        return errors;
    }
}
