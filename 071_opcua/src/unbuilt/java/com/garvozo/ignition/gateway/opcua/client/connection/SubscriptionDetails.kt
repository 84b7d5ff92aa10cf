/*
 * A value record of six fields; as a data class it derives equals, hashCode, copy and toString
 * from all six.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

/**
 * The id is an unsigned Milo UInteger.
 */
data class SubscriptionDetails(
    val name: String,
    val id: UInteger,
    val rate: Int,
    val requestedPublishingInterval: Double,
    val revisedPublishingInterval: Double,
    val tagCount: Int
)
