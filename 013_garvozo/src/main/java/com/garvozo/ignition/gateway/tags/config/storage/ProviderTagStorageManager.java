/*
 * Adds a provider-level lifecycle to tag storage. Setup hands over the provider root node and a
 * listener that receives loaded configuration. Startup and shutdown bracket use, pause and resume
 * bracket batching, and loadAllTags loads everything stored. NO_OP is one shared instance that
 * ignores every call.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;

import java.util.List;

public interface ProviderTagStorageManager extends TagStorageManager {

    /**
     * One shared instance; its methods do nothing and keep no state.
     */
    ProviderTagStorageManager NO_OP = new NoOpStorageManager();

    /**
     * Prepares the storage manager with the provider's root node and the listener that receives loaded
     * configuration. Default impl does nothing.
     */
    default void setup(StructureNode providerRootNode, TagStorageListener callback) {}

    void startup();

    void shutdown();

    void pauseBatchContext(long timeoutMs);

    void resumeBatchContext();

    /**
     * Loads all tags configured in this storage manager.
     */
    void loadAllTags();

    /**
     * Callbacks a storage manager fires as configuration loads, changes, or folders are deleted;
     * onInitialLoad answers with a list of quality codes.
     */
    interface TagStorageListener {

        boolean allowParallelLoad();

        @Deprecated(since = "8.3")
        void onDefinitionLoad(List<TagConfigDefinition> configs, boolean createRootFolder);

        List<QualityCode> onInitialLoad(TagConfiguration configCollection);

        void onConfigurationChange(List<ResourceTagConfiguration> configs);

        void onFolderDeleted(TagPath folderReference, boolean inheritedOnly, boolean recursive);
    }
}
