/*
 * Holds the filter capability: a supported flag and the maximum number of resources in one
 * response. Both boxed fields stay null until set, and each setter returns this.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class FilterConfig {

    @Description("A Boolean value specifying whether or not the operation is supported.")
    @Required
    private Boolean supported;

    @Description("An integer value specifying the maximum number of resources returned in a response.")
    @Required
    private Integer maxResults;

    public FilterConfig setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    /**
     * The limit is stored as given, so null, zero or negative values pass through unchanged.
     */
    public FilterConfig setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
        return this;
    }
}
