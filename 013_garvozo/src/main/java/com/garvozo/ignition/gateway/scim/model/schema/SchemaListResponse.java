/*
 * Holds one page of SchemaResource entries inside the SCIM list-response envelope, matching
 * ResourceTypeListResponse field for field but typed for schemas. Its schemas list is fixed to
 * SCHEMA_URI at construction, and no setter replaces it. The counts and the resources come in
 * through chained setters.
 */
package com.garvozo.ignition.gateway.scim.model.schema;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

@SuppressWarnings("unused")
public class SchemaListResponse {

    public static final String SCHEMA_URI = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.")
    @ListType(String.class)
    private List<String> schemas = List.of(SCHEMA_URI);

    /**
     * A nullable Integer, so a response built without setTotalResults leaves the count absent
     * rather than zero. startIndex and itemsPerPage behave the same way.
     */
    @Description("The total number of results returned by the list or query operation. The value may be larger than the number of resources returned, such as when returning a single page of results where multiple pages are available.")
    private Integer totalResults;

    /**
     * Keyed Resources with a capital R, which differs from the field name.
     */
    @Description("A multi-valued list of complex objects containing the requested resources.")
    @ListType(SchemaResource.class)
    @SerializedName("Resources")
    private List<SchemaResource> resources;

    @Description("The 1-based index of the first result in the current set of results.")
    private Integer startIndex;

    @Description("The number of resources returned in a list response page.")
    private Integer itemsPerPage;

    public SchemaListResponse setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
        return this;
    }

    /**
     * Keeps the list that was passed in, not a copy.
     */
    public SchemaListResponse setResources(List<SchemaResource> resources) {
        this.resources = resources;
        return this;
    }

    public SchemaListResponse setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public SchemaListResponse setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        return this;
    }
}
