/*
 * Describes one SCIM resource type as a mutable bean that is filled in by chained setters, each of
 * which returns the same instance. ResourceTypeListResponse holds a list of these objects, and
 * each one may point to SchemaExtension entries that name extra schemas. The class does not check
 * its own fields marked @Required itself, so if setName, setEndpoint or setSchema is never called,
 * that field stays null.
 */
package com.garvozo.ignition.gateway.scim.model.resource;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.scim.model.Meta;

import java.util.List;

@SuppressWarnings("unused")
public class ResourceType {

    /**
     * Fixed URN for the resource-type schema. The class never adds it to schemas on its own, so a
     * caller who wants it listed must pass it to setSchemas.
     */
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:ResourceType";

    /**
     * This field is protected, unlike every other field here, so subclasses can reach it directly.
     */
    @Description("A complex attribute containing resource metadata. This attribute is ignored when provided by clients.\n")
    protected Meta meta;

    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.\n")
    @ListType(String.class)
    private List<String> schemas;

    @Description("The resource type's server unique id. This is often the same value as the \"name\" attribute.")
    private String id;

    @Description("The resource type name.")
    @Required
    private String name;

    @Description("The resource type's human-readable description.")
    private String description;

    @Description("The resource type's HTTP-addressable endpoint relative to the Base URL of the service provider, e.g., \"/Users\".\n")
    @Required
    private String endpoint;

    @Description("The resource type's primary/base schema URI, e.g., \"urn:ietf:params:scim:schemas:core:2.0:User\".\n")
    @Required
    private String schema;

    @Description("A list of URIs of the resource type's schema extensions.")
    private List<SchemaExtension> schemaExtensions;

    public ResourceType setMeta(Meta meta) {
        this.meta = meta;
        return this;
    }

    public ResourceType setId(String id) {
        this.id = id;
        return this;
    }

    public ResourceType setName(String name) {
        this.name = name;
        return this;
    }

    public ResourceType setDescription(String description) {
        this.description = description;
        return this;
    }

    public ResourceType setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ResourceType setSchema(String schema) {
        this.schema = schema;
        return this;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show up
     * in this object. The same holds for setSchemaExtensions.
     */
    public ResourceType setSchemas(List<String> schemas) {
        this.schemas = schemas;
        return this;
    }

    public ResourceType setSchemaExtensions(List<SchemaExtension> schemaExtensions) {
        this.schemaExtensions = schemaExtensions;
        return this;
    }
}
