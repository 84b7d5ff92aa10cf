/*
 * Defines the BACnet/IP device type. It builds devices from the BACnet settings record linked to
 * the generic device settings, and it names that record's type and foreign key. It also adds one
 * action to each device's configuration row. That action deletes the running device's cached
 * browse manifest and then reports the settings record as updated. All of this work happens inside
 * createPanel, which returns no panel.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import java.io.IOException
import java.nio.file.Files
import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.IModel
import org.apache.wicket.model.Model
import org.slf4j.LoggerFactory

object BacnetIpDeviceType : DeviceType(
        "com.garvozo.BacnetIpDeviceType",
        "bacnet.BacnetIpDeviceType.Name",
        "bacnet.BacnetIpDeviceType.Desc"
) {

    /**
     * Looks up the BACnet settings record for this generic settings record and hands it to the new
     * device as its config.
     */
    override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
        val bacnetSettings: BacnetIpRemoteDeviceSettings = findProfileSettingsRecord(
                context.gatewayContext,
                settings
        )
        return BacnetIpDevice(context, bacnetSettings)
    }

    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? {
        return BacnetIpRemoteDeviceSettings.META
    }

    /**
     * The foreign key ties each BACnet settings record to its generic device settings record.
     */
    override fun getSettingsRecordForeignKey(): ReferenceField<*>? {
        return BacnetIpRemoteDeviceSettings.DEVICE_SETTINGS
    }

    override fun addRecordInstanceActions(
            view: RepeatingView,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            mainRecord: PersistentRecord,
            subRecord: PersistentRecord
    ) {
        // Casts mainRecord to DeviceSettingsRecord, so any other record type throws
        // ClassCastException here.
        view.add(InvalidateBrowseCacheAction(
                view.newChildId(),
                configPage,
                parentPanel,
                mainRecord as DeviceSettingsRecord
        ))
    }

    private class InvalidateBrowseCacheAction(
            id: String,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            private val deviceSettings: DeviceSettingsRecord
    ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(
            id,
            configPage,
            parentPanel,
            deviceSettings
    ) {
        private val logger = LoggerFactory.getLogger("com.garvozo.ignition.drivers.bacnet.InvalidateBrowseCacheAction")

        override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
            // The lookup uses the record name, which is the same key a started device registers
            // under. A device that is not running gives null, so no file is deleted and the log
            // message shows null.
            val device = BacnetIpDevice.INSTANCES[record.name]
            val deviceManifestFile = device?.deviceFolderPath?.resolve("deviceManifest.json")

            try {
                // Files.delete throws an IOException when the manifest is absent, and that case
                // ends up in the warn branch.
                deviceManifestFile?.let { Files.delete(it) }

                logger.info("Invalidated browse cache: $deviceManifestFile")
            } catch (e: IOException) {
                logger.warn("Failed to invalidate browse cache: $deviceManifestFile", e)
            }

            // This also runs when deletion failed or no device was found, so the update notice is
            // sent either way.
            OpcUaModule.context.persistenceInterface.notifyRecordUpdated(record)

            // The action does its work as a side effect and supplies no panel.
            return null
        }

        override fun getLabel(): IModel<*> {
            return Model.of("invalidate browse")
        }

        override fun getCssClass(): String {
            return ""
        }
    }
}
