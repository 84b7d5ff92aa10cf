/*
 * Pulls single attribute values, such as common name or country, out of an X500Principal by
 * reparsing its RFC 2253 name with Bouncy Castle; every function runs the same chain with a
 * different BCStyle attribute, parsing anew on each call.
 */
package com.garvozo.ignition.gateway.opcua.util.x500

import javax.security.auth.x500.X500Principal

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

/**
 * Only the first matching RDN, and within a multi-valued RDN only its first type-value pair, is
 * read, so later CN entries are ignored; with no CN the result is null.
 */
public fun X500Principal.commonName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.CN)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}

public fun X500Principal.organizationName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.O)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}

public fun X500Principal.organizationalUnitName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.OU)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}

public fun X500Principal.localityName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.L)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}

public fun X500Principal.stateName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.ST)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}

/**
 * An absent country gives null, not an empty string, as with the other attributes.
 */
public fun X500Principal.countryName(): String? {
    val x500name = X500Name(this.getName())
    return x500name.getRDNs(BCStyle.C)
        ?.firstOrNull()
        ?.first
        ?.value
        ?.let { IETFUtils.valueToString(it) }
}
