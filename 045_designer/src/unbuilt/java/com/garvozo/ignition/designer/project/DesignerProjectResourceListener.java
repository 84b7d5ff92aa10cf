/*
 * Adds designer-only callbacks to ProjectResourceListener with empty default bodies, so
 * implementers override only the events they need.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ProjectResourceListener;

import java.util.List;

public interface DesignerProjectResourceListener extends ProjectResourceListener {

    default void resourcesInheritanceChanged(List<InheritanceChangeOperation> changes) {}

    default void onAfterProjectPush() {}

}
