package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

/**
 * Basic persistence operations for tag nodes.
 */
public interface TagStorageManager {

    /** Per-thread flag, false unless set by the current thread. */
    ThreadLocal<Boolean> RESOURCE_SYNC = ThreadLocal.withInitial(() -> false);

    /**
     * Default false. Indicates if a StorageManager is going to guarantee the ordering of onInitialLoad so parents are loaded before children.
     */
    default boolean guaranteeLoadOrder() { return false; }

    NodeId.NodeIdFactory getNodeIdFactory();

    void save(TagNode ns);

    void move(TagPath path, TagNode movedNode);

    void delete(TagNode ns, FolderResources state, DeletionDescriptor.Scope scope);
}
