/*
 * Builds a CertificateInfo from a JSON object with validPeriodDays, dnsNames and ipAddresses; the
 * routes register it on their Gson instance to read the regenerate request body.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import java.lang.reflect.Type

internal class CertInfoDeserializer : JsonDeserializer<CertificateInfo> {
    override fun deserialize(
        certInfoJson: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CertificateInfo? {
        val itemMap = certInfoJson?.asJsonObject

        // Only a null element gives null here, which the regenerate route treats as a failed
        // request.
        return itemMap?.let {
            val validPeriodDays = it["validPeriodDays"].asInt
            // Each entry's JSON text keeps its quotes, so they are stripped: "plc.local" becomes
            // plc.local; any quote inside a value is dropped too.
            val dnsNames = it.getAsJsonArray("dnsNames").map { entry ->
                entry.toString().replace("\"", "")
            }
            val ipAddresses = it.getAsJsonArray("ipAddresses").map { entry ->
                entry.toString().replace("\"", "")
            }

            CertificateInfo(validPeriodDays, dnsNames, ipAddresses)
        }
    }
}
