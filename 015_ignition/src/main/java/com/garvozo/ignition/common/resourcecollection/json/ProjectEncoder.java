package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;

/**
 * A Gson {@link GsonBuilder configuration} builder that tunes Gson to serialize/deserialize projects. The encoder
 * makes the following changes from the base configuration:
 *
 * <ul>
 *   <li>Changes the TypeAdapter for {@link ChangeOperation}s to {@link ChangeOperationSerializer#forProject()}</li>
 *   <li>Changes the TypeAdapter for {@link ResourceId}s to {@link ResourceIdSerializer#forProject()}</li>
 *   <li>Changes the TypeAdapter for {@link ResourceManifest}s to {@link ResourceManifestSerializer#forProject()}</li>
 *   <li>Changes the TypeAdapter for {@link RuntimeResourceCollection}s to {@link RuntimeResourceCollectionSerializer#forProject()}</li>
 *   <li>Changes the TypeAdapter for {@link RuntimeResourceCollection.EffectiveSnapshot}s to {@link EffectiveSnapshotSerializer#forProject()}</li>
 *   <li>Changes the TypeAdapter for {@link Snapshot}s to {@link SnapshotSerializer#forProject()}</li>
 * </ul>
 */
public class ProjectEncoder extends Encoder {

    /**
     * One shared instance serves callers that need no separate encoder. The constructor stays
     * public, so separate instances can still be made.
     */
    private final static ProjectEncoder sharedInstance = new ProjectEncoder();

    public static ProjectEncoder get() {
        return sharedInstance;
    }

    public ProjectEncoder() {
        super("project.json");
    }

    @Override
    public GsonBuilder configure(GsonBuilder builder) {
        // These adapters are registered after the base configuration, so they win over any the
        // base registered for the same types, because Gson consults later registrations first.
        // ChangeOperation uses a hierarchy adapter so that its subtypes are covered too. The other
        // types match only their exact class.
        return super.configure(builder)
            .registerTypeHierarchyAdapter(ChangeOperation.class, ChangeOperationSerializer.forProject())
            .registerTypeAdapter(ResourceId.class, ResourceIdSerializer.forProject())
            .registerTypeAdapter(ResourceManifest.class, ResourceManifestSerializer.forProject())
            .registerTypeAdapter(RuntimeResourceCollection.class, RuntimeResourceCollectionSerializer.forProject())
            .registerTypeAdapter(RuntimeResourceCollection.EffectiveSnapshot.class, EffectiveSnapshotSerializer.forProject())
            .registerTypeAdapter(Snapshot.class, SnapshotSerializer.forProject());
    }
}
