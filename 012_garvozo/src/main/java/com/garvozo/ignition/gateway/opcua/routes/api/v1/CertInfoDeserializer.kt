package com.garvozo.ignition.gateway.opcua.routes.api.v1

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a certificate request body where dnsNames and ipAddresses may be JSON arrays or
 * comma-separated strings; both become lists of trimmed strings.
 */
internal class CertInfoDeserializer : JsonDeserializer<CertificateInfo?> {
    override fun deserialize(
        certInfoJson: JsonElement?,
        type: Type?,
        jsonDeserializationContext: JsonDeserializationContext?
    ): CertificateInfo? {
        val jsonObject = certInfoJson?.asJsonObject
        return if (jsonObject == null) {
            null
        } else {
            val validPeriodDays = jsonObject["validPeriodDays"].asInt
            // A missing key, an empty array or an empty string gives an empty list.
            val dnsNames = jsonObject["dnsNames"]?.let { dnsNamesJson ->
                listify(dnsNamesJson.toString())
            }.orEmpty()
            val ipAddresses = jsonObject["ipAddresses"]?.let { ipAddressesJson ->
                listify(ipAddressesJson.toString())
            }.orEmpty()
            CertificateInfo(validPeriodDays, dnsNames, ipAddresses)
        }
    }

    /**
     * An array's surrounding brackets and all quotes are stripped from the raw JSON text before
     * it is split on commas; empty entries are dropped.
     */
    private fun listify(listifyInput: String): List<String> =
        listifyInput.removeSurrounding("[", "]").replace("\"", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
