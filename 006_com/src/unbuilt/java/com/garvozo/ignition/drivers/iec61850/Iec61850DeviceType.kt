/*
 * Registers the IEC 61850 driver with the gateway's device framework under a fixed type id and
 * localized name and description keys. When the gateway calls createDevice with a device's
 * settings record, the driver's own settings record is located through the record meta and foreign
 * key that this type returns, then handed to Iec61850Device. In the configuration UI it keeps the
 * base record actions and, for rows that have a driver sub-record, adds an "scd" action that opens
 * Iec61850ConfigPanel.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.drivers.iec61850.web.Iec61850ConfigPanel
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

object Iec61850DeviceType : DeviceType(
    "com.garvozo.Iec61850DeviceType",
    "Iec61850.Iec61850DeviceType.Name",
    "Iec61850.Iec61850DeviceType.Desc"
) {
    /**
     * The cast assumes findProfileSettingsRecord returns a record of the type named by
     * getSettingsRecordType; a record of another type, or null, throws here.
     */
    override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
        val profileSettings = findProfileSettingsRecord(
            context.gatewayContext, settings
        ) as Iec61850DeviceSettings
        return Iec61850Device(context, profileSettings)
    }

    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? = Iec61850DeviceSettings.META

    override fun getSettingsRecordForeignKey(): ReferenceField<*>? = Iec61850DeviceSettings.DEVICE_SETTINGS


    /**
     * Record action labelled "scd" with the "config" CSS class; choosing it opens an
     * Iec61850ConfigPanel for the device settings record it was built with.
     */
    class ConfigureTagsInstanceAction(id: String, configPage: IConfigPage?, parentPanel: ConfigPanel?, record: DeviceSettingsRecord) :
        AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
        override fun getLabel(): IModel<*> {
            return Model.of("scd")
        }

        override fun getCssClass(): String {
            return "config"
        }

        override fun createPanel(record: DeviceSettingsRecord?): ConfigPanel {
            return Iec61850ConfigPanel(id, configPage, parentPanel, record)
        }
    }

    override fun addRecordInstanceActions(
        view: RepeatingView?, configPage: IConfigPage?, parentPanel: ConfigPanel?,
        mainRecord: PersistentRecord?, subRecord: PersistentRecord?
    ) {
        super.addRecordInstanceActions(view, configPage, parentPanel, mainRecord, subRecord)
        // The action is added only when both a sub-record and a view are present; mainRecord is
        // then cast to DeviceSettingsRecord, and that cast throws for any other type or for null.
        if (subRecord != null && view != null) {
            view.add(
                ConfigureTagsInstanceAction(view.newChildId(), configPage, parentPanel, mainRecord as DeviceSettingsRecord)
            )
        }

    }

}
