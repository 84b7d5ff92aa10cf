/*
 * An OpenAPI parameter, either a "$ref" pointer or an inline definition built by the static
 * factories. ref sets only the pointer, leaving the other objects null and the booleans false.
 * Inline parameters are never marked deprecated by the factories.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.annotations.SerializedName;

public record ParameterObject(
    @SerializedName("$ref") String ref,
    String name,
    In in,
    String description,
    boolean required,
    boolean deprecated,
    Style style, // defaults based on in
    boolean explode, // defaults based on style
    boolean allowReserved,
    JsonObject schema
) {

    public static ParameterObject ref(String ref) {
        return new ParameterObject(ref, null, null, null, false, false, null, false, false, null);
    }

    /**
     * Query parameters use form style with explode true, so a list such as ids=1,2 is sent as
     * ids=1&ids=2.
     */
    public static ParameterObject query(String name, String description, boolean required, boolean allowReserved, JsonObject schema) {
        return new ParameterObject(null, name, In.query, description, required, false, Style.form, true, allowReserved, schema);
    }

    /**
     * Path parameters use simple style, without explode or reserved characters, as in /items/{id}.
     */
    public static ParameterObject path(String name, String description, boolean required, JsonObject schema) {
        return new ParameterObject(null, name, In.path, description, required, false, Style.simple, false, false, schema);
    }

    public enum In {
        query, header, path, cookie
    }

    public enum Style {
        matrix, label, form, simple, spaceDelimited, pipeDelimited, deepObject
    }

}
