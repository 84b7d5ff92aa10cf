package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Set;

/**
 * The "dynamicSuggestions" keyword: the path of a source that supplies suggested values at edit
 * time, given as a string or as an object with a "path" member. It never fails validation.
 */
public class DynamicSuggestionsValidator extends BaseJsonValidator {

    /**
     * Null when the keyword is JSON null, or when the object form has no "path" member.
     */
    private final String path;

    public DynamicSuggestionsValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.DYNAMIC_SUGGESTIONS);
        if (schemaNode.isJsonObject()) {
            this.path = asText(schemaNode.getAsJsonObject().get("path"));
        } else {
            // A non-string primitive gives its text, e.g. 5 gives "5".
            this.path = asText(schemaNode);
        }
    }

    public String getPath() {
        return path;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // This keyword carries edit-time data only, so any value passes.
        return pass();
    }
}
