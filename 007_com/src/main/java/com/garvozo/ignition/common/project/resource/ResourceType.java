/*
 * Names a resource type by a module id and an optional type id, where a null type id stands for
 * the module itself. It builds ResourcePaths under itself and tests whether a change operation
 * targets it. It compares both ids case-sensitively, with null equal only to null.
 */
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.project.ChangeOperation;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ResourceType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moduleId;
    private final String typeId;

    public ResourceType(@Nonnull String moduleId, @Nullable String typeId) {
        this.moduleId = moduleId;
        this.typeId = typeId;
    }

    public String getModuleId() {
        return moduleId;
    }

    /**
     * Same as {@link #getModuleId()}, named like the accessor of the resource-collection
     * ResourceType, so code converting between the two reads the same on both sides.
     */
    public String moduleId() {
        return moduleId;
    }

    /**
     * Same as {@link #getTypeId()}, named like the accessor of the resource-collection
     * ResourceType.
     */
    public String typeId() {
        return typeId;
    }

    /**
     * An empty path parses to the root, so this gives the type folder, or the module folder when
     * typeId is null.
     */
    public ResourcePath rootPath() {
        return new ResourcePath(this, "");
    }

    public ResourcePath subPath(String path) {
        return new ResourcePath(this, path);
    }

    /**
     * With no folder the path is taken from this type's root; otherwise it is appended to the
     * folder, which throws IllegalStateException if that folder is a module root.
     */
    public ResourcePath childOrSubPath(ResourcePath potentialFolder, String path) {
        return potentialFolder == null ? subPath(path) : potentialFolder.getChild(path);
    }

    /**
     * False when the operation yields no resource id; otherwise the id's module and type must both
     * equal this one's.
     */
    public boolean matches(ChangeOperation op) {
        final ProjectResourceId id = ChangeOperation.getResourceIdFromChange(op);
        return id != null && equals(id.getResourceType());
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, typeId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ResourceType that = (ResourceType) o;
        return StringUtils.equals(moduleId, that.moduleId) && StringUtils.equals(typeId, that.typeId);
    }

    /**
     * Gives "module/type", for example "mod/views", or just the module id when the type id is null
     * or blank, so an empty and a null type id print alike even though equals tells them apart.
     */
    @Override
    public String toString() {
        String s = moduleId;
        if (StringUtils.isNotBlank(typeId)) {
            s += "/" + typeId;
        }
        return s;
    }

}
