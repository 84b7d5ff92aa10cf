/*
 * Registers the TCP FINS device type with the gateway under a fixed type id and localized name and
 * description keys. createDevice turns a stored DeviceSettingsRecord into a FinsTcpDevice, using
 * the profile record that findProfileSettingsRecord looks up. The settings record type and foreign
 * key tie FinsTcpDeviceSettings to the generic device settings. In the config UI, an addresses
 * action opens FinsAddressConfigPanel for a device.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.drivers.omron.fins.settings.FinsTcpDeviceSettings
import com.garvozo.ignition.drivers.omron.fins.web.FinsAddressConfigPanel
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.Model

object FinsTcpDeviceType : DeviceType(
    "com.garvozo.FinsTcpDeviceType",
    "fins.FinsTcpDeviceType.Name",
    "fins.FinsTcpDeviceType.Desc",
) {
    override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device =
        FinsTcpDevice(
            context,
            findProfileSettingsRecord(context.gatewayContext, settings),
        )

    override fun getSettingsRecordType() = FinsTcpDeviceSettings.META

    override fun getSettingsRecordForeignKey() = FinsTcpDeviceSettings.DEVICE_SETTINGS

    override fun addRecordInstanceActions(
        view: RepeatingView?,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?,
        mainRecord: PersistentRecord?,
        subRecord: PersistentRecord?,
    ) {
        super.addRecordInstanceActions(view, configPage, parentPanel, mainRecord, subRecord)
        // The addresses action is added only when a sub-record exists, and only after the base
        // actions from super. mainRecord must be a DeviceSettingsRecord or the cast throws, and a
        // null view adds nothing.
        if (subRecord != null) {
            view?.add(
                ConfigureTagsInstanceAction(view.newChildId(), configPage, parentPanel, mainRecord as DeviceSettingsRecord),
            )
        }
    }

    class ConfigureTagsInstanceAction(
        id: String,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?,
        record: DeviceSettingsRecord,
    ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
        override fun getLabel() = Model.of("addresses")

        override fun getCssClass() = "config"

        /**
         * The panel reuses this action's component id and receives the record as passed, which may
         * be null.
         */
        override fun createPanel(record: DeviceSettingsRecord?): ConfigPanel =
            FinsAddressConfigPanel(
                id,
                configPage,
                parentPanel,
                record,
            )
    }
}
