/*
 * Builds the JSON schema and the JSON values that describe X.509 certificates in route responses.
 * The certificate schema holds string fields plus issuer and subject objects, and both of those
 * use the same six short name keys from getCertSchemaProps. getCertPrincipalJson fills those same
 * six keys from an X500Principal, so the values match the schema.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.util.x500.commonName
import com.garvozo.ignition.gateway.opcua.util.x500.countryName
import com.garvozo.ignition.gateway.opcua.util.x500.localityName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationName
import com.garvozo.ignition.gateway.opcua.util.x500.organizationalUnitName
import com.garvozo.ignition.gateway.opcua.util.x500.stateName

import javax.security.auth.x500.X500Principal

fun getCertificateSchema(): JsonObject {
    return getCertificateSchemaBuilder(SchemaUtil.builder()).build()
}

/**
 * Takes a builder so callers can add these properties to a larger schema. getCertificateSchema
 * passes a fresh builder instead.
 */
fun getCertificateSchemaBuilder(builder: SchemaUtil.Builder): SchemaUtil.Builder {
    return builder
        .property("commonName", JsonType.STRING)
        .property("issuer") { getCertSchemaProps(it) }
        .property("subject") { getCertSchemaProps(it) }
        .property("signature", JsonType.STRING)
        .property("expiration", JsonType.STRING)
}

fun getCertSchemaProps(builder: SchemaUtil.Builder): SchemaUtil.Builder {
    return builder.apply {
        type(JsonType.OBJECT)
        property("cn", JsonType.STRING)
        property("o", JsonType.STRING)
        property("ou", JsonType.STRING)
        property("l", JsonType.STRING)
        property("st", JsonType.STRING)
        property("c", JsonType.STRING)
    }
}

/**
 * Every key is always present, and an absent attribute becomes an empty string. For example, a
 * principal with only a common name of Server gives cn "Server" and five empty strings.
 */
fun getCertPrincipalJson(principal: X500Principal): JsonElement {
    return JsonObject().also {
        it.addProperty("cn", principal.commonName() ?: "")
        it.addProperty("o", principal.organizationName() ?: "")
        it.addProperty("ou", principal.organizationalUnitName() ?: "")
        it.addProperty("l", principal.localityName() ?: "")
        it.addProperty("st", principal.stateName() ?: "")
        it.addProperty("c", principal.countryName() ?: "")
    }
}
