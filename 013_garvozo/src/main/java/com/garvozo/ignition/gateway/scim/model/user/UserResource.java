/*
 * Maps between gateway users and the SCIM core User representation in both directions, and
 * publishes the User schema and resource-type descriptors. Outbound, from builds a resource from a
 * User. It turns each role name into a group reference by matching it case-insensitively against
 * the profile's roles, and adds the extension schema URI when an extension is produced. Inbound,
 * toUser checks an incoming resource against an existing user and the profile's edit capabilities,
 * then copies username, name, password and extension data into a fresh BasicUser. Group membership
 * is never taken from the request; an update keeps the existing user's roles.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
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

/**
 * The SCIM core User resource, used to represent end-users.
 */
public class UserResource {

    /**
     * Core User schema URI; it is always the first entry of schemas on resources built by from,
     * and it is the id of the schema descriptor.
     */
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:User";

    @Description(
        """
            A complex attribute containing resource metadata. This attribute is ignored \
            when provided by clients.
            """
    )
    protected Meta meta;

    /**
     * Set by from; on inbound resources it may be null, which getSchemas treats as empty. toUser
     * honors the extension only when its URI is listed here.
     */
    @Description(
        """
            A list of one or more URIs that indicate included SCIM schemas that are used \
            to indicate the attributes contained within a resource.
            """
    )
    @ListType(String.class)
    private List<String> schemas;

    @Description(
        """
         A unique identifier for a SCIM resource as defined by the service provider.\
        """
    )
    private String id;

    @Description(Descriptions.USER_NAME)
    private String userName;

    @Description(Descriptions.NAME)
    private Name name;

    /**
     * Only toUser reads this; from never fills it, in line with the schema's write-only,
     * never-returned password attribute.
     */
    @Description(Descriptions.PASSWORD)
    @NonSecret
    private String password;

    /**
     * Left null by from when the user has no roles, and ignored by toUser, which keeps an existing
     * user's roles instead.
     */
    @Description(Descriptions.GROUPS)
    @ListType(UserGroup.class)
    private List<UserGroup> groups;

    /**
     * Serialized with the extension schema URI as its JSON key, the same URI that from adds to
     * schemas.
     */
    @Description(Descriptions.EXTENSION)
    @SerializedName("urn:ietf:params:scim:schemas:extension:garvozo:2.0:User")
    private IgnitionUserExtension extension;

    /**
     * Fetches the profile's roles once and reuses them for every user rather than looking them up
     * per user. A single user whose role is missing from the profile makes the whole call fail
     * with IllegalStateException.
     */
    public static List<UserResource> from(ScimRequestContext context, Collection<User> users) throws Exception {
        Collection<Role> roles = context.profile().getRoles();

        return users.stream()
            .map(u -> UserResource.from(context, u, roles))
            .toList();
    }

    /**
     * The caller supplies roles so that a batch can share one lookup; the resource's id and meta
     * come from the user.
     */
    public static UserResource from(ScimRequestContext context, User user, Collection<Role> roles) {
        UserResource userResource = new UserResource();

        // Starts with only the core schema; the list is replaced below when an extension is
        // present.
        userResource.schemas = List.of(SCHEMA_URI);
        userResource.id = user.getId();
        userResource.meta = Meta.from(context, user);
        userResource.userName = user.get(User.Username);
        // name stays null when Name.from yields nothing.
        userResource.name = Name.from(user).orElse(null);

        List<String> userRoles = user.getRoles();
        if (userRoles != null && !userRoles.isEmpty()) {
            userResource.groups = new ArrayList<>(userRoles.size());

            // Each role name becomes a group whose value and ref use the profile role's id, while
            // display keeps the name as stored on the user. For example, a user role 'admin'
            // matched to a profile role 'Admin' with id r7 yields value r7, display 'admin' and a
            // Groups path ending in r7.
            for (String userRole : userRoles) {
                // The first profile role whose name matches case-insensitively wins; no match
                // aborts the conversion.
                Role profileRole = roles.stream()
                    .filter(r -> r.getName().equalsIgnoreCase(userRole))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("User role not found in profile roles."));

                UserGroup userGroup = new UserGroup()
                    .setValue(profileRole.getId())
                    .setDisplay(userRole)
                    .setRef(ScimUtils.getResourcePath(context, "Groups", profileRole.getId()));

                userResource.groups.add(userGroup);
            }
        }

        // The extension URI is added to schemas only when an extension can be derived from the
        // user.
        IgnitionUserExtension.from(context, user)
            .ifPresent(extension -> {
                userResource.schemas = List.of(SCHEMA_URI,
                    "urn:ietf:params:scim:schemas:extension:garvozo:2.0:User");
                userResource.extension = extension;
            });

        return userResource;
    }

    /**
     * Describes the core schema's attributes. userName is required and server-unique, password is
     * write-only and never returned, and groups is a read-only, multi-valued complex attribute,
     * consistent with toUser ignoring groups.
     */
    public static SchemaResource getSchemaResource(ScimRequestContext context) {
        return new SchemaResource()
            .setMeta(new Meta()
                .setResourceType("Schema")
                .setLocation(ScimUtils.getResourcePath(context, "Schemas", SCHEMA_URI)))
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:Schema"))
            .setId(SCHEMA_URI)
            .setName("User")
            .setDescription("User")
            .setAttributes(
                List.of(
                    new ScimAttribute()
                        .setName("userName")
                        .setRequired(true)
                        .setUniqueness(ScimAttribute.Uniqueness.SERVER)
                        .setDescription(Descriptions.USER_NAME),
                    new ScimAttribute()
                        .setName("name")
                        .setType(ScimAttribute.Type.COMPLEX)
                        .setDescription(Descriptions.NAME)
                        .setSubAttributes(Name.getSchemaAttributes()),
                    new ScimAttribute()
                        .setName("password")
                        .setMutability(ScimAttribute.Mutability.WRITE_ONLY)
                        .setReturned(ScimAttribute.Returned.NEVER)
                        .setDescription(Descriptions.PASSWORD),
                    new ScimAttribute()
                        .setName("groups")
                        .setType(ScimAttribute.Type.COMPLEX)
                        .setMultiValued(true)
                        .setMutability(ScimAttribute.Mutability.READ_ONLY)
                        .setDescription(Descriptions.GROUPS)
                        .setSubAttributes(UserGroup.getSchemaAttributes())
                )
            );
    }

    /**
     * Describes the User resource type served at /Users, with the extension schema listed as
     * optional.
     */
    public static ResourceType getResourceType(ScimRequestContext context) {
        return new ResourceType()
            .setMeta(new Meta()
                .setLocation(ScimUtils.getResourcePath(context, "ResourceTypes", "User"))
                .setResourceType("ResourceType"))
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
            .setId("User")
            .setName("User")
            .setEndpoint("/Users")
            .setDescription("User Account")
            .setSchema(SCHEMA_URI)
            .setSchemaExtensions(
                List.of(
                    new SchemaExtension()
                        .setSchema("urn:ietf:params:scim:schemas:extension:garvozo:2.0:User")
                        .setRequired(false)));
    }

    /**
     * Converts a request body into a User, for a create when existingUser is null or for an update
     * otherwise. Checks run in order: the id must match, a password needs EDIT_PASSWORD, then name
     * and extension changes need EDIT_USER_META. The first failure throws before any user is
     * built.
     */
    public User toUser(ScimRequestContext context, User existingUser) throws ScimBadRequest, ScimNotImplemented {
        String existingId = null;
        if (existingUser != null) {
            existingId = existingUser.getId();

            String userId = existingUser.getId();
            // A null id in the body is accepted; only a different non-null id is rejected.
            if (this.id != null && !StringUtils.equals(userId, this.id)) {
                throw new ScimBadRequest("User ID is immutable and may not be modified.", "mutability");
            }

            if (this.password != null && !context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_PASSWORD)) {
                throw new ScimNotImplemented(
                    "Unable to modify user password in profile '" + context.profileName() + "' because the profile " +
                        "doesn't support modifying user passwords."
                );
            }

            checkIfModificationAllowed(context, existingUser);
        }

        // Reuses the existing id on update and passes null on create.
        var user = new BasicUser(context.profileName(), existingId, null, null);

        user.set(User.Username, this.userName);
        // When name is absent, first and last name are left unset on the new user.
        if (this.name != null) {
            user.set(User.FirstName, this.name.getGivenName());
            user.set(User.LastName, this.name.getFamilyName());
        }

        // On create there is no earlier password check, so a password sent to a profile without
        // EDIT_PASSWORD is dropped here rather than rejected.
        if (context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_PASSWORD) && this.password != null) {
            user.set(User.Password, this.password);
        }

        // The extension is used only if it is both present and declared in schemas. For example, a
        // body with extension data whose schemas list only the core URI falls to the else branch.
        if (this.extension != null
            && getSchemas().contains("urn:ietf:params:scim:schemas:extension:garvozo:2.0:User")) {
            this.extension.addToUser(context, user, existingUser);
        } else {
            // No Ignition extension supplied; apply an empty one instead
            (new IgnitionUserExtension()).addToUser(context, user, existingUser);
        }

        // Roles are carried over unchanged; on create this method assigns none.
        if (existingUser != null) {
            user.setRoles(existingUser.getRoles());
        }

        return user;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Never returns null, so callers can call contains on requests that omitted schemas.
     */
    public List<String> getSchemas() {
        return schemas == null ? List.of() : schemas;
    }

    /**
     * Treats the request as a change when the extension differs from the one derived from the
     * existing user, or when the first or last name differs. It rejects the change unless the
     * profile has EDIT_USER_META. A null name counts as a change only if the existing user has
     * either name part set. Example: a body with givenName 'Ann' and no familyName, against a
     * stored 'Ann' and null last name, compares equal because StringUtils.equals treats two nulls
     * as equal, so no edit flag is required.
     */
    private void checkIfModificationAllowed(ScimRequestContext context, User existingUser) throws ScimNotImplemented {
        if (existingUser != null) {
            // Changes to the extension or the name fields are only allowed when the profile supports editing users.
            boolean modified = !Objects.equals(this.extension, IgnitionUserExtension.from(context, existingUser).orElse(null));

            // Name comparison is skipped once the extension alone already counts as a change.
            if (!modified) {
                if (this.name == null) {
                    modified = existingUser.get(User.FirstName) != null || existingUser.get(User.LastName) != null;
                } else {
                    modified = !StringUtils.equals(this.name.getGivenName(), existingUser.get(User.FirstName))
                        || !StringUtils.equals(this.name.getFamilyName(), existingUser.get(User.LastName));
                }
            }

            if (modified && !context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_USER_META)) {
                throw new ScimNotImplemented(
                    "Unable to modify user in profile '" + context.profileName() + "' because the profile doesn't " +
                        "support modifying users."
                );
            }
        }
    }

    /**
     * Shared text used both by the field annotations and by the schema attributes, so the two
     * descriptions stay identical.
     */
    private static class Descriptions {

        static final String USER_NAME =
            "A service provider's unique identifier for the user, typically used by the user to directly " +
                "authenticate to the service provider.";

        static final String NAME =
            "The components of the user's name.";

        static final String PASSWORD =
            "The User's cleartext password. This attribute is intended to be used as a means to specify an" +
                " initial password when creating a new User or to reset an existing User's password.";

        static final String GROUPS =
            "A list of groups to which the user belongs, either through direct membership, through nested" +
                " groups, or dynamically calculated.";

        static final String EXTENSION =
            "A complex attribute containing user data for Ignition that doesn't fit well in the core user " +
                "schema or the enterprise user schema extension.";
    }
}
