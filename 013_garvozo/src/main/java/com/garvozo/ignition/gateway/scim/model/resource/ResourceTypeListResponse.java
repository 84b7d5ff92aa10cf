/*
 * Wraps a page of ResourceType objects in the SCIM list-response envelope. The schemas field
 * starts as a one-element list holding SCHEMA_URI and has no setter, so every instance carries
 * that value. The paging counts and the resource list are filled in by chained setters that return
 * the same object.
 */
package com.garvozo.ignition.gateway.scim.model.resource;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

@SuppressWarnings("unused")
public class ResourceTypeListResponse {

    public static final String SCHEMA_URI = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    /**
     * List.of gives an immutable list, so code that reaches this field cannot add another URI to
     * it.
     */
    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.")
    @ListType(String.class)
    private List<String> schemas = List.of(SCHEMA_URI);

    /**
     * Uses Integer rather than int, so a count that is never set stays null instead of 0. The same
     * goes for startIndex and itemsPerPage.
     */
    @Description("The total number of results returned by the list or query operation. The value may be larger than the number of resources returned, such as when returning a single page of results where multiple pages are available.")
    private Integer totalResults;

    /**
     * Mapped to the capitalised key Resources, which differs from the lowercase Java field name.
     */
    @Description("A multi-valued list of complex objects containing the requested resources.")
    @ListType(ResourceType.class)
    @SerializedName("Resources")
    private List<ResourceType> resources;

    @Description("The 1-based index of the first result in the current set of results.")
    private Integer startIndex;

    @Description("The number of resources returned in a list response page.")
    private Integer itemsPerPage;

    public ResourceTypeListResponse setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
        return this;
    }

    public ResourceTypeListResponse setResources(List<ResourceType> resources) {
        this.resources = resources;
        return this;
    }

    public ResourceTypeListResponse setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public ResourceTypeListResponse setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        return this;
    }
}
