/*
 * Exposes alarm notification data to scripts and client RPC calls. Profile names and properties
 * come from the hook's notification manager, pipeline names come from its pipeline manager
 * filtered by project, and rosters are read, edited, created and deleted through the roster
 * manager shared with the hook. Edit, create and delete return a UIResponse built for the caller's
 * locale and passed to the roster manager. getRostersImpl builds a Python dictionary that maps
 * each roster to its usernames, tagging log output with the roster MDC key.
 */
package com.garvozo.ignition.alarming;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.alarming.common.scripting.AbstractAlarmScriptModule;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.MDC;
import org.python.core.PyDictionary;

public class AlarmNotificationScriptModule extends AbstractAlarmScriptModule implements AlarmNotificationRPC {
    /**
     * The hook is used on each call, so lookups always see the manager it holds at that moment.
     */
    private AlarmNotificationGatewayHook gatewayHook;
    private RosterManagerImpl rosterManager;

    public AlarmNotificationScriptModule(AlarmNotificationGatewayHook gatewayHook, RosterManagerImpl rosterManager) {
        this.rosterManager = rosterManager;
        this.gatewayHook = gatewayHook;
    }

    @NoHint
    public List<String> getNotificationProfiles() {
        // Returns the manager's profile names as given, without filtering.
        return gatewayHook.getAlarmNotificationManager().getProfileNames();
    }

    /**
     * Return the property objects for the specified {@link AlarmNotificationProfile}.
     *
     * @param profileName the name of the notification profile
     * @return the properties of said profile
     */
    @NoHint
    public Collection<NotificationProfileProperty<?>> getProfileProperties(String profileName) throws Exception {
        AlarmNotificationProfile profile = gatewayHook.getAlarmNotificationManager().getProfile(profileName);
        // An unknown profile name raises an exception rather than returning an empty collection.
        if (profile == null) {
            throw new Exception(String.format("No notification profile '%s' found.", profileName));
        }

        return profile.getProperties();
    }

    /**
     * Retrieve the names of the pipelines defined on the gateway for the given project.
     *
     * @param project the name of the project of the pipelines to be listed.
     * @return the list of pipeline names, without project qualification
     */
    @Nonnull
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<String> listPipelines(String project) {
        // Only pipelines that have a "project" component equal to the given project are kept. For
        // example, a path with project=A and pipeline=P gives "P" for project "A". A null project
        // is compared with Objects.equals, since the script argument is optional.
        List<QualifiedPath> pipelineNames = gatewayHook.getAlarmPipelineManager().getPipelineNames();
        return pipelineNames
            .stream()
            .filter(p -> p.hasPathComponent("project") && Objects.equals(project, p.getPathComponent("project")))
            .map(p -> p.getPathComponent("pipeline"))
            .collect(Collectors.toList());
    }

    @NoHint
    public List<String> getOnCallRosters() throws Exception {
        return rosterManager.getRosters();
    }

    @NoHint
    public RosterModel getRoster(String name) throws Exception {
        // The returned model takes the requested name and the user list exactly as the roster
        // manager returns them.
        List<User> users = rosterManager.getRoster(name);
        RosterModel model = new RosterModel();
        model.setName(name);
        model.setUsers(users);
        return model;
    }

    @ClientProtected(id = "user")
    @NoHint
    public UIResponse editRoster(Locale locale, String name, List<User> users) throws Exception {
        UIResponse ui = new UIResponse(locale);
        rosterManager.editRoster(name, users, ui);
        return ui;
    }

    @ClientProtected(id = "user")
    @NoHint
    public UIResponse createRoster(Locale locale, String name) throws Exception {
        UIResponse ui = new UIResponse(locale);
        // Creates the roster with an empty description, unlike createRosterImpl, which passes one
        // through.
        rosterManager.createRoster(name, "", ui);
        return ui;
    }

    @ClientProtected(id = "user")
    public UIResponse deleteRosters(Locale locale, @Nonnull List<String> names) throws Exception {
        UIResponse ui = new UIResponse(locale);
        rosterManager.deleteRosters(names, ui);
        return ui;
    }
    @Nonnull
    protected Map getRostersImpl() {
        PyDictionary rosters = new PyDictionary();

        try {

            // If the roster list itself can't be read, a generic error is logged and the
            // dictionary returned holds whatever was added so far.
            for (String roster : getOnCallRosters()) {
                // Log lines written while this roster is processed carry its name; the inner catch
                // ensures the remove below is reached.
                MDC.put(AlarmNotificationGatewayHook.ROSTER_MDC_KEY, roster);
                List<String> userNames = Lists.newArrayList();

                // A failure partway through leaves the names collected so far in the list that
                // gets stored.
                try {
                    RosterModel model = getRoster(roster);

                    for (User user : model.getUsers()) {
                        // Only the username property of each user goes into the list.
                        String username = (String) user.get(User.Username);
                        userNames.add(username);
                    }
                } catch (Exception e) {
                    LOG.errorf("Error fetching users from roster \"%s\"", roster);
                }

                rosters.put(roster, userNames);
                MDC.remove(AlarmNotificationGatewayHook.ROSTER_MDC_KEY);
            }

        } catch (Exception e) {
            LOG.error("Error executing script \"getRosters\"");
        }

        return rosters;
    }

    protected void createRosterImpl(String name, String description) {
        // Passes the description through unchanged.
        rosterManager.createRoster(name, description);
    }
}
