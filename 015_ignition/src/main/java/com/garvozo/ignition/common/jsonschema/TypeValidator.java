package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The "type" keyword: one type name, or an array of them. An integer also passes as a number; a
 * date passes as a number of epoch milliseconds and a dataset as an object.
 */
public class TypeValidator extends BaseJsonValidator {

    private final Set<JsonType> acceptedTypes;

    public TypeValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.TYPE);
        // A linked set keeps the schema's order for the error message and drops a repeated name.
        Set<JsonType> types = new LinkedHashSet<>();
        try {
            if (schemaNode.isJsonArray()) {
                for (JsonElement e : schemaNode.getAsJsonArray()) {
                    types.add(JsonType.fromValue(e.getAsString()));
                }
            } else {
                types.add(JsonType.fromValue(schemaNode.getAsString()));
            }
        } catch (RuntimeException e) {
            throw new JsonSchemaException("Invalid type at " + schemaPath + ": " + schemaNode, e);
        }
        this.acceptedTypes = Collections.unmodifiableSet(types);
    }

    /**
     * @return the accepted types, in the order the schema lists them.
     */
    public Set<JsonType> getAcceptedTypes() {
        return acceptedTypes;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        JsonType actual = JsonType.of(node);
        if (accepts(actual)) {
            return pass();
        }
        // For ["string", "null"] and the value 5, the message reads "integer found, string, null
        // expected".
        String expected = acceptedTypes.stream().map(JsonType::toString).collect(Collectors.joining(", "));
        return fail(at, String.format("%s found, %s expected", actual, expected));
    }

    private boolean accepts(JsonType actual) {
        // An exact match passes first. The widenings below only apply otherwise.
        if (acceptedTypes.contains(actual)) {
            return true;
        }
        return switch (actual) {
            // An integer passes as a number or as a date given in epoch milliseconds.
            case INTEGER -> acceptedTypes.contains(JsonType.NUMBER) || acceptedTypes.contains(JsonType.DATE);
            // A date schema also accepts a fractional number such as 1.5.
            case NUMBER -> acceptedTypes.contains(JsonType.DATE);
            // Any object passes as a dataset. Its members are not checked here.
            case OBJECT -> acceptedTypes.contains(JsonType.DATASET);
            default -> false;
        };
    }
}
