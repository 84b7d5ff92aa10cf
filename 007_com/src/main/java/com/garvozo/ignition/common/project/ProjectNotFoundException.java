/*
 * Checked exception that keeps the missing project's name for callers to read back.
 */
package com.garvozo.ignition.common.project;

public class ProjectNotFoundException extends Exception {
    private final String projectName;

    public ProjectNotFoundException(String projectName) {
        // A name such as "demo" gives "project not found: demo".
        super("project not found: " + projectName);
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }
}
