package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManager;

import java.util.List;
import java.util.UUID;

/**
 * Gateway access to stored projects, their versions, locks and per-project services.
 */
public interface ProjectManager {

    /**
     * Adds a new project.
     *
     * @param proj the project to add.
     * @param allowOverwrite Whether an existing project of that name may be overwritten.
     * @return The project ID of the project added.
     */
    public long addProject(Project proj, boolean allowOverwrite) throws Exception;

    /**
     * Unlike getProjectsFull, not documented as including all resources.
     */
    public List<Project> getProjectsLite(ProjectVersion version);

    /**
     * Get all projects, including all their resources.
     */
    public List<Project> getProjectsFull(ProjectVersion version);

    /**
     * @return A list of all projects which no longer have license coverage.
     */
    public List<Project> getUnlicensedProjects();

    /**
     * Boxed Long return allows a null result.
     */
    public Long getResourceLastEditCount(long resourceId, long projectId);

    /**
     * Get the project with the given ID.
     *
     * @param id             The ID of the project to fetch.
     * @param maxResourceDepth How much of the resource tree should be fetched.
     * @param version        The version of the project to fetch.
     * @return The project.
     */
    public Project getProject(long id, int maxResourceDepth, ProjectVersion version);


    /**
     * Get the project with the given name.
     *
     * @param name The name of the project to fetch.
     * @param maxResourceDepth How much of the resource tree should be fetched.
     * @param version The version of the project to fetch.
     * @return The selected project.
     */
    public Project getProject(String name, int maxResourceDepth, ProjectVersion version);

    /**
     * Get the special global project.
     *
     * @param version Version of the global project to fetch.
     * @return The global project.
     */
    public Project getGlobalProject(int version);

    /**
     * Listeners receive ProjectListener callbacks for project changes.
     */
    public void addProjectListener(ProjectListener l);

    public void removeProjectListener(ProjectListener l);

    /**
     * @param projectId Project ID
     * @return True if the project may currently be edited.
     */
    public boolean isProjectEditable(long projectId);

    /**
     * Gets a script manager for a given project.
     *
     * @param projectId The project for which to get the script manager.
     * @return A script manager.
     */
    public ScriptManager getProjectScriptManager(long projectId);

    /**
     * Gets a tag manager for a given project.
     *
     * @param projectId The project for which to get the tag manager.
     * @return The SQL TagManager.
     */
    public SQLTagsManager getProjectTagManager(long projectId, ProjectVersion projectVersion);

    /**
     * Get the global properties for the given project.
     *
     * @param projectId An identifying number for a project.
     * @param requestedVersion The version of the project.
     * @return The global properties of the project.
     */
    public GlobalProps getProps(long projectId, ProjectVersion requestedVersion);

    /**
     * Name of the project with this id at the given version.
     */
    public String getProjectName(long projectId, ProjectVersion version);

    /**
     * Gets the id of the project with the given name.
     *
     * @param name The name for which to request the project for.
     * @return The id for the given project name.
     */
    public Long getProjectId(String name);

    /**
     * Pair with unlockProject; the listener receives progress while the lock is taken.
     */
    public void lockProject(long projectId, ProgressListener listener) throws Exception;

    /**
     * Releases the lock on the given project.
     *
     * @param projectId the ID of the project to unlock
     */
    public void unlockProject(long projectId, ProgressListener listener) throws Exception;

    /**
     * Returns a project describing differences from the given previous resource id.
     */
    public Project getProjectDiff(long projectId, UUID projUuid, long prevResourceId, int resourceId, ProjectVersion diffType) throws Exception;


    /**
     * Overload that also takes the published resource id to compare against.
     */
    public Project getProjectDiff(long projectId, UUID projUuid, long prevResourceId, long resourcePublishedId, int resourceId, ProjectVersion compatible) throws Exception;

    /**
     * Saves a project.
     *
     * @param project The project to save.
     * @param forWho The user saving the project.
     * @return The saved version.
     */
    public Long saveProject(Project project, AuthenticatedUser forWho, String comment, String userId, boolean globalsOnly) throws Exception;


    /**
     * Copies the named project under a new name.
     */
    public long copyProject(String projectName, String copyName, boolean copyNamedData) throws Exception;


    /**
     * Publishes the project's current state, recording the user, comment and id given.
     */
    public void publishProject(long projectId, AuthenticatedUser publishedUser, String comment, String id)
        throws Exception;

    /**
     * Allocates a fresh resource id; may throw.
     */
    public Long getNewResourceId() throws Exception;


    /**
     * Gets all the script execution reports for a given project id.
     *
     * @param projectId   The given project id
     * @return The execution reports for the given project id.
     */
    public List<ScriptExecutionReport> getProjectScriptExecutionReports(long projectId);
}
