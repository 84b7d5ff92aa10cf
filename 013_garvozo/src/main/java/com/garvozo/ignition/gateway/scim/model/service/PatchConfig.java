/*
 * Carries one required flag saying whether PATCH is supported; the boxed Boolean stays null until
 * setSupported, which returns this for chaining.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class PatchConfig {

    @Description("A Boolean value specifying whether or not the service provider supports PATCH.")
    @Required
    private Boolean supported;

    public PatchConfig setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }
}
