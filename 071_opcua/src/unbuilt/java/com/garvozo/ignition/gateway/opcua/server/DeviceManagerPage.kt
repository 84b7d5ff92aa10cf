/*
 * Defines the gateway configuration page that lists device settings records through the
 * extension-point page framework, under the opcua/devices menu entry. It adds one computed Status
 * column. On edge platform editions it hides the record actions once the server's device count
 * reaches the module's device limit.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.model.ExtensionPointManager
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.i18n
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage
import com.garvozo.ignition.gateway.web.components.RecordActionTable
import com.garvozo.ignition.gateway.web.pages.IConfigPage

import org.apache.commons.lang3.tuple.Pair
import org.apache.wicket.markup.repeater.RepeatingView

class DeviceManagerPage(configPage: IConfigPage) : ExtensionPointPage<DeviceSettingsRecord>(configPage) {

    override fun getMenuLocation(): Pair<String, String> = Pair.of("opcua", "devices")

    override fun getCalculatedFields(): List<RecordActionTable.ICalculatedField<DeviceSettingsRecord>>? {
        val fields: ArrayList<RecordActionTable.ICalculatedField<DeviceSettingsRecord>> = Lists.newArrayList()
        fields.add(StatusField())
        return fields
    }

    private class StatusField : RecordActionTable.ICalculatedField<DeviceSettingsRecord> {
        override fun getHeaderKey(): String = "opcua.config.DeviceStatusField.Header"

        /**
         * Disabled records show the localized "Disabled" text. Enabled ones look up the running
         * device by record name and show its status, or "N/A" when no device by that name exists
         * or it has no status.
         */
        override fun getFieldvalue(deviceSettingsRecord: DeviceSettingsRecord): Any {
            return if (deviceSettingsRecord.enabled) {
                val device = OpcUaModule.server.deviceManager.getDevice(deviceSettingsRecord.name)
                if (device != null) {
                    device.status ?: "N/A"
                } else "N/A"
            } else {
                i18n("Disabled")
            }
        }
    }

    override fun getInstanceActionMaxRowCount(): Int = 5

    override fun getExtensionPointManager(): ExtensionPointManager {
        return OpcUaModule.extensionManager
    }

    override fun getRecordMeta(): RecordMeta<DeviceSettingsRecord> {
        return DeviceSettingsRecord.META
    }

    override fun addRecordActions(view: RepeatingView?) {
        if (PlatformEdition.isEdge()) {
            // For example, with a limit of 3 and 3 devices, 3 < 3 is false, so no actions are
            // added; with 2 devices they are.
            if (OpcUaModule.server.deviceManager.devices.size < OpcUaModule.deviceLimit) {
                super.addRecordActions(view)
            }
        } else {
            super.addRecordActions(view)
        }
    }
}
