package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "$ref" keyword: the value must match the referenced schema, either a part of this document
 * ("#/definitions/name") or a schema named by an "urn:ignition-schema:" urn. A reference to a
 * schema that encloses this one reuses it, so recursive schemas are read once.
 */
public class RefValidator extends BaseJsonValidator {

    private static final Logger logger = LoggerFactory.getLogger(RefValidator.class);

    /**
     * The referenced schema, or null if the reference could not be resolved.
     */
    JsonSchema schema;

    public RefValidator(String schemaPath, JsonElement schemaNode, JsonSchema parentSchema) {
        super(schemaPath, schemaNode, parentSchema, ValidatorTypeCode.REF);
        String ref = asText(schemaNode);
        if (ref == null) {
            throw new JsonSchemaException("Expected a reference at " + schemaPath + ": " + schemaNode);
        }
        if (ref.startsWith(JsonSchema.IGNITION_SCHEMA_URN)) {
            // Urn references are resolved through the parent schema, not as paths within this
            // document.
            schema = parentSchema.resolveIgnitionUrn(ref);
        } else {
            // An enclosing schema with this path is reused instead of reading a new child. Reading
            // a new child of a self-referencing schema would recurse without end.
            schema = parentSchema.findAncestorMatchingPath(ref).orElseGet(() -> {
                JsonElement node = parentSchema.getRefSchemaNode(ref);
                // A target that is missing or is not an object leaves the reference unresolved.
                return node != null && node.isJsonObject() ? childSchema(ref, node) : null;
            });
        }
        if (schema == null) {
            logger.warn("Could not resolve schema reference '{}' at '{}'.", ref, schemaPath);
        }
    }

    @Override
    public Set<ValidationMessage> validate(JsonElement node, JsonElement rootNode, String at) {
        // An unresolved reference accepts every value. The problem only shows in the load-time
        // warning.
        return schema == null ? pass() : schema.validate(node, rootNode, at);
    }
}
