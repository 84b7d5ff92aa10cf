/*
 * Manages the single OneTimeConfig resource through its type metadata, adding no behavior of its
 * own.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.gateway.config.SingletonResourceHandler
import com.garvozo.ignition.gateway.model.GatewayContext

class OneTimeConfigResourceHandler(context: GatewayContext) :
    SingletonResourceHandler<OneTimeConfig>(context, OneTimeConfig.RESOURCE_TYPE_META)
