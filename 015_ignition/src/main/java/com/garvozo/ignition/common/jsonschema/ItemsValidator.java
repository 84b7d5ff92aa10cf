package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The "items" keyword: either one schema that every element of an array must match, or an array
 * of schemas (a bounded schema) that the elements must match position by position. Elements past
 * the end of a bounded schema are not checked.
 */
public class ItemsValidator extends BaseJsonValidator {

    private final List<JsonSchema> schemas = new ArrayList<>();
    /**
     * True for the array form, false for the single-schema form; fixed at construction.
     */
    private final boolean bounded;

    public ItemsValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.ITEMS);
        if (schemaNode.isJsonArray()) {
            bounded = true;
            JsonArray array = schemaNode.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                schemas.add(childSchema(schemaPath + "/" + i, array.get(i)));
            }
        } else if (schemaNode.isJsonObject()) {
            bounded = false;
            // The single schema keeps the keyword's own path, without an index suffix.
            schemas.add(childSchema(schemaPath, schemaNode));
        } else {
            throw new JsonSchemaException("Expected an array or object at " + schemaPath + ": " + schemaNode);
        }
    }

    /**
     * @return true if the schema lists one schema per position.
     */
    public boolean isBoundedSchema() {
        return bounded;
    }

    public List<JsonSchema> getSchemas() {
        return Collections.unmodifiableList(schemas);
    }

    public Optional<JsonSchema> findSchemaForIndex(int index) {
        if (!bounded) {
            // Every index, even a negative one, gets the single schema.
            return Optional.of(schemas.get(0));
        }
        // Indexes outside the listed schemas have none, so those elements go unchecked.
        return index >= 0 && index < schemas.size() ? Optional.of(schemas.get(index)) : Optional.empty();
    }

    /**
     * @return for a bounded schema, the defaults of its positions (null where one has none);
     * otherwise an empty array.
     */
    public JsonArray deriveDefaultArray(boolean includeExamples) {
        JsonArray ret = new JsonArray();
        if (bounded) {
            for (JsonSchema schema : schemas) {
                JsonElement value = schema.getDefaultValue(includeExamples);
                // JsonNull keeps each default at its schema's position; skipping it would shift
                // later defaults down.
                ret.add(value == null ? JsonNull.INSTANCE : value);
            }
        }
        // An unbounded schema gives an empty array, as there is no fixed length to fill.
        return ret;
    }

    /**
     * @return the default of a new element, for an array whose elements all share one schema.
     */
    public Optional<JsonElement> getDefaultItem() {
        if (bounded) {
            // A bounded schema has no one schema that every new element would share.
            return Optional.empty();
        }
        return Optional.ofNullable(schemas.get(0).getDefaultValue());
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Only arrays are checked here; other types are left to other keywords.
        if (node == null || !node.isJsonArray()) {
            return pass();
        }
        Set<ValidationMessage> errors = new HashSet<>();
        JsonArray array = node.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            // A copy of i, since the lambda can only capture an effectively final variable.
            int index = i;
            // The location of each element appends its index, e.g. "x" and index 3 give "x[3]".
            findSchemaForIndex(i).ifPresent(schema ->
                errors.addAll(schema.validate(array.get(index), rootNode, at + "[" + index + "]")));
        }
        return errors;
    }
}
