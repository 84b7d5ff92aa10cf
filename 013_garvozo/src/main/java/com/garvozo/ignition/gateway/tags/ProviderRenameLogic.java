/*
 * Carries a tag provider's on-disk and configured state from an old provider path to a new one, or
 * removes it when the new path is null. `renameProvider` runs four steps in a fixed order:
 * diagnostics folder, stored tag values, tag and type definitions, then tag groups. The definition
 * and group steps each look up resources in the "local" collection and push create operations
 * under the new root before pushing deletes of the originals. Errors in the diagnostics,
 * definition and group steps are logged, not thrown.
 */
package com.garvozo.ignition.gateway.tags;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagResourceUtil;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.diagnostics.ProviderDiagnosticsFolder;
import com.garvozo.ignition.gateway.tags.resource.TagConfigResource;
import com.garvozo.ignition.gateway.tags.resource.TagGroupResource;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Performs all changes needed to rename/move a tag provider.
 */
public class ProviderRenameLogic {

    private final ProviderDiagnosticsFolder diagnosticsFolder;
    private final ConfigurationManager configManager;
    private final TagValueStoreManager tagValueStoreManager;
    private final LoggerEx logger;

    public ProviderRenameLogic(
        SystemManager systemManager,
        ConfigurationManager configManager,
        TagValueStoreManager tagValueStoreManager,
        LoggerEx logger
    ) {

        this(
            new ProviderDiagnosticsFolder(systemManager),
            configManager,
            tagValueStoreManager,
            logger
        );
    }

    public ProviderRenameLogic(
        ProviderDiagnosticsFolder diagnosticsFolder,
        ConfigurationManager configManager,
        TagValueStoreManager tagValueStoreManager,
        LoggerEx logger
    ) {

        this.diagnosticsFolder = diagnosticsFolder;
        this.configManager = configManager;
        this.tagValueStoreManager = tagValueStoreManager;
        this.logger = logger;
    }

    /**
     * `moveTagValues` does not catch exceptions. A failure in the value store therefore propagates
     * out of this method and skips the tag and tag group steps.
     */
    public void renameProvider(@Nullable String oldPath, @Nullable String newPath) {
        moveDiagnosticsFolder(oldPath, newPath);
        moveTagValues(oldPath, newPath);
        moveTagsAndTypes(oldPath, newPath);
        moveTagGroups(oldPath, newPath);
    }

    private void moveDiagnosticsFolder(
        @Nullable String oldPath,
        @Nullable String newPath
    ) {

        // With no old provider there is no folder to move or delete.
        if (oldPath == null) return;

        // A null new path means the provider is being removed, so its folder is deleted rather
        // than moved.
        if (newPath == null) {
            try {
                diagnosticsFolder.deleteProvider(oldPath);
            } catch (Exception e) {
                logger.errorf("Error deleting diagnostics folder for provider: %s", oldPath, e);
            }
        } else {
            try {
                diagnosticsFolder.moveProvider(oldPath, newPath);
            } catch (Exception e) {

                logger.errorf("Error moving diagnostics folder for provider: %s -> %s", oldPath, newPath, e);
            }
        }
    }

    private void moveTagValues(
        @Nullable String oldPath,
        @Nullable String newPath
    ) {

        tagValueStoreManager.providerRenamed(oldPath, newPath);
    }

    /**
     * Copies are pushed before deletes. If `getTagAndTypes` or the copy push throws,
     * `deleteOldTags` is never reached and the original definitions stay in place.
     */
    private void moveTagsAndTypes(
        @Nullable String oldPath,
        @Nullable String newPath
    ) {

        try {
            ResourceCollection tagAndTypesCollection = getTagAndTypes(oldPath);

            // recreate tags under new provider name
            if (newPath != null) {
                copyTagsToNewProvider(tagAndTypesCollection, StringPath.parse(newPath));
            } else {
                // The old tags are still deleted below, so a null new path removes them without
                // recreating them.
                logger.debugf("Unable to rename tags for provider: '%s' as new provider is null", oldPath);
            }

            deleteOldTags(tagAndTypesCollection);
        } catch (Exception e) {
            logger.errorf("Error renaming tags provider: %s -> %s", oldPath, newPath, e);
        }
    }

    private void moveTagGroups(
        @Nullable String oldPath,
        @Nullable String newPath
    ) {

        try {
            ResourceCollection tagGroupsCollection = getTagGroups(oldPath);

            // recreate tag groups under new provider name
            if (newPath != null) {
                copyTagGroupsToNewProvider(tagGroupsCollection, StringPath.parse(newPath));
            } else {
                logger.debugf("Unable to rename tag groups for provider: '%s' as new provider is null", oldPath);
            }

            deleteOldTagGroups(tagGroupsCollection);
        } catch (Exception e) {
            logger.errorf("Error renaming tag groups provider: %s -> %s", oldPath, newPath, e);
        }
    }

    /**
     * `orElseThrow` throws `NoSuchElementException` when `find` returns an empty Optional. The
     * caller's catch then logs it and nothing is copied or deleted.
     */
    private ResourceCollection getTagAndTypes(String oldPath) {
        return configManager.find(
            "local",
            new TagConfigResource.ProviderResourceFilter(
                List.of(TagResourceTypes.TAG_DEFINITION, TagResourceTypes.TYPE_DEFINITION),
                oldPath,
                true
            )
        ).orElseThrow();
    }

    private ResourceCollection getTagGroups(String oldPath) {
        return configManager.find(
            "local",
            new TagConfigResource.ProviderResourceFilter(List.of(TagGroupResource.TYPE), oldPath, true)
        ).orElseThrow();
    }

    private void copyTagGroupsToNewProvider(
        ResourceCollection tagGroupsCollection,
        StringPath newPath
    )
        throws PushException {

        // Resources with a one-element path are skipped when copying groups but are still deleted
        // by `deleteOldTagGroups`. Sorting by ascending path length creates shorter paths first.
        List<ChangeOperation> createOps = tagGroupsCollection.getResources()
            .stream()
            .filter(TagResourceUtil.getIsExternal().negate())
            .filter(resource -> resource.getResourcePath().getPath().getPathLength() > 1)
            .sorted(TagResourceUtil.getPathLengthAscending())
            .map(resource -> ProviderRenameLogic.this.oldResourceToNew(resource, newPath))
            .toList();
        configManager.push(createOps);
    }

    private void deleteOldTagGroups(ResourceCollection tagGroupsCollection) throws PushException {
        // External resources are left alone. Sorting longest path first pushes deletes of deeper
        // resources before the shorter ones that contain them.
        List<ChangeOperation> deleteOps = tagGroupsCollection.getResources()
            .stream()
            .filter(TagResourceUtil.getIsExternal().negate())
            .sorted(TagResourceUtil.getPathLengthAscending().reversed())
            .map(TagResourceUtil.getResourceToDeleteOp())
            .toList();
        configManager.push(deleteOps);
    }

    private void copyTagsToNewProvider(
        ResourceCollection tagAndTypesCollection,
        StringPath newPath
    )
        throws PushException {

        // Unlike the group copy, every non-external tag and type resource is copied, whatever its
        // path length. It uses the same shortest-path-first order.
        List<ChangeOperation> createOps = tagAndTypesCollection.getResources()
            .stream()
            .filter(TagResourceUtil.getIsExternal().negate())
            .sorted(TagResourceUtil.getPathLengthAscending())
            .map(resource -> oldResourceToNew(resource, newPath))
            .toList();
        configManager.push(createOps);
    }

    /**
     * Builds the new path from the new provider root plus the old path's `subPath()`, keeping the
     * resource type. It assigns the resource to the collection it was defined in rather than the
     * one it was found through.
     */
    private ChangeOperation oldResourceToNew(
        Resource resource,
        StringPath newProviderRoot
    ) {

        ResourcePath oldResPath = resource.getResourcePath();
        StringPath newFolderPath = StringPath.extend(newProviderRoot, oldResPath.getPath().subPath());
        ResourcePath newResPath = new ResourcePath(oldResPath.getResourceType(), newFolderPath);
        Resource newResource = resource.toBuilder()
            .setResourcePath(newResPath)
            .setResourceCollectionName(resource.getDefiningCollectionName())
            .build();

        return ChangeOperation.newCreateOp(newResource);
    }

    private void deleteOldTags(ResourceCollection tagAndTypesCollection) throws PushException {
        // Mirrors `copyTagsToNewProvider`: it uses the same external filter, but reverses the
        // order so longer paths are deleted first.
        List<ChangeOperation> deleteOps = tagAndTypesCollection.getResources()
            .stream()
            .filter(TagResourceUtil.getIsExternal().negate())
            .sorted(TagResourceUtil.getPathLengthAscending().reversed())
            .map(TagResourceUtil.getResourceToDeleteOp())
            .toList();
        configManager.push(deleteOps);
    }

}
