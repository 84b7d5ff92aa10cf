/*
 * Defines the persistent record holding one IEC 61850 device's connection, naming, authentication
 * and OSI addressing settings. The companion object builds a single RecordMeta and creates each
 * column field against it, and each instance property reads or writes its column through
 * PersistentRecord's typed getters and setters. The primary key DeviceSettingsId also backs the
 * DeviceSettings reference, so a row is linked to a DeviceSettingsRecord by sharing its id.
 * Defaults set when the fields are built fill columns that are not given values.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import fenmevik.dataset.SFieldFlags

class Iec61850DeviceSettings : PersistentRecord() {
    /**
     * Every instance returns the same companion META, so all rows share one table definition and
     * field set.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    /**
     * This primary key doubles as the foreign key for DEVICE_SETTINGS, so setting it picks which
     * DeviceSettingsRecord the row belongs to.
     */
    var deviceSettingsId: Long
        get() = getLong(DEVICE_SETTINGS_ID)
        set(value) { setLong(DEVICE_SETTINGS_ID, value) }

    var hostname: String
        get() = getString(HOSTNAME)
        set(value) { setString(HOSTNAME, value) }

    var port: Int
        get() = getInt(PORT)
        set(value) { setInt(PORT, value) }

    var requestTimeout: Int
        get() = getInt(REQUEST_TIMEOUT)
        set(value) { setInt(REQUEST_TIMEOUT, value) }

    var useScdFile: Boolean
        get() = getBoolean(USE_SCD_FILE)
        set(value) { setBoolean(USE_SCD_FILE, value) }

    var useConfiguredHostname: Boolean
        get() = getBoolean(USE_CONFIGURED_HOSTNAME)
        set(value) { setBoolean(USE_CONFIGURED_HOSTNAME, value) }

    var useConfiguredOsiParams: Boolean
        get() = getBoolean(USE_CONFIGURED_OSI_PARAMS)
        set(value) { setBoolean(USE_CONFIGURED_OSI_PARAMS, value) }

    /**
     * Nullable optional columns are turned into "" by the elvis fallback, so callers never see
     * null; an unset name and an empty one read the same.
     */
    var iedName: String
        get() = getString(IED_NAME) ?: ""
        set(value) { setString(IED_NAME, value) }

    var accessPointName: String
        get() = getString(ACCESS_POINT_NAME) ?: ""
        set(value) { setString(ACCESS_POINT_NAME, value) }

    var authenticationEnabled: Boolean
        get() = getBoolean(AUTHENTICATION_ENABLED)
        set(value) { setBoolean(AUTHENTICATION_ENABLED, value) }

    /**
     * Read and written through an EncodedStringField rather than a plain StringField; as with the
     * other optional strings, an unset value reads as "".
     */
    var authenticationPassword: String
        get() = getString(AUTHENTICATION_PASSWORD) ?: ""
        set(value) { setString(AUTHENTICATION_PASSWORD, value) }

    var clientAeQualifier: Int
        get() = getInt(CLIENT_AE_QUALIFIER)
        set(value) { setInt(CLIENT_AE_QUALIFIER, value) }

    var clientApTitle: String
        get() = getString(CLIENT_AP_TITLE) ?: ""
        set(value) { setString(CLIENT_AP_TITLE, value) }

    var clientPSel: String
        get() = getString(CLIENT_PSEL) ?: ""
        set(value) { setString(CLIENT_PSEL, value) }

    var clientSSel: String
        get() = getString(CLIENT_SSEL) ?: ""
        set(value) { setString(CLIENT_SSEL, value) }

    var clientTSel: String
        get() = getString(CLIENT_TSEL) ?: ""
        set(value) { setString(CLIENT_TSEL, value) }

    /**
     * Server-side OSI parameters mirror the client-side ones above, and both sets get identical
     * defaults.
     */
    var serverAeQualifier: Int
        get() = getInt(SERVER_AE_QUALIFIER)
        set(value) { setInt(SERVER_AE_QUALIFIER, value) }

    var serverApTitle: String
        get() = getString(SERVER_AP_TITLE) ?: ""
        set(value) { setString(SERVER_AP_TITLE, value) }

    var serverPSel: String
        get() = getString(SERVER_PSEL) ?: ""
        set(value) { setString(SERVER_PSEL, value) }

    var serverSSel: String
        get() = getString(SERVER_SSEL) ?: ""
        set(value) { setString(SERVER_SSEL, value) }

    var serverTSel: String
        get() = getString(SERVER_TSEL) ?: ""
        set(value) { setString(SERVER_TSEL, value) }

    var useReportTimestamp: Boolean
        get() = getBoolean(USE_REPORT_TIMESTAMP)
        set(value) { setBoolean(USE_REPORT_TIMESTAMP, value) }

    companion object {
        /**
         * META must stay first in the companion, because companion properties initialize top to
         * bottom and every field below passes META to its constructor.
         */
        @JvmField
        val META = RecordMeta(
            Iec61850DeviceSettings::class.java, "Iec61850DeviceSettings"
        )

        @JvmField
        val DEVICE_SETTINGS_ID: LongField = LongField(
            META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY
        )

        // DeviceSettings relationship
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID)

        @JvmField
        val HOSTNAME: StringField = StringField(
            META, "Hostname", SFieldFlags.SMANDATORY
        )

        /**
         * apply returns the IntField itself whatever setDefault returns, so PORT gets the field
         * with its default of 102 attached.
         */
        @JvmField
        val PORT: IntField = IntField(
            META, "Port", SFieldFlags.SMANDATORY
        ).apply { setDefault(102) }

        /**
         * Defaults to 2000; no unit is stated here.
         */
        @JvmField
        val REQUEST_TIMEOUT: IntField = IntField(
            META, "RequestTimeout", SFieldFlags.SMANDATORY
        ).apply { setDefault(2000) }

        /**
         * Flags without SMANDATORY are optional, but their false default means a new row still
         * reads false rather than needing a value.
         */
        @JvmField
        val USE_SCD_FILE: BooleanField = BooleanField(
            META, "UseScdFile"
        ).apply { setDefault(false) }

        @JvmField
        val USE_CONFIGURED_HOSTNAME: BooleanField = BooleanField(
            META, "UseConfiguredHostname"
        ).apply { setDefault(false) }

        @JvmField
        val USE_CONFIGURED_OSI_PARAMS: BooleanField = BooleanField(
            META, "UseConfiguredOsiParams"
        ).apply { setDefault(false) }

        @JvmField
        val IED_NAME: StringField = StringField(
            META, "IedName"
        )

        @JvmField
        val ACCESS_POINT_NAME: StringField = StringField(
            META, "AccessPointName"
        )

        @JvmField
        val AUTHENTICATION_ENABLED: BooleanField = BooleanField(
            META, "AuthenticationEnabled"
        ).apply { setDefault(false) }

        @JvmField
        val AUTHENTICATION_PASSWORD: EncodedStringField = EncodedStringField(
            META, "AuthenticationPassword"
        )

        /**
         * Unlike the apply form above, the field here is the return value of setDefault, so this
         * compiles only because setDefault returns something assignable to IntField; the default
         * qualifier is 12.
         */
        @JvmField
        val CLIENT_AE_QUALIFIER: IntField = IntField(
            META, "ClientAeQualifier", SFieldFlags.SMANDATORY
        ).setDefault(12)

        /**
         * The default is stored as one comma-separated string, not as separate numbers.
         */
        @JvmField
        val CLIENT_AP_TITLE: StringField = StringField(
            META, "ClientApTitle", SFieldFlags.SMANDATORY
        ).setDefault("1, 1, 1, 999, 1")

        @JvmField
        val CLIENT_PSEL: StringField = StringField(
            META, "ClientPSel", SFieldFlags.SMANDATORY
        ).setDefault("00000001")

        @JvmField
        val CLIENT_SSEL: StringField = StringField(
            META, "ClientSSel", SFieldFlags.SMANDATORY
        ).setDefault("0001")

        /**
         * The transport selector lacks SMANDATORY while the presentation and session selectors
         * have it, so it may be left unset even though it defaults to "0001".
         */
        @JvmField
        val CLIENT_TSEL: StringField = StringField(
            META, "ClientTSel"
        ).setDefault("0001")

        @JvmField
        val SERVER_AE_QUALIFIER: IntField = IntField(
            META, "ServerAeQualifier", SFieldFlags.SMANDATORY
        ).setDefault(12)

        @JvmField
        val SERVER_AP_TITLE: StringField = StringField(
            META, "ServerApTitle", SFieldFlags.SMANDATORY
        ).setDefault("1, 1, 1, 999, 1")

        @JvmField
        val SERVER_PSEL: StringField = StringField(
            META, "ServerPSel", SFieldFlags.SMANDATORY
        ).setDefault("00000001")

        @JvmField
        val SERVER_SSEL: StringField = StringField(
            META, "ServerSSel", SFieldFlags.SMANDATORY
        ).setDefault("0001")

        @JvmField
        val SERVER_TSEL: StringField = StringField(
            META, "ServerTSel"
        ).setDefault("0001")

        val USE_REPORT_TIMESTAMP: BooleanField = BooleanField(
            META, "UseReportTimestamp", SFieldFlags.SMANDATORY
        ).setDefault(false)
    }
}
