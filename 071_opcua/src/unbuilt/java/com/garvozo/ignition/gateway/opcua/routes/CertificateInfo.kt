/*
 * Carries a regenerate request's validity days, DNS names and IP addresses.
 */
package com.garvozo.ignition.gateway.opcua.routes

data class CertificateInfo(val validPeriodDays: Int, val dnsNames: List<String>, val ipAddresses: List<String>)
