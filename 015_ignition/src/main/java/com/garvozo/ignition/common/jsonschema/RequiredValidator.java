/*
 * Checks that an object value has a member for each name in the "required" array, read once in the
 * constructor. A null value or one that is not an object passes.
 */
package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "required" keyword: the names of members an object must have.
 */
public class RequiredValidator extends BaseJsonValidator {

    private final List<String> required = new ArrayList<>();

    public RequiredValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.REQUIRED);
        if (!schemaNode.isJsonArray()) {
            throw new JsonSchemaException("Expected an array at " + schemaPath + ": " + schemaNode);
        }
        schemaNode.getAsJsonArray().forEach(e -> required.add(e.getAsString()));
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        if (node == null || !node.isJsonObject()) {
            return pass();
        }
        JsonObject obj = node.getAsJsonObject();
        Set<ValidationMessage> errors = new HashSet<>();
        for (String name : required) {
            // Each missing name gives its own message at the member's path: at "$" a missing
            // "port" is reported at "$.port". A name listed twice gives one message, because the
            // HashSet merges messages that are equal in type, path and text.
            if (!obj.has(name)) {
                errors.addAll(fail(at + "." + name, "is missing but it is required"));
            }
        }
        return errors;
    }
}
