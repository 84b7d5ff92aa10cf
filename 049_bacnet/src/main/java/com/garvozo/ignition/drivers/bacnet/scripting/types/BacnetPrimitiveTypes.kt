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
    val BitString = BitString::class.java

    /**
     * Boolean is written fully qualified because a bare Boolean would resolve to kotlin.Boolean,
     * giving the wrong class.
     */
    @JvmField
    val Boolean = com.serotonin.bacnet4j.type.primitive.Boolean::class.java

    @JvmField
    val CharacterString = CharacterString::class.java

    @JvmField
    val Date = Date::class.java

    /**
     * Double is qualified for the same reason: a bare Double would resolve to kotlin.Double rather
     * than the BACnet4J primitive.
     */
    @JvmField
    val Double = com.serotonin.bacnet4j.type.primitive.Double::class.java

    @JvmField
    val Enumerated = Enumerated::class.java

    @JvmField
    val Null = Null::class.java

    @JvmField
    val ObjectIdentifier = ObjectIdentifier::class.java

    @JvmField
    val OctetString = OctetString::class.java

    @JvmField
    val Real = Real::class.java

    @JvmField
    val SignedInteger = SignedInteger::class.java

    @JvmField
    val Time = Time::class.java

    @JvmField
    val Unsigned16 = Unsigned16::class.java

    @JvmField
    val Unsigned32 = Unsigned32::class.java

    @JvmField
    val Unsigned8 = Unsigned8::class.java

    @JvmField
    val UnsignedInteger = UnsignedInteger::class.java
}
