/*
 * Resource change operation that records setting or clearing one resource's inheritance flag. It
 * always reports itself as a MODIFY operation and carries only the resource id and the new flag
 * value, with no resource content.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import javax.annotation.Nonnull;

public class InheritanceChangeOperation extends ChangeOperation.ResourceChangeOperation {
    private final ProjectResourceId resourceId;
    private final boolean inherited;

    public InheritanceChangeOperation(final ProjectResourceId id, final boolean inherited) {
        super(ChangeOperation.OperationType.MODIFY);
        resourceId = id;
        this.inherited = inherited;
    }

    @Override
    @Nonnull
    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public boolean isInherited() {
        return inherited;
    }
}
