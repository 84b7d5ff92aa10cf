/*
 * Converts a document node tree into JSON in the shape expected by the modified schema validator.
 * toJson walks the tree recursively: object and array nodes rebuild their children through
 * getValidationForm, which wraps each child in a new ValidationDocumentNode so the same rules
 * apply at every depth. Leaf values become JSON null, booleans, numbers or strings, while Dataset
 * values become an encoded object.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonDataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

/**
 * Applies some transformation so that the type is properly validated against our modified JSON schema.
 */
public class ValidationDocumentNode extends DocumentNode {

    public ValidationDocumentNode(DocumentNode copy) {
        super(copy);
    }

    @Override
    public JsonElement toJson() {
        NodeType type = getType();
        Object value = getValue();
        if (type == NodeType.Object) {
            JsonObject obj = new JsonObject();
            // Each child is stored under its key as a string, and its value is converted by the
            // same validation rules.
            getChildren().forEachRemaining(n -> obj.add(n.getKeyAsString(), getValidationForm(n)));
            return obj;
        } else if (type == NodeType.Array) {
            JsonArray arr = new JsonArray();
            getChildren().forEachRemaining(n -> arr.add(getValidationForm(n)));
            return arr;
        } else if (type == NodeType.Value) {
            if (value == null) {
                return JsonNull.INSTANCE;
            } else if (value instanceof Boolean) {
                return new JsonPrimitive(((Boolean) value));
            } else if (value instanceof Number) {
                return new JsonPrimitive(((Number) value));
            } else if (value instanceof Dataset) {
                return transformToEncodedDataset(this);
            } else {
                // Any leaf that is not null, Boolean, Number or Dataset is written as its string
                // form.
                return new JsonPrimitive(TypeUtilities.toString(value));
            }
        }
        // Reached only for a node type other than Object, Array or Value.
        throw new IllegalArgumentException("Unknown type: " + type);
    }

    private JsonElement getValidationForm(DocumentNode node) {
        // Wrapping the child makes its toJson use this class's conversion rather than the base
        // one.
        ValidationDocumentNode validationNode = new ValidationDocumentNode(node);
        if (validationNode.getValue() instanceof Dataset) {
            return transformToEncodedDataset(validationNode);
        } else {
            return validationNode.toJson();
        }
    }

    private JsonObject transformToEncodedDataset(DocumentNode node) {
        JsonObject encodedJsonDataset = new JsonObject();
        JsonArray nodeData = new JsonArray();
        nodeData.add("ds");
        nodeData.add(node.getQuality().getCode());
        // The header holds the conversion time, so two calls on the same node give different
        // output.
        nodeData.add(System.currentTimeMillis());
        encodedJsonDataset.add("$", nodeData);
        encodedJsonDataset.add("$columns", JsonDataset.toColumns((Dataset) node.getValue()));
        return encodedJsonDataset;
    }

}
