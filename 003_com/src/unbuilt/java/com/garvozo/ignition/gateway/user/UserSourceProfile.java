package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>Allows for custom user source profiles, where user credentials can be stored. These sources can come from LDAP,
 * databases, e-directory, etc.</p>
 * <p>Note: It's best to extend {@link AbstractUserSourceProfile} instead of implementing this interface directly.
 */
public interface UserSourceProfile {

    /**
     * Property key for exempting a user from password expiration; it defaults to the string
     * "false".
     */
    public static final Property<String> PWD_EXPIRATION_BYPASS = new BasicProperty<>(
            "password-expiration-bypass", String.class, "false");

    /**
     * Get the unique ID allocated to this user source profile.
     */
    public long getProfileId();

    /**
     * Get the name of this user source profile.
     */
    public String getName();

    /**
     * @return the period of time, in milliseconds, that this user source's information can go unvalidated before
     * it's considered to be "in need of validation".
     */
    public long getCacheValidationTimeout();

    /**
     * Called when a user needs to be authenticated against this profile's data source. If the challenge was not
     * successful, {@code null} should be returned.
     *
     * @param challenge the authentication challenge to try.
     * @return a User with credentials information filled out, or null if authentication failed.
     */
    @Nullable
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception;

    /**
     * Called when this provider and profile start up.
     *
     * @param manager a reference to the user source manager in charge of user sources.
     */
    public void startup(UserSourceManager manager);

    /**
     * Called when this provider and profile shut down.
     *
     * @see #startup(UserSourceManager)
     */
    public void shutdown();

    /**
     * Return a collection of all users associated with the source.
     *
     * @return a collection with all the users in the source.
     */
    @Nonnull
    public default Collection<User> getUsers() throws Exception {
        // By default failover sources are included.
        return getUsers(true);
    }

    /**
     * Return a collection of all users associated with the source.
     *
     * @param useFailover whether failover user sources should also be checked.
     * @return a collection with all the users in the source.
     */
    @Nonnull
    public Collection<User> getUsers(boolean useFailover) throws Exception;

    /**
     * Return the {@link User} with the provided user name.
     *
     * @param username the username of the target user.
     * @return the user properties, or {@code Optional.empty()} if the user does not exist.
     */
    public Optional<User> getUser(String username) throws Exception;

    /**
     * Return the {@link User} with the provided user name. A {@link UserSourceProfile}
     * queried with any other profile name than its own should always return an
     * empty result.
     *
     * @param userName              the username of the target user.
     * @param userSourceProfileName the user source profile name
     * @return the user properties, or {@code Optional.empty()} if the user does not exist.
     */
    @Nonnull
    public Optional<User> getUser(String userName, String userSourceProfileName) throws Exception;

    /**
     * Return a collection of all roles available for users.
     *
     * @return a collection with the names of all roles.
     */
    @Nonnull
    public default Collection<String> getRoles() throws Exception {
        // Failover sources are included here too.
        return getRoles(true);
    }

    /**
     * Return a collection of all roles available for users.
     *
     * @param useFailover whether failover user sources should also be checked.
     * @return a collection with the names of all roles.
     */
    @Nonnull
    public Collection<String> getRoles(boolean useFailover) throws Exception;

    /**
     * Return a collection describing which, if any, edit features this user source profile supports
     */
    public Set<UserSourceEditCapability> getEditFlags();

    /**
     * Called when a password may need to be validated against configured password policy, if the user source supports password policies.
     *
     * @param user     the user for which the password is being set.
     * @param password the password to validate.
     * @return {@code null} if the password is valid, or a validation error message if it is not.
     */
    public default String validatePassword(User user, String password) {
        return null;
    }

    /**
     * Implementations that cannot edit throw UnsupportedOperationException; the base class does
     * this for all of these methods.
     */
    public void addRole(String groupName, UICallback ui) throws Exception;

    public void removeRole(String groupName, UICallback ui) throws Exception;

    public void renameRole(String oldName, String newName, UICallback ui) throws Exception;

    public void addUser(User user, UICallback ui) throws Exception;

    public void alterUser(User user, UICallback ui) throws Exception;

    public void removeUser(User user, UICallback ui) throws Exception;

    // This is low-level and should essentially do nothing more than set the password on a given profile.
    public void alterPassword(User user, String oldPassword, String newPassword) throws Exception;
}
