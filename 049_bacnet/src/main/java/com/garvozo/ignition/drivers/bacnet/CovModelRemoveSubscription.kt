package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.sdk.server.items.DataItem

/**
 * block that can be executed on the context of [BacnetIpAddressSpace.CovModel.messageChannel]
 */
internal class CovModelRemoveSubscription(
    private val owner: BacnetIpAddressSpace.CovModel,
    private val objectId: ObjectIdentifier,
    private val space: BacnetIpAddressSpace
) : suspend () -> Unit {
    /**
     * Reverts one object id from COV to polling: drops listeners, the renewal job and the
     * subscribed count, then hands its data items to the polling model.
     */
    override suspend fun invoke() {
        // unregister the COV listeners for this object id
        owner.covListeners.keySet().removeIf {
            it.objectId == objectId
        }

        // forget the renewal job for this object id
        owner.renewalJobs.remove(objectId)

        // now we're unsubscribed
        owner.subscribedIds.setCount(objectId, 0)

        // update the polling model with the data items
        val sampledDataItems = owner.sampledDataItems.keys.filter { dataItem: DataItem ->
            val covKey = space.nodeManager.get(dataItem.readValueId.nodeId)?.let {
                // Nodes without a CovKey attribute give null, which never matches objectId.
                attributeTable.get(it, KEY_COV_KEY) as? BacnetIpAddressSpace.CovKey
            }
            covKey?.objectId == objectId
        }
        sampledDataItems.forEach { dataItem ->
            owner.sampledDataItems.remove(dataItem)?.shutdown()
        }
        // The same items just shut down here are re-created under polling; an empty list is passed
        // through as is.
        space.pollingModel.onDataItemsCreated(sampledDataItems)
    }
}
