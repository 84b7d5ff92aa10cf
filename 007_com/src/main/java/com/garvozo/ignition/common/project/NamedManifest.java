package com.garvozo.ignition.common.project;

import java.util.Objects;

/**
 * A named manifest.
 */
public class NamedManifest {

    private final String name;
    private final ProjectManifest manifest;

    /**
     * Constructor
     *
     * @param name     The name of the project.
     * @param manifest The project manifest.
     */
    public NamedManifest(String name, ProjectManifest manifest) {
        this.name = name;
        this.manifest = manifest;
    }

    /**
     * Gets the name of the project.
     *
     * @return the name of the project.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the project manifest.
     *
     * @return the project manifest.
     */
    public ProjectManifest getManifest() {
        return manifest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamedManifest that = (NamedManifest) o;
        // Both fields are dereferenced, so a null name or manifest in this instance throws here,
        // while hashCode tolerates nulls.
        return name.equals(that.name) && manifest.equals(that.manifest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, manifest);
    }
}
