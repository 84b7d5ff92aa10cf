/*
 * Callback contract for project changes: an addition reports both staging and published versions,
 * an update reports one version, and a deletion passes only the numeric ID.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;

import java.util.EventListener;

public interface ProjectListener extends EventListener {
    public void projectAdded(Project stagingVersion, Project publishedVersion);
    public void projectUpdated(Project proj, ProjectVersion version);
    public void projectDeleted(long projId);
}
