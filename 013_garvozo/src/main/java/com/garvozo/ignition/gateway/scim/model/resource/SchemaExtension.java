/*
 * Names one extra schema attached to a ResourceType, and whether that resource type demands it,
 * through chained setters.
 */
package com.garvozo.ignition.gateway.scim.model.resource;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

@SuppressWarnings("unused")
public class SchemaExtension {

    @Description("The URI of an extended schema, e.g., \"urn:edu:2.0:Staff\".")
    @Required
    private String schema;

    /**
     * A primitive boolean, so an extension whose setRequired is never called reports false rather
     * than nothing.
     */
    @Description("A Boolean value that specifies whether or not the schema extension is required for the resource type.\n")
    @Required
    private boolean required;

    public SchemaExtension setSchema(String schema) {
        this.schema = schema;
        return this;
    }

    public SchemaExtension setRequired(boolean required) {
        this.required = required;
        return this;
    }
}
