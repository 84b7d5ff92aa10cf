/*
 * Identifies a project resource by pairing a project name with a ResourcePath, which holds a
 * module, an optional type and a folder path. Equality ignores the case of the project name but
 * not the case of the path, and hashCode lowercases the name so that equal ids hash alike. toJson
 * and fromJson convert to and from a flat object with project, module, type and path keys, and
 * ResourceSignature uses that object for its own JSON form.
 */
package com.garvozo.ignition.common.project.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * ProjectResourceIds unambiguously refer to project resources.
 */
public class ProjectResourceId implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String projectName;
    protected ResourcePath resourcePath;

    /**
     * The ResourcePath built here turns backslashes in path into slashes before parsing.
     */
    public ProjectResourceId(String project, ResourceType resourceType, String path) {
        projectName = project;
        resourcePath = new ResourcePath(resourceType, path);
    }

    public ProjectResourceId(String project, ResourcePath resourcePath) {
        projectName = project;
        this.resourcePath = resourcePath;
    }

    public String getProjectName() {
        return projectName;
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /**
     * Despite the name, returns only the path below the resource type as a string, without the
     * module or type.
     */
    public String getFolderPath() {
        return resourcePath.getPath().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ProjectResourceId that = (ProjectResourceId) o;
        return StringUtils.equalsIgnoreCase(projectName, that.projectName) &&
            Objects.equals(resourcePath, that.resourcePath);
    }

    /**
     * Lowercasing with a fixed locale matches equalsIgnoreCase in equals, so "Proj" and "proj"
     * give the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(resourcePath, StringUtils.lowerCase(projectName, Locale.ENGLISH));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("resourcePath", resourcePath)
            .add("projectName", projectName)
            .toString();
    }

    /**
     * Keys left out stand for defaults: type is omitted when it is null and path when it is the
     * root, so fromJson reads both back as null.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("project", projectName);
        obj.addProperty("module", resourcePath.getModuleId());
        if (resourcePath.getType() != null) {
            obj.addProperty("type", resourcePath.getType());
        }
        if (!resourcePath.getPath().isRoot()) {
            obj.addProperty("path", resourcePath.getPath().toString());
        }

        return obj;
    }

    /**
     * Requires an object whose project and module entries are strings, otherwise it throws
     * IllegalStateException; type and path are optional. A root path left out by toJson comes back
     * as a null path, which ResourcePath hands to StringPath.parse.
     */
    public static ProjectResourceId fromJson(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject obj = e.getAsJsonObject();
            Preconditions.checkState(isString(obj, "project"));
            Preconditions.checkState(isString(obj, "module"));

            String type = JsonUtilities.readString(obj, "type", null);
            String path = JsonUtilities.readString(obj, "path", null);

            return new ProjectResourceId(obj.get("project").getAsString(),
                new ResourceType(obj.get("module").getAsString(), type), path);
        } else {
            throw new IllegalStateException("Element must bo an object.");
        }
    }

    /**
     * True only when the key is present and holds a JSON string, so numbers, JSON null and nested
     * values fail the checks in fromJson.
     */
    private static boolean isString(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isString();
    }
}
