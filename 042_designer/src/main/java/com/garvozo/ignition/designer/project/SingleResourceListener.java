/*
 * Reacts to changes of a single resource path. The filter passes every resource of the path's
 * type, and each callback then keeps only operations whose path equals the stored one. The first
 * matching create or modify is handed to a subclass hook, and any matching delete triggers
 * onDeleted. All three callbacks do nothing while the listener is disabled. The create factories
 * build an anonymous subclass from callbacks.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public abstract class SingleResourceListener implements ResourceListener {

    public static SingleResourceListener create(
        ResourcePath resourcePath,
        Consumer<Resource> onModifiedConsumer,
        Runnable onDeletedRunnable
    ) {
        // Passes null as the create callback, so creation of the resource triggers nothing.
        return create(resourcePath, null, onModifiedConsumer, onDeletedRunnable);
    }

    public static SingleResourceListener create(
        ResourcePath path,
        Consumer<Resource> onCreate,
        Consumer<Resource> onModified,
        Runnable onDelete
    ) {
        // Only onCreate is null-checked; onModified and onDelete are called directly whenever a
        // matching operation arrives.
        return new SingleResourceListener(path) {
            @Override
            protected void onCreated(Resource resource) {
                if (onCreate != null) {
                    onCreate.accept(resource);
                }
            }

            @Override
            protected void onModified(Resource newResource) {
                onModified.accept(newResource);
            }

            @Override
            protected void onDeleted() {
                onDelete.run();
            }
        };
    }

    private final ResourceFilter filter;
    private final ResourcePath resourcePath;
    /**
     * While false, incoming batches are dropped rather than held, so changes made during that time
     * never reach the hooks.
     */
    private boolean enabled = true;

    public SingleResourceListener(ResourcePath resourcePath) {
        // Matching by type alone delivers changes to sibling resources as well. For example, if
        // two resources of this type change at different paths, both arrive here, but only the one
        // equal to resourcePath reaches a hook.
        this.filter = ResourceFilter.newBuilder().addResourceType(resourcePath.getResourceType()).build();
        this.resourcePath = resourcePath;
    }

    @Override
    public final void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        if (enabled) {
             // findFirst means that if a batch holds several operations for this path, only the
             // first one is passed on.
             resources.stream()
                      .filter(res -> res.getResourceId().getResourcePath().equals(resourcePath))
                      .findFirst()
                      .ifPresent(res -> onCreated(res.getResource()));
        }
    }

    /**
     * Does nothing by default, so subclasses that don't override it ignore creations.
     */
    protected void onCreated(Resource resource) {
        // optional for implementing classes
    }

    @Override
    public final void resourcesModified(String projectName,
                                        List<ChangeOperation.ModifyResourceOperation> resources) {

        if (enabled) {
            resources.stream()
                .filter(res -> res.getResourceId().getResourcePath().equals(resourcePath))
                .findFirst()
                .ifPresent(res -> onModified(res.getResource()));
        }
    }

    protected abstract void onModified(Resource newResource);

    @Override
    public final void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
        // A delete carries no resource to pass on, so only whether any operation matches matters.
        // onDeleted runs once per batch, however many operations match.
        if (enabled && resources.stream().anyMatch(res -> res.getResourceId().getResourcePath().equals(resourcePath))) {
            onDeleted();
        }
    }

    protected abstract void onDeleted();

    @Override
    public @NonNull ResourceFilter getResourceFilter() {
        return filter;
    }

    /**
     * Control whether this listener should react to incoming ResourceChangeSet callbacks.
     *
     * @param enabled set this listener as enabled/disabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return if this listener is currently enabled.
     * @see #setEnabled
     */
    public boolean isEnabled() {
        return enabled;
    }
}
