/*
 * Maps a Boolean group key to the Mapper that produces DataValue results for a group of read
 * items. True selects the adapter's Value-attribute read. False selects the read for any other
 * attribute, which also receives the request context and the requested timestamps.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.util.GroupMapCollate

import java.util.function.Function

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * The adapter, context and timestamps are fixed at construction, so every Mapper this produces
 * shares the same request state.
 */
internal class DriverAdapterReadFutureClosure2(
        internal val adapter: DriverAdapter,
        internal val context: AttributeServices.ReadContext,
        internal val timestamps: TimestampsToReturn)
    : Function<Boolean, GroupMapCollate.Mapper<ReadValueId, DataValue>> {

    // Value attribute groups are read through the driver, all other attributes separately.
    override fun apply(valueAttribute: Boolean): GroupMapCollate.Mapper<ReadValueId, DataValue> =
            if (valueAttribute) GroupMapCollate.Mapper<ReadValueId, DataValue> { adapter.readValueAttribute(it) }
            else GroupMapCollate.Mapper<ReadValueId, DataValue> { adapter.readOtherAttribute(context, timestamps, it) }
}
