package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to uniquely identify a resource by its collection name (compared case-insensitively) and its
 * resource path.
 */
public class ResourceId implements Serializable {

    /**
     * Fixed so that serialized ids stay readable while the serialized form is unchanged.
     */
    private static final long serialVersionUID = 1L;

    protected String collectionName;

    protected ResourcePath resourcePath;

    public ResourceId(String resourceCollectionName, ResourceType resourceType, String path) {
        this.collectionName = resourceCollectionName;
        this.resourcePath = new ResourcePath(resourceType, path);
    }

    public ResourceId(String resourceCollectionName, ResourcePath resourcePath) {
        this.collectionName = resourceCollectionName;
        this.resourcePath = resourcePath;
    }

    public String getResourceCollectionName() {
        return collectionName;
    }

    /**
     * Gets the resource type for this resource id.
     *
     * @return the resource type.
     */
    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    /**
     * Gets the path associated with this resource ID as a string.
     *
     * @return the string form of the resource's path.
     */
    public String getFolderPath() {
        return resourcePath.getPath().toString();
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResourceId that = (ResourceId) o;
        // Collection names match regardless of case, and paths must be equal. Because of the class
        // check, a subclass instance never equals a plain ResourceId.
        return StringUtils.equalsIgnoreCase(collectionName, that.collectionName) &&
            Objects.equals(resourcePath, that.resourcePath);
    }

    @Override
    public int hashCode() {
        // The name is lower-cased with a fixed locale so that ids equal under equalsIgnoreCase,
        // such as "MyProj" and "myproj", hash alike.
        return Objects.hash(resourcePath, StringUtils.lowerCase(collectionName, Locale.ENGLISH));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("resourcePath", resourcePath)
            .add("collectionName", collectionName)
            .toString();
    }

}
