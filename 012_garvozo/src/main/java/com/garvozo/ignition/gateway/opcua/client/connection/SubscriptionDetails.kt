/*
 * Describes one subscription by name, unsigned id, rates and tag count.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

data class SubscriptionDetails(
    val name: String,
    val id: UInteger?,
    val rate: Int,
    val requestedPublishingInterval: Double?,
    val revisedPublishingInterval: Double?,
    val tagCount: Int,
)
