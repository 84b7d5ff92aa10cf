/*
 * Pairs a named manifest with the resources read from a project backup; ProjectFileUtil returns it
 * from its xml and zip imports, and the name and manifest are read through the NamedManifest.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.util.Set;

import javax.annotation.Nonnull;

public class ProjectImport {
    private final NamedManifest namedManifest;
    private final Set<ProjectResource> resources;

    public ProjectImport(@Nonnull NamedManifest namedManifest, @Nonnull Set<ProjectResource> resources) {
        this.namedManifest = namedManifest;
        // Stores the caller's set itself, not a copy.
        this.resources = resources;
    }

    public String getName() {
        return namedManifest.getName();
    }

    public ProjectManifest getManifest() {
        return namedManifest.getManifest();
    }

    public Set<ProjectResource> getResources() {
        return resources;
    }
}
