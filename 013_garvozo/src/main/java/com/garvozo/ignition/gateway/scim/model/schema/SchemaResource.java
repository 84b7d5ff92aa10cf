/*
 * Describes one SCIM schema: its identity, its text, and the list of ScimAttribute definitions
 * that make it up, each of which may nest further attributes. Fields are filled in by chained
 * setters, and SchemaListResponse gathers these objects into a page.
 */
package com.garvozo.ignition.gateway.scim.model.schema;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.scim.model.Meta;

import java.util.List;

@SuppressWarnings("unused")
public class SchemaResource {

    /**
     * Constant URN for the schema type itself. setSchemas does not add it, so callers pass it in
     * themselves when they want it.
     */
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:Schema";

    /**
     * Protected, while the other fields are private, so subclasses can use it directly.
     */
    @Description("A complex attribute containing resource metadata. This attribute is ignored when provided by clients.\n")
    protected Meta meta;

    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.\n")
    @ListType(String.class)
    private List<String> schemas;

    @Description(" A unique identifier for a SCIM resource as defined by the service provider.")
    private String id;

    @Description("The schema's human-readable name.")
    private String name;

    @Description("The schema's human-readable description.")
    private String description;

    @Description("Service provider attributes and their qualities.")
    @ListType(ScimAttribute.class)
    private List<ScimAttribute> attributes;

    public SchemaResource setMeta(Meta meta) {
        this.meta = meta;
        return this;
    }

    public SchemaResource setSchemas(List<String> schemas) {
        this.schemas = schemas;
        return this;
    }

    public SchemaResource setId(String id) {
        this.id = id;
        return this;
    }

    public SchemaResource setName(String name) {
        this.name = name;
        return this;
    }

    public SchemaResource setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Stores the given list as is, so the caller keeps sharing it. The same is true of setSchemas.
     */
    public SchemaResource setAttributes(List<ScimAttribute> attributes) {
        this.attributes = attributes;
        return this;
    }
}
