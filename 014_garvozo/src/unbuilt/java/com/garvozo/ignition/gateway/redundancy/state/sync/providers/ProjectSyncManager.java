package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mirrors the list of projects to the backup gateway(s). Each project gets its own ProjectSynchronizer, registered
 * with the redundancy manager.
 */
public class ProjectSyncManager extends AbstractSynchronizedStateProvider<ProjectSyncManager.ProjectList, ProjectSyncManager.ProjectList> implements
        ProjectListener {

    private Map<String, ProjectSynchronizer> projects;

    public ProjectSyncManager(GatewayContext context) {
        super(context, "project-manager");
        // Synchronized so that listener callbacks and apply can access the map from different
        // threads; apply also locks on this map for its compound update.
        projects = Collections.synchronizedMap(new HashMap<>());

    }

    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder().build("Redundancy.State.ProjectSync.Manager");
    }

    @Override
    public void init(SyncController controller) {
        super.init(controller);

        // Projects that already exist are registered before the listener is added, so a project
        // created between these two steps is picked up by projectUpdated's fallback or a later
        // apply.
        getContext().getProjectManager().getProjectNames().forEach(this::initProject);

        // listen for changes in project operations 
        getContext().getProjectManager().addProjectListener(this);
    }

    @Override
    public void projectAdded(String projectName) {
        initProject(projectName);
    }

    @Override
    public void projectDeleted(String projectName) {
        shutdownProject(projectName);
    }

    @Override
    public void projectUpdated(String projectName) {
        ProjectSynchronizer sync = projects.get(projectName);
        if (sync == null) {
            // Unknown project, start monitoring it.
            getLogger().warnf("Project change received for unknown project '%s'. Will start to monitor...", projectName);
            initProject(projectName);
        } else {
            sync.markChanged();
        }
    }

    protected void initProject(String projectName) {
        // computeIfAbsent reuses an existing synchronizer, but it is registered again and on the
        // master the version is still incremented.
        ProjectSynchronizer sync = projects.computeIfAbsent(projectName,
                name -> new ProjectSynchronizer(getContext(), name));

        getContext().getRedundancyManager().registerSynchronizedStateProvider(sync);
        getLogger().debugf("Initialized synchronizer for project '%s'", projectName);
        // Only the master bumps the list version; a backup takes its version from the master in
        // apply.
        if (isMaster()) {
            // the project list changed
            incrementVersion();
        }
    }

    protected void shutdownProject(String projectName) {
        // Removing a name that is not in the map does nothing, including on a backup, so only
        // tracked projects are deleted locally.
        ProjectSynchronizer sync = projects.remove(projectName);
        if (sync != null) {
            getContext().getRedundancyManager().unregisterSynchronizedStateProvider(sync.getId());
            getLogger().debugf("Removed synchronizer for project '%s'", projectName);
            if (!isMaster()) {
                // we're a backup so we need to delete this project
                try {
                    getLogger().infof("Project '%s' deleted by master gateway.", projectName);
                    getContext().getProjectManager().deleteProject(projectName);
                } catch (Exception e) {
                    getLogger().errorf("Error deleting project '%s' after redundancy sync.", projectName, e);
                }
            } else {
                // we're a master so we need to just perform overall state update
                incrementVersion();
            }
        }
    }

    @Override
    public State<ProjectList> pullPartial(VersionToken version) {
        // only the list of project names is transmitted, so a partial is the same as a full
        return pullFull();
    }

    @Override
    public State<ProjectList> pullFull() {

        ProjectList ret = new ProjectList(getContext().getProjectManager().getProjectNames());
        return new State<>(ret, getVersion());
    }

    @Override
    public void applyPartialState(State<ProjectList> state) {
        apply(state);
    }

    @Override
    public void applyFullState(State<ProjectList> state) {
        apply(state);
    }

    protected void apply(State<ProjectList> state) {
        // basically if the master has a list I need to add, add it
        // and if the master doesn't have a project I have, I need to delete it
        synchronized (projects) {
            ProjectList other = state.getData();
            // Work out projects that should be removed first
            List<String> projectNames = Sets.difference(projects.keySet(), other).stream()
                    .collect(Collectors.toList());
            projectNames.forEach(this::shutdownProject);

            // Now let's add any projects that need to be added
            Sets.difference(other, projects.keySet()).forEach(this::initProject);
        }

        // The received version is set after the list is reconciled, whether or not any project
        // changed.
        setVersion(state.getVersion()); // update to the received version
        getLogger().debugf("Updated to state: %s", state);
    }

    /**
     * Simple hashset-derived class so it is easier to read the overridden methods above.
     */
    public static class ProjectList extends HashSet<String> {
        /** Default Serial Version UID */
        private static final long serialVersionUID = 1L;

        /**
         * The names are copied into a HashSet, so duplicates collapse and later changes to the
         * source collection don't affect this list.
         */
        public ProjectList(Collection<String> values) {
            super(values);
        }

    }
}
