/*
 * Reports that one resource became inherited from, or stopped being inherited from, a parent
 * project, as a MODIFY change carrying the resource's id and an inherited flag.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceId;

import org.jspecify.annotations.NonNull;

/**
 * {@link ChangeOperation.ResourceChangeOperation} that is specifically tied to the
 * addition or removal of a parent project.
 */
public class InheritanceChangeOperation extends ChangeOperation.ResourceChangeOperation {

    private final ResourceId resourceId;

    private final boolean inherited;

    public InheritanceChangeOperation(ResourceId id, boolean inherited) {
        // Always typed MODIFY; only the inherited flag tells which way inheritance changed.
        super(ChangeOperation.OperationType.MODIFY);
        resourceId = id;
        this.inherited = inherited;
    }

    @Override
    public @NonNull ResourceId getResourceId() {
        return resourceId;
    }

    public boolean isInherited() {
        return inherited;
    }
}
