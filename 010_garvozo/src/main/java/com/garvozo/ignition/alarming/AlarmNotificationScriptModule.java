package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.ProfileNotFoundException;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.alarming.common.scripting.AbstractAlarmScriptModule;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyIgnoreMethodTag;

/**
 * Gateway-side script module mounted at system.alarm; each RunsOnClient method names the client
 * permission a caller needs, and roster edits ask for "user" while reads ask for "unrestricted".
 */
@SystemLibrary(mountPath = "system.alarm")
public class AlarmNotificationScriptModule extends AbstractAlarmScriptModule implements AlarmNotificationRPC {

    private final AlarmNotificationManager alarmNotificationManager;
    private final AlarmPipelineManager alarmPipelineManager;
    private final RosterManagerImpl rosterManager;


    public AlarmNotificationScriptModule(
        AlarmNotificationManager alarmNotificationManager,
        AlarmPipelineManager alarmPipelineManager,
        RosterManagerImpl rosterManager
    ) {
        this.alarmNotificationManager = alarmNotificationManager;
        this.alarmPipelineManager = alarmPipelineManager;
        this.rosterManager = rosterManager;
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Map<String, List<String>> getRosters() {
        return super.getRosters();
    }

    /**
     * Declaring PyIgnoreMethodTag keeps this method out of the Jython-visible surface while it
     * stays callable over RPC.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getNotificationProfiles() throws PyIgnoreMethodTag {
        return alarmNotificationManager.getProfileNames();
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<NotificationProfileProperty<?>> getProfileProperties(String profileName)
                                                                                throws ProfileNotFoundException,
                                                                                PyIgnoreMethodTag {
        // A null profile is turned into ProfileNotFoundException so remote callers get a typed
        // error rather than a null list.
        AlarmNotificationProfile profile = alarmNotificationManager.getProfile(profileName);
        if (profile == null) {
            throw new ProfileNotFoundException(profileName);
        }
        // The profile's property collection is copied into an unmodifiable list before it leaves
        // the gateway.
        return profile.getProperties().stream().toList();
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> listPipelines() {
        return super.listPipelines();
    }

    /**
     * Returns the list of pipelines belonging to the project.
     */
    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @NonNull List<String> listPipelines(
        @ScriptArg(
            value = "projectName",
            optional = true
        ) String project
    ) {
        // Pipeline names are qualified paths; only entries carrying a "project" component equal to
        // the argument are kept, and the result is the bare "pipeline" component.
        List<QualifiedPath> pipelineNames = alarmPipelineManager.getPipelineNames();
        // The filter compares with Objects.equals, so a null project is accepted since the script
        // argument is optional.
        return pipelineNames.stream()
            .filter(p -> p.hasPathComponent("project") && Objects.equals(project, p.getPathComponent("project")))
            .map(p -> p.getPathComponent("pipeline"))
            .toList();
    }

//    ================================== ROSTERS ==================================

    /**
     * Get all roster names
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getOnCallRosters() throws PyIgnoreMethodTag {
        return rosterManager.getRosters();
    }

    /**
     * Get the roster
     *
     * @param name unique name in the config db of roster to get
     * @return the roster, or null if it isn't found
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @Nullable RosterModel getRoster(
        @NonNull String name
    ) throws PyIgnoreMethodTag {
        return rosterManager.getRosterModel(name);
    }

    /**
     * Edit a roster in the config db, users specified will replace all previous users
     *
     * @param name  unique name in the config db of roster to modify
     * @param users list of users to replace all others with
     * @return an empty UIResponse on success, else errors
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse editRoster(
        Locale locale,
        String name,
        List<User> users
    ) throws PyIgnoreMethodTag {
        UIResponse ui = new UIResponse(locale);
        // The roster manager reports failures into the UIResponse, so an empty response means
        // success; this method does not throw for validation errors.
        rosterManager.editRoster(name, users, ui);
        return ui;
    }

    /**
     * Create a roster
     *
     * @param name unique name in the config db of roster to create
     * @return an empty UIResponse on success, else errors
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse createRosterImpl(Locale locale, String name) throws PyIgnoreMethodTag {
        UIResponse ui = new UIResponse(locale);
        // Rosters created through this RPC path always get an empty description.
        rosterManager.createRoster(name, "", ui);
        return ui;
    }

    /**
     * Delete a Roster
     *
     * @param names unique name in the config db of roster to delete
     * @return an empty UIResponse on success, else errors
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse deleteRosters(Locale locale, @NonNull List<String> names) throws PyIgnoreMethodTag {
        UIResponse ui = new UIResponse(locale);
        rosterManager.deleteRosters(names, ui);
        return ui;
    }

    @Override
    protected @NonNull Map<String, List<String>> getRostersImpl() {
        // A roster whose model comes back null is left out of the map entirely, not mapped to an
        // empty list.
        HashMap<String, List<String>> rosters = new HashMap<>();

        for (String roster : getOnCallRosters()) {
            // The MDC detail is closed by try-with-resources, so the "roster" key is removed even
            // when reading the model throws.
            try (
                MDCUtils.MDCDetails ignored = MDCUtils.createDetails("roster", roster)
            ) {
                RosterModel model = getRoster(roster);
                if (model != null) {
                    List<String> usernames = model.getUsers().stream()
                        .map(user -> user.get(User.Username))
                        .toList();
                    rosters.put(roster, usernames);
                }
            } catch (Exception e) {
                LOG.errorf("Error fetching users from roster \"%s\"", roster);
            }
        }

        return rosters;
    }

    /**
     * The script-facing entry needs the "alarm" permission, unlike the RPC createRosterImpl which
     * needs "user".
     */
    @Override
    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    @RpcDelegate.RunsOnClient(clientPermissionId = "alarm")
    public void createRoster(
        @ScriptArg("name") String name,
        @ScriptArg(value = "description", optional = true) String description
    ) {
        super.createRoster(name, description);
    }

    @Override
    protected void createRosterImpl(String name, String description) {
        rosterManager.createRoster(name, description);
    }

}
