/*
 * Drives property delegates against fake batch contexts instead of a device. The read context
 * hands back one fixed future for every property added, so only the delegate's conversion of that
 * result into a DataValue is tested. The write context records each encoded value it receives and
 * answers Good. Reads cover values, null, BACnet errors, wrong types and failed futures; writes
 * cover conversion, relinquish and rejections that never reach the batch.
 */
package com.garvozo.ignition.drivers.bacnet.objects.properties

import com.garvozo.ignition.drivers.bacnet.BatchReadContext
import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.garvozo.ignition.drivers.bacnet.objects.InAlarmPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.ErrorClass
import com.serotonin.bacnet4j.type.enumerated.ErrorCode
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.DefaultEncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** A present value node's delegate, as configureAnalogProperties sets it, over batches that answer at once. */
class PropertyDelegateTest {
    private val objectId = ObjectIdentifier(ObjectType.analogValue, 3)
    /**
     * The delegate reads through Real::decode and writes through Float::encode, which makes it a
     * float property.
     */
    private val presentValue = ReadWritePropertyDelegate(objectId, PropertyIdentifier.presentValue, Real::decode, Float::encode)

    /**
     * Every add returns the same future, whatever object or property is asked for, and execute
     * does nothing, so the result depends only on how that future completes.
     */
    private fun answering(result: CompletableFuture<Encodable>) = object : BatchReadContext {
        override fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier) = result
        override suspend fun execute() {}
        override val serializationContext = DefaultEncodingContext.INSTANCE
    }

    /**
     * The future is already complete, so get() on the delegate's future cannot wait on anything
     * still pending.
     */
    private fun read(delegate: PropertyDelegate, value: Encodable) =
        delegate.readProperty(answering(CompletableFuture.completedFuture(value))).get()

    @Test
    fun readsBacnetValuesAsOpcUaValuesAndErrorsAsBadStatus() {
        assertEquals(Variant(21.5f), read(presentValue, Real(21.5f)).value)
        // BACnet Null reads as a Variant whose value is null, not as a bad status code.
        assertNull(read(presentValue, Null()).value.value)
        // This property error reads as the generic Bad code, not as a more specific status.
        assertEquals(StatusCode.BAD, read(presentValue, ErrorClassAndCode(ErrorClass.property, ErrorCode.forId(32))).statusCode)
        // a value of another type than the property's cannot be decoded
        assertEquals(StatusCode.BAD, read(presentValue, CharacterString("21.5")).statusCode)
        // a failed request reads as the status it failed with
        val timedOut = CompletableFuture<Encodable>().apply { completeExceptionally(UaException(StatusCodes.Bad_Timeout)) }
        assertEquals(StatusCode(StatusCodes.Bad_Timeout), presentValue.readProperty(answering(timedOut)).get().statusCode)

        // InAlarmPropertyDelegate takes the first of the four StatusFlags, the in-alarm flag, so
        // (true, false, false, false) reads as true.
        assertEquals(Variant(true), read(InAlarmPropertyDelegate(objectId), StatusFlags(true, false, false, false)).value)
        // Unlike the present value, Null here reads as false rather than as an empty Variant.
        assertEquals(Variant(false), read(InAlarmPropertyDelegate(objectId), Null()).value)
    }

    @Test
    fun writesOpcUaValuesAsBacnetValuesAndRejectsOtherTypes() {
        val written = mutableListOf<Encodable>()
        // Records every value that reaches the batch and answers Good for each one, so a rejected
        // write shows up as a list that does not grow.
        val batch = object : BatchWriteContext {
            override fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier, value: Encodable): CompletableFuture<StatusCode> {
                written += value
                return CompletableFuture.completedFuture(StatusCode.GOOD)
            }
            override suspend fun execute() {}
            override val serializationContext = DefaultEncodingContext.INSTANCE
        }

        // A Float Variant passes the type check, and its result is the Good status that the batch
        // answered.
        assertEquals(StatusCode.GOOD, presentValue.writeProperty(batch, Variant(42.0f)).get())
        // a null value relinquishes the command at the write priority
        assertEquals(StatusCode.GOOD, presentValue.writeProperty(batch, Variant.NULL_VALUE).get())
        // 42.0f went to the batch as a BACnet Real and the null Variant as BACnet Null, in call
        // order.
        assertEquals(listOf(Real(42.0f), Null()), written)

        // A String Variant written to a float property is refused with Bad_TypeMismatch.
        assertEquals(StatusCode(StatusCodes.Bad_TypeMismatch), presentValue.writeProperty(batch, Variant("42")).get())
        val readOnly = ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.objectName, CharacterString::decode)
        // A read-only delegate refuses any write with Bad_NotWritable.
        assertEquals(StatusCode(StatusCodes.Bad_NotWritable), readOnly.writeProperty(batch, Variant("name")).get())
        // The count is still two, so neither rejected write handed a value to the batch.
        assertEquals(2, written.size)
    }
}
