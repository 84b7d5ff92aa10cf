package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Collections;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Common part of the schema validators: where the validator sits in its schema (the schema path,
 * such as "#/properties/name/type"), the schema node it was read from and the schema that holds it.
 */
public abstract class BaseJsonValidator implements JsonValidator {

    private final String schemaPath;
    private final JsonElement schemaNode;
    private final @Nullable JsonSchema parentSchema;
    private final @Nullable ValidatorTypeCode validatorType;
    private final @Nullable JsonSchema subSchema;
    private final boolean useRefCache;

    /**
     * A validator takes the reference cache setting of the schema that holds it.
     */
    protected BaseJsonValidator(String schemaPath, JsonElement schemaNode, @Nullable JsonSchema parentSchema,
                                @Nullable ValidatorTypeCode validatorType) {
        // A validator with no parent schema uses the reference cache.
        this(schemaPath, schemaNode, parentSchema, validatorType, null,
            parentSchema == null || parentSchema.useRefCache());
    }

    protected BaseJsonValidator(String schemaPath, JsonElement schemaNode, @Nullable JsonSchema parentSchema,
                                @Nullable ValidatorTypeCode validatorType, @Nullable JsonSchema subSchema) {
        this(schemaPath, schemaNode, parentSchema, validatorType, subSchema,
            parentSchema == null || parentSchema.useRefCache());
    }

    protected BaseJsonValidator(String schemaPath, JsonElement schemaNode, @Nullable JsonSchema parentSchema,
                                @Nullable ValidatorTypeCode validatorType, boolean useRefCache) {
        this(schemaPath, schemaNode, parentSchema, validatorType, null, useRefCache);
    }

    /**
     * The other constructors all end here; a subSchema is set only through the five- and
     * six-argument forms.
     */
    protected BaseJsonValidator(String schemaPath, JsonElement schemaNode, @Nullable JsonSchema parentSchema,
                                @Nullable ValidatorTypeCode validatorType, @Nullable JsonSchema subSchema,
                                boolean useRefCache) {
        this.schemaPath = schemaPath;
        this.schemaNode = schemaNode;
        this.parentSchema = parentSchema;
        this.validatorType = validatorType;
        this.subSchema = subSchema;
        this.useRefCache = useRefCache;
    }

    public String getSchemaPath() {
        return schemaPath;
    }

    public JsonElement getSchemaNode() {
        return schemaNode;
    }

    public @Nullable JsonSchema getParentSchema() {
        return parentSchema;
    }

    /**
     * @return the schema that "#" references are also looked up in, when they are not found in
     * this schema.
     */
    public @Nullable JsonSchema getSubSchema() {
        return subSchema;
    }

    public boolean hasSubSchema() {
        return subSchema != null;
    }

    /**
     * @return whether schemas referenced by urn are first looked up in {@link JsonSchemaFactory}'s
     * cache.
     */
    public boolean useRefCache() {
        return useRefCache;
    }

    /**
     * Validates a whole document, whose root is the given element.
     */
    @Override
    public Set<ValidationMessage> validate(JsonElement jsonElement) {
        // The document is its own root, and checking starts at AT_ROOT.
        return validate(jsonElement, jsonElement, AT_ROOT);
    }

    /**
     * @return the text of a primitive node, the JSON text of any other node, or null for no node.
     */
    protected static @Nullable String asText(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A string primitive gives its text without quotes; an object or array gives JSON, e.g.
        // {"a":1}.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * Creates the schema of a child node of this validator's schema node.
     */
    protected JsonSchema childSchema(String path, JsonElement node) {
        // The child gets this validator's parent schema and cache setting, not a schema of its own
        // making.
        return new JsonSchema(path, node, parentSchema, useRefCache);
    }

    protected Set<ValidationMessage> fail(String at, String message) {
        // The message starts with the location, e.g. at "x" and message "m" give "x: m".
        return Collections.singleton(new ValidationMessage(validatorType, at, at + ": " + message));
    }

    protected static Set<ValidationMessage> pass() {
        // An empty set means the node passed; callers test isEmpty().
        return Collections.emptySet();
    }
}
