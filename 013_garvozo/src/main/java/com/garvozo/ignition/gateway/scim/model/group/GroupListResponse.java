/*
 * Models the list response returned when groups are queried. It carries the fixed list response
 * schema, the total match count, one page of group resources and the paging values. Each setter
 * returns this, so a caller can build the whole response in one chain.
 */
package com.garvozo.ignition.gateway.scim.model.group;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

public class GroupListResponse {
    public static final String SCHEMA_URI = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    @Description("A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.")
    @ListType(String.class)
    private List<String> schemas = List.of(SCHEMA_URI);

    /**
     * Can exceed the size of resources when only one page of a larger result is returned, for
     * example totalResults 25 with itemsPerPage 10.
     */
    @Description("The total number of results returned by the list or query operation. The value may be larger than the number of resources returned," +
        " such as when returning a single page of results where multiple pages are available.")
    private Integer totalResults;

    /**
     * Serialized under the capitalised key Resources, as the SerializedName annotation sets,
     * rather than under the field name.
     */
    @Description("A multi-valued list of complex objects containing the requested resources.")
    @ListType(GroupResource.class)
    @SerializedName("Resources")
    private List<GroupResource> resources;

    /**
     * Counting starts at 1, so the first page has startIndex 1 and a second page of 10 items
     * starts at 11.
     */
    @Description("The 1-based index of the first result in the current set of results.")
    private Integer startIndex;

    @Description("The number of resources returned in a list response page.")
    private Integer itemsPerPage;

    public GroupListResponse setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
        return this;
    }

    public GroupListResponse setResources(List<GroupResource> resources) {
        this.resources = resources;
        return this;
    }

    public GroupListResponse setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public GroupListResponse setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        return this;
    }
}
