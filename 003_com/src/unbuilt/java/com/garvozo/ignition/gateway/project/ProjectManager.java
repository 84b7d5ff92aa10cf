package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;

import javax.annotation.Nullable;

/**
 * Responsible for managing the set of projects in a gateway.
 */
public interface ProjectManager extends ProjectManagerBase {

    /**
     * Gets the script manager associated with the named project.
     *
     * @param projectName name of the project to return the script manager for.
     * @return the project's ScriptManager, or null if no such project exists.
     */
    @Nullable
    ScriptManager getProjectScriptManager(String projectName);

    /**
     * Gets the tag manager associated with the named project.
     *
     * @param projectName name of the project to return the tag manager for.
     * @return the project's TagManager, or null if no such project exists.
     */
    @Nullable
    TagManager getProjectTagManager(String projectName);

    /**
     * Gets the tag history manager associated with the named project.
     *
     * @param projectName name of the project to return the tag history manager for.
     * @return the project's TagHistoryManager, or null if no such project exists.
     */
    @Nullable
    TagHistoryManager getProjectTagHistoryManager(String projectName);

    /**
     * Gets the project properties for the specified project.
     *
     * @param projectName name of the project to return global props for.
     * @return the project's GlobalProps object, never null.
     * @throws ProjectNotFoundException if the project does not exist.
     */
    GlobalProps getProjectProps(String projectName) throws ProjectNotFoundException;
}
