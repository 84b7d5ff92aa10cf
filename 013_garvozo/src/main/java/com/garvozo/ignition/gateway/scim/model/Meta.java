/*
 * Builds the metadata block attached to SCIM resources: a resource type name and the location path
 * of that resource. The two factories fill both fields for a user or a group from the request
 * context. The chained setters serve other entries, such as schema and resource type descriptions.
 */
package com.garvozo.ignition.gateway.scim.model;

import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.scim.rest.ScimRequestContext;
import com.garvozo.ignition.gateway.scim.rest.ScimUtils;

public class Meta {
    @Description("The name of the resource type of the resource.")
    String resourceType;

    @Description("The URI of the resource being returned.")
    private String location;

    /**
     * Uses the user's id as the last path segment under Users.
     */
    public static Meta from(ScimRequestContext context, User user) {
        Meta meta = new Meta();
        meta.resourceType = "User";
        meta.location = ScimUtils.getResourcePath(context, "Users", user.getId());
        return meta;
    }

    /**
     * Takes a plain id rather than a role, so callers pass role.getId().
     */
    public static Meta from(ScimRequestContext context, String groupId) {
        Meta meta = new Meta();
        meta.resourceType = "Group";
        meta.location = ScimUtils.getResourcePath(context, "Groups", groupId);
        return meta;
    }

    public Meta setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public Meta setLocation(String location) {
        this.location = location;
        return this;
    }
}
