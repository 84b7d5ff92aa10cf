/*
 * Wraps another ProjectResourceListener and forwards each notification to it only while the
 * enabled flag is true, so the delegate can be muted and restored without being unregistered.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Useful for {@link com.garvozo.ignition.common.project.ProjectResourceListener} implementations
 * that need to be enabled and disabled as needed.
 */
public class SuppressibleProjectResourceListener implements ProjectResourceListener {

    private final ProjectResourceListener delegate;

    /**
     * Starts true. While false, notifications are discarded rather than buffered, so changes made
     * during suppression never reach the delegate later.
     */
    private boolean enabled = true;

    public SuppressibleProjectResourceListener(ProjectResourceListener delegate) {
        this.delegate = delegate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * onBeforeChanges and onAfterChanges are gated separately, so toggling the flag between them
     * can deliver one without its partner.
     */
    @Override
    public void onBeforeChanges() {
        if (isEnabled()) {
            delegate.onBeforeChanges();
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
    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        if (isEnabled()) {
            delegate.resourcesCreated(projectName, resources);
        }
    }

    @Override
    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        if (isEnabled()) {
            delegate.resourcesModified(projectName, resources);
        }
    }

    @Override
    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        if (isEnabled()) {
            delegate.resourcesDeleted(projectName, signatures);
        }
    }

    /**
     * Forwarded whether or not the wrapper is enabled, so the wrapper asks for exactly the same
     * resources as the delegate would.
     */
    @Override
    @Nonnull
    public ResourceFilter getResourceFilter() {
        return delegate.getResourceFilter();
    }
}
