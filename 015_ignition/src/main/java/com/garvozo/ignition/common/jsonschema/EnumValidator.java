package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The "enum" keyword: the value must equal one of the listed values. The values are an array, or
 * an object whose member names are the display names of the values.
 */
public class EnumValidator extends BaseJsonValidator {

    private final Map<String, JsonElement> enumValues;

    public EnumValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.ENUM);
        // Read once and wrapped read-only, so the allowed values cannot change after construction.
        this.enumValues = Collections.unmodifiableMap(readChoices(schemaPath, schemaNode));
    }

    /**
     * Reads an array of values (each named by its own text) or an object of named values.
     */
    static Map<String, JsonElement> readChoices(String schemaPath, JsonElement schemaNode) {
        Map<String, JsonElement> choices = new LinkedHashMap<>();
        if (schemaNode.isJsonArray()) {
            for (JsonElement e : schemaNode.getAsJsonArray()) {
                // A JSON null element is named "null", since asText gives no text for it.
                choices.put(asText(e) == null ? "null" : asText(e), e);
            }
        } else if (schemaNode.isJsonObject()) {
            // In the object form the names are the member names; the member values are what
            // validation compares against.
            schemaNode.getAsJsonObject().entrySet().forEach(e -> choices.put(e.getKey(), e.getValue()));
        } else {
            throw new JsonSchemaException("Expected an array or object at " + schemaPath + ": " + schemaNode);
        }
        return choices;
    }

    /**
     * @return the allowed values by display name.
     */
    public Map<String, JsonElement> getEnumValues() {
        return enumValues;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Matching is by JsonElement equality with the values, never with the names.
        if (enumValues.containsValue(node)) {
            return pass();
        }
        return fail(at, "does not have a value in the enumeration " + enumValues.values());
    }
}
