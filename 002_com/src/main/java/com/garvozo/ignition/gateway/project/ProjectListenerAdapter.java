/*
 * Gives every ProjectListener callback an empty body, so a subclass overrides only the events it
 * cares about.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;

/**
 * Declared abstract though it has no abstract methods, so it must be subclassed to be used.
 */
public abstract class ProjectListenerAdapter implements ProjectListener {

    public void projectAdded(Project stagingVersion, Project publishedVersion) {
        // Ignored.
    }

    public void projectDeleted(long projId) {
        // Ignored
    }

    public void projectUpdated(Project proj, ProjectVersion version) {
        // Ignored
    }
}
