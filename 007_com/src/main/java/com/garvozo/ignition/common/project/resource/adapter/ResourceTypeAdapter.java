package com.garvozo.ignition.common.project.resource.adapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Describes how one legacy resource type moves into the new layout: new type id, directory, file
 * name and data conversion.
 */
public interface ResourceTypeAdapter {

    /**
     * Matches a numeric suffix such as " (2)", "(2)_renamed" or "3)_renamed1"; leading spaces and
     * the opening parenthesis are optional.
     */
    Pattern LEGACY_SINGLETON_ERRORED_NAME_PATTERN = Pattern.compile(" *\\(?\\d+\\)(_renamed\\d*)?");

    /**
     * Retrieve the new 'resourceType' identifier
     *
     * @return the new type for project_resources
     */
    @Nonnull
    String getNewResourceType();

    /**
     * Retrieve the file identifier under the resource directory.
     *
     * @return the filename
     */
    default String getResourceFileName() {
        return "data.bin";
    }


    /**
     * Convert the bytes of a legacy resource into the new format. By default the data is returned unchanged.
     *
     * @param data the existing data
     * @return the converted data.
     */
    default byte[] adaptData(byte[] data) {
        return data;
    }

    /**
     * Path under the resource directory containing this resource.
     * Many adapters do not need to override this, however if there are many directory
     * hierarchies involved it may be important to do so.
     *
     * @return resource directory path
     */
    default Path getResourceDir(@Nullable String projectName) {
        // The default directory is just the new type id; projectName is ignored.
        return Paths.get(getNewResourceType());
    }

    /**
     * Retrieve the path (as a list of names) from an existing resource
     *
     * @param resourceTypeMap       single index for retrieving resources by name
     * @param folders               map for finding folder names / parent uuids by uuid
     * @param resource              the resource to calculate path on
     * @param sanitizedResourceName cleaned/sanitized filesystem-safe name of resource
     * @return returns the full path of the resource, in the order from root to child folder
     */
    default List<String> getResourcePath(Multimap<String, LegacyProjectResource> resourceTypeMap, Map<UUID, Pair<String, UUID>> folders,
                                         LegacyProjectResource resource, String sanitizedResourceName) {
        // Names are gathered child first and reversed at the end. E.g. resource "Main" in folder B
        // inside folder A gives [A, B, Main].
        List<String> path = new ArrayList<>();
        // A null name leaves only the folder names, which is the folder path itself.
        if (sanitizedResourceName != null) {
            path.add(sanitizedResourceName);
        }
        UUID parentUuid = resource.parentUuid;
        while (parentUuid != null) {
            Pair<String, UUID> folder = folders.get(parentUuid);
            if (folder != null) {
                path.add(folder.getLeft());
                parentUuid = folder.getRight();
            } else {
                parentUuid = null;
            }
        }
        return Lists.reverse(path);
    }
}
