/*
 * Compiles each entry of an anyOf array into a child schema, and accepts a value when at least one
 * child reports no messages.
 */
package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The "anyOf" keyword: the value must match at least one of the listed schemas.
 */
public class AnyOfValidator extends BaseJsonValidator implements MetaValidator {

    private final List<JsonSchema> schemas = new ArrayList<>();

    public AnyOfValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.ANY_OF);
        if (!schemaNode.isJsonArray()) {
            throw new JsonSchemaException("Expected an array at " + schemaPath + ": " + schemaNode);
        }
        JsonArray array = schemaNode.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            // Each child gets its index appended to the path, e.g. schemaPath + "/0" for the
            // first.
            schemas.add(childSchema(schemaPath + "/" + i, array.get(i)));
        }
    }

    @Override
    public Collection<JsonSchema> getPossibleSchemas() {
        return Collections.unmodifiableList(schemas);
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Every child runs even after a match, and their messages are dropped, so the result is
        // either a pass or one generic failure. An empty anyOf array matches nothing and always
        // fails.
        int matches = 0;
        for (JsonSchema schema : schemas) {
            if (schema.validate(node, rootNode, at).isEmpty()) {
                matches++;
            }
        }
        return matches > 0 ? pass() : fail(at, "does not match any of the allowed schemas");
    }
}
