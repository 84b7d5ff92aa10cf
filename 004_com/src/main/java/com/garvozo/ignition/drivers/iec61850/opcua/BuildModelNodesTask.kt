/*
 * A suspendable task that builds the model nodes, then takes the device context's data items from
 * the subscription model, keeps those the space's filter accepts on creation, and hands them to
 * the space.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope

internal class BuildModelNodesTask(
    val builder: ModelAddressSpace.ModelNodeBuilder,
    val space: ModelAddressSpace,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        builder.buildModelNodes()

        val dataItems =
            space.device.context.subscriptionModel
                .getDataItems(space.device.context.name)
                .filter {
                    space.filter.filterOnCreateDataItem(space.device.context.server, it.readValueId)
                }

        space.onDataItemsCreated(dataItems)
    }
}
