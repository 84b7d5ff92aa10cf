package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

/**
 * Storage manager that persists nothing: each lifecycle, batch, save, move, delete and load call
 * returns without effect. Node ids come from the string factory. It backs
 * ProviderTagStorageManager.NO_OP.
 */
public final class NoOpStorageManager implements ProviderTagStorageManager {
    @Override public void startup() {}
    @Override public void shutdown() {}
    @Override public NodeId.NodeIdFactory getNodeIdFactory() { return NodeId.STRING_FACTORY; }
    @Override public void pauseBatchContext(long timeout) {}
    @Override public void resumeBatchContext() {}
    @Override public void save(TagNode ns) {}
    @Override public void move(TagPath path, TagNode movedNode) {}
    @Override public void delete(TagNode ns, FolderResources state, DeletionDescriptor.Scope scope) {}
    @Override public void loadAllTags() { /* no-op */ }
}
