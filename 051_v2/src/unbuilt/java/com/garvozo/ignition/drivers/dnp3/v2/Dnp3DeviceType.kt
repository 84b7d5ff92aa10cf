/*
 * Describes the DNP3 device type to the gateway: a type id with name and description bundle keys,
 * a factory that builds a Dnp3Device, and the persistence metadata that links its settings table
 * to the generic device settings.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType

object Dnp3DeviceType : DeviceType(
    "com.garvozo.Dnp3DeviceType",
    "Dnp3Device.Dnp3DeviceType.Name",
    "Dnp3Device.Dnp3DeviceType.Desc"
) {
    /**
     * Looks up the profile-specific record for these generic settings and casts it to
     * Dnp3DeviceSettings; a null or differently typed record makes the cast throw.
     */
    override fun createDevice(
        context: DeviceContext,
        settings: DeviceSettingsRecord
    ): Device = Dnp3Device(
        context,
        settings.name,
        findProfileSettingsRecord(context.gatewayContext, settings) as Dnp3DeviceSettings
    )

    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord> {
        return Dnp3DeviceSettings.META
    }

    /**
     * The reference field that ties each Dnp3DeviceSettings row to its DeviceSettingsRecord.
     */
    override fun getSettingsRecordForeignKey(): ReferenceField<*> {
        return Dnp3DeviceSettings.DEVICE_SETTINGS
    }
}
