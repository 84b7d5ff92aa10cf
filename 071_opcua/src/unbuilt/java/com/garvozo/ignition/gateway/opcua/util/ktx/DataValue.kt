/*
 * Converts an OPC UA DataValue into a QualifiedValue built from its converted value, its mapped
 * status code and a timestamp picked by TimestampSource; toQualifiedValue wraps the throwing
 * toQualifiedValueUnsafe in a Result.
 */
package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import java.util.Date

object DataValue {

    /**
     * Any exception from the conversion is captured as a failed Result instead of propagating.
     */
    fun org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.toQualifiedValue(
        context: EncodingContext? = null,
        timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    ) = runCatching { toQualifiedValueUnsafe(context, timestampSource) }


    /**
     * Throws whatever the value or status conversion throws.
     */
    fun org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.toQualifiedValueUnsafe(
        context: EncodingContext? = null,
        timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    ): QualifiedValue {
        return BasicQualifiedValue(
            Variant.toRawValueUnsafe(value, context), //The value
            StatusCode.toQualityCode(statusCode), //Resultant `Quality Code`
            when (timestampSource) { //Timestamp of this value.
                // Uses the local clock and ignores both OPC timestamps.
                TimestampSource.IGNITION -> Date()
                // Falls back in order: with serverTime null and sourceTime set, sourceTime is
                // used; with both null, the current time is used.
                TimestampSource.OPC_PREFER_SERVER -> serverTime?.javaDate ?: sourceTime?.javaDate ?: Date()
                TimestampSource.OPC_PREFER_SOURCE -> sourceTime?.javaDate ?: serverTime?.javaDate ?: Date()
            }
        )
    }
}
