package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.gateway.opcua.IgnitionToOpcUa
import com.garvozo.ignition.gateway.opcua.OpcUaToIgnition
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix

/**
 * Conversion failures are caught by runCatching and returned inside Result instead of being
 * thrown.
 */
@Suppress("SwallowedException")
internal object Variant {
    /**
     * Converts from an Ignition object to an OPC UA Variant.
     *
     * @param context A valid EncodingContext.
     * @param attributes DataTypeAttributes describing the output type.
     * @param dataTypeTree DataTypeTree used for the conversion.
     *
     * @return A Variant wrapped in a [Result], encapsulating any conversion errors.
     */
    fun Any?.toVariant(
        context: EncodingContext,
        attributes: DataTypeAttributes,
        dataTypeTree: DataTypeTree
    ): Result<org.eclipse.milo.opcua.stack.core.types.builtin.Variant> = runCatching {
        // Any exception from the conversion, including from bad attributes or data type tree
        // lookups, ends up in the failed Result.
        toVariantUnsafe(context, attributes, dataTypeTree)
    }

    /**
     * Converts from an Ignition object to an OPC UA Variant.
     *
     * @param context A valid EncodingContext.
     * @param attributes DataTypeAttributes describing the output type.
     * @param dataTypeTree DataTypeTree used for the conversion.
     *
     * @return A Variant if the conversion succeeded. If conversion failed, it will throw an exception.
     */
    fun Any?.toVariantUnsafe(
        context: EncodingContext,
        attributes: DataTypeAttributes,
        dataTypeTree: DataTypeTree
    ): org.eclipse.milo.opcua.stack.core.types.builtin.Variant =
        IgnitionToOpcUa.ignitionToOpcUa(this, context, attributes, dataTypeTree)

    /**
     * Gets the underlying value, unwrapping complex types into local Ignition types.
     *
     * @return the value encapsulated in a [Result] to handle any runtime exceptions that
     * could occur during conversion.
     */
    fun org.eclipse.milo.opcua.stack.core.types.builtin.Variant.toRawValue(
        context: EncodingContext? = null
    ): Result<Any?> = runCatching {
        // The failure from toRawValueUnsafe, such as a missing data type, is returned inside the
        // Result.
        toRawValueUnsafe(context)
    }

    /**
     * Gets the underlying value, unwrapping complex types into local Ignition types.
     *
     * @return the ordinary value, or throws an exception on error.
     */
    fun org.eclipse.milo.opcua.stack.core.types.builtin.Variant.toRawValueUnsafe(
        context: EncodingContext? = null
    ): Any? {
        // A Variant holding null returns null before the data type is read, so a null value with
        // no data type does not throw.
        val value = this.value ?: return null
        // A non-null value without a data type throws NoSuchElementException here.
        val typeId = dataType.orElseThrow()

        // Matrix is checked before Java arrays because a Matrix is not itself an array; arrays
        // then go through the flat array path and everything else is treated as a scalar.
        return if (value is Matrix) {
            // Convert matrix values
            OpcUaToIgnition.opcUaMatrixToIgnition(value, typeId, context)
        } else if (value::class.java.isArray) {
            // Convert flat array values
            OpcUaToIgnition.opcUaArrayToIgnition(value, typeId, context)
        } else {
            // Convert scalar values
            OpcUaToIgnition.opcUaScalarToIgnition(value, typeId, context)
        }
    }
}
