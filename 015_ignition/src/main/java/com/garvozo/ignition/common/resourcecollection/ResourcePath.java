package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.StringPath;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A resource path is an immutable object that specifies the location path of a
 * {@link Resource}. A path has a module id, a resource type id, and a path string.
 * The type id is null for paths that correspond to a module root.
 * <p>
 * Paths for {@link ResourceType resource types} (which imply both a modid and type id) and
 * modules (which only imply a modid) have no path string (represented by the empty
 * string).
 * <p>
 * ResourcePaths imply a hierarchy and can have parent and children paths. The root of a module has no
 * parent and is represented by an empty string.
 */
public class ResourcePath implements Serializable, Comparable<ResourcePath> {

    private static final long serialVersionUID = 8L;

    private final ResourceType resourceType;
    private final StringPath path; // the path within the resource type

    /**
     * Creates a resource path with the given resource type and path. The path can be null or empty.
     * Backslashes in the path are treated as forward slashes.
     *
     * @param resourceType the non-null resource type associated with this path
     * @param path         the path within type
     */
    public ResourcePath(@NonNull ResourceType resourceType, @Nullable String path) {
        // A null path is passed through as null, so StringPath.parse decides what a missing path
        // means; only non-null input has its backslashes turned into forward slashes, so "a\b" and
        // "a/b" give equal paths.
        this(resourceType, StringPath.parse(path == null ? null : path.replace('\\','/')));
    }

    /**
     * Creates a resource path with the given resource type and path.
     *
     * @param resourceType the non-null resource type associated with this path
     * @param path         the path within type
     */
    public ResourcePath(@NonNull ResourceType resourceType, @NonNull StringPath path) {
        this.resourceType = resourceType;
        // Stored case-sensitive so that equals, hashCode and compareTo never treat "Foo" and "foo"
        // as the same resource; getPath also relies on this form.
        this.path = path.caseSensitive(); // must be case sensitive
    }

    public static ResourcePath createModuleRoot(String moduleId) {
        // A module root is a type with a null type id and an empty path; isModuleFolder depends on
        // both of these holding.
        return new ResourcePath(new ResourceType(moduleId, null), "");
    }

    /**
     * Returns a {@link ResourceType} that represents this resource path's {@link #getModuleId() module id} and
     * optionally its {@link #getType() type id}.
     *
     * @return a {@link ResourceType} that represents this resource path
     */
    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * True if this path corresponds to a module root
     */
    public boolean isModuleFolder() {
        // A root path is a module folder only when there is no type id; a root path with a type id
        // is a resource type folder instead.
        return path.isRoot() && resourceType.typeId() == null;
    }

    /**
     * True if this path corresponds to a resource type root
     */
    public boolean isResourceTypeFolder() {
        return path.isRoot() && resourceType.typeId() != null;
    }

    /**
     * Returns true if possibleChild is a direct child of this; a direct child has exactly one
     * more path component than the this path.
     * Any module is the parent of its root resource types. Other paths are only parents of
     * paths with the same type ID.
     */
    public boolean isParentOf(ResourcePath possibleChild) {
        // Paths in different modules are never related, whatever their type or path.
        if (Objects.equals(getModuleId(), possibleChild.getModuleId())) {
            if (isModuleFolder()) {
                // A module root's direct children are exactly the type roots of that module, such
                // as "mod/type"; deeper paths are descendants, not children.
                return !possibleChild.isModuleFolder() && possibleChild.getPath().isRoot();
            } else if (!possibleChild.isModuleFolder()) {
                // Below a module root, parent and child must share the type id, so "mod/a/x" is
                // never the parent of "mod/b/x/y".
                if (Objects.equals(getResourceType().typeId(), possibleChild.getResourceType().typeId())) {
                    return path.isParentOf(possibleChild.getPath());
                }
            }
        }
        return false;
    }

    /**
     * True if possibleDescendant is a direct or transitive child of this
     *
     * @param possibleDescendant the path check if this is an ancestor of
     * @return true if this is an ancestor
     */
    public boolean isAncestorOf(ResourcePath possibleDescendant) {
        if (!Objects.equals(getModuleId(), possibleDescendant.getModuleId())) {
            return false;
        }

        // A module root is nobody's descendant, not even a descendant of itself.
        if (possibleDescendant.isModuleFolder()) {
            return false;
        }

        // A module root is an ancestor of every non-root path in the same module, whatever its
        // type.
        if (isModuleFolder()) {
            return true;
        }

        if (!Objects.equals(getType(), possibleDescendant.getType())) {
            return false;
        }

        return path.isAncestorOf(possibleDescendant.getPath());
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares the same two fields.
        return Objects.hash(getResourceType(), getPath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        ResourcePath that = (ResourcePath) o;
        return Objects.equals(getResourceType(), that.getResourceType()) &&
                Objects.equals(getPath(), that.getPath());
    }

    @Override
    public String toString() {
        String s = resourceType.toString();
        if (!path.isRoot()) {
            // A type root prints as just its type, for example "mod/type"; deeper paths add "/"
            // and the path, as in "mod/type/a/b".
            s += "/" + path;
        }
        return s;
    }

    /**
     * The ID of the module to which this resource path is associated.
     *
     * @return the ID of this path's module
     */
    public String getModuleId() {
        return resourceType.moduleId();
    }


    /**
     * the resource type id of this path. Can be null, if this path corresponds to a
     * root for a module.
     *
     * @return the resource type id, null if no resource type id exists for this path.
     */
    public String getType() {
        return resourceType.typeId();
    }

    /**
     * A case-sensitive StringPath that represents the path of this resource within its type ID.
     */
    public StringPath.@NonNull CaseSensitiveStringPath getPath() {
        return path.caseSensitive();
    }

    /**
     * Returns the path within the type ID. Same as calling {@link #getPath()}.toString().
     */
    public String getFolderPath() {
        return path.toString();
    }

    /**
     * The path within the resource type ID that represents the logical parent of this
     * resource path.
     *
     * @return the path within the resource type ID that represents the logical parent
     * of this resource path; null if this path corresponds to a root for a module or a resource type.
     */
    public String getParentPath() {
        // Returns null for every root, whether a module root or a type root, while getParent still
        // gives the module root for a type root.
        return !isModuleFolder() && !this.path.isRoot() ?
                this.path.getParentPath().toString() :
                null;
    }

    /**
     * The path that represents the logical parent of this resource path.
     *
     * @return the path that represents the logical parent of this resource path
     * @throws IllegalStateException if this path corresponds to a root for a module.
     */
    public ResourcePath getParent() {
        if (isModuleFolder()) {
            throw new IllegalStateException("Cannot get the parent of a module root.");
        }

        if (path.isRoot()) {
            // The parent of a type root crosses levels to its module root, which matches
            // isParentOf.
            return createModuleRoot(getModuleId());
        } else {
            return new ResourcePath(resourceType, path.getParentPath());
        }
    }

    /**
     * Returns a resource path that is known to be a child of this instance, with the
     * same resource type.
     *
     * @param pathParts the array of path parts for this child path
     * @return the resource path corresponding to this path's child at pathParts
     * @throws IllegalStateException if this path corresponds to a root for a module.
     */
    public ResourcePath getChild(String... pathParts) {
        if (isModuleFolder()) {
            throw new IllegalStateException("Module root children are nameless.");
        }
        // The child keeps this path's type, so getChild on a type root builds a path one or more
        // levels below that root.
        return new ResourcePath(resourceType, path.getChildPath(pathParts));
    }

    public String getName() {
        if (!this.path.isRoot()) {
            return this.path.getLastPathComponent();
        } else {
            // At a root the name is the type id, or the module id when the type id is null or
            // blank.
            return StringUtils.defaultIfBlank(resourceType.typeId(), resourceType.moduleId());
        }
    }

    /**
     * Compares the this resource paths's {@link #getModuleId()}, {@link #getType()},
     * and then {@link #getPath()} in lexicographical order, in that order. Empty
     * module, type, or path strings are sorted first.
     *
     * @param that the resource path to compare with
     * @return a negative integer, zero, or a positive integer as this resource
     * path's module, type and path compare lexicographically before, equal to, or
     * after the same three properties of that.
     */
    @Override
    public int compareTo(@NonNull ResourcePath that) {
        String mod1 = this.resourceType.moduleId();
        String mod2 = that.getModuleId();

        // The module id is assumed non-null here; a null module id would throw a
        // NullPointerException.
        if (!mod1.equals(mod2)) {
            return mod1.compareTo(mod2);
        }

        // A null type id is treated as "" so module roots sort before every typed path in the same
        // module.
        String type1 = StringUtils.defaultString(this.resourceType.typeId());
        String type2 = StringUtils.defaultString(that.getResourceType().typeId());

        if (!type1.equals(type2)) {
            return type1.compareTo(type2);
        }

        return this.path.compareTo(that.getPath());
    }


}
