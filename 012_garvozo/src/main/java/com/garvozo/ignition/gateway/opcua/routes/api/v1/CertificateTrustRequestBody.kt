/*
 * Holds an optional certificate string sent in a trust request body.
 */
package com.garvozo.ignition.gateway.opcua.routes.api.v1

internal data class CertificateTrustRequestBody(
    val certificate: String?,
)
