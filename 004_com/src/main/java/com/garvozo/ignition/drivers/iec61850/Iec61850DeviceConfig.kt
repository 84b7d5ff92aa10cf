/*
 * Holds the settings for one IEC 61850 device connection as five nested data sections. Their
 * annotations describe how each field appears in a form: category, label, input type, bounds and
 * default. Validation starts at the top-level validate and passes into the sections that check
 * their own fields. Each check appends to a shared ValidationErrors.Builder instead of throwing,
 * so one pass can report every bad field. The companion holds a DEFAULT instance and two private
 * helpers that the client and server sections share for their AP Title and selector checks.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.web.nav.FormFieldType

/**
 * Top-level aggregate; each of the five sections puts all of its fields under a single form
 * category named in its annotations.
 */
data class Iec61850DeviceConfig(
    val connectivity: Connectivity,
    val scd: Scd,
    val clientParameters: ClientParameters,
    val serverParameters: ServerParameters,
    val advanced: Advanced,
){
    /**
     * Runs the section checks in a fixed order, so errors are appended connectivity first, then
     * client, then server. Scd and Advanced have no validate method and are not checked here, so a
     * rule for them needs both a section method and a call in this list.
     */
    fun validate(errors: ValidationErrors.Builder) {
        connectivity.validate(errors)
        clientParameters.validate(errors)
        serverParameters.validate(errors)
    }
    data class Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("The hostname or IP address of the device.")
        val hostname:String,
        @Required
        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @Description("Port to connect to.")
        @Minimum("1")
        @Maximum("65535")
        @DefaultValue("102")
        val port: Int,
        @Required
        @FormCategory("CONNECTIVITY")
        @Label("Request Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Minimum("0")
        val requestTimeout: Int,

    ){
        /**
         * Error keys are the dotted path section.field, matching the property names, so each
         * message can be tied to its form field.
         */
        internal fun validate(errors: ValidationErrors.Builder) {
            errors.requireNotBlank("connectivity.hostname",hostname)
            // Inclusive range: 1 and 65535 pass, 0 and 65536 fail, and the default 102 passes.
            errors.checkField( port in 1..65535,"connectivity.port","Must be between 1 and 65,535")
            // Zero is accepted, and unlike the port there is no upper limit.
            errors.checkField(requestTimeout >=0,"connectivity.requestTimeout","Must be greater than or equal to 0")
        }
    }

    /**
     * SCD file choices. Nothing in this section is checked, so any combination of the flags and
     * names, including empty names, passes validation.
     */
    data class Scd(
        @FormCategory("SCD FILE SETTING")
        @Label("Use SCD File")
        @FormField(FormFieldType.CHECKBOX)
        @Description("Determines if a SCD file upload will be used when requesting from the device.")
        @DefaultValue("false")
        val useScdFile: Boolean,
        @FormCategory("SCD FILE SETTING")
        @Label("Use Configured Hostname")
        @FormField(FormFieldType.CHECKBOX)
        @Description("Override any hostname that may have been set by the SCD file with the configured hostname.")
        @DefaultValue("false")
        val useConfiguredHostname: Boolean,
        @FormCategory("SCD FILE SETTING")
        @Label("Use Configured OSI Params")
        @FormField(FormFieldType.CHECKBOX)
        @Description("Override any OSI params that may have been set by the SCD file with the configured OSI params.")
        @DefaultValue("false")
        val useConfiguredOsiParams: Boolean,
        @FormCategory("SCD FILE SETTING")
        @FormField(FormFieldType.TEXT)
        @Label("IED Name")
        val iedName: String,
        @FormCategory("SCD FILE SETTING")
        @FormField(FormFieldType.TEXT)
        @Label("Access Point Name")
        val accessPointName: String,
    ){
    }

    /**
     * Local OSI addressing. Selectors are hex strings with two digits per byte, checked by
     * validateAsSel. P-SEL and S-SEL must be non-empty, while T-SEL may be blank.
     */
    data class ClientParameters(
        @FormCategory("ADVANCED CLIENT OSI PARAMETERS")
        @Label("Client AE Qualifier")
        @FormField(FormFieldType.NUMBER)
        @Description("Sets the client Application Entity Qualifier.")
        @DefaultValue("12")
        val aeQualifier: Int,
        @FormCategory("ADVANCED CLIENT OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Client AP Title")
        @Description("Sets the client Application Process Title.")
        @DefaultValue("1, 1, 1, 999, 1")
        val apTitle: String,
        @FormCategory("ADVANCED CLIENT OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Client Presentation-Selector")
        @Description("Sets the client Presentation-Selector (P-SEL).")
        @DefaultValue("00000001")
        val pSel: String,
        @FormCategory("ADVANCED CLIENT OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Client Session-Selector")
        @Description("Sets the client Session-Selector (S-SEL).")
        @DefaultValue("0001")
        val sSel: String,
        @FormCategory("ADVANCED CLIENT OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Client Transport-Selector")
        @Description("Sets the client Transport-Selector (T-SEL). It is optionally transmitted in the OSI Transport Layer connection request (CR).")
        @DefaultValue("0001")
        val tSel: String,
    ){
        /**
         * Same four checks as the server section, differing only in the error-key prefix;
         * aeQualifier is not range-checked.
         */
        internal fun validate(errors: ValidationErrors.Builder) {
            validateAsApTitle(apTitle,"clientParameters.apTitle",errors)
            validateAsSel(pSel,"clientParameters.pSel",errors, allowEmpty = false)
            validateAsSel(sSel,"clientParameters.sSel",errors, allowEmpty = false)
            validateAsSel(tSel,"clientParameters.tSel",errors)
        }
    }

    /**
     * Mirror of ClientParameters for the remote side, with the same defaults and the same rules.
     */
    data class ServerParameters(
        @FormCategory("ADVANCED SERVER OSI PARAMETERS")
        @Label("Server AE Qualifier")
        @FormField(FormFieldType.NUMBER)
        @Description("Sets the server Application Entity Qualifier.")
        @DefaultValue("12")
        val aeQualifier: Int,
        @FormCategory("ADVANCED SERVER OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Server AP Title")
        @Description("Sets the server Application Process Title.")
        @DefaultValue("1, 1, 1, 999, 1")
        val apTitle: String,
        @FormCategory("ADVANCED SERVER OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Server Presentation-Selector")
        @Description("Sets the server Presentation-Selector (P-SEL).")
        @DefaultValue("00000001")
        val pSel: String,
        @FormCategory("ADVANCED SERVER OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Server Session-Selector")
        @Description("Sets the server Session-Selector (S-SEL).")
        @DefaultValue("0001")
        val sSel: String,
        @FormCategory("ADVANCED SERVER OSI PARAMETERS")
        @FormField(FormFieldType.TEXT)
        @Label("Server Transport-Selector")
        @Description("Sets the server Transport-Selector (T-SEL). It is optionally transmitted in the OSI Transport Layer connection request (CR).")
        @DefaultValue("0001")
        val tSel: String,
    ){
        /**
         * Kept in step with ClientParameters.validate by hand; a rule added to one side is not
         * applied to the other.
         */
        internal fun validate(errors: ValidationErrors.Builder) {
            validateAsApTitle(apTitle,"serverParameters.apTitle",errors)
            validateAsSel(pSel,"serverParameters.pSel",errors, allowEmpty = false)
            validateAsSel(sSel,"serverParameters.sSel",errors, allowEmpty = false)
            validateAsSel(tSel,"serverParameters.tSel",errors)
        }

    }

    /**
     * Miscellaneous settings with no validation. password is the only nullable field in the whole
     * config and defaults to null, so code that reads it must handle the absent case.
     */
    data class Advanced(
        @FormCategory("MISC. ADVANCED SETTINGS")
        @Label("Use Report Timestamp")
        @FormField(FormFieldType.CHECKBOX)
        @Description("Use the timestamp from the report, if it was included, instead of the timestamp associated with each reported value.")
        @DefaultValue("false")
        val useReportTimestamp: Boolean,

        @FormCategory("MISC. ADVANCED SETTINGS")
        @Label("Password")
        @FormField(FormFieldType.SECRET)
        @IsNullable
        @DefaultValue("null")
        val password: SecretConfig?,
    ){
    }

    companion object {
        val DEFAULT = Iec61850DeviceConfig(
            Connectivity(
                hostname = "",
                port = 102,
                requestTimeout = 2000
            ),
            Scd(
                useScdFile = false,
                useConfiguredHostname = false,
                useConfiguredOsiParams = false,
                iedName = "",
                accessPointName = ""
            ),
            ClientParameters(
                aeQualifier = 12,
                apTitle = "1, 1, 1, 999, 1",
                pSel = "00000001",
                sSel = "0001",
                tSel = "0001",
            ),
            ServerParameters(
                aeQualifier = 12,
                apTitle = "1, 1, 1, 999, 1",
                pSel = "00000001",
                sSel = "0001",
                tSel = "0001",
            ),
            Advanced(
                useReportTimestamp = false,
                password = null
            )
        )

        /**
         * Accepts the title when parseIntArraySetting returns a non-empty result; an empty result
         * adds the plain format message.
         */
        private fun validateAsApTitle(value: String, fieldName: String, errors: ValidationErrors.Builder) {
            try {
                errors.checkField(
                    value.parseIntArraySetting().isNotEmpty(),
                    fieldName,
                    """AP Title must be formatted like "1, 1, 1, 999, 1""""
                )
            } catch (e: Exception) {
                // A thrown exception is reported with its message appended, and catching it here
                // lets the remaining field checks still run.
                errors.addFieldMessage(
                    fieldName,
                    """AP Title must be formatted like "1, 1, 1, 999, 1". Exception: ${e.message}"""
                )
            }
        }

        /**
         * Normalises a selector and checks it as a hex byte string. For example, " 00 00 00 01 "
         * becomes "00000001" and splits into 00, 00, 00 and 01, so it passes. "001" fails for odd
         * length, and "0G" fails when parsed.
         */
        private fun validateAsSel(
            value: String,
            fieldName: String,
            errors: ValidationErrors.Builder,
            allowEmpty: Boolean = true
        ) {
            // Catches Throwable, so a NumberFormatException from toUByte becomes a field message
            // instead of ending validation.
            try {
                // All whitespace is removed, not just the ends, so spaced input such as "00 01"
                // counts the same as "0001".
                value.trim()
                    .replace(Regex("""\s"""), "")
                    .let { vTrimmed ->
                        when {
                            // Checked first. An empty string has the even length 0, so it falls
                            // through to the next branch.
                            vTrimmed.length % 2 != 0 -> errors.addFieldMessage(fieldName, "length must be even")
                            // With allowEmpty true, as for T-SEL, empty input reaches the else
                            // branch, where chunked yields no pairs and so no error.
                            vTrimmed.isEmpty() && !allowEmpty -> errors.addFieldMessage(fieldName, "length must be non-zero")
                            // Every pair of hex digits must parse as a byte; a failure is reported below.
                            else -> vTrimmed.chunked(2).map { b -> b.toUByte(16) }
                        }
                    }
            } catch (t: Throwable) {
                // The exception message, for instance from an invalid hex pair, becomes the
                // field's error text.
                errors.addFieldMessage(fieldName, t.message)
            }
        }
    }
}
