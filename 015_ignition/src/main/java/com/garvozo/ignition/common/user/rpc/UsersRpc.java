/*
 * Declares the remote calls for users, roles, user sources and identity providers under the
 * "users" RPC package. Most calls name the user source they act on, and every change call also
 * takes a Locale and returns a UIResponse. The serializer registers adapters so that users and
 * properties sent through these calls use their own JSON forms.
 */
package com.garvozo.ignition.common.user.rpc;

import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceMeta;

import java.util.List;
import java.util.Locale;
import java.util.Set;

@RpcInterface(packageId = "users")
public interface UsersRpc {
    /**
     * The User hierarchy adapter turns a User back into a BasicUser on receipt. The BasicProperty
     * hierarchy adapter covers BasicProperty and any subclass of it.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .customizeGson(gsonBuilder -> {
            gsonBuilder.registerTypeAdapter(PyUser.class, new PyUser.GsonAdapter());
            gsonBuilder.registerTypeHierarchyAdapter(User.class, new User.GsonAdapter());
            gsonBuilder.registerTypeHierarchyAdapter(
                BasicProperty.class, new BasicProperty.GsonAdapter()
            );
        })
        .build();

    // Users
    List<User> getUsers(String userSource) throws Exception;

    // Other infrastructural stuff
    Set<ContactType> getContactTypes();
    List<String> getRoles(String userSource) throws Exception;

    Set<ConfigurationProperty<?>> getUserProperties();

    List<UserSourceMeta> getUserSources();
    List<IdentityProviderMeta> getIdentityProviders();

    UserSourceDesc describeUserSource(String userSource) throws Exception;

    // Roles
    UIResponse addRole(String userSource, Locale locale, String roleName) throws Exception;
    UIResponse removeRoles(String userSource, Locale locale, List<String> roles) throws Exception;
    UIResponse renameRole(String userSource, Locale locale, String oldRoleName, String newRoleName)
        throws Exception;

    // Users
    UIResponse addUser(String userSource, Locale locale, User user) throws Exception;

    /**
     * Takes no user source, unlike the other user lookups.
     */
    User getCurrentUser();
    User getUser(String userSource, String username) throws Exception;

    /**
     * Receives a full User, which User.GsonAdapter rebuilds as a BasicUser on the receiving side.
     */
    UIResponse alterUser(String userSource, Locale locale, User user) throws Exception;

    UIResponse removeUser(String userSource, Locale locale, String username) throws Exception;

    /**
     * Takes User objects, while removeUser takes a single username.
     */
    UIResponse removeUsers(String userSouce, Locale locale, List<User> users) throws Exception;

    List<String> getSystemRoles() throws Exception;

}
