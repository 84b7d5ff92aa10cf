package com.garvozo.ignition.common.project.resource;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.DigestBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ProjectResource is an discrete data blob inside a Project.
 */
public interface ProjectResource extends Serializable {

    String PLATFORM_MODULE_ID = "ignition";

    /**
     * Key used by the no-argument getData() and by the builder's putData(byte[]).
     */
    String DEFAULT_DATA_KEY = "data.bin";

    @Deprecated
    String LEGACY_FOLDER_RESOURCE_TYPE = "__folder";

    String getProjectName();

    ResourcePath getResourcePath();

    default String getResourceName() {
        return getResourcePath().getName();
    }

    default String getFolderPath() {
        return getResourcePath().getPath().toString();
    }

    default ResourceType getResourceType() {
        return getResourcePath().getResourceType();
    }

    @Nullable
    String getDocumentation();

    @Nullable
    default byte[] getData() {
        return getData(DEFAULT_DATA_KEY);
    }

    @Nullable
    byte[] getData(String key);

    @Nonnull
    ImmutableSet<String> getDataKeys();

    @Nonnull
    Map<String, JsonElement> getAttributes();

    default Optional<JsonElement> getAttribute(String key) {
        return Optional.ofNullable(getAttributes().get(key));
    }

    /**
     * If this resource is a Folder, then this flag should be ignored.
     */
    int getApplicationScope();

    int getVersion();

    boolean isFolder();

    /**
     * Module folders are folders whose resource type has no type id.
     *
     * @return {@code true} if this resource is a module folder, otherwise {@code false}
     */
    default boolean isModuleFolder() {
        return isFolder() && getResourceType().getTypeId() == null;
    }

    /**
     * Resource type folders are folders with a resource type id that sit at
     * the root path of their resource type.
     *
     * @return {@code true} if this resource is a resource-type folder, otherwise {@code false}
     */
    default boolean isResourceTypeFolder() {
        return isFolder() && getResourceType().getTypeId() != null && getResourcePath().getPath().isRoot();
    }

    default boolean isSingletonResource() {
        // A non-folder resource whose typed resource type sits at the root path.
        return !isFolder() && getResourceType().getTypeId() != null && getResourcePath().getPath().isRoot();
    }

    boolean isLocked();

    boolean isRestricted();

    boolean isOverridable();

    byte[] getContentDigest();

    ResourceSignature getResourceSignature();

    default ProjectResourceId getResourceId() {
        return new ProjectResourceId(getProjectName(), getResourcePath());
    }

    /**
     * Rebuilding yields a new immutable instance with empty digest and signature caches.
     */
    default ProjectResource copy() {
        return toBuilder().build();
    }

    default ProjectResource copy(Consumer<ProjectResourceBuilder> consumer) {
        ProjectResourceBuilder builder = toBuilder();
        consumer.accept(builder);
        return builder.build();
    }

    default ProjectResourceBuilder toBuilder() {
        return newBuilder().copyFrom(this);
    }

    /**
     * Fields are fed in a fixed order, and keys are sorted, so equal content always gives the same
     * SHA-256. Two resources with identical content at different paths or in different projects
     * get the same digest.
     */
    static byte[] calculateContentDigest(ProjectResource resource) {
        DigestBuilder digestBuilder = DigestBuilder.sha256();

        //
        // Note: resource name, path and resource id are excluded from this
        //

        digestBuilder.update(resource.getApplicationScope());
        // Null documentation is skipped rather than hashed.
        if (resource.getDocumentation() != null) {
            digestBuilder.update(resource.getDocumentation());
        }
        digestBuilder.update(resource.getVersion());
        digestBuilder.update(resource.isLocked());
        digestBuilder.update(resource.isRestricted());
        digestBuilder.update(resource.isOverridable());

        List<String> orderedDataKeys = new ArrayList<>(resource.getDataKeys());
        // Sorting makes the digest independent of map iteration order.
        orderedDataKeys.sort(String::compareTo);
        orderedDataKeys.forEach(k -> {
            byte[] v = resource.getData(k);
            // A missing value is hashed as an empty array, so the two give the same digest.
            if (v == null) {
                v = new byte[0];
            }
            digestBuilder.update(k).update(v);
        });

        Map<String, JsonElement> attributes = resource.getAttributes();
        List<String> orderedAttributeKeys = new ArrayList<>(attributes.keySet());
        orderedAttributeKeys.sort(String::compareTo);
        // Attribute values are hashed by their JSON text, so the digest follows how each element
        // serializes.
        orderedAttributeKeys.forEach(key ->
                digestBuilder.update(key).update(attributes.get(key).toString())
        );

        return digestBuilder.build();
    }

    static ProjectResourceBuilder newBuilder() {
        return new ProjectResourceBuilder();
    }
}
