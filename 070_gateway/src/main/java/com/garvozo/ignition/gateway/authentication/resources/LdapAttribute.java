/*
 * Holds one LDAP attribute name and whether its value is binary. The compact constructor turns a
 * null binary into false, matching the declared default, so binary() never returns null.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record LdapAttribute(
        @DescriptionKey("ADAuthPropertiesResource.LdapAttribute.Name.Desc") @Required String name,
        @DescriptionKey("ADAuthPropertiesResource.LdapAttribute.Binary.Desc") @DefaultValue("false") Boolean binary) {
    public LdapAttribute {
        if (binary == null) {
            binary = false;
        }
    }
}
