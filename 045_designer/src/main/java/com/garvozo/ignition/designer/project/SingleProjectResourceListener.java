/*
 * Turns project-wide resource change notifications into callbacks for one resource path. The
 * filter handed to the dispatcher is built from the path's resource type. Each of the three final
 * notification methods then looks for an operation on that exact path and calls onCreated,
 * onModified or onDeleted. The create factories build an anonymous subclass from lambdas. A
 * mutable enabled flag mutes all three callbacks without unregistering the listener.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public abstract class SingleProjectResourceListener implements ProjectResourceListener {
    /**
     * Built from the resource type alone, so events for other resources of the same type still
     * arrive and are discarded by the path comparisons below.
     */
    private final ResourceFilter filter;
    private final ResourcePath resourcePath;
    private boolean enabled = true;
    
    /**
     * This variant passes null for onCreate, which the subclass checks before calling it, so
     * creation events on the path are ignored.
     */
    public static SingleProjectResourceListener create(ResourcePath resourcePath, Consumer<ProjectResource> onModifiedConsumer, Runnable onDeletedRunnable) {
        return create(resourcePath, null, onModifiedConsumer, onDeletedRunnable);
    }

    public static SingleProjectResourceListener create(
        ResourcePath path,
        Consumer<ProjectResource> onCreate,
        Consumer<ProjectResource> onModified,
        Runnable onDelete
    ) {
        return new SingleProjectResourceListener(path) {
            @Override
            protected void onCreated(ProjectResource resource) {
                if (onCreate != null) {
                    onCreate.accept(resource);
                }
            }

            @Override
            protected void onModified(ProjectResource newResource) {
                onModified.accept(newResource);
            }

            @Override
            protected void onDeleted() {
                onDelete.run();
            }
        };
    }

    public SingleProjectResourceListener(ResourcePath resourcePath) {
        this.filter = ResourceFilter.newBuilder()
            .addResourceType(resourcePath.getResourceType())
            .build();

        this.resourcePath = resourcePath;
    }
    
    @Override
    public final void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        // Only the first operation whose path equals resourcePath is reported, so a batch holding
        // two creates for the same path calls onCreated once. While disabled, the whole batch is
        // dropped, not queued.
        if (enabled) {
            resources.stream()
                .filter(op -> op.getResourceId()
                    .getResourcePath()
                    .equals(resourcePath)
                )
                .findFirst()
                .ifPresent(op -> {
                    onCreated(op.getResource());
                });
        }
    }

    /**
     * No-op by default, so subclasses that only care about edits and deletes need not override it.
     */
    protected void onCreated(ProjectResource resource) {}

    @Override
    public final void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        if (enabled) {
            resources.stream()
                .filter(op -> op.getResourceId()
                    .getResourcePath()
                    .equals(resourcePath)
                )
                .findFirst()
                .ifPresent(op -> {
                    onModified(op.getResource());
                });
        }
    }

    protected abstract void onModified(ProjectResource resource);

    @Override
    public final void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        if (!enabled) {
            return;
        }

        // A delete carries no resource to pass on, so anyMatch is enough, and onDeleted fires at
        // most once per batch.
        if (signatures.stream()
            .anyMatch(op -> op.getResourceId()
                .getResourcePath()
                .equals(resourcePath)
            )
        ) {
            onDeleted();
        }
    }

    protected abstract void onDeleted();

    @Override
    @Nonnull
    public ResourceFilter getResourceFilter() {
        return filter;
    }
    
    /**
     * Only the three resource callbacks read this flag; getResourceFilter returns the same filter
     * while disabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
