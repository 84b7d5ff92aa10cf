/*
 * Rebuilds report point nodes via the listener, then takes the device's subscribed data items by
 * context name, keeps those the address space filter accepts on creation, and hands them to
 * onDataItemsCreated as one list.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope

internal class RebuildReportPointsTask(
    private val listener: ReportAddressSpace.ConnectionStatusListener,
    private val space: ReportAddressSpace
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        listener.buildPointNodes()
        with(space) {
            device.context.subscriptionModel.getDataItems(device.context.name)
                .filter {
                    filter.filterOnCreateDataItem(
                        device.context.server,
                        it.readValueId
                    )
                }
                .let(this::onDataItemsCreated)
        }
    }
}
