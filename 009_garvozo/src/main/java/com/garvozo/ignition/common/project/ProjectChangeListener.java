package com.garvozo.ignition.common.project;

import java.util.EventListener;

/**
 * <p>
 * Listener to get notified of changes in a project.
 * </p>
 * 
 */
public interface ProjectChangeListener extends EventListener {
	
	/**
	 * Notification that a project has been updated.
	 * @param project the updated project
	 */
	void projectUpdated(Project project);

	/**
	 * Notification that a resource in a project has been modified.
	 * @param res the resource modified
	 * @param mod type of modification that occurred.
	 */
	void projectResourceModified(ProjectResource res, ResourceModification mod);

	/**
	 * These constants are what projectResourceModified reports, one per add, update or delete of a
	 * resource.
	 */
	public enum ResourceModification {
		Added,
		Updated,
		Deleted
	}
}
