package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A common lifecycle object for managing the lifecycle of a single {@link RuntimeProject}. <p>
 * A ProjectLifecycle must be add to a {@link ProjectLifecycleFactory} in order to be managed by that factory.
 * Do not call {@link #startup()} or {@link #shutdown()} directly as they will be called by the factory itself.
 * <p>
 * An example use case:
 * <ul>
 *     <li>If you want to listen for all changes to <i>any</i> scripting resources like my_resource.py, you would
 *     create a ProjectLifecycle implementation that would listen for project resources ending in <tt>.py</tt>.</li>
 *     <li>Upon gateway startup, {@link #onStartup()} would be called and you would register the appropriate Gateway
 *     hooks for all resources matching the <tt>.py</tt> extension.</li>
 *     <li>If any of those scripts are added, removed, or updated, then the corresponding methods are called
 *     that correspond to those actions, and you would add/register/update the appropriate Gateway hooks.
 *     </li>
 *     <li>After those are done, the method {@link #onAfterChanges()} would be called to enable those hooks again.</li>
 * </ul>
 */
public abstract class ProjectLifecycle extends AbstractLifecycle {

    private final RuntimeProject project;

    /**
     * Volatile because initialize() sets it on the factory's thread while startup, shutdown and
     * the filter lookup may read it from others.
     */
    private volatile ProjectResourceListener resourceListener;

    /**
     * Creates an empty {@link ProjectLifecycle}.
     *
     * @param project the {@link RuntimeProject} involved in this Lifecycle.
     */
    public ProjectLifecycle(RuntimeProject project) {
        this.project = project;
    }

    /**
     * Initializes this {@link ProjectLifecycle}'s {@link ProjectResourceListener}.
     * <p>
     * This method is intended to be called by the {@link ProjectLifecycleFactory} if all is well,
     * and client code should not call it directly.
     *
     * @param resourceFilter the {@link ResourceFilter} used to filter which resources apply to this Lifecycle.
     */
    final void initialize(ResourceFilter resourceFilter) {
        // Must run before startup(): onStartup() registers this listener and
        // getMatchingResources() asserts it is non-null.
        this.resourceListener = new LifecycleResourceListener(resourceFilter);
    }

    /**
     * These are not sorted, and the order in which each subtype is provided is not guaranteed to be the same across
     * invocations of {@link #startup()}.
     * @implSpec This implementation registers this Lifecycle's {@link ProjectResourceListener} to the {@link RuntimeProject}.
     *           It then gathers all {@link ProjectResource ProjectResources} within the {@link RuntimeProject} that
     *           that match the listener's resource filter and ensures clients are aware of the given resources when
     *           passed into {@link #onStartup(List)}.
     */
    @Override
    protected final void onStartup() {
        // Registering before gathering resources means a change arriving in between is delivered
        // as an event rather than missed, though a resource may then be seen both in the startup
        // list and in a change callback.
        this.project.addProjectResourceListener(resourceListener);
        List<ProjectResource> resources = getMatchingResources();
        onStartup(resources);
    }

    /**
     * @implSpec This implementation unregisters this Lifecycle's {@link ProjectResourceListener} to the {@link RuntimeProject}.
     *           It then gathers all {@link ProjectResource ProjectResources} within the {@link RuntimeProject} that
     *           that match the listener's resource filter and ensures clients are aware of the given resources when
     *           passed into {@link #onShutdown(List)}.
     */
    @Override
    protected final void onShutdown() {
        // Unregistering first stops change callbacks from arriving while onShutdown(List) tears
        // down.
        this.project.removeProjectResourceListener(resourceListener);

        // Only ids are passed on shutdown, matching onResourcesDeleted, since subclasses only need
        // to know what to release.
        List<ProjectResourceId> resources = getMatchingResources().stream()
            .map(ProjectResource::getResourceId)
            .collect(Collectors.toList());
        onShutdown(resources);
    }

    public final RuntimeProject getProject() {
        return project;
    }

    /**
     * Gather all non-folder resources matching the filter defined by this Lifecycle's {@link ProjectResourceListener}.
     */
    private List<ProjectResource> getMatchingResources() {
        // Only checked when assertions are enabled; without initialize() the next line throws
        // NullPointerException.
        assert this.resourceListener != null;
        ResourceFilter filter = resourceListener.getResourceFilter();
        // Folders are dropped here and in the create and modify callbacks so subclasses only ever
        // see leaf resources.
        return project.getResources().stream()
            .filter(r -> !r.isFolder())
            .filter(filter::apply)
            .collect(Collectors.toList());
    }

    protected abstract void onStartup(List<ProjectResource> resources);

    protected abstract void onShutdown(List<ProjectResourceId> resources);

    protected void onBeforeChanges() {}

    protected void onAfterChanges() {}

    protected void onManifestChanged(ProjectManifest manifest) {}

    /**
     * Receives the list after folders are removed; it may be empty when a batch contained only
     * folders.
     */
    protected abstract void onResourcesCreated(List<ProjectResource> resources);

    protected abstract void onResourcesModified(List<ProjectResource> resources);

    /**
     * Deleted ids are not folder-filtered, since a deletion carries no resource to inspect, so
     * folder ids may appear here.
     */
    protected abstract void onResourcesDeleted(List<ProjectResourceId> deleted);

    /**
     * Inner class so each callback forwards to the owning lifecycle's hooks; events for other
     * projects are only filtered in manifestChanged.
     */
    class LifecycleResourceListener implements ProjectResourceListener {

        private final ResourceFilter resourceFilter;

        LifecycleResourceListener(ResourceFilter resourceFilter) {
            this.resourceFilter = resourceFilter;
        }

        @Override public void onBeforeChanges() {
            ProjectLifecycle.this.onBeforeChanges();
        }

        @Override public void onAfterChanges() {
            ProjectLifecycle.this.onAfterChanges();
        }

        @Override
        public void manifestChanged(String projectName, List<ChangeOperation.ManifestChangeOperation> operations) {
            // Only examine the current project's changes and listen to any updated manifests of our current project.
            if (projectName.equals(project.getName())) {
                // Each operation is checked again because a batch for this project name can still
                // carry manifests of other projects.
                operations.stream()
                    .filter(op -> op.getProjectName().equals(project.getName()))
                    .forEach(op -> ProjectLifecycle.this.onManifestChanged(op.getManifest()));
            }
        }

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> operations) {
            // Passed on even when empty, so subclasses must tolerate an empty list.
            List<ProjectResource> resources = operations.stream()
                .map(ChangeOperation.CreateResourceOperation::getResource)
                .filter(r -> !r.isFolder())
                .collect(Collectors.toList());

            ProjectLifecycle.this.onResourcesCreated(resources);
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> operations) {
            List<ProjectResource> resources = operations.stream()
                .map(ChangeOperation.ModifyResourceOperation::getResource)
                .filter(r -> !r.isFolder())
                .collect(Collectors.toList());
            ProjectLifecycle.this.onResourcesModified(resources);
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> operations) {
            List<ProjectResourceId> resources = operations.stream()
                .map(ChangeOperation.DeleteResourceOperation::getResourceId)
                .collect(Collectors.toList());
            ProjectLifecycle.this.onResourcesDeleted(resources);
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return resourceFilter;
        }
    }
}
