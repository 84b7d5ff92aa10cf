package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The "suggestions" keyword: values offered to someone editing the document, written like the
 * values of "enum". Other values are allowed too, so it never fails validation.
 */
public class SuggestionsValidator extends BaseJsonValidator {

    private final Map<String, JsonElement> suggestionsValues;

    public SuggestionsValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.SUGGESTIONS);
        // Read with the same rules as "enum", so both keywords share one notation. The map is
        // wrapped read-only.
        this.suggestionsValues = Collections.unmodifiableMap(EnumValidator.readChoices(schemaPath, schemaNode));
    }

    /**
     * @return the suggested values by display name.
     */
    public Map<String, JsonElement> getSuggestionsValues() {
        return suggestionsValues;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Suggestions never restrict the value; any value passes.
        return pass();
    }
}
