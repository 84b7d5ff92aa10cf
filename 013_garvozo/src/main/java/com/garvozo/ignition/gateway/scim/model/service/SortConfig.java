/*
 * Carries one required flag saying whether sorting is supported; the boxed Boolean stays null
 * until setSupported, which returns this for chaining.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class SortConfig {

    @Description("A Boolean value specifying whether or not the operation is supported.")
    @Required
    private Boolean supported;

    public SortConfig setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }
}
