package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlin.jvm.internal.FunctionReferenceImpl
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

// Function reference to the top-level decode(UnsignedInteger, SerializationContext); the owner is the file facade class.
internal object DeviceInstantiationCallbackConfigureDeviceNodeClosure8 :
    FunctionReferenceImpl(2, Class.forName("com.garvozo.ignition.drivers.bacnet.objects.serialization.CommonKt"), "decode", "decode(Lcom/serotonin/bacnet4j/type/primitive/UnsignedInteger;Lorg/eclipse/milo/opcua/stack/core/serialization/SerializationContext;)Lorg/eclipse/milo/opcua/stack/core/types/builtin/unsigned/UInteger;", 1),
    (UnsignedInteger, SerializationContext) -> UInteger {

    /**
     * The arity 2 and the descriptor passed above must match this signature, since reflection on
     * the reference reads them rather than this body.
     */
    override fun invoke(p0: UnsignedInteger, p1: SerializationContext): UInteger = decode(p0, p1)
}
