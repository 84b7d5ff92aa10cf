/*
 * Models the service provider configuration document as a tree of mutable beans. It holds the
 * schema URI list, an optional documentation link, one nested config object per capability (patch,
 * bulk, filter, change password, sort, ETag) and a list of authentication schemes. Callers build
 * it by chaining the setters, each of which stores the given reference and returns this. Nothing
 * enforces the fields marked Required, so any of them can still be null when the object is used.
 * ListType names the element class for each List field.
 */
package com.garvozo.ignition.gateway.scim.model.service;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.util.List;

/**
 * A representation of SCIM specification for service provider configuration.
 */
public class ServiceProviderConfig {
    /**
     * Nothing in this class places this URN in schemas, so a caller must include it through
     * setSchemas for it to appear.
     */
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig";

    @Description("""
        A list of one or more URIs that indicate included SCIM schemas that are used to indicate the \
        attributes contained within a resource.""")
    @Required
    @ListType(String.class)
    private List<String> schemas;

    @Description("An HTTP-addressable URL pointing to the service provider's human-consumable help documentation.")
    private String documentationUri;

    @Description("A complex type that specifies PATCH configuration options.")
    @Required
    private PatchConfig patch;

    @Description("A complex type that specifies bulk configuration options.")
    @Required
    private BulkConfig bulk;

    @Description("A complex type that specifies filter configuration options.")
    @Required
    private FilterConfig filter;

    @Description("A complex type that specifies change password configuration options.")
    @Required
    @NonSecret
    private ChangePasswordConfig changePassword;

    @Description("A complex type that specifies sort configuration options.")
    @Required
    private SortConfig sort;

    @Description("A complex type that specifies ETag configuration options.")
    @Required
    private ETagConfig etag;

    @Description("A complex type that specifies authentication scheme configuration options.")
    @Required
    @ListType(AuthenticationSchemeConfig.class)
    private List<AuthenticationSchemeConfig> authenticationSchemes;

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here as
     * well.
     */
    public ServiceProviderConfig setSchemas(List<String> schemas) {
        this.schemas = schemas;
        return this;
    }

    public ServiceProviderConfig setDocumentationUri(String documentationUri) {
        this.documentationUri = documentationUri;
        return this;
    }

    /**
     * The nested config objects are kept by reference too, so changing a PatchConfig after setting
     * it also changes this object's patch settings.
     */
    public ServiceProviderConfig setPatch(PatchConfig patch) {
        this.patch = patch;
        return this;
    }

    public ServiceProviderConfig setBulk(BulkConfig bulk) {
        this.bulk = bulk;
        return this;
    }

    public ServiceProviderConfig setFilter(FilterConfig filter) {
        this.filter = filter;
        return this;
    }

    public ServiceProviderConfig setChangePassword(ChangePasswordConfig changePassword) {
        this.changePassword = changePassword;
        return this;
    }

    public ServiceProviderConfig setSort(SortConfig sort) {
        this.sort = sort;
        return this;
    }

    public ServiceProviderConfig setEtag(ETagConfig etag) {
        this.etag = etag;
        return this;
    }

    /**
     * Stores the list as given; an empty list or null is accepted without complaint.
     */
    public ServiceProviderConfig setAuthenticationSchemes(List<AuthenticationSchemeConfig> authenticationSchemes) {
        this.authenticationSchemes = authenticationSchemes;
        return this;
    }
}
