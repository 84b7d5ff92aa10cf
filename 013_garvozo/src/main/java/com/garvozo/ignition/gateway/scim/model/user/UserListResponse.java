/*
 * Wraps a page of user resources in the SCIM ListResponse message. schemas starts as the single
 * ListResponse URI and has no setter, while the caller fills the paging fields and the resource
 * list through chained setters that return this.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

public class UserListResponse {

    public static final String SCHEMA_URI = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the " +
        "attributes contained within a resource.")
    @ListType(String.class)
    private List<String> schemas = List.of(
        SCHEMA_URI
    );

    /**
     * Can exceed the number of resources returned. For example, 250 matching users served 100 at a
     * time give totalResults 250 with 100 resources on each full page.
     */
    @Description("The total number of results returned by the list or query operation. The value may be larger than " +
        "the number of resources returned, such as when returning a single page of results where multiple pages are " +
        "available.")
    private Integer totalResults;

    /**
     * Serialized as Resources with a capital R, the member name the ListResponse message uses.
     */
    @Description("A multi-valued list of complex objects containing the requested resources.")
    @ListType(UserResource.class)
    @SerializedName("Resources")
    private List<UserResource> resources;

    /**
     * Counts from 1, so the first page starts at 1 and a second page of 100 items starts at 101.
     */
    @Description("The 1-based index of the first result in the current set of results.")
    private Integer startIndex;

    @Description("The number of resources returned in a list response page.")
    private Integer itemsPerPage;

    public UserListResponse setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
        return this;
    }

    public UserListResponse setResources(List<UserResource> resources) {
        this.resources = resources;
        return this;
    }

    public UserListResponse setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public UserListResponse setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        return this;
    }
}
