/*
 * Wraps another ResourceListener and forwards each callback to it only while enabled, including
 * onBeforeChanges and onAfterChanges. The filter always comes from the delegate, so the wrapper
 * receives the same changes the delegate would.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class SuppressibleResourceListener implements ResourceListener {
    private final ResourceListener delegate;
    /**
     * Each callback checks this separately when it runs. Toggling it in the middle of a batch
     * affects only the callbacks that come after, so the delegate can see onBeforeChanges without
     * the matching onAfterChanges, or the reverse.
     */
    private boolean enabled = true;

    public SuppressibleResourceListener(ResourceListener delegate) {
        this.delegate = delegate;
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

    @Override
    public void onBeforeChanges(ResourceChangeContext context) {
        if (isEnabled()) {
            delegate.onBeforeChanges(context);
        }
    }

    @Override
    public void onAfterChanges() {
        if (isEnabled()) {
            delegate.onAfterChanges();
        }
    }

    @Override
    public void manifestChanged(String projectName, List<ChangeOperation.ManifestChangeOperation> operation) {
        if (isEnabled()) {
            delegate.manifestChanged(projectName, operation);
        }
    }

    @Override
    public void resourcesCreated(
        String projectName, List<ChangeOperation.CreateResourceOperation> resources
    ) {
        if (isEnabled()) {
            delegate.resourcesCreated(projectName, resources);
        }
    }

    @Override
    public void resourcesModified(
        String projectName, List<ChangeOperation.ModifyResourceOperation> resources
    ) {
        if (isEnabled()) {
            delegate.resourcesModified(projectName, resources);
        }
    }

    @Override
    public void resourcesDeleted(
        String projectName, List<ChangeOperation.DeleteResourceOperation> resources
    ) {
        if (isEnabled()) {
            delegate.resourcesDeleted(projectName, resources);
        }
    }

    @Override
    public @NonNull ResourceFilter getResourceFilter() {
        // Not gated by enabled, so the delegate's filter stays in place even while forwarding is
        // off.
        return delegate.getResourceFilter();
    }
}
