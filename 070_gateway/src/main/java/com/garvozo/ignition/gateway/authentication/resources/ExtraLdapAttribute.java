/*
 * Carries one extra LDAP attribute to read for a user, with the property it is stored under and
 * whether it is binary or multi-valued.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import org.apache.commons.lang3.StringUtils;

/**
 * Extra LDAP attribute to read for a user. The property name defaults to the attribute name.
 */
public record ExtraLdapAttribute(
        @DescriptionKey("ADAuthPropertiesResource.ExtraLdapAttribute.Attribute.Desc")
        @Required
        String attribute,

        @DescriptionKey("ADAuthPropertiesResource.ExtraLdapAttribute.Property.Desc")
        String property,

        @DescriptionKey("ADAuthPropertiesResource.ExtraLdapAttribute.Binary.Desc")
        @DefaultValue("false")
        Boolean binary,

        @DescriptionKey("ADAuthPropertiesResource.ExtraLdapAttribute.MultiValued.Desc")
        @DefaultValue("false")
        Boolean multiValued) {

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only alike, so attribute "mail" with
     * property "  " ends up with property "mail". Null flags become false; attribute itself is not
     * checked here, so a null attribute also leaves property null.
     */
    public ExtraLdapAttribute {
        if (StringUtils.isBlank(property)) {
            property = attribute;
        }
        if (binary == null) {
            binary = false;
        }
        if (multiValued == null) {
            multiValued = false;
        }
    }
}
