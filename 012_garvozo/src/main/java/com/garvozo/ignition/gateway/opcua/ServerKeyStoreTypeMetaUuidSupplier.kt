/*
 * Supplies a UUID by asking OpcUaModule.uuidConfigResourceHandler on every call, caching nothing.
 */
package com.garvozo.ignition.gateway.opcua

import java.util.UUID

internal object ServerKeyStoreTypeMetaUuidSupplier : () -> UUID {
    override fun invoke(): UUID = OpcUaModule.uuidConfigResourceHandler.uuid()
}
