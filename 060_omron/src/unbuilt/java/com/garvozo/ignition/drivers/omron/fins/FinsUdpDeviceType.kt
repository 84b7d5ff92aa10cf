/*
 * Defines the FINS UDP device type: it builds devices from stored settings, names the profile
 * settings record and how it links back to the device record, and adds an "addresses" action to
 * configuration pages. createDevice finds the profile settings record through the gateway context
 * and passes it, with the device context, to FinsUdpDevice. The record type and foreign key
 * returned below tell the host which record holds the profile settings and which field joins it to
 * the device settings.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.settings.FinsUdpDeviceSettings
import com.garvozo.ignition.drivers.omron.fins.web.FinsAddressConfigPanel
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.IModel
import org.apache.wicket.model.Model

object FinsUdpDeviceType : DeviceType(
    "com.garvozo.FinsUdpDeviceType",
    "fins.FinsUdpDeviceType.Name",
    "fins.FinsUdpDeviceType.Desc"
) {

    /**
     * Row action labelled "addresses" that opens FinsAddressConfigPanel for the chosen device
     * settings record, using the same id, page and parent panel.
     */
    class ConfigureTagsInstanceAction(
        id: String,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?,
        record: DeviceSettingsRecord
    ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
        override fun getLabel(): IModel<*> {
            return Model.of("addresses")
        }

        override fun getCssClass(): String {
            return "config"
        }

        override fun createPanel(record: DeviceSettingsRecord?): ConfigPanel {
            return FinsAddressConfigPanel(id, configPage, parentPanel, record)
        }
    }

    override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
        // The profile record is looked up through the device settings record, so the device is
        // built from the profile settings, not the generic record.
        val profileSettings: FinsUdpDeviceSettings =
            findProfileSettingsRecord(context.gatewayContext, settings)

        return FinsUdpDevice(context, profileSettings)
    }

    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord> {
        return FinsUdpDeviceSettings.META
    }

    /**
     * DEVICE_SETTINGS is the field in the profile record that points to its DeviceSettingsRecord.
     */
    override fun getSettingsRecordForeignKey(): ReferenceField<*> {
        return FinsUdpDeviceSettings.DEVICE_SETTINGS
    }

    override fun addRecordInstanceActions(
        view: RepeatingView?,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?,
        mainRecord: PersistentRecord?,
        subRecord: PersistentRecord?
    ) {
        // The base actions come first, and the address action is appended after them.
        super.addRecordInstanceActions(view, configPage, parentPanel, mainRecord, subRecord)
        // The address action is added only when a subRecord exists. If view is null, nothing is
        // added.
        if (subRecord == null) return
        view?.add(
            ConfigureTagsInstanceAction(
                view.newChildId(),
                configPage,
                parentPanel,
                mainRecord as DeviceSettingsRecord
            )
        )
    }

}
