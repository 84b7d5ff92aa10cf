package com.garvozo.ignition.gateway.redundancy.types;

import com.google.common.collect.Sets;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp.CreateOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp.DeleteOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp.ModifyOp;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider.SnapshotSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Implementation of a {@link SynchronizedStateProvider} that depends on creating
 * snapshots of data to calculate diffs to send around.
 *
 * @param <T> The MUTABLE type of the data you need to apply.
 */
public abstract class SnapshotStateProvider<T>
    extends AbstractSynchronizedStateProvider<RedundancyDiff, RedundancyDiff>
    implements SnapshotSupplier {

    /**
     * Last snapshot handed to saveSnapshot; null until then. Guarded by this object's monitor
     * through the synchronized accessors.
     */
    protected RedundancySnapshot savedSnapshot;

    public SnapshotStateProvider(GatewayContext context, String id) {
        super(context, id);
    }

    /**
     * Build a {@link CreateOp} for the given id, subclasses implement according to what this
     * provider handles.
     *
     * @param id    the id of the thing needing to be created
     * @return the CreateOp implementation that will be added to the diff stream
     */
    protected abstract CreateOp<T> newCreateOp(Comparable<?> id);

    /**
     * Build a {@link ModifyOp} for the given id, subclasses implement according to what this
     * provider handles.
     *
     * @param id          the id of the thing needing to be modified
     * @param newSignature the NEW signature that the object should be changed to
     * @return the ModifyOp implementation that will be added to the diff stream
     */
    protected abstract ModifyOp<T> newModifyOp(Comparable<?> id, RedundancySignature newSignature);

    /**
     * Apply the changes based on what types of objects this provider handles.
     *
     * @param createOps The list of changeops needing to be created on this system
     */
    protected abstract void applyCreateOps(List<CreateOp<T>> createOps);

    /**
     * Apply the modify operations this provider handles. Called after creates and before deletes,
     * with a list that may be empty.
     */
    protected abstract void applyModifyOps(List<ModifyOp<T>> modifyOps);

    /**
     * Apply the changes based on what types of objects this provider handles.
     *
     * @param deleteOps The list of changeops needing to be deleted on this system
     */
    protected abstract void applyDeleteOps(List<DeleteOp> deleteOps);

    /**
     * Snapshots of this provider are never empty by contract, so callers must not treat an empty
     * snapshot as valid.
     */
    public boolean supportsEmptySnapshots() {
        return false;
    }

    public synchronized void saveSnapshot(RedundancySnapshot localSnapshot) {
        if (getLogger().isTraceEnabled()) {
            getLogger().tracef(
                "saveSnapshot() called, will save '%s' locally", localSnapshot.calculateSnapshotDigest(getId())
            );
        }

        savedSnapshot = localSnapshot;
    }

    public synchronized @Nullable RedundancySnapshot getSavedSnapshot() {
        return savedSnapshot;
    }

    /**
     * Diff is expressed from the local side: ids only local become creates, ids only remote become
     * deletes, shared ids with differing digests become modifies. Shared ids with equal digests
     * produce no op.
     */
    protected BasicRedundancyDiff calculateDiff(RedundancySnapshot localSnapshot, RedundancySnapshot remoteSnapshot)
    {
        List<RedundancyChangeOp> changeOps = new ArrayList<>();

        // Index the remote signatures by id, skipping those without a digest
        final Set<RedundancySignature> remoteSignatures = remoteSnapshot.getSignatures();
        // Remote signatures with a null digest are dropped, so an id whose remote digest is null
        // is treated as absent remotely and yields a create rather than a modify.
        final Map<Comparable<?>, RedundancySignature> remoteSignaturesById = new HashMap<>();
        remoteSignatures
            .stream()
            .filter(s -> s.digest() != null)
            .forEach(s -> remoteSignaturesById.put(s.id(), s));

        // Now create a local list as well
        final Map<Comparable<?>, RedundancySignature> localSignaturesById = new HashMap<>();
        final Set<RedundancySignature> localSignaturesSet = localSnapshot.getSignatures();
        // Local signatures are kept even with a null digest. A duplicate id keeps whichever
        // signature the set iterates last.
        localSignaturesSet.forEach(s -> localSignaturesById.put(s.id(), s));

        // Find the diff, get the sets of IDs:
        Set<Comparable<?>> created = Sets.difference(localSignaturesById.keySet(), remoteSignaturesById.keySet());
        // Sets.difference is a live view over the key sets; it is consumed here before either map
        // changes.
        created.stream().forEach(id -> changeOps.add(newCreateOp(id)));

        Set<Comparable<?>> deleted = Sets.difference(remoteSignaturesById.keySet(), localSignaturesById.keySet());
        deleted.forEach(id -> changeOps.add(new DeleteOp(remoteSignaturesById.get(id))));

        // Maybe modified
        Set<Comparable<?>> same = Sets.intersection(localSignaturesById.keySet(), remoteSignaturesById.keySet());
        same.stream().forEach(id -> {
            final RedundancySignature localSignature = localSignaturesById.get(id);
            final RedundancySignature remoteSignature = remoteSignaturesById.get(id);

            // If the digests don't match, we need this thing to be a ModifyOp
            if (!Objects.equals(localSignature.digest(), remoteSignature.digest())) {
                // The modify op carries the remote signature, the one the object should change to.
                changeOps.add(newModifyOp(id, remoteSignature));
            }
        });

        // The digest of the whole local snapshot travels with the diff so the receiver can check
        // that applying it reproduces this state exactly.
        return new BasicRedundancyDiff(changeOps, localSnapshot.calculateSnapshotDigest(getId()));
    }

    protected RedundancySnapshot applyDiff(RedundancySnapshot localSnapshot, RedundancyDiff diff)
        throws RedundancySyncException {

        // Populated but not read further below.
        final Map<Comparable<?>, RedundancySignature> localMap = new HashMap<>();

        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("applyDiff() called, using local snapshot %s and diff %s", localSnapshot, diff);
        }

        localSnapshot.getSignatures().stream().forEach(sig -> localMap.put(sig.id(), sig));

        List<CreateOp<T>> createOps = new ArrayList<>();
        List<ModifyOp<T>> modifyOps = new ArrayList<>();
        List<DeleteOp> deleteOps = new ArrayList<>();

        // Ops are split by type first so each batch is applied in one call, whatever order the
        // diff lists them in.
        for (RedundancyChangeOp op : diff.getChangeOps()) {
            switch (op.getOperationType()) {
                case CREATE -> {
                    CreateOp<T> createOp = (CreateOp<T>) op;
                    createOps.add(createOp);
                    if (getLogger().isTraceEnabled()) {
                        getLogger().tracef("Will process create operation '%s'", createOp);
                    }
                }
                case MODIFY -> {
                    ModifyOp<T> modifyOp = (ModifyOp<T>) op;

                    if (getLogger().isTraceEnabled()) {
                        getLogger().tracef("Will process modify operation '%s'", modifyOp);
                    }

                    modifyOps.add(modifyOp);
                }
                case DELETE -> {
                    DeleteOp deleteOp = (DeleteOp) op;

                    if (getLogger().isTraceEnabled()) {
                        getLogger().tracef("Will process delete operation '%s'", deleteOp);
                    }

                    deleteOps.add(deleteOp);
                }
                // Any operation type other than the three handled here aborts the whole apply
                // before anything is changed.
                default ->
                    throw new UnsupportedOperationException(
                        "Operation type '%s' not supported".formatted(op.getOperationType())
                    );
            }
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debugf(
                "Applying %d create operation(s), %d modify operation(s), and %d delete operation(s)",
                createOps.size(),
                modifyOps.size(),
                deleteOps.size()
            );
        }

        // Order is creates, then modifies, then deletes. A failure in one batch skips the later
        // ones and the digest check.
        applyCreateOps(createOps);
        applyModifyOps(modifyOps);
        applyDeleteOps(deleteOps);

        final String remoteDiffDigest = diff.getManifestDigest();
        // The snapshot is rebuilt after applying because the applied ops alone cannot prove the
        // result; only the digest comparison below can.
        final RedundancySnapshot newLocalSnapshot = getSnapshot(true);
        final String localDiffDigest = newLocalSnapshot.calculateSnapshotDigest(getId());

        // A mismatch means the partial sync left the systems different, and the exception signals
        // that a full pull is required.
        if (!Objects.equals(remoteDiffDigest, localDiffDigest)) {
            String msg = String.format(
                "[%s] After applying diff, new local system snapshot '%s' did not match remote system snapshot '%s'. " +
                    "A full pull must be executed to ensure systems are synchronized.",
                getId(),
                localDiffDigest,
                remoteDiffDigest
            );

            getLogger().tracef(
                "Snapshot digest mismatch: original local snapshot=%s, updated local snapshot=%s",
                localSnapshot,
                newLocalSnapshot
            );

            throw new RedundancySyncException(msg);
        }

        getLogger().debugf(
                "[%s] Diff successfully applied. Synchronized snapshot manifest='%s'", getId(), localDiffDigest);

        // The returned snapshot reflects the state after the diff, not the one passed in.
        return newLocalSnapshot;
    }

    protected @NonNull RedundancySnapshot getPreviousSavedSnapshot() throws RedundancySyncException {
        RedundancySnapshot savedSnapshot = getSavedSnapshot();

        // When nothing was saved, a fresh snapshot is built, so this method never returns null.
        if (savedSnapshot == null) {
            getLogger().debug("Saved snapshot was null after full pull request, it had to be regenerated");
            savedSnapshot = getSnapshot(true);
        }

        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("getPreviousSavedSnapshot() called: returning snapshot %s", savedSnapshot);
        }

        return savedSnapshot;
    }

}
