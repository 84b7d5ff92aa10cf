/*
 * Exposes roster operations to scripts under system.roster by handing each call to the
 * RosterManagerImpl given at construction. When the class loads, a static block registers a
 * resource bundle named after the class. getRosters builds a Python dictionary that maps each
 * roster name to its usernames, and it tags log output with the roster name while it reads each
 * roster. Calls that change rosters pass null where AlarmNotificationScriptModule passes a
 * UIResponse to collect errors, and they return nothing to the script.
 */
package com.garvozo.ignition.alarming;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;
import java.util.Map;

import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;
import org.python.core.PyDictionary;

@SystemLibrary(mountPath = "system.roster")
public class RosterScriptModule {

    protected static final LoggerEx LOG =
            AlarmLoggers.Notification.createSubLogger("Scripting");

    static {
        // The bundle is registered under the simple class name, and its resource path comes from
        // the fully qualified name with dots turned into slashes, e.g.
        // com.garvozo.ignition.alarming.RosterScriptModule becomes
        // com/garvozo/ignition/alarming/RosterScriptModule.
        BundleUtil.get().addBundle(
                RosterScriptModule.class.getSimpleName(),
                RosterScriptModule.class.getClassLoader(),
                RosterScriptModule.class.getName().replace('.', '/')
        );
    }

    private final RosterManagerImpl rosterManager;

    public RosterScriptModule(
            RosterManagerImpl rosterManager
    ) {
        this.rosterManager = rosterManager;
    }

    @JythonElement(docBundlePrefix = "RosterScriptModule")
    public void createRoster(
            @ScriptArg("name")
            String name,
            @ScriptArg("description")
            String description
    ) {
        rosterManager.createRoster(name, description);
    }

    @JythonElement(docBundlePrefix = "RosterScriptModule")
    public void deleteRoster(
            @ScriptArg("name")
            String name
    ) throws Exception {
        // The single name is wrapped in a one-element list so the bulk delete can be reused, and
        // null stands in for the response object.
        rosterManager.deleteRosters(List.of(name), null);
    }

    /*
     * Returns all the rosters, with a list of users that correspond to said roster
     * roster1 = List of users that are in roster1
     * roster2 = List of users that are in roster2
     */
    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    public Map getRosters() {
        return getRostersImpl();
    }

    /**
     * Errors are caught at two levels. If reading one roster's users fails, the error is logged
     * and that roster is still stored with whatever usernames were gathered before the failure,
     * which may be none. If listing the rosters fails, the outer catch ends the loop and the
     * rosters gathered so far are returned.
     */
    protected @NonNull Map getRostersImpl() {
        PyDictionary rosters = new PyDictionary();
        try {
            for (String roster : getOnCallRosters()) {
                // The roster name is placed in the logging context so that the per-roster error
                // message below carries it.
                MDC.put("roster", roster);
                List<String> userNames = Lists.newArrayList();
                try {
                    for (User user : getUsers(roster)) {
                        String username = user.get(User.Username);
                        userNames.add(username);
                    }
                } catch (Exception e) {
                    LOG.errorf("Error fetching users from roster \"%s\"", roster);
                }
                rosters.put(roster, userNames);
                MDC.remove("roster");
            }
        } catch (Exception e) {
            LOG.error("Error executing script \"getRosters\"");
        }
        return rosters;
    }

    /**
     * This helper is hidden from script hints and makes the same manager call as getRosterNames.
     */
    @NoHint
    private List<String> getOnCallRosters() throws Exception {
        return rosterManager.getRosters();
    }

    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    public RosterModel getRoster(
            @ScriptArg("name")
            String name
    ) throws Exception {
        return rosterManager.getRosterModel(name);
    }


    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<String> getRosterNames() throws Exception {
        return rosterManager.getRosters();
    }


    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<User> getUsers(
            @ScriptArg("rosterName")
            String rosterName
    ) {
        // The manager's getRoster returns the roster's users, while this class's getRoster returns
        // the RosterModel through getRosterModel.
        return rosterManager.getRoster(rosterName);
    }

    @JythonElement(docBundlePrefix = "RosterScriptModule")
    public void addUsers(
            @ScriptArg("rosterName")
            String rosterName,
            @ScriptArg("users")
            List<User> users
    ) throws Exception {
        // As in deleteRoster, no response object is passed to collect errors.
        rosterManager.addUsers(rosterName, users, null);
    }

    @JythonElement(docBundlePrefix = "RosterScriptModule")
    public void removeUsers(
            @ScriptArg("rosterName")
            String rosterName,
            @ScriptArg("users")
            List<User> users
    ) throws Exception {
        // As in addUsers, null is passed for the response object.
        rosterManager.removeUsers(rosterName, users, null);
    }

}
