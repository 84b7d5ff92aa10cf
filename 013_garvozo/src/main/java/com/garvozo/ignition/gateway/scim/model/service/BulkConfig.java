/*
 * Holds the bulk limits advertised in the service provider configuration: whether bulk is
 * supported, the maximum operation count and the maximum payload size in bytes. The boxed fields
 * stay null until set, and each setter returns this for chaining.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class BulkConfig {

    @Description("A Boolean value specifying whether or not the operation is supported.")
    @Required
    private Boolean supported;

    @Description("An integer value specifying the maximum number of operations.")
    @Required
    private Integer maxOperations;

    @Description("An integer value specifying the maximum payload size in bytes.")
    @Required
    private Integer maxPayloadSize;

    /**
     * No range check is made, so zero or negative limits are stored exactly as given.
     */
    public BulkConfig setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    public BulkConfig setMaxOperations(Integer maxOperations) {
        this.maxOperations = maxOperations;
        return this;
    }

    public BulkConfig setMaxPayloadSize(Integer maxPayloadSize) {
        this.maxPayloadSize = maxPayloadSize;
        return this;
    }
}
