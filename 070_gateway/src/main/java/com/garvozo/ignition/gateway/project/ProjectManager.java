/*
 * Declares per-project lookups of script, tag and tag history managers and of global props, plus
 * registration, reimport and removal of immutable projects, on top of the resource collection
 * management it extends.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;

import org.jspecify.annotations.Nullable;

/**
 * Management of projects.
 */
public interface ProjectManager extends ResourceCollectionManager {

    /**
     * May return null per the annotation, so callers must check the result before using it; the
     * same holds for the two lookups below.
     */
    @Nullable
    ScriptManager getProjectScriptManager(String projectName);

    @Nullable
    TagManager getProjectTagManager(String projectName);

    @Nullable
    TagHistoryManager getProjectTagHistoryManager(String projectName);

    /**
     * Unlike the three manager lookups above, an unknown project name is reported by throwing
     * rather than by returning null.
     */
    GlobalProps getProjectProps(String projectName) throws ResourceCollectionNotFoundException;

    /**
     * Registers an immutable resource collection.
     */
    void addImmutableProject(ProjectImport pi);

    /**
     * Reimports an immutable resource collection.
     */
    void updateImmutableProject(ProjectImport pi) throws ResourceCollectionNotFoundException;

    /**
     * Removes an immutable resource collection.
     */
    void removeImmutableProject(String projectName) throws ResourceCollectionNotFoundException;
}
