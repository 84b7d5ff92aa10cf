/*
 * Turns a BACnet CharacterString into a plain Kotlin String through the shared decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.CharacterString
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

/**
 * Each invoke goes to the extension reference unchanged and adds no logic.
 */
internal object SerialNumberDecoder : (CharacterString, SerializationContext) -> String by CharacterString::decode
