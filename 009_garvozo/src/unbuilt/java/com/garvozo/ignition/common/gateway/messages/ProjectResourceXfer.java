/*
 * Bundles a project resource with where it belongs, given as a root folder UUID plus a folder path
 * string, so the three values travel as one Serializable object. The values are set in the
 * constructor and read through getters.
 */
package com.garvozo.ignition.common.gateway.messages;

import com.garvozo.ignition.common.project.ProjectResource;

import java.io.Serializable;
import java.util.UUID;

public class ProjectResourceXfer implements Serializable {

    UUID rootFolderId;
    String folderPath;
    ProjectResource resource;

    public ProjectResourceXfer(UUID rootFolderId, String folderPath, ProjectResource resource) {
        this.rootFolderId = rootFolderId;
        this.folderPath = folderPath;
        this.resource = resource;
    }

    public UUID getRootFolderId() {
        return rootFolderId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public ProjectResource getResource() {
        return resource;
    }

}
