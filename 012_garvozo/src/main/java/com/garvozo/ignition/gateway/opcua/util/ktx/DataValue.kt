/*
 * Converts a Milo DataValue into a QualifiedValue. The variant becomes a raw value, the status
 * code becomes a quality code, and a timestamp is picked according to TimestampSource.
 * toQualifiedValue wraps the throwing variant in a Result.
 */
package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode.toQualityCode
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toRawValueUnsafe

import java.util.Date

import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime

object DataValue {

    /**
     * Any exception from the conversion is captured in the returned Result instead of propagating.
     */
    fun DataValue.toQualifiedValue(
        context: EncodingContext? = null,
        timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    ) = runCatching { toQualifiedValueUnsafe(context, timestampSource) }

    fun DataValue.toQualifiedValueUnsafe(
        context: EncodingContext? = null,
        timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    ): QualifiedValue {
        // The encoding context is passed through to the variant conversion, which may throw.
        val value = this.value.toRawValueUnsafe(context)

        val quality = statusCode.toQualityCode()

        // For example, OPC_PREFER_SERVER with no server time but a set source time yields the
        // source time. If both are absent or null-valued, the local current time is used.
        val timestamp: Date = when (timestampSource) {
            TimestampSource.IGNITION -> {
                Date()
            }

            TimestampSource.OPC_PREFER_SERVER -> {
                serverTime.toJavaDateOrNull()
                    ?: sourceTime.toJavaDateOrNull()
                    ?: Date()
            }

            TimestampSource.OPC_PREFER_SOURCE -> {
                sourceTime.toJavaDateOrNull()
                    ?: serverTime.toJavaDateOrNull()
                    ?: Date()
            }
        }

        return BasicQualifiedValue(value, quality, timestamp)
    }

    /**
     * Treats both a Kotlin null and a DateTime whose isNull is true as having no timestamp.
     */
    @Suppress("KotlinConstantConditions")
    private fun DateTime?.toJavaDateOrNull(): Date? = if (this != null && !isNull) javaDate else null
}
