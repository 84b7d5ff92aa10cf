/*
 * Builds a CertificateInfo from a JSON object's validPeriodDays number and its dnsNames and
 * ipAddresses arrays, for use by the routes' GSON.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import java.lang.reflect.Type

internal class CertInfoDeserializer : JsonDeserializer<CertificateInfo> {
    override fun deserialize(certInfoJson: JsonElement?, type: Type?, context: JsonDeserializationContext?) =
        certInfoJson?.asJsonObject?.let {
            val validPeriodDays = it["validPeriodDays"].asInt
            // toString gives a string element wrapped in quotes, so "host" becomes host; any quote
            // inside a value is also removed.
            val dnsNames = it.getAsJsonArray("dnsNames").map { name -> name.toString().replace("\"", "") }
            val ipAddresses = it.getAsJsonArray("ipAddresses").map { ip -> ip.toString().replace("\"", "") }

            CertificateInfo(validPeriodDays, dnsNames, ipAddresses)
        }
}
