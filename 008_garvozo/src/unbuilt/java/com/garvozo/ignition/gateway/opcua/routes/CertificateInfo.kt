/*
 * Holds what a regeneration request carries: validity days, DNS names and IP addresses.
 */
package com.garvozo.ignition.gateway.opcua.routes

internal data class CertificateInfo(
    val validPeriodDays: Int,
    val dnsNames: List<String>,
    val ipAddresses: List<String>
)
