/*
 * Computes and applies resource-collection diffs so two redundant nodes end up with the same
 * collections and resources. On the providing side, pull compares the caller's snapshots with this
 * node's collections and builds a RedundancyResourceDiff: per-collection diffs, collections to
 * delete, and collections to create with their full content, plus a digest of this node's
 * snapshot. On the receiving side, applyState creates and deletes whole collections, pushes the
 * remaining operations in a fixed order, then recomputes its own digest. The result is accepted
 * only if that digest equals the one carried in the diff. Subclasses supply the collection name
 * sets and the manager that does the actual pulls and pushes.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionImmutableException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManagerImpl;
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Both the state data type and the diff type are RedundancyResourceDiff, so a pull result can be
 * passed straight to applyState on the peer.
 */
public abstract class AbstractResourceSynchronizer
    extends AbstractSynchronizedStateProvider<RedundancyResourceDiff, RedundancyResourceDiff>
    implements SynchronizedStateProvider.SnapshotSupplier {

    // Filter that excludes tags and tag types.
    public static ResourceFilter TAG_EXCLUDE_FILTER = ResourceFilter.newBuilder()
        .addResourceType(TagResourceTypes.TAG_DEFINITION)
        .addResourceType(TagResourceTypes.TYPE_DEFINITION)
        .setExcludeMode(true)
        .build();

    public AbstractResourceSynchronizer(GatewayContext context, String id) {
        super(context, id);
    }

    /**
     * Names of collections present on this node; pull set-differences them against the remote
     * names to find created and deleted collections.
     */
    public abstract Set<String> getLocalCollections();

    /**
     * Must yield names comparable with getLocalCollections, because a collection missing from
     * either set is treated as wholly created or wholly deleted.
     */
    public abstract Set<String> getRemoteCollections(Set<Snapshot> remoteSnapshots);

    /**
     * applyState casts this to ResourceCollectionManagerImpl, so any other implementation fails
     * there with a ClassCastException.
     */
    public abstract ResourceCollectionManager getCollectionManager();

    /**
     * Flags the current version token in place instead of replacing it, so its state id is kept.
     */
    @Override
    protected void setNewDataAvailable() {
        var versionToken = getVersion();
        versionToken.setNewDataAvailable();
    }


    protected State<RedundancyResourceDiff> pull(RedundancyResourceSnapshot remoteSnapshot) throws RedundancySyncException {
        getLogger().debugf("[%s] pull() is starting..".formatted(getId()));
        // For example, local {a, b} and remote {b, c} give missingFromRemote {a} and
        // missingFromLocal {c}; only b is diffed normally.
        var mgr = getCollectionManager();
        var localSnapshot = (RedundancyResourceSnapshot) getSnapshot(true);
        var remoteSnapshots = remoteSnapshot.getResourceSnapshots();
        var localCollections = getLocalCollections();
        var remoteCollections = getRemoteCollections(remoteSnapshots);

        var missingFromRemote = Sets.difference(localCollections, remoteCollections);
        var missingFromLocal = Sets.difference(remoteCollections, localCollections);

        RedundancyResourceDiff redundancyResourceDiff;

        try {
            // Remote snapshots for collections this node lacks are left out here; those
            // collections are sent as deletions instead of being diffed.
            var absoluteDiffs = mgr.pull(
                remoteSnapshots.stream()
                    .filter(snapshot -> !missingFromLocal.contains(snapshot.getResourceCollectionName()))
                    .toList(),
                TAG_EXCLUDE_FILTER);

            //build the RedundancyResourceDiff
            String calculatedDigest = localSnapshot.calculateSnapshotDigest(getId());
            // The digest is of this node's snapshot taken before the pull, and the receiver must
            // reach the same digest after applying the diff.
            redundancyResourceDiff = new RedundancyResourceDiff(absoluteDiffs, calculatedDigest);
            missingFromLocal.forEach(deleted -> redundancyResourceDiff.addDeletedCollection(deleted));

            //collections that the remote does not have yet need to be added to the diff
            for (var collection : missingFromRemote) {
                // A collection only this node has is diffed against an empty snapshot with the
                // same manifest, so every resource in it comes back as an operation.
                var manifest = mgr.getManifests().get(collection);
                Set<ResourceSignature> emptySignatures = new HashSet<>();
                var emptySnapshot = new Snapshot(collection, manifest, emptySignatures);
                //returns a single AbsoluteDiff added to a list
                List<ResourceCollectionDiff.AbsoluteDiff> newDiffs = mgr.pull(List.of(emptySnapshot), TAG_EXCLUDE_FILTER);
                // If unable to pull the resources for the missing collection, we should
                // throw an exception so the process can exit.
                if (newDiffs.isEmpty()) {
                    // An empty result would leave the collection listed as created but with
                    // nothing to fill it, so the whole pull is aborted.
                    throw new RedundancySyncException("[%s] Unable to pull resources for collection '%s'"
                        .formatted(getId(), collection));
                }
                var newDiff = newDiffs.get(0);
                redundancyResourceDiff.addResourceDiff(newDiff);
                // The manifest goes with the created-collection entry so the receiver can create
                // the collection with the same manifest.
                redundancyResourceDiff.addCreatedCollection(collection, manifest);
            }
        } catch (PullException e) {
            throw new RedundancySyncException("PullException thrown", e);
        }

        if (getLogger().isTraceEnabled()) {
            var changeOps = redundancyResourceDiff.getResourceDiffs().stream()
                .flatMap(resourceDiff -> resourceDiff.getChangeOperations().stream())
                .toList();
            getLogger().tracef("[%s] Providing redundant diff. Local snapshot='%s', diff=%s",
                getId(), redundancyResourceDiff.getManifestDigest(), changeOps);
        } else if (getLogger().isDebugEnabled()) {
            var changeOps = redundancyResourceDiff.getResourceDiffs().stream()
                .reduce(0, (acc, resourceDiff) -> acc+= resourceDiff.getChangeOperations().size(), Integer::sum);
            getLogger().debugf("[%s] Providing redundant diff. Local snapshot='%s', diff contains %d entries.",
                getId(), redundancyResourceDiff.getManifestDigest(), changeOps);
        }

        // The returned state pairs the diff with the version token from cloneVersion, and
        // applyState later adopts that token's state id.
        VersionToken cloned = VersionToken.cloneVersion(getVersion());
        return new State<>(redundancyResourceDiff, cloned);
    }

    protected void applyState(State<RedundancyResourceDiff> state) throws RedundancySyncException {
        var redundancyResourceDiff = state.getData();

        // Creation, deletion and forcePush below are all called on the implementation type.
        var mgr = (ResourceCollectionManagerImpl)getCollectionManager();

        for (var entry : redundancyResourceDiff.getCreatedCollections().entrySet()) {
            var collectionName = entry.getKey();
            getLogger().debugf("[%s] Creating resource collection '%s' on backup", getId(), collectionName);
            // Resources for a created collection are taken from its diff, and each operation is
            // cast to a create operation. This relies on that diff having been pulled against an
            // empty snapshot.
            var createResources = redundancyResourceDiff.getResourceDiffs().stream()
                .filter(absoluteDiff -> collectionName.equals(absoluteDiff.getResourceCollectionName()))
                .flatMap(absoluteDiff -> absoluteDiff.getChangeOperations().stream())
                .map(changeOp -> ((ChangeOperation.CreateResourceOperation) changeOp).getResource())
                .toList();
            try {
                // A failure while creating a collection aborts the whole apply, unlike the
                // deletion failures below, which are only logged.
                mgr.create(collectionName, entry.getValue(), createResources);
            } catch (IOException e) {
                throw new RedundancySyncException("IOException thrown when creating new resources", e);
            } catch (NameInUseException e) {
                throw new RedundancySyncException("NameInUseException thrown when creating new resources", e);
            }
        }

        for (var deletedCollection : redundancyResourceDiff.getDeletedCollections()) {
            getLogger().debugf("[%s] Removing collection '%s' from backup", getId(), deletedCollection);
            try {
                mgr.delete(deletedCollection);
            } catch (IOException | ResourceCollectionNotFoundException | ResourceCollectionImmutableException e) {
                // Deletion errors are logged and the loop continues, so a collection that cannot
                // be removed still lets the rest of the diff apply; the digest check at the end
                // then reports the mismatch.
                getLogger().warnf("Error deleting collection '%s' from backup", deletedCollection, e);
            }
        }

        var manifestOps = new ArrayList<ChangeOperation>();
        var createOps = new ArrayList<ChangeOperation.CreateResourceOperation>();
        var modifyOps = new ArrayList<ChangeOperation>();
        var deleteOps = new ArrayList<ChangeOperation.DeleteResourceOperation>();

        // Diffs for collections created above are skipped because their resources were already
        // written by create.
        redundancyResourceDiff.getResourceDiffs().stream()
            .filter(absoluteDiff ->
                !redundancyResourceDiff.getCreatedCollections().containsKey(absoluteDiff.getResourceCollectionName()))
            .flatMap(absoluteDiff -> absoluteDiff.getChangeOperations().stream())
            .forEach(changeOp -> {
                switch (changeOp.getOperationType()) {
                    case CREATE:
                        createOps.add((ChangeOperation.CreateResourceOperation) changeOp);
                        break;

                    case MODIFY:
                        modifyOps.add(changeOp);
                        break;

                    case DELETE:
                        deleteOps.add((ChangeOperation.DeleteResourceOperation) changeOp);
                        break;

                    default:
                        // Any operation type other than create, modify or delete ends up in
                        // manifestOps, which are applied first.
                        manifestOps.add(changeOp);
                }
            });

        // Sort the CREATE ChangeOperations by ID so that any parent resource is created before its children
        createOps.sort((op1, op2) -> op1.getResourceId().getResourcePath()
            .compareTo(op2.getResourceId().getResourcePath()));

        // Sort the DELETE ChangeOperations by descending ID so that any child resource is deleted before its parent
        deleteOps.sort((op1, op2) -> op2.getResourceId().getResourcePath()
            .compareTo(op1.getResourceId().getResourcePath()));

        // Applied in the order manifest operations, deletes (children first), creates (parents
        // first), then modifies.
        List<ChangeOperation> allChangeOps = new ArrayList<>();
        allChangeOps.addAll(manifestOps);
        allChangeOps.addAll(deleteOps);
        allChangeOps.addAll(createOps);
        allChangeOps.addAll(modifyOps);

        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("[%s] Applying redundancy diff. changeOps=%s",
                getId(), allChangeOps);
        } else if (getLogger().isDebugEnabled()) {
            getLogger().debugf("[%s] Applying redundancy diff. diff contains %d entries.",
                getId(), allChangeOps.size());
        }
        try {
            mgr.forcePush(allChangeOps);
        } catch (PushException e) {
            throw new RedundancySyncException("PushException thrown", e);
        }


        var localSnapshot = (RedundancyResourceSnapshot) getSnapshot(true);
        var localDigest = localSnapshot.calculateSnapshotDigest(getId());
        var remoteDigest = redundancyResourceDiff.getManifestDigest();

        // The digest comparison is the only check that the push produced the same state as the
        // providing node. On a mismatch the version is left unchanged and the caller is told a
        // full pull is needed.
        if (!Objects.equals(remoteDigest, localDigest)) {
            var msg = String.format("[%s] After applying diff, new local system snapshot '%s' did not " +
                "match remote system snapshot '%s'. A full pull must be executed to ensure systems are synchronized.",
                getId(), localDigest, remoteDigest);

            throw new RedundancySyncException(msg);
        } else {
            getLogger().debugf("[%s] Diff successfully applied. Synchronized snapshot manifest='%s'",
                getId(), localDigest);
        }

        // The version is replaced only after a verified apply, taking the peer's state id with a
        // fresh token.
        var updated = new VersionToken(state.getVersion().getStateId());
        setVersion(updated);
    }
}
