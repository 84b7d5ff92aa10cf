package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetServicesSupportedBits
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.ServicesSupported
import kotlin.jvm.internal.FunctionReferenceImpl
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext

// Function reference to the top-level decode(ServicesSupported, SerializationContext); the owner is the file facade class.
internal object DeviceInstantiationCallbackConfigureDeviceNodeClosure9 :
    FunctionReferenceImpl(2, Class.forName("com.garvozo.ignition.drivers.bacnet.objects.serialization.CommonKt"), "decode", "decode(Lcom/serotonin/bacnet4j/type/constructed/ServicesSupported;Lorg/eclipse/milo/opcua/stack/core/serialization/SerializationContext;)Lcom/digitalpetri/opcua/models/bacnet/types/BACnetServicesSupportedBits;", 1),
    (ServicesSupported, SerializationContext) -> BACnetServicesSupportedBits? {

    /**
     * The result is nullable because decode may yield no bits for the given ServicesSupported;
     * callers must handle null rather than assume a value.
     */
    override fun invoke(p0: ServicesSupported, p1: SerializationContext): BACnetServicesSupportedBits? = decode(p0, p1)
}
