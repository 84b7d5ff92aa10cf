/*
 * Gives scripts user and role lookups, delegating each query to an abstract *Impl method for the
 * named user source. Returned users are wrapped in PyUser for script use.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Script module containing utility functions for working
 * with users, roles, etc.
 */
@PythonBuiltinLib(
    mountPath = "system.user",
    scope = "A"
)
public abstract class AbstractUserUtilities {

    static {
        // Registers the resource bundle under the class's simple name, which matches the
        // docBundlePrefix used below.
        BundleUtil.get().addBundle(
            AbstractUserUtilities.class.getSimpleName(),
            AbstractUserUtilities.class.getClassLoader(),
            AbstractUserUtilities.class.getName().replace('.', '/')
        );
    }

    @ScriptFunction(docBundlePrefix = "AbstractUserUtilities")
    public List<PyUser> getUsers(@ScriptArg("userSource") String userSource) throws Exception {
        Collection<User> users = getUsersImpl(userSource);
        // Wraps each user in PyUser, keeping the collection's iteration order.
        List<PyUser> pyUsers = new ArrayList<PyUser>(users.size());
        for (User u : users) {
            pyUsers.add(new PyUser(u));
        }

        return pyUsers;
    }

    @ScriptFunction(docBundlePrefix = "AbstractUserUtilities")
    public User getUser(@ScriptArg("userSource") String userSource, @ScriptArg("username") String username) throws Exception {

        User user = getUserImpl(userSource, username);
        // A null lookup result stays null instead of being wrapped.
        return user == null ? null : new PyUser(user);
    }

    @ScriptFunction(docBundlePrefix = "AbstractUserUtilities")
    public List<String> getRoles(@ScriptArg("userSource") String userSource) throws Exception {

        Collection<String> roles = getRolesImpl(userSource);
        // Copies the roles into a new list that the script receives.
        return new ArrayList<String>(roles);
    }

    protected abstract Collection<User> getUsersImpl(String userSource) throws Exception;

    protected abstract User getUserImpl(String userSource, String username) throws Exception;

    protected abstract Collection<String> getRolesImpl(String userSource) throws Exception;
}
