/*
 * Deletes the Iec61850ReportEntryIds rows tied to a device-settings id whenever recordDeleted
 * receives that id as a key, using a parameterized local database update.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.models.KeyValue

class DeviceReportEntryIdsCleaner internal constructor(
    private val context: GatewayContext,
) : RecordListenerAdapter<DeviceSettingsRecord>() {
    override fun recordDeleted(key: KeyValue?) {
        // A null key, or one whose asLong is null, skips the delete entirely.
        key?.asLong?.let {
            context.localDBInterface.runPrepUpdate("DELETE FROM Iec61850ReportEntryIds WHERE DeviceSettingsId=?", it)
        }
    }
}
