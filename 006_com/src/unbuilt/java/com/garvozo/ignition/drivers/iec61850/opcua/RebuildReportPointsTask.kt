/*
 * Rebuilds the report point nodes through the listener. It then collects the device's subscribed
 * data items and keeps those the filter accepts for the device's server and the item's
 * readValueId. These go to onDataItemsCreated.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope

/**
 * Rebuilds the report point nodes, then passes the subscribed data items accepted by the filter
 * to onDataItemsCreated.
 */
internal class RebuildReportPointsTask(
    private val listener: ReportAddressSpace.ConnectionStatusListener,
    private val reportAddressSpace: ReportAddressSpace,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Runs first, so the point nodes exist before the filtered items are handed on.
        listener.buildPointNodes()

        val items = reportAddressSpace.device.context.subscriptionModel
            .getDataItems(reportAddressSpace.device.context.name)
            .filter { dataItem ->
                reportAddressSpace.filter.filterOnCreateDataItem(
                    reportAddressSpace.device.context.server,
                    dataItem.readValueId
                )
            }

        reportAddressSpace.onDataItemsCreated(items)
    }
}
