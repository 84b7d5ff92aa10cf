/*
 * Holds the body of a SCIM error response: the schema list, an optional error keyword, a detail
 * message and an HTTP status. Each setter returns the same instance, so a caller can chain them,
 * as ScimException does when it builds the body.
 */
package com.garvozo.ignition.gateway.scim.model;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.io.Serializable;
import java.util.List;

public class Error implements Serializable {

    public static final String SCHEMA_URI = "urn:ietf:params:scim:api:messages:2.0:Error";

    @Description("A list of URIs that indicate the SCIM schemas that are applicable to the contents of the error response.")
    @ListType(String.class)
    private List<String> schemas = List.of(SCHEMA_URI);

    @Description("A SCIM detail error keyword.")
    private String scimType;

    @Description("A detailed human-readable message.")
    private String detail;

    @Description("The HTTP status code expressed as a JSON string.")
    @Required
    private int status;

    public Error setScimType(String scimType) {
        this.scimType = scimType;
        return this;
    }

    public Error setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    /**
     * Status is the only field with a getter.
     */
    public int getStatus() {
        return status;
    }

    public Error setStatus(int status) {
        this.status = status;
        return this;
    }
}
