/*
 * Keeps one named gateway project in step between master and backup nodes through the partial and
 * full state calls of AbstractSynchronizedStateProvider. The master holds a fixed version token.
 * The backup's token carries a ProjectSnapshot, which the master's pullPartial hands to the
 * project manager's pull to build an AbsoluteDiff, answering out-of-date when no diff can be made.
 * pullFull instead ships the whole project as gzip-compressed JSON in a ProjectTransport, which
 * applyFullState decodes and saves with createOrReplaceProject. The backupDirty flag, guarded by
 * this object's monitor, makes the backup's next getVersion rebuild its snapshot-bearing token
 * after a local change or an applied diff.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.concurrent.GuardedBy;

/**
 * Synchronizes a single project.
 */
public class ProjectSynchronizer extends AbstractSynchronizedStateProvider<ProjectDiff.AbsoluteDiff, ProjectSynchronizer.ProjectTransport> {

    /**
     * Set by markChanged on a backup and after every successful applyPartialState; cleared only
     * inside getVersion once a fresh token has been built.
     */
    @GuardedBy("this")
    private boolean backupDirty = false;
    private final String projectName;

    ProjectSynchronizer(GatewayContext context, String projectName) {
        // The state id embeds the project name as given, so a project named Alpha is synchronized
        // under "project-Alpha".
        super(context, String.format("project-%s", projectName));
        this.projectName = projectName;
    }


    @Override
    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder().mdcContext("project", projectName).build("Redundancy.State.ProjectSync.Project");
    }

    /**
     * Marks this project as changed. The master requests a sync; a backup regenerates its version on next access.
     */
    void markChanged() {
        getLogger().debugf("Project '%s' has been marked as changed.", projectName);
        // Only the master pushes changes outward; a backup just flags itself so its token is
        // rebuilt lazily instead of on every change.
        if (isMaster()) {
            requestSync();
        }
        else {
            synchronized (this) {
                backupDirty = true;
            }
        }
    }

    @Override
    public VersionToken getVersion() {
        synchronized (this) {
            // A cleared version stays null here even when dirty, because regeneration is skipped
            // until something sets a version again.
            if (super.getVersion() == null)
                return null;

            // The rebuild runs under the same lock that guards backupDirty, so a concurrent
            // markChanged cannot be lost between the rebuild and the reset.
            if (!isMaster() && backupDirty) {
                getLogger().debugf("Generating new project snapshot for backup version");
                setVersion(initializeVersion());
                backupDirty = false;
            }
            return super.getVersion();
        }
    }

    @Override
    protected VersionToken initializeVersion() {
        // Both nodes derive the same id from the project name, for example "Alpha" becomes
        // "alpha", which lets their tokens be compared.
        String id = projectName.toLowerCase();
        VersionToken versionToken;
        // The master uses revision 1 with no details; a backup uses revision 0 and attaches its
        // local snapshot for the master to diff against.
        if (isMaster()) {
            versionToken = new VersionToken(id, 1);
        } else {
            try {
                RuntimeProject project = getContext()
                    .getProjectManager()
                    .getProject(projectName)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName));

                // Among the project's snapshots, the first one whose name matches this project is
                // used.
                ProjectSnapshot projectSnapshot = project.getProjectSnapshots()
                    .stream()
                    .filter(s -> s.getProjectName().equals(projectName))
                    .findFirst()
                    .orElseThrow(() -> new ProjectNotFoundException(projectName));

                versionToken = new VersionToken(id, 0, projectSnapshot);
            } catch (ProjectNotFoundException e) {
                getLogger()
                    .debugf("Project '%s' does not exist locally, likely a new project to be received from the other side.",
                        projectName);
                // A token with null details makes the master's pullPartial answer out-of-date,
                // because it needs a snapshot to diff.
                versionToken = new VersionToken(id, 0, null);
            } catch (Exception e) {
                getLogger().error("Error initializing project version, will generate new version.", e);
                // Any other failure falls back to a brand-new token rather than leaving the
                // version unset.
                versionToken = VersionToken.newToken();
            }
        }

        getLogger().debugf("Project version initialized to '%s'", versionToken);
        return versionToken;
    }


    @SuppressWarnings("unchecked")
    @Override
    public State<ProjectDiff.AbsoluteDiff> pullPartial(VersionToken incomingVersion) {
        getLogger().debugf("Pulling partial for project version '%s'", incomingVersion);
        VersionToken currentVersion = getVersion();

        ProjectDiff.AbsoluteDiff diff = null;
        // The incoming token is the backup's, so its details are the snapshot attached in
        // initializeVersion, or null.
        ProjectSnapshot projectSnapshot = (ProjectSnapshot)incomingVersion.getVersionDetails();
        if(projectSnapshot != null && currentVersion != null && currentVersion.compatible(incomingVersion)) {
            try {
                // One snapshot is sent, so the first result is this project's diff; any failure
                // leaves diff null.
                diff = getContext().getProjectManager().pull(Collections.singletonList(projectSnapshot)).get(0);
            } catch (Exception e) {
                getLogger().error("Error getting project diff. Will cause full project re-sync.", e);
            }
        }

        // Reached when the snapshot is missing, the versions are incompatible, or the pull failed.
        if (diff == null) {
            getLogger().debugf("Unable to generate diff, will send 'out-of-date'. currentVersion=%s, incomingVersion=%s, snapshotNull=%s", currentVersion, incomingVersion, projectSnapshot == null);
            return State.outOfDate();
        }

        getLogger().debugf("Returning diff containing %d changes for version %s", diff.getChangeOperations().size(), getVersion());
        return new State<>(diff, getVersion());
    }

    @Override
    public State<ProjectTransport> pullFull() {
        try {
            getLogger().debug("Pulling full project for backup gateway.");
            RuntimeProject p = getContext().getProjectManager()
                .getProject(projectName)
                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                .validateOrThrow();
            // The project is validated before serialization, and the transport is paired with the
            // master's current version.
            return new State<>(ProjectTransport.create(p), getVersion());
        } catch (Exception e) {
            getLogger().error("Error generating project snapshot to send to backup.", e);
            return State.error();
        }
    }

    @Override
    public void applyPartialState(State<ProjectDiff.AbsoluteDiff> state) {
        // Null data means there is nothing to apply, and the version is left unchanged.
        if(state.getData() == null) {
            getLogger().debug("Received empty update. Project is either up to date, or has been removed and will be shut down shortly.");
            return;
        }

        try {
            // Manifest change ops are rebuilt against the hash of the local project's manifest.
            List<ChangeOperation> changeOps = state.getData().getChangeOperations()
                    .stream()
                    .map(op -> {
                        // If the local project or its manifest cannot be read, the error is logged
                        // and the original operation is pushed unchanged.
                        if ( op instanceof ChangeOperation.ManifestChangeOperation ) {
                            try {
                                ProjectManifest ourManifest = getContext().getProjectManager().getProject(projectName)
                                    .orElseThrow(() -> new ProjectNotFoundException(projectName))
                                    .getManifest();
                                return ChangeOperation.newManifestChangeOp(op.getProjectName(), ((ChangeOperation.ManifestChangeOperation) op).getManifest(), ourManifest.hashCode());
                            } catch (Exception e1) {
                                getLogger().errorf("Error syncing manifest change op with local project %s", projectName, e1);
                            }
                        }
                        return op;
                    }).collect(Collectors.toList());

            getContext().getProjectManager().push(changeOps);
            // The applied diff changes the local project, so the backup's snapshot token must be
            // rebuilt on the next getVersion.
            synchronized (this) {
                backupDirty = true;
            }
            getLogger().debugf("Project updated to version=%s", getVersion());
        } catch (Exception e) {
            getLogger().error("Error applying partial project update. Will attempt a full resync.", e);
            // Clearing the version makes getVersion return null, which the sync that follows sees
            // instead of a stale token.
            setVersion(null);
            requestSync();
        }
    }

    @Override
    public void applyFullState(State<ProjectTransport> state) {
        try {
            long start = System.currentTimeMillis();
            // Decompression and JSON parsing happen here, inside the try, so a corrupt payload is
            // only logged.
            RuntimeProject newProject = state.getData().getProject();
            getLogger().debugf("Creating project '%s' with %d resources", newProject.getName(), newProject.getResources().size());

            // The decoded project's own name is used, not this synchronizer's projectName field.
            getContext().getProjectManager().createOrReplaceProject(newProject.getName(), newProject.getManifest(), newProject.getResources());
            getLogger().debugf("Project '%s' decoded and saved in %s", newProject.getName(), FormatUtil.formatDurationSince(start));
        } catch (Exception e) {
            // Failures are only logged; the version is not reset here, unlike in
            // applyPartialState.
            getLogger().errorf("Error loading complete project '%s'", projectName, e);
        }
    }

    /**
     * Serializable carrier holding the project name and the project as gzip-compressed JSON bytes.
     */
    public static class ProjectTransport implements Serializable  {
        private static final long serialVersionUID = 1L;

        private final String project;
        private final byte[] gzipJson;

        ProjectTransport(String project, byte[] bytes) {
            this.project = project;
            this.gzipJson = bytes;
        }

        public static ProjectTransport create(RuntimeProject project) throws Exception {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            // The GZIP stream must be closed before toByteArray so the compressed trailer is
            // written into the buffer.
            try (OutputStream os = new GZIPOutputStream(boas)) {
                RuntimeProjectJsonSerializer.toJsonStream(project, os);
            }
            return new ProjectTransport(project.getName(), boas.toByteArray());
        }

        public RuntimeProject getProject() throws Exception {
            // The bytes are decompressed and parsed anew on each call, so every call returns a
            // separately built project.
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipJson))) {
                return RuntimeProjectJsonSerializer.fromJson(in);
            }
        }

        @Override
        public String toString() {
            // Only the byte count is printed, and "0" is shown when no bytes are held.
            return String.format("ProjectTransport [project=%s, gzipJson=%s]", project, gzipJson == null ? "0" : gzipJson.length);
        }
    }
}
