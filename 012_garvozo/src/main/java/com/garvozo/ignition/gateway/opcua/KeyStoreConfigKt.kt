@file:JvmName("KeyStoreConfigKt")

package com.garvozo.ignition.gateway.opcua

/**
 * The alias of the gateway's server certificate.
 */
const val DEFAULT_SERVER_ALIAS = "server-rsa-sha256"

/**
 * The key length, in bits, for generated keys.
 */
private const val DEFAULT_KEY_LENGTH = 2048

/**
 * The alias used for the default client certificate.
 */
private const val DEFAULT_CLIENT_ALIAS = "client"
