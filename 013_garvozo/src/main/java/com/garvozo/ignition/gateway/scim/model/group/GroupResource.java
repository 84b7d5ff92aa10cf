/*
 * Converts user source roles into SCIM group resources and back. The from methods build one
 * resource per role, find its members by matching each user's role names to the role name, and add
 * the Ignition extension when the role has notes. toRole goes the other way for create and update,
 * first rejecting an id change or an edit the profile cannot store. The static schema and resource
 * type methods describe this resource to clients.
 */
package com.garvozo.ignition.gateway.scim.model.group;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.scim.model.GlobalDescriptions;
import com.garvozo.ignition.gateway.scim.model.Meta;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimBadRequest;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotImplemented;
import com.garvozo.ignition.gateway.scim.model.resource.ResourceType;
import com.garvozo.ignition.gateway.scim.model.resource.SchemaExtension;
import com.garvozo.ignition.gateway.scim.model.schema.SchemaResource;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;
import com.garvozo.ignition.gateway.scim.rest.ScimRequestContext;
import com.garvozo.ignition.gateway.scim.rest.ScimUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GroupResource {
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:Group";

    @Description(GlobalDescriptions.META)
    protected Meta meta;

    @Description(GlobalDescriptions.SCHEMAS)
    @ListType(String.class)
    private List<String> schemas;

    @Description(GlobalDescriptions.ID)
    private String id;

    @Description(Descriptions.DISPLAY_NAME)
    private String displayName;

    @Description(Descriptions.MEMBERS)
    @ListType(GroupMember.class)
    private List<GroupMember> members;

    @Description(Descriptions.EXTENSION)
    @SerializedName("urn:ietf:params:scim:schemas:extension:garvozo:2.0:Group")
    private IgnitionGroupExtension extension;

    /**
     * Loads the profile's users once and reuses that collection for every role. Any exception
     * thrown while loading users propagates to the caller.
     */
    public static List<GroupResource> from(ScimRequestContext context, Collection<Role> roles) throws Exception {
        List<GroupResource> groupResources = new ArrayList<>();
        Collection<User> users = context.profile().getUsers();
        for (Role role : roles) {
            groupResources.add(from(context, role, users));
        }
        return groupResources;
    }

    /**
     * Membership is matched by name, not by id. A user belongs when any of its role names equals
     * this role's name ignoring case; for example, a user with role admin is listed under a role
     * named Admin.
     */
    public static GroupResource from(ScimRequestContext context, Role role, Collection<User> users) {
        GroupResource groupResource = new GroupResource();
        groupResource.schemas = List.of(SCHEMA_URI);
        groupResource.id = role.getId();
        groupResource.meta = Meta.from(context, role.getId());
        groupResource.displayName = role.getName();

        // find all the users that are a member of the group
        List<GroupMember> members = new ArrayList<>();
        users.stream()
            .filter(u -> u.getRoles().stream().anyMatch((r) -> r.equalsIgnoreCase(groupResource.displayName)))
            .map((u) -> {
                final String memberId = u.getId();
                return new GroupMember()
                    .setValue(memberId)
                    .setDisplay(u.get(User.Username))
                    .setType(GroupMember.Type.USER)
                    .setRef(ScimUtils.getResourcePath(context, "Users", memberId));
            })
            .forEach(members::add);
        // Leaves members null rather than an empty list when no user matches; getMembers still
        // returns an empty list in that case.
        if (!members.isEmpty()) {
            groupResource.members = members;
        }


        // Only a role with non-null notes gets the extension. The extension URI is then added to
        // schemas, so the extra key is declared.
        IgnitionGroupExtension.from(role).ifPresent(extension -> {
            groupResource.schemas = List.of(SCHEMA_URI, IgnitionGroupExtension.SCHEMA_URI);
            groupResource.extension = extension;
        });
        return groupResource;
    }

    /**
     * Describes the core group schema with two attributes. Only members is marked complex and
     * multi-valued, and it nests the GroupMember attribute definitions. The location path ends in
     * the schema URI itself.
     */
    public static SchemaResource getSchemaResource(ScimRequestContext context) {
        return new SchemaResource()
            .setMeta(new Meta()
                .setResourceType("Schema")
                .setLocation(ScimUtils.getResourcePath(context, "Schemas", SCHEMA_URI))
            )
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:Schema"))
            .setId(SCHEMA_URI)
            .setName("Group")
            .setDescription("Group")
            .setAttributes(
                List.of(
                    new ScimAttribute()
                        .setName("displayName")
                        .setDescription("A human-readable name for the Group."),
                    new ScimAttribute()
                        .setName("members")
                        .setType(ScimAttribute.Type.COMPLEX)
                        .setMultiValued(true)
                        .setDescription("A list of members of the Group.")
                        .setSubAttributes(GroupMember.getSchemaAttributes())
                )
            );
    }

    /**
     * Points to the core group schema and lists the Ignition extension as not required, since a
     * resource carries it only when the role has notes.
     */
    public static ResourceType getResourceType(ScimRequestContext context) {
        return new ResourceType()
            .setMeta(new Meta()
                .setResourceType("ResourceType")
                .setLocation(ScimUtils.getResourcePath(context, "ResourceTypes", "Group"))
            )
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
            .setId("Group")
            .setName("Group")
            .setEndpoint("/Groups")
            .setDescription("Group")
            .setSchema(SCHEMA_URI)
            .setSchemaExtensions(List.of(new SchemaExtension()
                .setSchema(IgnitionGroupExtension.SCHEMA_URI)
                .setRequired(false)
            ));
    }


    private static class Descriptions {
        static final String DISPLAY_NAME = "A human-readable name for the Group.";
        static final String MEMBERS = "A list of members of the Group.";
        static final String EXTENSION = "A complex attribute containing group data for Ignition that doesn't fit well in the core group schema.";
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null when the client sent no schemas. An empty list is returned then, so the contains check
     * in toRole fails and the extension is ignored.
     */
    public List<String> getSchemas() {
        return schemas == null ? List.of() : schemas;
    }

    public List<GroupMember> getMembers() {
        return members == null ? List.of() : members;
    }

    /**
     * A null existingRole means a create, and the new role gets a null id. With an existing role,
     * any id in the body must equal the stored id, and the capability checks run before any role
     * is built. Extension data is applied only when the body both carries it and lists its schema
     * URI.
     */
    public BasicRole toRole(ScimRequestContext context, Role existingRole) throws ScimBadRequest, ScimNotImplemented {
        String existingId = null;
        if (existingRole != null) { //then we are in an update case
            existingId = existingRole.getId();
            // A body without an id is allowed and keeps the stored id.
            if (id != null && !StringUtils.equals(existingId, id)){
                throw new ScimBadRequest("Role ID is immutable and may not be modified.", "mutability");
            }
            checkIfModificationAllowed(context, existingRole);
        }
        // Builds a fresh role instead of changing existingRole. The name is always copied, even
        // when it is null.
        BasicRole role = new BasicRole(context.profileName(), existingId);
        role.setName(displayName);
        if (extension != null && getSchemas().contains(IgnitionGroupExtension.SCHEMA_URI)){
            extension.addToRole(context, role);
        }
        return role;
    }

    /**
     * Rejects two kinds of change the profile may not support: a renamed role and changed notes.
     * Comparing against IgnitionGroupExtension.from means a missing extension matches a role
     * without notes. A body with no extension, checked against a role that has notes, counts as
     * modified.
     */
    private void checkIfModificationAllowed(ScimRequestContext context, Role existingRole)
        throws ScimNotImplemented {
        if (existingRole != null) {
            if (!context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_ROLENAME) &&
                !StringUtils.equals(displayName, existingRole.getName())
            ) {
                throw new ScimNotImplemented(
                    "Unable to modify group in profile '" + context.profileName() +
                        "' because the profile doesn't support modifying role names.");
            }
            // Relies on IgnitionGroupExtension.equals, which compares only notes.
            boolean modified = !Objects.equals(extension, IgnitionGroupExtension.from(existingRole).orElse(null));
            if (modified && !context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_ROLE_META)){
                throw new ScimNotImplemented(
                    "Unable to modify group in profile '" + context.profileName() +
                        "' because the profile doesn't support modifying role meta.");
            }
        }
    }
}
