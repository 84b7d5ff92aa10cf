/*
 * Gathers the arguments for a JsonSchema through chained setters and passes them to one of two
 * constructors in build(); unset fields keep the defaults of path "#", no parent, no sub schema
 * and ref cache on, and each build() call parses the node again into a new schema.
 */
package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSchemaBuilder {

    private static final Logger logger = LoggerFactory.getLogger(JsonSchemaBuilder.class);

    private JsonElement schemaNode;
    private String schemaPath = "#";
    private JsonSchema parent = null;
    private JsonSchema subSchema = null;
    /**
     * When true, the built schema may resolve "urn:ignition-schema:" refs through
     * JsonSchemaFactory's cache before loading the resource.
     */
    private boolean useRefCache = true;

    public JsonSchemaBuilder withNode(JsonElement schemaNode) {
        this.schemaNode = schemaNode;
        return this;
    }

    public JsonSchemaBuilder withSchemaPath(String schemaPath) {
        this.schemaPath = schemaPath;
        return this;
    }

    public JsonSchemaBuilder withParent(JsonSchema parent) {
        this.parent = parent;
        return this;
    }

    public JsonSchemaBuilder withSubSchema(JsonSchema subSchema) {
        this.subSchema = subSchema;
        return this;
    }

    public JsonSchemaBuilder useRefCache(boolean use) {
        this.useRefCache = use;
        return this;
    }

    public JsonSchema build() {
        // A null sub schema picks the constructor without one; in both cases a non-object node
        // makes construction throw JsonSchemaException.
        if (this.subSchema == null) {
            return new JsonSchema(schemaPath, schemaNode, parent, useRefCache);
        } else {
            return new JsonSchema(schemaPath, schemaNode, parent, subSchema, useRefCache);
        }
    }
}
