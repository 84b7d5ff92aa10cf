package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The "visibleWhen" keyword: an editor shows the property only while a sibling property (the
 * driving property) holds one of the given values. Written as
 * {@code {"property": "mode", "equals": ["a", "b"]}}, where "equals" may also be a single value.
 * It never fails validation.
 */
public class VisibleWhenValidator extends BaseJsonValidator {

    private final String drivingProperty;
    private final List<JsonElement> equalsValues;

    public VisibleWhenValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.VISIBLE_WHEN);
        if (!schemaNode.isJsonObject()) {
            throw new JsonSchemaException("Expected an object at " + schemaPath + ": " + schemaNode);
        }
        JsonObject obj = schemaNode.getAsJsonObject();
        // Not checked for absence, so the driving property may be null.
        this.drivingProperty = asText(obj.get("property"));
        List<JsonElement> values = new ArrayList<>();
        JsonElement equals = obj.get("equals");
        // An array gives the allowed values. Any other value, including JSON null, is one value.
        // An absent "equals" leaves the list empty.
        if (equals != null && equals.isJsonArray()) {
            equals.getAsJsonArray().forEach(values::add);
        } else if (equals != null) {
            values.add(equals);
        }
        this.equalsValues = Collections.unmodifiableList(values);
    }

    public String getDrivingProperty() {
        return drivingProperty;
    }

    public List<JsonElement> getEqualsValues() {
        return equalsValues;
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // Visibility only guides an editor, so any value passes.
        return pass();
    }
}
