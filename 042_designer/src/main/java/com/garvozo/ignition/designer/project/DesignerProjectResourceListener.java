package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ResourceListener;

import java.util.List;

public interface DesignerProjectResourceListener extends ResourceListener {

    /**
     * Called when the project has resources inherited from a parent project
     * added or removed.
     */
    default void resourcesInheritanceChanged(List<InheritanceChangeOperation> changes) {}

    /**
     * Called after the project has been pushed.
     */
    default void onAfterProjectPush() {}
}
