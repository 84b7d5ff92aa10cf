/*
 * Serves the singleton UuidConfig resource through the shared singleton handler and exposes its
 * UUID to callers.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.gateway.config.SingletonResourceHandler
import com.garvozo.ignition.gateway.model.GatewayContext
import java.util.UUID

class UuidConfigResourceHandler(context: GatewayContext) : SingletonResourceHandler<UuidConfig>(
    context,
    UuidConfig.RESOURCE_TYPE_META
) {
    fun uuid(): UUID = resource.uuid
}
