/*
 * Gives user sources a base profile that forwards to a wrapped kernel through
 * UserSourceProfileKernelWrapper and takes its name from the kernel's profile name. It reports no
 * edit capabilities, and its role, user and password editing methods all throw
 * UnsupportedOperationException. Subclasses supply getUsers() and getRoles(). The failover
 * overloads and the single-user lookups are built on those two methods.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * The AbstractUserSourceProfile can be extended by {@link UserSourceProfile UserSourceProfiles} to get a base
 * implementation. This maps the getName() method to the kernel's getProfileName(), and rejects all editing
 * operations as unsupported.
 */
public abstract class AbstractUserSourceProfile extends UserSourceProfileKernelWrapper implements UserSourceProfile {

    /**
     * Creates an instance of this profile. The profile is bound to the specified kernel.
     *
     * @param kernel The implementation class.
     */
    public AbstractUserSourceProfile(UserSourceProfileKernel kernel) {
        super(kernel);
    }

    // The name of this profile is the profile name of the wrapped kernel.
    @Override
    public String getName() {
        return getProfileName();
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // The empty set matches the editing methods below, which all throw; a subclass that allows
        // editing needs to override this together with those methods.
        return EnumSet.noneOf(UserSourceEditCapability.class);
    }

    @Override
    public void addRole(Role role, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The addRole method is not supported in this UserSource.");
    }

    @Override
    public void alterRole(Role role, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The alterRole method is not supported in this UserSource.");
    }

    @Override
    public void removeRole(Role role, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The removeRole method is not supported in this UserSource.");
    }

    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The addUser method is not supported in this UserSource.");
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The alterUser method is not supported in this UserSource.");
    }

    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        throw new UnsupportedOperationException("The removeUser method is not supported in this UserSource.");
    }

    @Override
    public void alterPassword(User user, String oldPassword, String newPassword) throws Exception {
        throw new UnsupportedOperationException("The alterPassword method is not supported in this UserSource.");
    }

    @Override
    public abstract @NonNull Collection<User> getUsers() throws Exception;

    @Override
    public @NonNull Collection<User> getUsers(boolean useFailover) throws Exception {
        // The useFailover flag is ignored, so both overloads give the same result.
        return getUsers();
    }

    @Override
    public @NonNull Optional<User> getUser(String userName) throws Exception {
        // Each lookup fetches and scans the whole user collection, comparing Username
        // case-insensitively, so "Admin" finds a stored "admin". If two users differ only in case,
        // whichever comes first in the collection's iteration order is returned.
        return getUsers().stream()
            .filter(user -> StringUtils.equalsIgnoreCase(user.get(User.Username), userName))
            .findFirst();
    }

    @Override
    public @NonNull Optional<User> getUser(String userName, String userSourceProfileName) throws Exception {
        // The profile name is also compared case-insensitively. A name that does not match returns
        // empty without calling getUsers(), so a lookup against another profile costs nothing
        // here.
        if (StringUtils.equalsIgnoreCase(getName(), userSourceProfileName)) {
            return getUser(userName);
        }
        return Optional.empty();
    }

    @Override
    public abstract @NonNull Collection<Role> getRoles() throws Exception;

    @Override
    public @NonNull Collection<Role> getRoles(boolean useFailover) throws Exception {
        // As with getUsers(boolean), the failover flag is ignored.
        return getRoles();
    }

}
