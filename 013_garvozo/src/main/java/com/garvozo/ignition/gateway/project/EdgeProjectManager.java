/*
 * Adapts the project manager to the Edge edition, which allows one named Edge project plus
 * "global". On Edge, setup registers a listener for Edge system properties and creates the Edge
 * project if it is missing. The Edge project name and tag provider name are cached lazily from
 * those properties under the instance lock. A property change first pushes a new default tag
 * provider into the project's global props, then renames the project by copy and delete. During
 * the rename the nameChangeOccurring flag lets canLoadCollection admit names it would otherwise
 * reject.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTreeFileWatcher;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.slf4j.LoggerFactory;

public class EdgeProjectManager extends IgnitionProjectManager {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("EdgeProjectManager");

    /**
     * Both values stay null until first read; either getter fills both through
     * retrieveEdgeSystemProperties.
     */
    private String edgeProjectName = null;
    private String edgeTagProviderName = null;
    private SystemPropertiesListener edgePropsListener = null;

    private final GatewayContext context;
    /**
     * Set only while onEdgeSettingsChanged is renaming, so that canLoadCollection stops
     * restricting names during the copy.
     */
    private final AtomicBoolean nameChangeOccurring = new AtomicBoolean(false);

    public EdgeProjectManager(IgnitionGateway context,
                              ResourceTreeFileWatcher resourceTreeFileWatcher) {
        super(context,resourceTreeFileWatcher);
        this.context = context;
    }

    /**
     * Logs when the resolved projects directory differs from the absolute "<data dir>/projects",
     * then watches the tree for "project.json" files using the project encoder.
     */
    public static EdgeProjectManager create(IgnitionGateway context) {
        Path projectsDir = getProjectsDir(context);

        Path defaultProjectsDir = context.getSystemManager()
            .getDataDir()
            .toPath()
            .resolve("projects")
            .toAbsolutePath();

        if (!projectsDir.equals(defaultProjectsDir)) {
            logger.infof("Using custom projects dir: %s", projectsDir);
        }

        ResourceTreeFileWatcher resourceTreeFileWatcher = new ResourceTreeFileWatcher(
            projectsDir,
            context.getExecutorService(),
            "project.json",
            ProjectEncoder.get()
        );

        return new EdgeProjectManager(context, resourceTreeFileWatcher);
    }

    @Override
    public void setup() {
        // Base setup always runs; on other editions the method returns before any listener exists,
        // so onShutdown finds edgePropsListener null.
        super.setup();

        if (!PlatformEdition.isEdge())
            return;

        edgePropsListener = this::onEdgeSettingsChanged;
        context.getSystemPropertiesManager().addEdgeSystemPropsListener(edgePropsListener);

        // The Edge project is created only when no project of that name is known yet, so restarts
        // do not recreate it.
        if (!getNames().contains(getEdgeProjectName())) {
           createEdgeProject();
        }

        // Edge platform only has one designated scripting project. Make sure it is set as a Gateway system property.
        if (context.getSchemaUpdater().isNewDatabase()) {
            // Runs only when the schema updater reports a new database, leaving an existing
            // scripting-project setting untouched.
            context.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.GatewayScriptingProject, getEdgeProjectName());
        }
    }

    @Override
    protected void onShutdown() {
        super.onShutdown();
        if (edgePropsListener != null) {
            context.getSystemPropertiesManager().removeEdgeSystemPropsListener(edgePropsListener);
            // Cleared so that a repeated shutdown does not try to remove the listener a second
            // time.
            edgePropsListener = null;
        }
    }

    /**
     * Builds global props from the system auth profile (only if set) and the identity provider
     * (even if null), sets the Edge tag provider as default and turns on auditing. It then creates
     * a non-inheritable project whose parent is "global" when that project exists and ""
     * otherwise.
     */
    private void createEdgeProject() {
        GlobalProps globalProps = GlobalProps.newInstance();
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();
        String systemUserSourceProfile = mgr.getPropertyValue(GatewaySystemProperties.SystemAuthProfile);
        if (systemUserSourceProfile != null) {
            globalProps.setAuthProfileName(systemUserSourceProfile);
        }
        String systemIdentityProvider = mgr.getPropertyValue(GatewaySystemProperties.SystemIdentityProvider);
        globalProps.setIdp(systemIdentityProvider);
        globalProps.setDefaultSQLTagsProviderName(getEdgeTagProviderName());
        globalProps.setAuditingEnabled(true);

        boolean globalExists = getNames().contains("global");

        ResourceCollectionManifest manifest =
            ResourceCollectionManifest.newBuilder()
                .setTitle("Edge Project")
                .setInheritable(false)
                .setParent(globalExists ? "global" : "")
                .build();

        String edgeProjectName = getEdgeProjectName();

        Resource platformFolder = Resource.newBuilder()
            .setResourceCollectionName(edgeProjectName)
            .setResourcePath(ResourcePath.createModuleRoot("ignition"))
            .setApplicationScope(7)
            .setFolder(true)
            .build();

        Resource globalPropsResource = globalProps.toResource(edgeProjectName);
        try {
            create(edgeProjectName, manifest, List.of(platformFolder, globalPropsResource));
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Could not create Edge project on startup: ", e);
        }
    }

    /**
     * If the property is still null after a read, every later call reads the properties again.
     */
    public synchronized String getEdgeProjectName() {
        if (edgeProjectName == null)
            retrieveEdgeSystemProperties();
        return edgeProjectName;
    }

    private synchronized String getEdgeTagProviderName() {
        if (edgeTagProviderName == null)
            retrieveEdgeSystemProperties();
        return edgeTagProviderName;
    }

    /**
     * Reads both properties together, so calling either getter fills both caches.
     */
    private synchronized void retrieveEdgeSystemProperties() {
        SystemPropertiesManager mgr = context.getSystemPropertiesManager();
        this.edgeProjectName = mgr.getEdgePropertyValue(EdgeSystemProperties.ProjectName);
        this.edgeTagProviderName = mgr.getEdgePropertyValue(EdgeSystemProperties.TagProvider);
    }

    private synchronized void setEdgeTagProviderName(String edgeTagProviderName) {
        this.edgeTagProviderName = edgeTagProviderName;
    }


    private synchronized void setEdgeProjectName(String edgeProjectName) {
        this.edgeProjectName = edgeProjectName;
    }

    /**
     * Works in two phases, tag provider first and rename second, both keyed by the cached old
     * name; a missing project or unreadable global props ends the call before either phase.
     */
    public void onEdgeSettingsChanged(SystemPropertiesManager.PropertyMap edgeProps) {
        String oldProjectName = getEdgeProjectName();
        var projectOpt = find(oldProjectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build());
        if (projectOpt.isEmpty()) {
            // it should already have been created, don't continue
            logger.error(oldProjectName + " project not found, it cannot be updated");
            return;
        }

        RuntimeResourceCollection project = projectOpt.get();

        GlobalProps globalProps;
        try {
            globalProps = ProjectUtil.decodeOrNull(
                    GlobalProps.RESOURCE_TYPE,
                    IgnitionGateway.get().createDeserializer(),
                    GlobalProps.class,
                    project);
        } catch (Exception e) {
            logger.error(String.format("Project '%s' global props could not be retrieved", oldProjectName), e);
            return;
        }

        String edgeProviderName = edgeProps.get(EdgeSystemProperties.TagProvider);
        // Pushes only when the value differs; for example, a stored "default" with a new "edge"
        // produces one modify operation against the current resource signature.
        if (globalProps != null && !Objects.equals(globalProps.getDefaultSQLTagsProviderName(), edgeProviderName)) {
            globalProps.setDefaultSQLTagsProviderName(edgeProviderName);
            var resOptional = project.getSingletonResource(GlobalProps.RESOURCE_TYPE);
            // If there is no singleton global-props resource, nothing is pushed and the cached
            // provider name stays as it was.
            if (resOptional.isPresent()) {
                List<ChangeOperation> changeOps = new LinkedList<>();
                ResourceSignature signature = resOptional.get().getResourceSignature();
                changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(oldProjectName), signature));
                try {
                    push(changeOps);
                    // The cache is updated only after a successful push; a push failure returns
                    // early, which also skips the rename.
                    this.setEdgeTagProviderName(edgeProviderName);
                } catch (PushException e) {
                    logger.error(String.format("Could not save properties change for project '%s'", oldProjectName), e);
                    return;
                }
            }
        }

        String newProjectName = edgeProps.get(EdgeSystemProperties.ProjectName);
        if (!oldProjectName.equals(newProjectName)) {
            try {
                // lets canLoadCollection accept the new project name while the rename is in progress
                nameChangeOccurring.set(true);
                // don't change to an existing project name:
                var existingProject = find(newProjectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build());
                // Returning here still runs the finally block, so the flag is cleared.
                if (existingProject.isPresent()) {
                    logger.errorf("Project '%s' could not be renamed to '%s' due to file name collision", oldProjectName, newProjectName);
                    return;
                }
                // The cache takes the name returned by copy, and is set before the old project is
                // deleted.
                String projectName = copy(oldProjectName, newProjectName);
                setEdgeProjectName(projectName);
                delete(oldProjectName);
                // Confirms that the copied project can be found; if not, the thrown exception is
                // caught and logged below.
                find(projectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                        .orElseThrow(() -> new ResourceCollectionNotFoundException(newProjectName));
            } catch (Exception e) {
                logger.error(String.format("Project '%s' could not be renamed on disk", oldProjectName), e);
            } finally {
                // Clears the flag on every path: success, collision return or exception.
                nameChangeOccurring.set(false);
            }
        }
    }

    @Override
    protected boolean canLoadCollection(String name) {
        if (PlatformEdition.isEdge() && !nameChangeOccurring.get()) {
            // The comparison ignores case, so "Edge" matches a cached "edge"; any other name is
            // refused with a throttled warning. On non-Edge editions every name passes.
            if (!getEdgeProjectName().equalsIgnoreCase(name) && !"global".equalsIgnoreCase(name)) {
                LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, String.format("Invalid project for this platform edition: '%s'.", name));
                return false;
            }
        }
        return true;
    }
}
