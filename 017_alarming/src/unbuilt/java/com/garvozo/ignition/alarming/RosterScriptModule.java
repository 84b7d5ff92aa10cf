/*
 * Script functions for rosters that delegate to a shared roster manager. A static block registers
 * this class's resource bundle once, when the class loads. getRosters builds a Python dictionary
 * that maps each roster name to its usernames, setting the roster MDC key while each roster is
 * processed; a failure on one roster leaves it with an empty or partial list. The create, add and
 * remove functions pass arguments straight to the manager, with a null description replaced by an
 * empty string.
 */
package com.garvozo.ignition.alarming;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.MDC;
import org.python.core.PyDictionary;

public class RosterScriptModule {
    /**
     * A sub-logger of the notification alarm logger, shared by all instances.
     */
    protected static final LoggerEx LOG = AlarmLoggers.Notification.createSubLogger("Scripting");

    private RosterManagerImpl rosterManager;

    public RosterScriptModule(RosterManagerImpl rosterManager) {
        this.rosterManager = rosterManager;
    }

    static {
        // The bundle path is the class name with dots replaced by slashes, giving
        // "com/garvozo/ignition/alarming/RosterScriptModule".
        BundleUtil.get().addBundle(RosterScriptModule.class.getSimpleName(), RosterScriptModule.class.getClassLoader(), RosterScriptModule.class.getName().replace('.', '/'));
    }

    @ScriptFunction(docBundlePrefix = "RosterScriptModule")
    public void createRoster(
        @ScriptArg("name") String name,
        @ScriptArg("description") String description) throws Exception {
        // A null description from a script becomes an empty string.
        rosterManager.createRoster(name, description == null ? "" : description);
    }

    /**
     * Get all of the rosters/users mapping
     *
     * @return returns a python dictionary of rosters/users
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public Map getRosters() {
        return getRostersImpl();
    }

    @Nonnull
    protected Map getRostersImpl() {
        PyDictionary rosters = new PyDictionary();

        try {

            // If listing rosters fails, one error is logged and the dictionary returned holds the
            // rosters handled so far.
            for (String roster : getOnCallRosters()) {
                // The inner catch takes every per-roster failure, so the MDC entry is always
                // removed before the next roster.
                MDC.put(AlarmNotificationGatewayHook.ROSTER_MDC_KEY, roster);
                java.util.List<String> userNames = Lists.newArrayList();
                try {
                    RosterModel model = getRoster(roster);

                    for (User user : model.getUsers()) {
                        String username = (String) user.get(User.Username);
                        userNames.add(username);
                    }
                } catch (Exception e) {
                    LOG.errorf("Error fetching users from roster \"%s\"", roster);
                }
                // The roster is added even after a failure, with whatever usernames were collected
                // before it.
                rosters.put(roster, userNames);
                MDC.remove(AlarmNotificationGatewayHook.ROSTER_MDC_KEY);
            }

        } catch (Exception e) {
            LOG.error("Error executing script \"getRosters\"");
        }

        return rosters;
    }

    @NoHint
    private List<String> getOnCallRosters() throws Exception {
        return rosterManager.getRosters();
    }

    @NoHint
    public RosterModel getRoster(String name) throws Exception {
        List<User> users = rosterManager.getRoster(name);
        RosterModel model = new RosterModel();
        model.setName(name);
        model.setUsers(users);
        return model;
    }

    @ScriptFunction(docBundlePrefix = "RosterScriptModule")
    public void addUsers(
        @ScriptArg("rosterName") String rosterName,
        @ScriptArg("users") List<User> users) throws Exception {
        // Passes null as the third argument to the manager, where the UI-facing calls pass a
        // UIResponse.
        this.rosterManager.addUsers(rosterName, users, null);
    }

    @ScriptFunction(docBundlePrefix = "RosterScriptModule")
    public void removeUsers(
        @ScriptArg("rosterName") String rosterName,
        @ScriptArg("users") List<User> users) throws Exception {
        // Same pattern as addUsers, with null as the third argument.
        this.rosterManager.removeUsers(rosterName, users, null);
    }
}
