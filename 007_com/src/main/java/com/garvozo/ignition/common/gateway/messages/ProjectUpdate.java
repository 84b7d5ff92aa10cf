/*
 * Serializable message naming one project, with the name fixed at construction and exposed through
 * a getter.
 */
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class ProjectUpdate implements Serializable {
    private final String projectName;

    public ProjectUpdate(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }
}
