/*
 * Reads single subject or issuer attributes from an X500Principal by re-parsing its distinguished
 * name with Bouncy Castle, returning null when the attribute is absent.
 */
package com.garvozo.ignition.gateway.opcua.util.x500

import javax.security.auth.x500.X500Principal

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

fun X500Principal.commonName(): String? {
    // Each call parses the name afresh, so reading several attributes repeats the parse.
    val x500name = X500Name(name)
    // Only the first matching RDN is used, and only its first type-value pair if it is
    // multi-valued, so a name with two CN entries yields just one.
    return x500name.getRDNs(BCStyle.CN)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}

fun X500Principal.organizationName(): String? {
    val x500name = X500Name(name)
    return x500name.getRDNs(BCStyle.O)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}

fun X500Principal.organizationalUnitName(): String? {
    val x500name = X500Name(name)
    return x500name.getRDNs(BCStyle.OU)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}

fun X500Principal.localityName(): String? {
    val x500name = X500Name(name)
    return x500name.getRDNs(BCStyle.L)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}

fun X500Principal.stateName(): String? {
    val x500name = X500Name(name)
    return x500name.getRDNs(BCStyle.ST)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}

fun X500Principal.countryName(): String? {
    val x500name = X500Name(name)
    // The country value comes back as parsed and is not checked against any code list.
    return x500name.getRDNs(BCStyle.C)?.firstOrNull()?.first?.value?.let(IETFUtils::valueToString)
}
