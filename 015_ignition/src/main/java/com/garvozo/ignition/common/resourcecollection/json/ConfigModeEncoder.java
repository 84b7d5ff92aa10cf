/*
 * Supplies the encoder variant whose collection manifest file is "config-mode.json" and whose
 * collection-aware adapters all come from their forCollection factories. These adapters sit on top
 * of the shared ones registered by the base configure. get() returns one shared instance, but the
 * public constructor still allows separate ones, each with its own lazily built Gson.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;

public class ConfigModeEncoder extends Encoder {
    private static final ConfigModeEncoder sharedInstance = new ConfigModeEncoder();

    public static ConfigModeEncoder get() {
        return sharedInstance;
    }

    public ConfigModeEncoder() {
        super("config-mode.json");
    }

    @Override
    public GsonBuilder configure(GsonBuilder builder) {
        // The base adapters are registered first and the collection-flavoured ones are chained
        // after them. ChangeOperation uses a hierarchy adapter so that its concrete subclasses are
        // also matched.
        return super.configure(builder)
            .registerTypeHierarchyAdapter(ChangeOperation.class, ChangeOperationSerializer.forCollection())
            .registerTypeAdapter(ResourceId.class, ResourceIdSerializer.forCollection())
            .registerTypeAdapter(ResourceManifest.class, ResourceManifestSerializer.forCollection())
            .registerTypeAdapter(RuntimeResourceCollection.class, RuntimeResourceCollectionSerializer.forCollection())
            .registerTypeAdapter(RuntimeResourceCollection.EffectiveSnapshot.class, EffectiveSnapshotSerializer.forCollection())
            .registerTypeAdapter(Snapshot.class, SnapshotSerializer.forCollection());
    }
}
