/*
 * Extension point type that turns a DeviceSettingsRecord into a running Device through
 * createDevice. Subclasses must supply that factory together with the settings record metadata and
 * the foreign key that links it. Types sort among other extension point types by their localized
 * display names.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.model.BaseExtensionPointType
import com.garvozo.ignition.gateway.model.ExtensionPointType

/**
 * Abstraction of a supported Device type.
 *
 * Creates [Device] instances from their [DeviceSettingsRecord].
 */
abstract class DeviceType(typeId: String, nameKey: String, descriptionKey: String) : BaseExtensionPointType(
    typeId, nameKey, descriptionKey) {

    abstract fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device

    abstract override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>?

    abstract override fun getSettingsRecordForeignKey(): ReferenceField<*>?

    override fun compareTo(other: ExtensionPointType): Int {
        // A name with no bundle entry becomes an empty string, so such a type sorts before every
        // named type.
        val thisName = BundleUtil.get().getString(name).orEmpty()
        val otherName = BundleUtil.get().getString(other.name).orEmpty()

        return thisName.compareTo(otherName)
    }
}
