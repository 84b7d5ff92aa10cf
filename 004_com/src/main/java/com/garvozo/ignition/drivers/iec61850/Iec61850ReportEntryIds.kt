/*
 * Stores a report entry id together with the device settings id and report id it belongs to, as a
 * persistent record. Its three properties hold no values themselves; each getter and setter reads
 * or writes a typed field declared in the companion.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.StringField

class Iec61850ReportEntryIds : PersistentRecord() {
    override fun getMeta() = META

    var deviceSettingsId: Long
        get() = getLong(DEVICE_SETTINGS_ID)
        set(value) = setLong(DEVICE_SETTINGS_ID, value)

    var reportId: String
        get() = getString(REPORT_ID)
        set(value) = setString(REPORT_ID, value)

    var reportEntryId: String
        get() = getString(REPORT_ENTRY_ID)
        set(value) = setString(REPORT_ENTRY_ID, value)

    companion object {
        // META names the record type, and each field below is bound to it, so META must be
        // initialized before them, which declaration order ensures.
        @JvmField
        val META = RecordMeta(
            Iec61850ReportEntryIds::class.java,
            "Iec61850ReportEntryIds"
        )

        @JvmField
        val DEVICE_SETTINGS_ID = LongField(META, "DeviceSettingsId")

        @JvmField
        val REPORT_ID = StringField(META, "ReportId")

        @JvmField
        val REPORT_ENTRY_ID = StringField(META, "ReportEntryId")
    }
}
