/*
 * Exposes BACnet4J's primitive value types as Class objects on one singleton. Each value is a
 * static final @JvmField field, so JVM callers can select a type by name. The pattern matches the
 * enumerated-types object: a fully qualified literal, fixed at class initialization.
 */
package com.garvozo.ignition.drivers.bacnet.scripting.types

import com.serotonin.bacnet4j.type.primitive.BitString
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Date
import com.serotonin.bacnet4j.type.primitive.Enumerated
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.OctetString
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.SignedInteger
import com.serotonin.bacnet4j.type.primitive.Time
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import com.serotonin.bacnet4j.type.primitive.Unsigned32
import com.serotonin.bacnet4j.type.primitive.Unsigned8
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger

object BacnetPrimitiveTypes {

    @JvmField
    val BitString = com.serotonin.bacnet4j.type.primitive.BitString::class.java

    /**
     * Spelling out the package matters most here. A bare Boolean::class.java would resolve to
     * kotlin.Boolean, giving the JVM primitive boolean class instead of the BACnet type.
     */
    @JvmField
    val Boolean = com.serotonin.bacnet4j.type.primitive.Boolean::class.java

    @JvmField
    val CharacterString = com.serotonin.bacnet4j.type.primitive.CharacterString::class.java

    @JvmField
    val Date = com.serotonin.bacnet4j.type.primitive.Date::class.java

    /**
     * The same holds for Double: dropping the package would yield the primitive double class.
     */
    @JvmField
    val Double = com.serotonin.bacnet4j.type.primitive.Double::class.java

    @JvmField
    val Enumerated = com.serotonin.bacnet4j.type.primitive.Enumerated::class.java

    @JvmField
    val Null = com.serotonin.bacnet4j.type.primitive.Null::class.java

    @JvmField
    val ObjectIdentifier = com.serotonin.bacnet4j.type.primitive.ObjectIdentifier::class.java

    @JvmField
    val OctetString = com.serotonin.bacnet4j.type.primitive.OctetString::class.java

    @JvmField
    val Real = com.serotonin.bacnet4j.type.primitive.Real::class.java

    @JvmField
    val SignedInteger = com.serotonin.bacnet4j.type.primitive.SignedInteger::class.java

    @JvmField
    val Time = com.serotonin.bacnet4j.type.primitive.Time::class.java

    /**
     * The unsigned widths are separate library classes, so a caller must pick the exact field it
     * needs.
     */
    @JvmField
    val Unsigned16 = com.serotonin.bacnet4j.type.primitive.Unsigned16::class.java

    @JvmField
    val Unsigned32 = com.serotonin.bacnet4j.type.primitive.Unsigned32::class.java

    @JvmField
    val Unsigned8 = com.serotonin.bacnet4j.type.primitive.Unsigned8::class.java

    @JvmField
    val UnsignedInteger = com.serotonin.bacnet4j.type.primitive.UnsignedInteger::class.java
}
