/*
 * Serves client RPC calls that read and edit user sources: listing users, roles, contact types,
 * user properties, user sources and identity providers, and adding, renaming or removing roles and
 * users. Methods that take a profile name pass it through wrapProjectProfile, so a blank name
 * becomes the calling project's default auth profile, then look the profile up through the
 * gateway's user source manager. Editing methods call checkForDefaultProfile first, which refuses
 * edits to the gateway's system user source unless AllowUserAdmin is true, and report outcomes
 * through a UIResponse in the caller's locale. Most read methods wrap lookup failures in a
 * GatewayFunctionException with code 202. alterUser also refreshes the user cached in the caller's
 * session when that user is the one edited.
 */
package com.garvozo.ignition.gateway.user;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.user.rpc.UsersRpc;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.ManagedIdentityProvider;
import com.garvozo.ignition.gateway.authentication.UserSourceWrapper;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.routes.AbstractClientRoutes;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UsersRpcImpl implements UsersRpc {

    /**
     * Used only by addUser, to log how a blank profile name on the incoming user was filled in.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.Users");

    /**
     * Gateway used for manager lookups in every method except getUser, which fetches the gateway
     * through IgnitionGateway.get() instead.
     */
    private final IgnitionGateway context;

    public UsersRpcImpl(IgnitionGateway context) {
        this.context = context;
    }

    /**
     * Resolves the system auth profile id to its profile and compares that profile's name to
     * userProfile with exact, case-sensitive equals. Callers catch the GatewayFunctionException
     * and turn its message into a UIResponse error, so this must run before any change is
     * attempted.
     */
    private static void checkForDefaultProfile(GatewayContext context, String userProfile) throws Exception {
        String gwProfileId = context.getSystemPropertiesManager()
            .getPropertyValue(GatewaySystemProperties.SystemAuthProfile);

        UserSourceProfile gwProfile = context.getUserSourceManager().getProfile(gwProfileId);

        String gwProfileName = gwProfile.getName();

        // Example: if the system profile is named "default" and userProfile is "default", the edit
        // is refused unless AllowUserAdmin is true.
        if (gwProfileName.equals(userProfile)) {
            Boolean allowUserAdmin = context.getSystemPropertiesManager()
                .getPropertyValue(GatewaySystemProperties.AllowUserAdmin);
            // A null property value counts as not allowed, because only Boolean.TRUE passes this
            // test.
            if (!Boolean.TRUE.equals(allowUserAdmin)) {
                throw new GatewayFunctionException(202, "You are not authorized to modify the Gateway system user source.");
            }
        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<User> getUsers(String userProfile) throws Exception {
        try {
            String projectName = RpcDelegate.projectName();
            userProfile = wrapProjectProfile(context, projectName, userProfile);

            UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);
            // Copies the profile's users into an unmodifiable list.
            return List.copyOf(profile.getUsers());
        } catch (Exception ex) {
            throw new GatewayFunctionException(202, ex.toString());
        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Set<ContactType> getContactTypes() {
        return context.getUserSourceManager().getRegisteredContactTypes();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getRoles(String userProfile) throws Exception {
        try {
            String projectName = RpcDelegate.projectName();
            userProfile = wrapProjectProfile(context, projectName, userProfile);

            UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);
            // Only role names are returned, in the order the profile's role collection gives them.
            return profile.getRoles().stream().map(Role::getName).toList();
        } catch (Exception ex) {
            throw new GatewayFunctionException(202, ex.toString());
        }
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Set<ConfigurationProperty<?>> getUserProperties() {
        return context.getUserSourceManager().getRegisteredUserProperties();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<UserSourceMeta> getUserSources() {
        return context.getUserSourceManager().getUserProfileHandler().getResources().stream()
            .sorted(Comparators.alphaNumeric(DecodedResource::name, false))
            .map(r -> new UserSourceMeta(
                r.name(),
                r.description(),
                r.config().type()
            ))
            .toList();
    }

    @Override
    public List<IdentityProviderMeta> getIdentityProviders() {
        return context.getIdentityProviderManager().getIdentityProviders().stream()
            .map(ManagedIdentityProvider::resource)
            .map(resource -> IdentityProviderMeta.of(resource.name(), resource.description(), resource.config().type()))
            .sorted(Comparators.alphaNumeric(IdentityProviderMeta::getName, false))
            .toList();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UserSourceDesc describeUserSource(String userProfile) throws Exception {
        try {
            String projectName = RpcDelegate.projectName();
            userProfile = wrapProjectProfile(context, projectName, userProfile);

            UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);
            return new UserSourceDesc(userProfile, profile.getEditFlags());
        } catch (Exception ex) {
            throw new GatewayFunctionException(202, ex.toString());
        }
    }


    /**
     * Example: a null, empty or whitespace-only name such as "  " is replaced by the project's
     * auth profile name; any other value is returned unchanged.
     */
    private static String wrapProjectProfile(GatewayContext context, String projectName, String userProfile) {
        if (StringUtils.isBlank(userProfile)) {
            return getDefaultProfileName(context, projectName);
        }
        return userProfile;
    }

    private static String getDefaultProfileName(GatewayContext context, String projectName) {
        try {
            return context.getProjectManager().getProjectProps(projectName).getAuthProfileName();
        } catch (ResourceCollectionNotFoundException e) {
            // A missing project yields an empty name instead of an exception, and callers go on to
            // look that name up.
            return "";
        }
    }


    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse addRole(String userProfile, Locale locale, String roleName) throws Exception {
        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        try {
            checkForDefaultProfile(context, userProfile);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        if (StringUtils.isNotEmpty(roleName)) {
            // case-insensitive checking is important
            if (profile.getRoles().stream().anyMatch(r -> StringUtils.equalsIgnoreCase(r.getName(), roleName))) {
                // A duplicate only produces a warning and leaves the profile unchanged. Example:
                // with a role "Admin" present, a request for "admin" takes this branch.
                ui.warn("User source '%s' already contains the role '%s'", userProfile, roleName);
            } else {
                // The new role is built with the resolved profile name, and its name is set
                // afterwards from the request.
                BasicRole role = new BasicRole(userProfile, null);
                role.setName(roleName);
                // The add runs inside ui.attempt, and the same UIResponse is handed to addRole so
                // the profile can record its own messages on it.
                ui.attempt(() -> profile.addRole(role, ui));
            }
        } else {
            // A null or empty name is rejected with a warning.
            ui.warn("Role name cannot be blank");
        }
        return ui;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeRoles(
        String userProfile,
        Locale locale,
        List<String> roles
    ) throws Exception {

        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        try {
            checkForDefaultProfile(context, userProfile);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        // Matches go into a HashSet, so names that find roles which compare equal lead to a single
        // removal, e.g. "Ops" and "ops" both matching one role.
        Collection<Role> rolesToRemove = new HashSet<>(roles.size());
        try {
            // The role collection is fetched once and searched for each requested name,
            // case-insensitively.
            Collection<Role> existingRoles = profile.getRoles();
            for (String roleName : roles) {
                Optional<Role> optRole = existingRoles.stream()
                    .filter(r -> StringUtils.equalsIgnoreCase(r.getName(), roleName)).findFirst();
                if (optRole.isEmpty()) {
                    // The first unmatched name ends the call with an error, and no role is
                    // removed.
                    ui.error("User source '%s' does not contain the role '%s'", userProfile, roleName);
                    return ui;
                }
                rolesToRemove.add(optRole.get());
            }
        } catch (Exception ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        // All removals run inside a single ui.attempt, in the HashSet's iteration order.
        ui.attempt(() -> {
            for (Role role : rolesToRemove) {
                profile.removeRole(role, ui);
            }
        });
        return ui;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse renameRole(
        String userProfile,
        Locale locale,
        String oldName,
        String newName
    ) throws Exception {

        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        try {
            checkForDefaultProfile(context, userProfile);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        BasicRole role;
        try {
            Optional<Role> optRole = profile.getRoles().stream()
                .filter(r -> StringUtils.equalsIgnoreCase(r.getName(), oldName)).findFirst();
            if (optRole.isEmpty()) {
                // An unknown old name is reported as an error and nothing is altered.
                ui.error("User source '%s' does not contain the role '%s'", userProfile, oldName);
                return ui;
            }
            role = BasicRole.copy(optRole.get());
            role.setName(newName);
        } catch (Exception ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        ui.attempt(() -> profile.alterRole(role, ui));
        return ui;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse addUser(String userSource, Locale locale, User user) throws Exception {
        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userSource = wrapProjectProfile(context, projectName, userSource);

        try {
            checkForDefaultProfile(context, userSource);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }
        // A blank profile name on the user object is filled with the project default, even when
        // userSource was given explicitly.
        if (StringUtils.isBlank(user.getProfileName())) {
            String defaultProfileName = getDefaultProfileName(context, projectName);
            user.setProfileName(defaultProfileName);

            // The isDebugEnabled check means the log text is only built when debug logging is on.
            if (log.isDebugEnabled()) {
                if (StringUtils.isBlank(defaultProfileName)) {
                    log.debug("Attempting to add user with blank usersource but no project default found.");
                } else {
                    log.debugf("Attempting to add user with blank usersource, changed to project default of %s",
                        defaultProfileName);
                }
            }
        }

        ui.attempt(() -> profile.addUser(user, ui));
        return ui;
    }


    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public User getCurrentUser() {
        ClientReqSession session = RpcDelegate.session();
        Object userSessionAttribute = session.getAttribute("authUser");
        if (userSessionAttribute instanceof ClientReqSession.User) {
            ClientReqSession.User clientUser = (ClientReqSession.User) userSessionAttribute;

            return (User) clientUser
                .getUser()
                .orElse(null);
        }
        return null;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public User getUser(String userProfile, String username) throws Exception {
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        UserSourceWrapper profile;
        try {
            // Looks the profile up through IgnitionGateway.get() rather than the context field.
            profile = IgnitionGateway.get().getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            throw new GatewayFunctionException(202, ex.toString());
        }
        Optional<User> user = profile.getUser(username, userProfile, true);

        return user.orElse(null);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse alterUser(String userProfile, Locale locale, User user) throws Exception {
        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        try {
            checkForDefaultProfile(context, userProfile);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        ui.attempt(() -> profile.alterUser(user, ui));

        ClientReqSession session = RpcDelegate.session();
        Object userSessionAttribute = session.getAttribute("authUser");
        // Only a ClassicUser in the session is considered; other session values leave the session
        // as it is.
        if (userSessionAttribute instanceof AbstractClientRoutes.ClassicUser) {
            AbstractClientRoutes.ClassicUser classicUser = (AbstractClientRoutes.ClassicUser) userSessionAttribute;

            AuthenticatedUser sessionUser =
                classicUser.getUser().orElse(null);

            // If we're modifying the current session user, inject the new user data into the session
            if (sessionUser != null &&
                sessionUser.getProfileName().equalsIgnoreCase(userProfile) &&
                sessionUser.getId().equals(user.getId())) {

                if (sessionUser instanceof BasicAuthenticatedUser) {
                    // The replacement keeps the session user's authentication timestamp, so only
                    // the user data changes.
                    session.setAttribute(
                        "authUser",
                        new AbstractClientRoutes.ClassicUser(
                            new BasicAuthenticatedUser(user, sessionUser.getAuthenticationTimestamp()))
                    );
                } else {
                    // When assertions are disabled, a session user of any other type is simply
                    // left in place.
                    assert false : "Current session user isn't an authenticated user";
                }
            }
        }

        return ui;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeUser(String userProfile, Locale locale, String username) throws Exception {
        User user = getUser(userProfile, username);
        if (user == null) {
            UIResponse ui = new UIResponse(locale);
            ui.error("User %s not found", username);
            return ui;
        }
        // removeUsers resolves the profile name again from the same argument, which gives the same
        // profile.
        return removeUsers(userProfile, locale, Collections.singletonList(user));
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeUsers(String userProfile, Locale locale, List<User> users) throws Exception {
        UIResponse ui = new UIResponse(locale);
        String projectName = RpcDelegate.projectName();
        userProfile = wrapProjectProfile(context, projectName, userProfile);

        try {
            checkForDefaultProfile(context, userProfile);
        } catch (GatewayFunctionException e) {
            ui.error(e.getMessage());
            return ui;
        }

        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userProfile);
        } catch (IllegalArgumentException ex) {
            ui.error(ex.getMessage());
            return ui;
        }

        ui.attempt(() -> {
            for (User user : users) {
                profile.removeUser(user, ui);
            }
        });
        return ui;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getSystemRoles() throws Exception {
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();

        AuthenticationStrategy designerAuth =
            mgr.getPropertyValue(GatewaySystemProperties.DesignerAuthStrategy);
        if (designerAuth == null) {
            throw new IllegalArgumentException("Authentication strategy is null.");
        }

        // This switch expression has no default, so it compiles only while these two cases cover
        // every AuthenticationStrategy constant.
        return switch (designerAuth) {
            case IDENTITY_PROVIDER -> {
                // return the names of the child security levels under the reserved Roles level
                ImmutableCollection<SecurityLevelConfig> securityLevelsConfig =
                    context.getSecurityLevelManager().getSecurityLevelsConfig();
                // If the reserved Roles level is absent, the empty Optional streams to nothing and
                // an empty unmodifiable list is returned.
                yield ReservedSecurityLevel.Roles.find(securityLevelsConfig)
                    .map(SecurityLevelConfig::getChildren)
                    .stream()
                    .flatMap(Collection::stream)
                    .map(SecurityLevelConfig::getName)
                    .toList();
            }
            case CLASSIC -> {
                String profile =
                    mgr.getPropertyValue(GatewaySystemProperties.SystemAuthProfile);
                // Reads the role names of the system auth profile, collected into a modifiable
                // ArrayList, whereas the other branch returns an unmodifiable list.
                yield context.getUserSourceManager().getProfile(profile)
                    .getRoles()
                    .stream()
                    .map(Role::getName)
                    .collect(Collectors.toCollection(ArrayList::new));
            }
        };
    }

}
