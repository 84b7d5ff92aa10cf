/*
 * Carries one required flag saying whether password change is supported; the boxed Boolean stays
 * null until setSupported, which returns this for chaining.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class ChangePasswordConfig {

    @Description("A Boolean value specifying whether or not the operation is supported.")
    @Required
    private Boolean supported;

    public ChangePasswordConfig setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }
}
