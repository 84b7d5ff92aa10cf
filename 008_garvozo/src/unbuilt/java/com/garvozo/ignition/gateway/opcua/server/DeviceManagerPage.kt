/*
 * Builds the gateway configuration page that lists device settings records, getting its records
 * from the OPC UA module's extension point manager and the records' metadata, under the
 * "opcua"/"devices" menu entry. A calculated status column looks up each record's live device in
 * the server's device manager by name. Whether record actions appear depends on the platform
 * edition and the current device count.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.model.ExtensionPointManager
import com.garvozo.ignition.gateway.opcua.i18n
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage
import com.garvozo.ignition.gateway.web.components.RecordActionTable.ICalculatedField
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.commons.lang3.tuple.Pair
import org.apache.wicket.markup.repeater.RepeatingView

class DeviceManagerPage(configPage: IConfigPage) : ExtensionPointPage<DeviceSettingsRecord>(configPage) {

    override fun getMenuLocation(): Pair<String, String> {
        return Pair.of("opcua", "devices")
    }

    override fun getCalculatedFields(): List<ICalculatedField<DeviceSettingsRecord>> {
        return Lists.newArrayList(StatusField())
    }

    override fun getInstanceActionMaxRowCount(): Int {
        return 5
    }

    override fun getExtensionPointManager(): ExtensionPointManager {
        return OpcUaModule.getExtensionManager()
    }

    override fun getRecordMeta(): RecordMeta<DeviceSettingsRecord> {
        return DeviceSettingsRecord.META
    }

    override fun addRecordActions(view: RepeatingView?) {
        // Edge only offers record actions while below the device limit.
        if (PlatformEdition.isEdge()) {
            val numDevices = OpcUaModule.getServer().deviceManager.getDevices().size
            // The count is of devices the server's device manager holds now, not of saved records;
            // for example, with a limit of 10 and 10 devices, no actions are added.
            if (numDevices < OpcUaModule.getDeviceLimit()) {
                super.addRecordActions(view)
            }
        } else {
            super.addRecordActions(view)
        }
    }

    private class StatusField() : ICalculatedField<DeviceSettingsRecord> {
        override fun getHeaderKey(): String {
            return "opcua.config.DeviceStatusField.Header"
        }

        /**
         * Disabled records return the localized "Disabled" with no device lookup. An enabled
         * record whose name has no device yet, or whose device has a null status, shows "N/A".
         */
        override fun getFieldvalue(record: DeviceSettingsRecord): Any {
            if (record.enabled) {
                val device = OpcUaModule.getServer().deviceManager.getDevice(record.name)
                return device?.status ?: "N/A"
            } else {
                return i18n("Disabled")
            }
        }
    }
}
