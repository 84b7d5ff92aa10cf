/*
 * Supplies the JSON schema for the basic method's configuration: an object type with a localized
 * title and description and no declared properties. The static block registers this class's
 * resource bundle before any lookup made through i18n.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.basic;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

public record BasicAuthenticationMethodConfig() {
    static {
        BundleUtil.get().addBundle(BasicAuthenticationMethodConfig.class);
    }

    private static String i18n(String sub) {
        // Keys are prefixed with the simple class name, so "Title" is looked up as
        // "BasicAuthenticationMethodConfig.Title".
        return BundleUtil.i18n(String.format("%s.%s", BasicAuthenticationMethodConfig.class.getSimpleName(), sub));
    }

    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                         .type(JsonType.OBJECT)
                         .title(i18n("Title"))
                         .description(i18n("Description"))
                         .build();
    }
}
