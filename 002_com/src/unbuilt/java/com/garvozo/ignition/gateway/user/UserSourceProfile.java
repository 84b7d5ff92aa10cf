package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;

import java.util.Collection;
import java.util.Set;

/**
 * A user source profile: authenticates users and gives access to the users and roles of its backend.
 * <p>
 * Implementations of this interface should generally extend {@link com.garvozo.ignition.gateway.user.AbstractUserSourceProfile},
 * which provides convenient base-implementations of many of the methods on this interface.
 */
public interface UserSourceProfile {

    /**
     * Returns the unique id that refers to this configuration.
     *
     * @return the id identifying this configuration
     */
    long getProfileId();

    /**
     * Returns the 'name' of this config.
     *
     * @return the 'name' of this config; this is shown in the UI as Profile Name.
     */
    String getName();

    /**
     * @return how many milliseconds to cache the authentication before validating against the backing authenticator.
     */
    long getCacheValidationTimeout();

    /**
     * Attempts to authenticate the user with the given challenge.
     *
     * @param challenge the authentication challenge
     * @return the authenticated user
     * @throws Exception if an error occurs while authenticating
     */
    AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception;

    /**
     * Gets called whenever the user manager starts up.
     *
     * @param manager the user manager reference
     */
    void startup(UserSourceManager manager);

    /**
     * Gets called whenever the user manager shuts down.  Do any closing or cleanup that your implementation
     * uses here.
     */
    void shutdown();

    /**
     * Gets the set of users known to this user source.
     *
     * @return a list of users
     * @throws Exception
     */
    Collection<User> getUsers() throws Exception;

    /**
     * Gets the set of roles known to this authenticator.
     *
     * @return the roles known to this authenticator
     * @throws Exception
     */
    Collection<String> getRoles() throws Exception;

    /**
     * Gets the entity edit capabilities of the user source
     *
     * @return the UserSourceEditCapabilities supported by this profile
     */
    Set<UserSourceEditCapability> getEditFlags();

    /**
     * Adds the specified role.
     *
     * @param role     the role to add
     * @param callback the callback to notify onSuccess or onFailure
     */
    public void addRole(String role, UICallback callback) throws Exception;

    /**
     * Removes the specified role.
     *
     * @param role     the role to remove
     * @param callback the callback to notify onSuccess or onFailure
     */
    public void removeRole(String role, UICallback callback) throws Exception;

    /**
     * Renames the specified role.
     *
     * @param currentName the name of the current role
     * @param newName     the new name of the role
     * @param ui          the callback to notify onSuccess or onFailure
     * @throws Exception
     */
    public void renameRole(String currentName, String newName, UICallback ui) throws Exception;

    /**
     * Adds the specified user.
     *
     * @param user     a model of the user
     * @param callback the callback to notify onSuccess or onFailure
     */
    public void addUser(User user, UICallback callback) throws Exception;

    /**
     * Alters the specified user.
     *
     * @param user     a model of the user
     * @param callback the callback to notify onSuccess or onFailure
     */
    public void alterUser(User user, UICallback callback) throws Exception;

    /**
     * Removes the specified user.
     *
     * @param user     a model of the user
     * @param callback the callback to notify onSuccess or onFailure
     */
    public void removeUser(User user, UICallback callback) throws Exception;

}
