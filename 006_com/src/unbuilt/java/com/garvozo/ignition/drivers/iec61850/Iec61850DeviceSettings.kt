/*
 * Defines the persisted settings record for one IEC 61850 device connection, stored through the
 * gateway's local persistence layer. Each Kotlin property reads and writes its value through the
 * inherited typed getters and setters, keyed by a field descriptor declared in the companion
 * object. The companion builds the shared RecordMeta first, then the fields with their defaults
 * and validators, then the display categories that group those fields. Companion properties
 * initialize in declaration order, so META must come before every field and each field before any
 * category that includes it.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmField

import org.apache.wicket.validation.validator.RangeValidator

import fenmevik.dataset.SFieldFlags.SMANDATORY
import fenmevik.dataset.SFieldFlags.SPRIMARY_KEY

class Iec61850DeviceSettings : PersistentRecord() {

    /**
     * Primary key of this record; the DEVICE_SETTINGS reference field uses the same column to link
     * this row to its DeviceSettingsRecord.
     */
    var deviceSettingsId: Long
        get() = getLong(DEVICE_SETTINGS_ID)
        set(value) {setLong(DEVICE_SETTINGS_ID, value)}

    var hostname: String
        get() = getString(HOSTNAME)
        set(value) {setString(HOSTNAME, value)}

    var port: Int
        get() = getInt(PORT)
        set(value) {setInt(PORT, value)}

    var requestTimeout: Int
        get() = getInt(REQUEST_TIMEOUT)
        set(value) {setInt(REQUEST_TIMEOUT, value)}

    var useScdFile: Boolean
        get() = getBoolean(USE_SCD_FILE)
        set(value) {setBoolean(USE_SCD_FILE, value)}

    var useConfiguredHostname: Boolean
        get() = getBoolean(USE_CONFIGURED_HOSTNAME)
        set(value) {setBoolean(USE_CONFIGURED_HOSTNAME, value)}

    var useConfiguredOsiParams: Boolean
        get() = getBoolean(USE_CONFIGURED_OSI_PARAMS)
        set(value) {setBoolean(USE_CONFIGURED_OSI_PARAMS, value)}

    /**
     * A null stored value comes back as an empty string through orEmpty, so callers see "" rather
     * than null; the other optional string properties below follow the same pattern.
     */
    var iedName: String
        get() = getString(IED_NAME).orEmpty()
        set(value) {setString(IED_NAME, value)}

    var accessPointName: String
        get() = getString(ACCESS_POINT_NAME).orEmpty()
        set(value) {setString(ACCESS_POINT_NAME, value)}

    var authenticationEnabled: Boolean
        get() = getBoolean(AUTHENTICATION_ENABLED)
        set(value) {setBoolean(AUTHENTICATION_ENABLED, value)}

    /**
     * Backed by an EncodedStringField rather than a plain StringField; the getter returns whatever
     * getString yields for it, or "" when nothing is stored.
     */
    var authenticationPassword: String
        get() = getString(AUTHENTICATION_PASSWORD).orEmpty()
        set(value) {setString(AUTHENTICATION_PASSWORD, value)}

    var clientAeQualifier: Int
        get() = getInt(CLIENT_AE_QUALIFIER)
        set(value) {setInt(CLIENT_AE_QUALIFIER, value)}

    var clientApTitle: String
        get() = getString(CLIENT_AP_TITLE).orEmpty()
        set(value) {setString(CLIENT_AP_TITLE, value)}

    var clientPSel: String
        get() = getString(CLIENT_PSEL).orEmpty()
        set(value) {setString(CLIENT_PSEL, value)}

    var clientSSel: String
        get() = getString(CLIENT_SSEL).orEmpty()
        set(value) {setString(CLIENT_SSEL, value)}

    var clientTSel: String
        get() = getString(CLIENT_TSEL).orEmpty()
        set(value) {setString(CLIENT_TSEL, value)}

    var serverAeQualifier: Int
        get() = getInt(SERVER_AE_QUALIFIER)
        set(value) {setInt(SERVER_AE_QUALIFIER, value)}

    var serverApTitle: String
        get() = getString(SERVER_AP_TITLE).orEmpty()
        set(value) {setString(SERVER_AP_TITLE, value)}

    var serverPSel: String
        get() = getString(SERVER_PSEL).orEmpty()
        set(value) {setString(SERVER_PSEL, value)}

    var serverSSel: String
        get() = getString(SERVER_SSEL).orEmpty()
        set(value) {setString(SERVER_SSEL, value)}

    var serverTSel: String
        get() = getString(SERVER_TSEL).orEmpty()
        set(value) {setString(SERVER_TSEL, value)}

    var useReportTimestamp: Boolean
        get() = getBoolean(USE_REPORT_TIMESTAMP)
        set(value) {setBoolean(USE_REPORT_TIMESTAMP, value)}

    /**
     * Every instance returns the same companion META, so all records share one schema description.
     */
    override fun getMeta(): RecordMeta<*> = META

    companion object {
        /**
         * Declared first because every field constructor below takes META as its owner.
         */
        @JvmField
        val META = RecordMeta(Iec61850DeviceSettings::class.java, "Iec61850DeviceSettings")

        @JvmField
        val DEVICE_SETTINGS_ID = LongField(META, "DeviceSettingsId", SPRIMARY_KEY)

        @JvmField
        val DEVICE_SETTINGS = ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID).apply {
            formMeta.isVisible = false
        }

        @JvmField
        val HOSTNAME = StringField(META, "Hostname", SMANDATORY)

        @JvmField
        val PORT = IntField(META, "Port", SMANDATORY).apply {
            setDefault(102)
            // 0.inv() has every bit set (-1), so 0xFFFF and -1 is 0xFFFF, giving an accepted port
            // range of 0 to 65535; the default is 102.
            addValidator(RangeValidator(0, 0xFFFF and 0.inv()))
        }

        @JvmField
        val REQUEST_TIMEOUT = IntField(META, "RequestTimeout", SMANDATORY).apply {
            setDefault(2000)
            // Allows any non-negative Int; together with SMANDATORY a value must be present and at
            // least 0, with 2000 used when none is given.
            addValidator(RangeValidator(0, Integer.MAX_VALUE))
        }

        @JvmField
        val USE_SCD_FILE = BooleanField(META, "UseScdFile").apply {
            // All SCD-related flags default to false, so a new record connects using the hostname
            // and OSI parameters entered here.
            setDefault(false)
        }

        @JvmField
        val USE_CONFIGURED_HOSTNAME = BooleanField(META, "UseConfiguredHostname").apply {
            setDefault(false)
        }

        @JvmField
        val USE_CONFIGURED_OSI_PARAMS = BooleanField(META, "UseConfiguredOsiParams").apply {
            setDefault(false)
        }

        @JvmField
        val IED_NAME = StringField(META, "IedName")

        @JvmField
        val ACCESS_POINT_NAME = StringField(META, "AccessPointName")

        @JvmField
        val AUTHENTICATION_ENABLED = BooleanField(META, "AuthenticationEnabled").apply {
            setDefault(false)
        }

        @JvmField
        val AUTHENTICATION_PASSWORD = EncodedStringField(META, "AuthenticationPassword")

        /**
         * Mandatory with default 12; no validator is attached, so any Int is accepted. The server
         * side uses the same default.
         */
        @JvmField
        val CLIENT_AE_QUALIFIER = IntField(META, "ClientAeQualifier", SMANDATORY).apply {
            setDefault(12)
        }

        @JvmField
        val CLIENT_AP_TITLE = StringField(META, "ClientApTitle", SMANDATORY).apply {
            // Stored as a comma-separated list of integers; ApTitleValidator checks the entered
            // text, and the server AP title uses the same default and validator.
            setDefault("1, 1, 1, 999, 1")
            addValidator(ApTitleValidator())
        }

        @JvmField
        val CLIENT_PSEL = StringField(META, "ClientPSel", SMANDATORY).apply {
            setDefault("00000001")
            // PSEL and SSEL on the client side are mandatory and checked by ByteArrayValidator
            // with no argument.
            addValidator(ByteArrayValidator())
        }

        @JvmField
        val CLIENT_SSEL = StringField(META, "ClientSSel", SMANDATORY).apply {
            setDefault("0001")
            addValidator(ByteArrayValidator())
        }

        @JvmField
        val CLIENT_TSEL = StringField(META, "ClientTSel").apply {
            setDefault("0001")
            // Unlike the PSEL and SSEL fields, the TSEL fields are not SMANDATORY and use
            // ByteArrayValidator(true).
            addValidator(ByteArrayValidator(true))
        }

        @JvmField
        val SERVER_AE_QUALIFIER = IntField(META, "ServerAeQualifier", SMANDATORY).apply {
            setDefault(12)
        }

        @JvmField
        val SERVER_AP_TITLE = StringField(META, "ServerApTitle", SMANDATORY).apply {
            setDefault("1, 1, 1, 999, 1")
            addValidator(ApTitleValidator())
        }

        @JvmField
        val SERVER_PSEL = StringField(META, "ServerPSel", SMANDATORY).apply {
            setDefault("00000001")
        }

        @JvmField
        val SERVER_SSEL = StringField(META, "ServerSSel", SMANDATORY).apply {
            setDefault("0001")
        }

        @JvmField
        val SERVER_TSEL = StringField(META, "ServerTSel").apply {
            setDefault("0001")
            addValidator(ByteArrayValidator(true))
        }

        /**
         * Mandatory with default false, so the flag always has a value on saved records.
         */
        val USE_REPORT_TIMESTAMP = BooleanField(META, "UseReportTimestamp", SMANDATORY).apply {
            setDefault(false)
        }

        // Display order of the categories below
        private val order = AtomicInteger(1001)

        /**
         * Each category takes order.getAndIncrement(), so Connectivity gets 1001, Authentication
         * 1002, SCD 1003, ClientParameters 1004, ServerParameters 1005 and MiscAdvanced 1006;
         * moving a declaration changes its position.
         */
        @JvmField
        val CONNECTIVITY_CATEGORY =
            Category("Iec61850DeviceSettings.Category.Connectivity", order.getAndIncrement())
                .include(HOSTNAME, PORT, REQUEST_TIMEOUT)

        @JvmField
        val AUTHENTICATION_CATEGORY =
            Category("Iec61850DeviceSettings.Category.Authentication", order.getAndIncrement(), true)
                .include(AUTHENTICATION_ENABLED, AUTHENTICATION_PASSWORD)

        /**
         * Groups the SCD switches with the IED and access point names so they are shown together.
         */
        @JvmField
        val SCD_CATEGORY =
            Category("Iec61850DeviceSettings.Category.SCD", order.getAndIncrement(), true)
                .include(USE_SCD_FILE, USE_CONFIGURED_HOSTNAME, USE_CONFIGURED_OSI_PARAMS, IED_NAME, ACCESS_POINT_NAME)

        @JvmField
        val CLIENT_PARAMETERS_CATEGORY =
            Category("Iec61850DeviceSettings.Category.ClientParameters", order.getAndIncrement(), true)
                .include(CLIENT_AE_QUALIFIER, CLIENT_AP_TITLE, CLIENT_PSEL, CLIENT_SSEL, CLIENT_TSEL)

        @JvmField
        val SERVER_PARAMETERS_CATEGORY =
            Category("Iec61850DeviceSettings.Category.ServerParameters", order.getAndIncrement(), true)
                .include(SERVER_AE_QUALIFIER, SERVER_AP_TITLE, SERVER_PSEL, SERVER_SSEL, SERVER_TSEL)

        /**
         * Holds only USE_REPORT_TIMESTAMP and comes last in display order as the final category
         * declared.
         */
        @JvmField
        val MISC_ADVANCED_CATEGORY =
            Category("Iec61850DeviceSettings.Category.MiscAdvanced", order.getAndIncrement(), true)
                .include(USE_REPORT_TIMESTAMP)
    }
}
