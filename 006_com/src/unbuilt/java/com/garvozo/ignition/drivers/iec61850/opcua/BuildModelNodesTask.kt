/*
 * Builds the model nodes for the space, then passes the device's data items that pass the space's
 * create filter to onDataItemsCreated. Fetching and filtering happen only after buildModelNodes
 * returns.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope

internal class BuildModelNodesTask(
    private val builder: ModelAddressSpace.ModelNodeBuilder,
    private val space: ModelAddressSpace
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        builder.buildModelNodes()

        // An item is kept only if the filter accepts its readValueId for the device's server.
        val dataItems = space.device.context.subscriptionModel
            .getDataItems(space.device.context.name)
            .filter { space.filter.filterOnCreateDataItem(space.device.context.server, it.readValueId) }

        space.onDataItemsCreated(dataItems)
    }
}
