/*
 * Tracks the stored resource signatures for one tag folder and runs its save, delete and move work
 * one batch item at a time through a storage manager batch queue. requestSave and createDeleteItem
 * return a new UpdateBatchItem only when the deque is empty; otherwise they merge into a queued,
 * not-yet-built update, or append one, and return null so the caller does not submit it. Each
 * item's createOps builds change operations from the attached FolderNode and the current
 * signatures. Its success and failed callbacks count responses down; success records new
 * signatures through onOpSuccess, and reaching zero pops the head and submits the next ready item.
 * A move calls prepareMove and then move.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.resource;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagResourceUtil;
import com.garvozo.ignition.gateway.tags.resource.TagConfigResource;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Track the signatures for tags that are loaded from a collection. We track the tag configuration (minus sub-tags)
 * signature as well as the folder signature separately. This allows us to easily differentiate whether to perform
 * a tag config create or modify operation.
 */
public class ResourceState {

    /**
     * Signature of the stored folder resource; null makes the next update create the folder, and
     * any successful delete clears it.
     */
    private @Nullable ResourceSignature folderSignature;
    /**
     * Signature of the stored tag config resource; null makes the next update a create instead of
     * a modify.
     */
    private @Nullable ResourceSignature configSignature;
    /**
     * Collection that defined the resource; null falls back to "core" in
     * getInheritedDefiningCollection.
     */
    private @Nullable String definingCollection;

    /**
     * While null, UpdateBatchItem.createOps builds no operations, so queued updates complete
     * without any storage work.
     */
    private @Nullable FolderNode folder;
    private @Nullable TagPath path;

    /**
     * The head is the item submitted or in flight; later items wait until every response for the
     * head has arrived.
     */
    private final Deque<ResourceStateBatchItem> batchItemDeque = new ArrayDeque<>(2);
    /**
     * Last batch queue handed in; processNextQueueItem uses it to submit the next item, and
     * nothing is submitted from the deque while it is null.
     */
    private ResourceTagStorageManager.@Nullable BatchQueue pendingQueue = null;

    /**
     * Reads the deque without taking the monitor.
     */
    public int queueSize() {
        return batchItemDeque.size();
    }

    public ResourceState(
        @Nullable ResourceSignature folderSignature,
        @Nullable ResourceSignature configSignature,
        @Nullable String definingCollection
    ) {
        this.folderSignature = folderSignature;
        this.configSignature = configSignature;
        this.definingCollection = definingCollection;
    }

    public ResourceState() {
        this(null, null, null);
    }

    /**
     * Forces the next update to create the config resource rather than modify it.
     */
    public void clearConfigSignature() {
        synchronized (this) {
            configSignature = null;
        }
    }

    /**
     * Captures the folder's path too, which is what resource paths are built from.
     */
    public void attachFolder(FolderNode folder) {
        synchronized (this) {
            this.folder = folder;
            this.path = folder.getPath();
        }
    }

    /**
     * Leaves path in place, so the resource paths of items already built stay valid.
     */
    public void detachFolder() {
        synchronized (this) {
            this.folder = null;
        }
    }

    /**
     * Records an externally observed change; isFolder selects which signature is replaced, and the
     * defining collection is overwritten either way, even with null.
     */
    public void onResourceChange(
        @Nullable ResourceSignature newSignature, @Nullable String newDefiningCollection, boolean isFolder
    ) {
        synchronized (this) {
            if (isFolder) {
                this.folderSignature = newSignature;
            }
            else {
                this.configSignature = newSignature;
            }

            this.definingCollection = newDefiningCollection;
        }
    }

    /**
     * Returns an item for the caller to submit, or null when the request was merged into or queued
     * behind existing work.
     */
    public ResourceTagStorageManager.@Nullable BatchItem requestSave(ResourceTagStorageManager.BatchQueue pendingQueue) {
        synchronized (this) {
            return createUpdateItem(pendingQueue, false);
        }
    }

    /**
     * Callers must hold this object's monitor.
     */
    private ResourceTagStorageManager.@Nullable BatchItem createUpdateItem(
        ResourceTagStorageManager.BatchQueue pendingQueue,
        boolean deleteFolder
    ) {
        this.pendingQueue = pendingQueue;

        // If there are no items queued, create a new one and hand it back for submission
        if (batchItemDeque.isEmpty()) {
            var batchItem = new UpdateBatchItem(TagConfigResource.createResourcePath(path, true), deleteFolder);
            batchItemDeque.add(batchItem);

            return batchItem;
        }

        // We want contiguous groups of updates to be squashed together whenever possible. We do not want a pending
        // delete to be effected by a push of a create/modify.
        Optional<ResourceStateBatchItem> queuedUpdate =
            batchItemDeque.stream().filter(this::updateQueued).findFirst();

        // Example: a deque of [pending update] has no mergeable item, so a second update is
        // appended; [copy, unbuilt update] already has one, so nothing new is added.
        if (queuedUpdate.isEmpty()) {
            // If there isn't already a queued update, create a new one
            batchItemDeque.add(new UpdateBatchItem(TagConfigResource.createResourcePath(path, true), deleteFolder));
        }
        else if (deleteFolder) {
            // We already have an update item queued, so just add the folder delete flag if provided
            ((UpdateBatchItem) queuedUpdate.get()).markFolderForDelete();
        }

        // The item reaches the queue later through processNextQueueItem when it becomes the head.
        return null;
    }

    /**
     * Pending items are excluded because their operations are already built, and copies because
     * they write a different path.
     */
    private boolean updateQueued(ResourceStateBatchItem item) {
        return !item.isPending() && item instanceof UpdateBatchItem && !(item instanceof CopyBatchItem);
    }

    /**
     * With isFolder false this is the same as requestSave; with true the update deletes whichever
     * resources have known signatures.
     */
    public ResourceTagStorageManager.@Nullable BatchItem createDeleteItem(
        ResourceTagStorageManager.BatchQueue pendingQueue,
        boolean isFolder
    ) {
        synchronized (this) {
            return createUpdateItem(pendingQueue, isFolder);
        }
    }

    // Create everything we need to do a move operation. This includes creating the copy item that will be submitted
    // to the storage manager, which hands a delete item to onReadyForSubmit once it is ready.
    public void prepareMove(
        TagPath newPath,
        Consumer<DeleteItem> onReadyForSubmit,
        ResourceTagStorageManager.BatchQueue pendingQueue
    ) {
        synchronized (this) {
            this.pendingQueue = pendingQueue;

            var copyItem = new CopyBatchItem(
                newPath,
                TagConfigResource.createResourcePath(newPath, true),
                onReadyForSubmit
            );

            batchItemDeque.add(copyItem);

            // Only when the copy is the sole item does its readyForSubmit run now, handing the
            // delete item (or null) to the callback; it returns false, so the copy itself is
            // submitted only by move.
            if (batchItemDeque.size() == 1) {
                copyItem.readyForSubmit();
            }
        }
    }

    /**
     * Requires a copy at the head, otherwise it throws; path switches before submission so the
     * copy's operations target the new location.
     */
    public void move(ResourceTagStorageManager.BatchQueue batchQueue) {
        synchronized (this) {
            var nextItem = batchItemDeque.peek();

            if (!(nextItem instanceof CopyBatchItem copyItem)) {
                throw new IllegalStateException("Expected move item in queue, but was: " + nextItem);
            }

            path = copyItem.newPath;
            batchQueue.submitItem(copyItem);
        }
    }

    /**
     * Stores the signature returned by each create or modify so later updates become modifies; any
     * delete clears both signatures and the collection.
     */
    private void onOpSuccess(ChangeOperation.@Nullable ResourceChangeOperation op) {
        synchronized (this) {
            if (op instanceof ChangeOperation.CreateResourceOperation createOp) {
                if (createOp.getResource().isFolder()) {
                    folderSignature = createOp.getResource().getResourceSignature();
                }
                else {
                    configSignature = createOp.getResource().getResourceSignature();
                }
                definingCollection = createOp.getResource().getDefiningCollectionName();
            }
            else if (op instanceof ChangeOperation.ModifyResourceOperation modifyOp) {
                if (modifyOp.getResource().isFolder()) {
                    folderSignature = modifyOp.getResource().getResourceSignature();
                }
                else {
                    configSignature = modifyOp.getResource().getResourceSignature();
                }
                definingCollection = modifyOp.getResource().getDefiningCollectionName();
            }
            else if (op instanceof ChangeOperation.DeleteResourceOperation) {
                folderSignature = null;
                configSignature = null;
                definingCollection = null;
            }
        }
    }

    /**
     * Assumes the completing item is the head. The next item is submitted only if its
     * readyForSubmit returns true, which a copy never does.
     */
    private void processNextQueueItem() {
        synchronized (this) {
            batchItemDeque.pop();

            if (!batchItemDeque.isEmpty() && pendingQueue != null) {
                var nextItem = batchItemDeque.peek();

                if (nextItem.readyForSubmit()) {
                    pendingQueue.submitItem(nextItem);
                }
            }
        }
    }

    /**
     * Rebuilds the resource id under the inherited collection while keeping the path and signature
     * value; null stays null.
     */
    private ResourceSignature updateSignature(@Nullable ResourceSignature signature) {
        if (signature == null) return null;

        var collection = getInheritedDefiningCollection();

        return new ResourceSignature(
            new ResourceId(collection, signature.resourceId().getResourcePath()),
            signature.signature()
        );
    }

    private String getInheritedDefiningCollection() {
        return (definingCollection != null) ? definingCollection : "core";
    }

    /**
     * Reads the children under the folder's read lock and drops nodes that yield no configuration.
     */
    private List<TagConfiguration> getTagConfigs(FolderNode folder) {
        return folder.withReadLock(() ->
            folder.getChildrenUnsafe(true)
                .stream()
                .map(this::nodeToTagConfig)
                .filter(Objects::nonNull)
                .toList()
        );
    }

    /**
     * Atomic tags with persisted config become basic configurations and complex structure nodes
     * become UDT configurations; anything else yields null.
     */
    private @Nullable TagConfiguration nodeToTagConfig(TagNode node) {
        if (node.getCoreType() == TagObjectType.AtomicTag) {
            BoundPropertySet config = node.getConfigToPersist();
            return config != null ? new BasicTagConfiguration(node.getPath(), config, false) : null;
        }
        else if (node.getCoreType().isComplexTag() && node instanceof StructureNode structureNode) {
            return TagResourceUtil.getUdt(structureNode);
        }

        return null;
    }

    @Override
    public String toString() {
        return "ResourceState[signature=" + configSignature + ", definingCollection='" + definingCollection + "']";
    }

    /**
     * readyForSubmit decides whether processNextQueueItem submits an item; isPending stops
     * requests from merging into items whose operations are built.
     */
    interface ResourceStateBatchItem extends ResourceTagStorageManager.BatchItem {
        boolean readyForSubmit();

        boolean isPending();
    }

    /**
     * Save up everything we need to generate update operations for a resource.
     */
    public class UpdateBatchItem implements ResourceStateBatchItem {

        /**
         * Set once createOps builds at least one operation and never reset.
         */
        private boolean pending = false;
        private final ResourcePath resourcePath;
        /**
         * May be turned on by a merged delete request until the operations are built.
         */
        private boolean deleteFolder;

        /**
         * Holds the number of operations built; each success or failure decrements it, and zero
         * advances the queue.
         */
        public final AtomicInteger responseCounter = new AtomicInteger(0);

        public UpdateBatchItem(ResourcePath resourcePath, boolean deleteFolder) {
            this.resourcePath = resourcePath;
            this.deleteFolder = deleteFolder;
        }

        public void markFolderForDelete() {
            this.deleteFolder = true;
        }

        @Override
        public boolean readyForSubmit() {
            return true;
        }

        @Override
        public boolean isPending() {
            return pending;
        }

        /**
         * Reads the outer state when called, so operations use the signatures current at build
         * time, not at queue time.
         */
        public @Nullable ResourceSignature folderSignature() {
            return ResourceState.this.folderSignature;
        }

        public @Nullable ResourceSignature configSignature() {
            return ResourceState.this.configSignature;
        }

        @Override
        public @NonNull ResourcePath getResourcePath() {
            return resourcePath;
        }

        @Override
        public @NonNull List<ChangeOperation> createOps(@NonNull LoggerEx logger) {
            List<ChangeOperation> ops;

            // Held so signatures, folder and queue cannot change while operations are built.
            synchronized (ResourceState.this) {
                ops = List.of();

                try {

                    if (ResourceState.this.folder != null) {
                        ops = getOps(
                            getFolderConfig(ResourceState.this.folder),
                            ResourceState.this.getTagConfigs(ResourceState.this.folder),
                            folderSignature(),
                            configSignature(),
                            deleteFolder
                        );
                    }
                }
                catch (Exception ex) {
                    logger.error("Failed to create update ops for " + resourcePath, ex);
                }

                if (!ops.isEmpty()) {
                    pending = true;
                }

                // Covers a missing folder, an exception during building and a delete with no known
                // signatures; no callbacks will arrive, so waiting would stall the queue.
                if (ops.isEmpty()) {
                    // we can immediately move onto the next item since this op won't generate any responses
                    processNextQueueItem();
                }

                // Stays zero for empty results, matching the immediate advance above.
                responseCounter.set(ops.size());
            }

            return ops;
        }

        @Override
        public void success(ChangeOperation.@NonNull ResourceChangeOperation op) {
            // Signatures are recorded before counting down, so the next item builds from the
            // updated values.
            onOpSuccess(op);

            if (responseCounter.decrementAndGet() == 0) {
                processNextQueueItem();
            }
        }

        @Override
        public void failed() {
            if (responseCounter.decrementAndGet() == 0) {
                processNextQueueItem();
            }
        }

        /**
         * Returns null when the folder has nothing to persist.
         */
        private TagConfiguration getFolderConfig(FolderNode folder) {
            BoundPropertySet config = folder.getConfigToPersist();
            return (config != null) ? new BasicTagConfiguration(folder.getPath(), config, false) : null;
        }

        /**
         * Example: a delete with only a folder signature yields one delete; a save with no
         * signatures yields a folder create and a config create, and with both signatures at the
         * current path only a config modify.
         */
        private List<ChangeOperation> getOps(
            TagConfiguration folderConfig,
            List<TagConfiguration> configs,
            @Nullable ResourceSignature folderSignature,
            @Nullable ResourceSignature configSignature,
            boolean deleteFolder
        ) {
            var collection = getInheritedDefiningCollection();
            ArrayList<ChangeOperation> ops = new ArrayList<>(2);

            if (deleteFolder) {
                if (folderSignature != null) {
                    ops.add(ChangeOperation.newDeleteOp(updateSignature(folderSignature)));
                }

                if (configSignature != null) {
                    ops.add(ChangeOperation.newDeleteOp(updateSignature(configSignature)));
                }
            }
            else {
                // A folder signature for a different path, as after a move, counts as missing, so
                // the folder is created at the current path.
                if (signatureInvalid(folderSignature, true)) {
                    ops.add(
                        ChangeOperation.newCreateOp(
                            TagConfigResource.createFolderResource(ResourceState.this.path, collection)
                        )
                    );
                }

                Resource resource = TagConfigResource.createResource(
                    ResourceState.this.path,
                    folderConfig,
                    configs,
                    collection
                );

                // For a copy, configSignature() is null, so the config is always created at the
                // new path.
                if (signatureInvalid(configSignature, false)) {
                    ops.add(ChangeOperation.newCreateOp(resource));
                }
                else {
                    ops.add(
                        ChangeOperation.newModifyOp(
                            resource,
                            updateSignature(configSignature)
                        )
                    );
                }
            }

            return ops;
        }

        /**
         * Compares the stored path with the one derived from the current path for the given
         * resource kind.
         */
        private boolean signatureInvalid(ResourceSignature signature, boolean isFolder) {
            return signature == null || !signature.resourceId().getResourcePath()
                .equals(TagConfigResource.createResourcePath(ResourceState.this.path, isFolder));
        }

        @Override
        public String toString() {
            return "UpdateBatchItem[pending=" + pending + ", resourcePath=" + resourcePath + ", deleteFolder=" +
                deleteFolder + "]";
        }
    }

    /**
     * Writes the folder and config at the new path through the inherited update logic, and reports
     * the old resource ids for deletion through the callback.
     */
    public class CopyBatchItem extends UpdateBatchItem {
        private final TagPath newPath;
        private final Consumer<DeleteItem> onReadyForSubmit;
        /**
         * Volatile because the response callbacks read it without any monitor held.
         */
        private volatile boolean hasDeleteItem = false;

        public CopyBatchItem(TagPath newPath, ResourcePath resourcePath, Consumer<DeleteItem> onReadyForSubmit) {
            super(resourcePath, false);
            this.newPath = newPath;
            this.onReadyForSubmit = onReadyForSubmit;
        }

        /**
         * Runs while the signatures still refer to the old path; without a folder signature the
         * callback receives null. Returning false keeps processNextQueueItem from submitting the
         * copy.
         */
        @Override
        public boolean readyForSubmit() {
            synchronized (this) {
                // A move just needs to know what the resource ids need to be deleted, nothing else!
                var deleteItem = (folderSignature != null)
                    ? new DeleteItem(
                        updateSignature(folderSignature),
                        updateSignature(configSignature)
                    )
                    : null;

                hasDeleteItem = deleteItem != null;
                onReadyForSubmit.accept(deleteItem);
            }

            return false;
        }

        @Override
        public @Nullable ResourceSignature configSignature() {
            return null; // we don't want to send a config signature with a move
        }

        @Override
        public void success(ChangeOperation.@NonNull ResourceChangeOperation op) {
            // onOpSuccess then also takes the outer monitor.
            synchronized (this) {
                onOpSuccess(op);
            }

            // Without a delete item nothing else advances the queue past this copy.
            if (responseCounter.decrementAndGet() == 0 && !hasDeleteItem) {
                processNextQueueItem();
            }
        }

        /**
         * With a delete item present, the copy never advances the queue itself.
         */
        @Override
        public void failed() {
            if (responseCounter.decrementAndGet() == 0 && !hasDeleteItem) {
                processNextQueueItem();
            }
        }

        @Override
        public String toString() {
            return "CopyBatchItem[newPath=" + newPath + ", updateItem=" + super.toString() + "]";
        }
    }

    /**
     * Deletes the old folder and config resources by signature after a move; its completion pops
     * the deque head, the copy that does not pop itself when a delete item exists.
     */
    public class DeleteItem implements ResourceStateBatchItem {

        /**
         * Read and written only under the outer monitor.
         */
        private boolean isPending = false;

        public final ResourceSignature folderSignature;
        public final @Nullable ResourceSignature configSignature;

        public final AtomicInteger responseCounter;

        public DeleteItem(ResourceSignature folderSignature, @Nullable ResourceSignature configSignature) {
            this.folderSignature = folderSignature;
            this.configSignature = configSignature;
            // Example: folder and config signatures give a count of 2; folder only gives 1.
            this.responseCounter = new AtomicInteger((configSignature != null) ? 2 : 1);
        }

        /**
         * Goes straight to the given queue without entering the deque.
         */
        public void submit(ResourceTagStorageManager.BatchQueue pendingQueue) {
            pendingQueue.submitItem(this);
        }

        @Override
        public boolean readyForSubmit() {
            return true;
        }

        @Override
        public boolean isPending() {
            synchronized (ResourceState.this) {
                return isPending;
            }
        }

        @Override
        public @NonNull ResourcePath getResourcePath() {
            // The old folder's path, taken from its signature.
            return folderSignature.resourceId().getResourcePath();
        }

        /**
         * Signatures were already rewritten to the inherited collection when the copy made this
         * item.
         */
        @Override
        public @NonNull List<ChangeOperation> createOps(@NonNull LoggerEx logger) {
            synchronized (ResourceState.this) {
                isPending = true;
            }

            ArrayList<ChangeOperation> deleteOps = new ArrayList<>(2);

            deleteOps.add(ChangeOperation.newDeleteOp(folderSignature));

            if (configSignature != null) {
                deleteOps.add(ChangeOperation.newDeleteOp(configSignature));
            }

            return deleteOps;
        }

        /**
         * Records no signatures; the stored state was already set by the copy's own operations.
         */
        @Override
        public void success(ChangeOperation.@NonNull ResourceChangeOperation op) {
            if (responseCounter.decrementAndGet() == 0) {
                processNextQueueItem();
            }
        }

        @Override
        public void failed() {
            if (responseCounter.decrementAndGet() == 0) {
                processNextQueueItem();
            }
        }

        @Override
        public String toString() {
            return "DeleteItem[isPending=" + isPending + ", folderSignature=" + folderSignature + ", " +
                "configSignature=" + configSignature + "]";
        }
    }
}
