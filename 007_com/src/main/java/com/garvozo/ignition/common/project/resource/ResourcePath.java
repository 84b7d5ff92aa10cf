package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.StringPath;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A module id, an optional type id and a folder path within them; an empty path is the root of the
 * type.
 */
public class ResourcePath implements Serializable, Comparable<ResourcePath> {

    private static final long serialVersionUID = 8L;

    private final ResourceType resourceType;
    private final StringPath path;

    public ResourcePath(@Nonnull ResourceType type, @Nullable String path) {
        // Backslashes become forward slashes before parsing, so "a\b" and "a/b" give the same
        // path.
        this(type, StringPath.parse(path == null ? null : path.replace('\\', '/')));
    }

    /**
     * This should be used when we have the data in a {@link StringPath}, and is a bit faster than
     * parsing the string and breaking it up again.
     *
     * @param type   the resource type, not null
     * @param path   the path, not null
     */
    public ResourcePath(@Nonnull ResourceType type, @Nonnull StringPath path) {
        resourceType = type;
        // The path is stored in its case-sensitive form, so equals, hashCode and compareTo tell
        // paths apart that differ only in case.
        this.path = path.caseSensitive();
    }

    public static ResourcePath createModuleRoot(String moduleId) {
        return new ResourcePath(new ResourceType(moduleId, null), "");
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * A module root has a root path and no type id; a root path with a type id is the folder for
     * that type.
     */
    public boolean isModuleFolder() {
        return path.isRoot() && resourceType.getTypeId() == null;
    }

    public boolean isResourceTypeFolder() {
        return path.isRoot() && resourceType.getTypeId() != null;
    }

    /**
     * Returns whether or not this resourcePath is "one up" from the provided resourcePath.
     * Only considers direct parents, versus ancestors.
     *
     * @param possibleChild the possible child
     * @return whether the argument is the child of this path
     */
    public boolean isParentOf(ResourcePath possibleChild) {
        if (Objects.equals(this.getModuleId(), possibleChild.getModuleId())) {
            if (isModuleFolder()) {
                // If this is a module root, only a resource type folder
                // (not a module root, with a root path) is a direct child.
                return !possibleChild.isModuleFolder() && possibleChild.getPath().isRoot();
            } else if (!possibleChild.isModuleFolder() &&
                Objects.equals(getResourceType().getTypeId(), possibleChild.getResourceType().getTypeId())) {

                return path.isParentOf(possibleChild.getPath());
            }
        }
        return false;
    }

    public boolean isAncestorOf(ResourcePath possibleDescendant) {
        if (!Objects.equals(this.getModuleId(), possibleDescendant.getModuleId())) {
            return false;
        }

        // descendants can't be module folders
        if (possibleDescendant.isModuleFolder()) {
            return false;
        }

        // everything is a descendant of the moduleRoot
        if (isModuleFolder()) {
            return true;
        }

        // anything else has to be in the same "folder"
        if (!Objects.equals(getType(), possibleDescendant.getType())) {
            return false;
        }

        return path.isAncestorOf(possibleDescendant.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getResourceType(), getPath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ResourcePath that = (ResourcePath) o;
        return Objects.equals(getResourceType(), that.getResourceType()) &&
            Objects.equals(getPath(), that.getPath());
    }

    @Override
    public String toString() {
        String s = resourceType.toString();
        if (!path.isRoot()) {
            s += "/" + path;
        }
        return s;
    }

    public String getModuleId() {
        return resourceType.getModuleId();
    }

    public String getType() {
        return resourceType.getTypeId();
    }

    @Nonnull
    public StringPath.CaseSensitiveStringPath getPath() {
        return path.caseSensitive();
    }

    public String getFolderPath() {
        return path.toString();
    }

    public String getParentPath() {
        // Returns null at the root of a type even though getParent there gives the module root.
        if (isModuleFolder() || path.isRoot()) {
            return null;
        }
        return path.getParentPath().toString();
    }

    /**
     * Returns the containing folder of this node in the tree.
     * @return this node's parent
     * @throws java.lang.IllegalStateException if this is a module root
     */
    public ResourcePath getParent() {
        if (isModuleFolder())
            throw new IllegalStateException("Cannot get the parent of a module root.");

        if (path.isRoot()) {
            // The parent of a type's root folder is its module root, which has no type id.
            return ResourcePath.createModuleRoot(getModuleId());
        }

        return new ResourcePath(resourceType, path.getParentPath());
    }

    /**
     * Returns a new {@link ResourcePath} whose path is this path's path with the passed entry.
     * @param pathParts the path part to append
     * @throws java.lang.IllegalStateException if this is a module root
     */
    public ResourcePath getChild(String... pathParts) {
        if (isModuleFolder())
            throw new IllegalStateException("Module root children are nameless.");

        return new ResourcePath(resourceType, path.getChildPath(pathParts));
    }

    public String getName() {
        if (!path.isRoot()) {
            return path.getLastPathComponent();
        } else {
            return StringUtils.defaultIfBlank(resourceType.getTypeId(), resourceType.getModuleId());
        }
    }

    @Override
    public int compareTo(@Nonnull ResourcePath that) {
        // Modules come first, then types with null as "", then the path; a null module id throws
        // here.
        String mod1 = resourceType.getModuleId();
        String mod2 = that.getModuleId();

        if (!mod1.equals(mod2)) {
            return mod1.compareTo(mod2);
        }

        String type1 = StringUtils.defaultString(resourceType.getTypeId());
        String type2 = StringUtils.defaultString(that.getResourceType().getTypeId());
        if (!type1.equals(type2)) {
            return type1.compareTo(type2);
        }

        return path.compareTo(that.getPath());
    }

}
