/*
 * Base for read-only user source profiles layered on a kernel wrapper, taking its name from the
 * kernel's profile name. It reports no edit capabilities, and every role, user and password change
 * method throws UnsupportedOperationException. Subclasses supply getUsers() and getRoles(). The
 * failover overloads ignore their flag and delegate to those, and both user lookups scan the full
 * user list. A subclass that adds editing overrides the change methods and getEditFlags together
 * so they agree.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUserSourceProfile extends UserSourceProfileKernelWrapper
    implements UserSourceProfile {

    public AbstractUserSourceProfile(UserSourceProfileKernel kernel) {
        super(kernel);
    }

    @Override
    public String getName() {
        return getProfileName();
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // Returns a new empty EnumSet on each call, so a caller changing it affects no other
        // caller.
        return EnumSet.noneOf(UserSourceEditCapability.class);
    }

    @Override
    public void addRole(String groupName, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeRole(String groupName, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameRole(String oldName, String newName, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPassword(User user, String oldPassword, String newPassword) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Redeclared abstract to cancel the interface default, which calls getUsers(true). Since
     * getUsers(boolean) below calls back here, keeping that default would recurse until the stack
     * overflows.
     */
    @Nonnull
    @Override
    public abstract Collection<User> getUsers() throws Exception;

    @Nonnull
    @Override
    public Collection<User> getUsers(boolean useFailover) throws Exception {
        return getUsers();
    }

    @Nonnull
    @Override
    public Optional<User> getUser(String userName) throws Exception {
        // Linear scan with a case-insensitive match on the Username property, so "Admin" finds
        // "admin"; the first match in collection order wins, and a null name matches a user whose
        // username is null.
        return getUsers().stream().filter(user ->
            StringUtils.equalsIgnoreCase(user.get(User.Username), userName)
        ).findFirst();
    }

    @Nonnull
    @Override
    public Optional<User> getUser(String userName, String userSourceProfileName) throws Exception {
        // Profile names also compare ignoring case; any other name returns empty without loading
        // users.
        if (StringUtils.equalsIgnoreCase(getName(), userSourceProfileName)) {
            return getUser(userName);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Abstract for the same reason as getUsers(): the interface default and getRoles(boolean)
     * would otherwise call each other forever.
     */
    @Nonnull
    @Override
    public abstract Collection<String> getRoles() throws Exception;

    @Nonnull
    @Override
    public Collection<String> getRoles(boolean useFailover) throws Exception {
        return getRoles();
    }
}
