/*
 * Describes one authentication scheme as a mutable bean whose fields carry Description and
 * Required annotations from the openapi package, and whose Type enum ties each constant to its
 * lowercase wire name. Callers fill it by chaining the setters in any order, since each one
 * returns the same instance. Nothing here checks that the fields marked Required were set, so an
 * unset field simply stays null.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public class AuthenticationSchemeConfig {

    @SuppressWarnings("VisibilityModifier")
    @Description("""
        The authentication scheme.  This specification defines the values "oauth", "oauth2", "oauthbearertoken", \
        "httpbasic", and "httpdigest".""")
    @Required
    private Type type;

    @Description("The common authentication scheme name, e.g., HTTP Basic.")
    @Required
    private String name;

    @Description("A description of the authentication scheme.")
    @Required
    private String description;

    @Description("An HTTP-addressable URL pointing to the authentication scheme's specification.")
    private String specUri;

    @Description("An HTTP-addressable URL pointing to the authentication scheme's usage documentation.")
    private String documentationUri;

    /**
     * Each constant's SerializedName and constructor argument hold the same string, so the
     * serialized form and toString agree. The field Description lists five values, but the enum
     * also offers OTHER.
     */
    public enum Type {
        @SerializedName("oauth") OAUTH("oauth"),
        @SerializedName("oauth2") OAUTH2("oauth2"),
        @SerializedName("oauthbearertoken") OAUTH_BEARER_TOKEN("oauthbearertoken"),
        @SerializedName("httpbasic") HTTP_BASIC("httpbasic"),
        @SerializedName("httpdigest") HTTP_DIGEST("httpdigest"),
        @SerializedName("other") OTHER("other");

        private final String toString;

        Type(String toString) {
            this.toString = toString;
        }

        /**
         * Returns the lowercase scheme name rather than the constant name, e.g. OAUTH_BEARER_TOKEN
         * gives "oauthbearertoken".
         */
        @Override
        public String toString() {
            return toString;
        }


    }

    /**
     * Each setter assigns without validation and returns this, so passing null clears the field.
     */
    public AuthenticationSchemeConfig setType(Type type) {
        this.type = type;
        return this;
    }

    public AuthenticationSchemeConfig setName(String name) {
        this.name = name;
        return this;
    }

    public AuthenticationSchemeConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    public AuthenticationSchemeConfig setSpecUri(String specUri) {
        this.specUri = specUri;
        return this;
    }

    public AuthenticationSchemeConfig setDocumentationUri(String documentationUri) {
        this.documentationUri = documentationUri;
        return this;
    }
}
