/*
 * Callback interface told, by project name, when projects are added, deleted or updated.
 */
package com.garvozo.ignition.common.project;

public interface ProjectListener {

    void projectAdded(String name);

    void projectDeleted(String name);

    void projectUpdated(String name);

}
