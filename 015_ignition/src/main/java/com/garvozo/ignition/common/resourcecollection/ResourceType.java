package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.StringPath;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Given a name/identifier pair, a classification (type) can be assigned to a
 * {@link ResourceCollection}'s {@link Resource}.
 */
public record ResourceType(@NonNull String moduleId, @Nullable String typeId) implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     *
     * @return The ResourcePath that represents the root folder of this resource type in its {@link ResourceCollection}.
     */
    public ResourcePath rootPath() {
        // An empty path string gives the type's root, for which isResourceTypeFolder is true.
        return new ResourcePath(this, "");
    }

    /**
     * Helper method to build a resource path for this resource type.
     * @param path String path (assumed to be absolute)
     * @return A ResourcePath object for the given path.
     */
    public ResourcePath subPath(String path) {
        return new ResourcePath(this, path);
    }

    /**
     * Generates either a child path of the given folder, or falls back to using the {@link #subPath}
     * method above if no folder is given.
     * @param potentialFolder An optional folder to use as the parent of this resource.
     * @param path The path for the new resource. This will be the full path if potentialFolder is null, else it's relative to it.
     */
    public ResourcePath childOrSubPath(@Nullable ResourcePath potentialFolder, String path) {
        return potentialFolder == null
                ? subPath(path)
                : potentialFolder.getChild(path);
    }

    /**
     * Creates a ResourcePath of this resource type whose path consists of the single given name.
     * @param name The name of the path component.
     * @return A ResourcePath directly below this resource type's root.
     */
    public ResourcePath childPath(String name) {
        // Unlike subPath, the name is not parsed, so a "/" in it does not start a new path level.
        return new ResourcePath(this, StringPath.of(name));
    }

    /**
     * Checks to see if the given change operation applies to this resource type.
     * @param op The change operation to test
     * @return True if the given change operation references this resource type.
     *         False otherwise.
     */
    public boolean matches(ChangeOperation op) {
        ResourceId id = ChangeOperation.getResourceIdFromChange(op);
        // Operations that carry no resource id never match any type.
        return id != null && this.equals(id.getResourceType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        ResourceType that = (ResourceType) o;

        // Both ids are compared null-safe, so two module-level types with null type ids are equal.
        // hashCode stays the record default, which also treats nulls as equal.
        return StringUtils.equals(moduleId, that.moduleId) &&
                StringUtils.equals(typeId, that.typeId);
    }

    @Override
    public String toString() {
        String s = moduleId;
        // A blank type id is left out, so a module-level type prints as just its module id.
        if (StringUtils.isNotBlank(typeId)) {
            s += "/" + typeId;
        }
        return s;
    }

    /**
     * Creates a new instance of {@link ResourceFilter} set to accept only resources
     * of this resource type.
     * @return a filter accepting only this resource type
     */
    public ResourceFilter toFilter() {
        return ResourceFilter.newBuilder().addResourceType(this).build();
    }


}
