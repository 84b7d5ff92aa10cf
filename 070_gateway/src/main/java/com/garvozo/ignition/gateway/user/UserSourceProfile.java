/*
 * Contract for one named user source profile. The profile authenticates challenges, lists and
 * looks up users and roles, and adds, alters or removes them, and nearly every data call may
 * throw. startup hands the profile its manager before use, and shutdown ends its life. The
 * no-argument getUsers and getRoles pass true, so they include disabled entries.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface UserSourceProfile {
    /**
     * Name of the logging MDC key under which a profile's identifier can be recorded.
     */
    String IDENTIFIER_MDC_KEY = "userSource";

    String getName();

    long getCacheValidationTimeout();

    /**
     * May return null, as annotated; PasswordExpiredException is declared apart from Exception so
     * callers can catch that case on its own.
     */
    @Nullable
    AuthenticatedUser authenticate(AuthChallenge challenge) throws PasswordExpiredException, Exception;

    void startup(UserSourceManager manager);

    void shutdown();

    default @NonNull Collection<User> getUsers() throws Exception {
        return getUsers(true);
    }

    @NonNull
    Collection<User> getUsers(boolean includeDisabled) throws Exception;

    Optional<User> getUser(String username) throws Exception;

    @NonNull
    Optional<User> getUser(String username, String captchaByteString) throws Exception;

    default @NonNull Collection<Role> getRoles() throws Exception {
        return getRoles(true);
    }

    @NonNull
    Collection<Role> getRoles(boolean includeDisabled) throws Exception;

    /**
     * Reports which edit operations this source supports, which callers can check before using the
     * add, alter and remove methods below.
     */
    Set<UserSourceEditCapability> getEditFlags();

    /**
     * Returns null for every user and password unless an implementation overrides it.
     */
    default String validatePassword(User user, String password) {
        return null;
    }

    void addRole(Role role, UICallback callback) throws Exception;

    void alterRole(Role role, UICallback callback) throws Exception;

    void removeRole(Role role, UICallback callback) throws Exception;

    void addUser(User user, UICallback callback) throws Exception;

    void alterUser(User user, UICallback callback) throws Exception;

    void removeUser(User user, UICallback callback) throws Exception;

    void alterPassword(User user, String oldPassword, String newPassword) throws Exception;



}
