/*
 * Serializable message that carries one ProjectResource, which is set once in the constructor and
 * only read afterwards.
 */
package com.garvozo.ignition.common.gateway.messages;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.io.Serializable;

public class ProjectResourceXfer implements Serializable {

    private ProjectResource resource;

    public ProjectResourceXfer(ProjectResource resource) {
        this.resource = resource;
    }

    public ProjectResource getResource() {
        return resource;
    }
}
