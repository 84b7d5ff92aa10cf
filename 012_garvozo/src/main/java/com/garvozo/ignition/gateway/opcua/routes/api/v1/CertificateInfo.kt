/*
 * Describes the JSON body for certificate regeneration, which is parsed with a custom
 * deserializer; only server certificates use the DNS name and IP address lists.
 */
package com.garvozo.ignition.gateway.opcua.routes.api.v1

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class CertificateInfo(
    @Description(
        value = "The number of days the regenerated certificate will be valid for.",
    )
    val validPeriodDays: Int,
    @Description(
        value = "Server certificate only. Comma-seperated list of valid DNS Names for regenerated certificate.",
    )
    val dnsNames: List<String>?,
    @Description(
        value = "Server certificate only. Comma-seperated list of valid IP Addresses for regenerated certificate.",
    )
    val ipAddresses: List<String>?,
)
