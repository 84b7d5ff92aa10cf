/*
 * Batch queue that passes each submitted item directly to the manager's addFromPendingQueue,
 * without buffering it.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

private class PendingQueueForwarder(
    private val manager: ResourceTagStorageManager
) : ResourceTagStorageManager.BatchQueue {
    override fun submitItem(item: ResourceTagStorageManager.BatchItem) {
        manager.addFromPendingQueue(item)
    }
}
