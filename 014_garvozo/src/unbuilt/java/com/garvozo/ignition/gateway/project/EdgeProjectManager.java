/*
 * Extends the gateway project manager so that an edge project always exists and follows the edge
 * settings. Setup creates the project when it is absent, giving it a manifest, a platform folder
 * and global props built from system properties. When the edge settings change, the default SQL
 * tag provider in the project's global props is updated and pushed, and the project directory is
 * renamed if the project name changed. Only after both steps succeed does the base class handle
 * the change. Any failure along the way is logged and stops the remaining steps.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.LoggerFactory;

import fenmevik.dataset.SQuery;

public class EdgeProjectManager extends IgnitionProjectManager {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EdgeProjectManager");

    public EdgeProjectManager(IgnitionGateway context,
                             ProjectFileWatcher projectFileWatcher) {
        super(context, projectFileWatcher);
    }

    /**
     * Builds a file watcher over the projects directory that polls at the configured scan
     * frequency in seconds and runs on the gateway's executors.
     */
    public static EdgeProjectManager create(IgnitionGateway context) {
        Path projectsDir = getProjectsDir(context);
        ProjectFileWatcher projectFileWatcher = new ProjectFileWatcher(projectsDir,
                Duration.ofSeconds(getScanFrequency()),
                context.getExecutorService(),
                context.getScheduledExecutorService());

        return new EdgeProjectManager(context, projectFileWatcher);
    }

    @Override
    public void setup() {
        super.setup();

        // Creation happens only when, after the base setup, no project with the edge name is
        // listed, so an existing edge project is never recreated.
        if (!getProjectNames().contains(getEdgeProjectName())) {
            createEdgeProject();
        }
    }

    private void createEdgeProject() {
        GlobalProps globalProps = GlobalProps.newInstance();

        SystemPropertiesRecord systemProperties = context.getSystemProperties();
        // The auth profile name is copied only if a user source profile record with this id is
        // found; otherwise it stays unset.
        Long systemUserSourceProfileId = systemProperties.getSystemAuthProfileId();

        UserSourceProfileRecord systemUserSourceProfile = context.getLocalPersistenceInterface()
                .queryOne(new SQuery<>(UserSourceProfileRecord.META)
                        .eq(UserSourceProfileRecord.Id, systemUserSourceProfileId));
        if (systemUserSourceProfile != null) {
            globalProps.setAuthProfileName(systemUserSourceProfile.getName());
        }
        String systemIdentityProvider = systemProperties.getString(SystemPropertiesRecord.SystemIdentityProvider);
        globalProps.setIdp(systemIdentityProvider);
        globalProps.setDefaultSQLTagsProviderName(getEdgeTagProviderName());
        // The edge tag provider becomes the project's default SQL tags provider, and auditing is
        // switched on.
        globalProps.setAuditingEnabled(true);

        boolean globalExists = getProjectNames().contains("global");

        // The parent is set to "global" only when a project with that name exists; the edge
        // project itself cannot be inherited from.
        ProjectManifest manifest = ProjectManifest.newBuilder()
                .setTitle("Edge Project")
                .setInheritable(false)
                .setParent(globalExists ? "global" : "")
                .build();

        String edgeProjectName = getEdgeProjectName();

        // application scope 7: gateway, designer and client
        ProjectResource platformFolder = ProjectResource.newBuilder()
                .setProjectName(edgeProjectName)
                .setResourcePath(ResourcePath.createModuleRoot("ignition"))
                .setApplicationScope(7)
                .setFolder(true)
                .build();

        ProjectResource globalPropsResource = globalProps.toResource(edgeProjectName);

        // A creation failure is logged and not rethrown, so gateway setup carries on without the
        // project.
        try {
            createProject(edgeProjectName, manifest, List.of(platformFolder, globalPropsResource));
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Could not create Edge project on startup: ", e);
        }
    }

    @Override
    public void onEdgeSettingsChanged(EdgeSystemPropertiesRecord record) {
        String oldProjectName = getEdgeProjectName();
        // Loads the project under the name held before this change, limited to the global props
        // resource type.
        Optional<RuntimeProject> projectOpt = getProject(oldProjectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build());
        if (projectOpt.isEmpty()) {
            logger.error(oldProjectName + " project not found, it cannot be updated");
            return;
        }
        RuntimeProject project = projectOpt.get();

        GlobalProps globalProps;
        try {
            // A decode error ends the update; a null result skips the props step but still allows
            // the rename below.
            globalProps = ProjectUtil.decodeOrNull(GlobalProps.RESOURCE_TYPE, IgnitionGateway.get().createDeserializer(), GlobalProps.class, project);
        } catch (Exception e) {
            logger.error(String.format("Project '%s' global props could not be retrieved", oldProjectName), e);
            return;
        }

        // The props are pushed only when the stored provider name differs from the new record's.
        if (globalProps != null && !Objects.equals(globalProps.getDefaultSQLTagsProviderName(), record.getEdgeTagProviderName())) {
            // Update global props resource with the new SQL tag provider name
            globalProps.setDefaultSQLTagsProviderName(record.getEdgeTagProviderName());
            Optional<ProjectResource> resOptional = project.getSingletonResource(GlobalProps.RESOURCE_TYPE);
            if (resOptional.isPresent()) {
                List<ChangeOperation> changeOps = new LinkedList<>();
                ResourceSignature signature = resOptional.get().getResourceSignature();
                // The modify operation carries the current resource signature and still uses the
                // old project name, because the directory has not been renamed yet.
                changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(oldProjectName), signature));
                try {
                    push(changeOps);
                } catch (ProjectPushException e) {
                    logger.error(String.format("Could not save properties change for project '%s'", oldProjectName), e);
                    // A failed push returns early, so neither the rename nor the base handler
                    // runs.
                    return;
                }
            }
        }

        String newProjectName = record.getEdgeProjectName();
        // If the project name has changed, rename the project directory on disk
        if (!oldProjectName.equals(newProjectName)) {
            Path oldPath = getProjectDir(oldProjectName);
            // The new directory is a sibling of the old one, so a project directory at
            // projects/edge renamed to site2 becomes projects/site2.
            Path newPath = Paths.get(oldPath.getParent().toString(), newProjectName);
            try {
                // REPLACE_EXISTING lets the move overwrite an existing target with the new name.
                Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.error(String.format("Project '%s' could not be renamed on disk", oldProjectName), e);
                return;
            }
        }

        // Reached only when the props step and the rename both succeeded or were not needed.
        super.onEdgeSettingsChanged(record);
    }
}
