/*
 * Converts values passed in from Jython scripts into bacnet4j Encodable objects of a requested
 * class, or into a SequenceOf that class. coerceToEncodable is the single entry point: it passes
 * through values that already fit, sends enumerated targets to coerceToEnumerated and other
 * primitive targets to coerceToPrimitive, and sends lists to coerceToSequence, which calls back
 * into coerceToEncodable for each element. The helpers first use TypeUtilities.coerceGeneric to
 * turn the raw value into a Java type, then wrap it in the BACnet class. Any exception raised
 * along the way reaches the script as a Python TypeError.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.common.TypeUtilities
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Date
import com.serotonin.bacnet4j.type.primitive.Enumerated
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.Primitive
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.SignedInteger
import com.serotonin.bacnet4j.type.primitive.Time
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import com.serotonin.bacnet4j.type.primitive.Unsigned32
import com.serotonin.bacnet4j.type.primitive.Unsigned8
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import java.math.BigInteger
import java.util.GregorianCalendar
import java.util.Locale
import org.python.core.Py

@Suppress("UNCHECKED_CAST")
fun coerceToEncodable(
    value: Any,
    clazz: Class<out Encodable>,
    sequence: Boolean,
): Encodable {
    try {
        return if (!sequence) {
            when {
                // A BACnet Null is returned unchanged whatever clazz asks for, so Null is accepted
                // for any target class.
                value is Null ->
                    value as Encodable
                // A value whose class is related to clazz in either direction is taken as already
                // encoded; for example, a Real passed for clazz Real comes back as the same object
                // with no conversion.
                value::class.java.isAssignableFrom(clazz) || clazz.isAssignableFrom(value::class.java) ->
                    value as Encodable
                // Enumerated is tested before the general Primitive branch because
                // coerceToPrimitive has no enumerated case and would throw for it.
                Enumerated::class.java.isAssignableFrom(clazz) ->
                    coerceToEnumerated(value, clazz)
                Primitive::class.java.isAssignableFrom(clazz) ->
                    coerceToPrimitive(value, clazz)
                else ->
                    throw IllegalArgumentException("received unexpected type for value: ${value::class.java.simpleName}")
            }
        } else {
            when {
                // An existing SequenceOf is returned as is, and its elements are not checked
                // against clazz.
                value is SequenceOf<*> ->
                    value as Encodable
                value is List<*> ->
                    coerceToSequence(value, clazz)
                else ->
                    throw IllegalArgumentException("received unexpected type for sequence: ${value::class.java.simpleName}")
            }
        }
    } catch (e: Exception) {
        // Every failure is rethrown as a Python TypeError that names the target, such as "failed
        // to coerce value to SequenceOf<Real>: ...". This includes reflection errors from
        // coerceToEnumerated and a failing list element. A failing element inside a sequence is
        // wrapped once by the inner call and again here, so both messages appear.
        throw Py.TypeError(
            "failed to coerce value to ${if (sequence) "SequenceOf<${clazz.simpleName}>" else clazz.simpleName}: ${e.message}"
        )
    }
}

/**
 * The branch is chosen from clazz, not from the value: coerceGeneric first converts the value to
 * the Java type that the BACnet constructor takes, and the result is then wrapped. Each test asks
 * whether clazz is a subtype of the listed class, so the first matching branch wins.
 */
private fun coerceToPrimitive(value: Any, clazz: Class<out Encodable>): Encodable {
    return when {
        com.serotonin.bacnet4j.type.primitive.Boolean::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Boolean::class.javaPrimitiveType as Class<Any>).let {
                com.serotonin.bacnet4j.type.primitive.Boolean.valueOf(it as Boolean) as Encodable
            }

        // The sized unsigned classes come before UnsignedInteger, so a target of one of these
        // classes is built with its own constructor even if it also descends from UnsignedInteger.
        Unsigned8::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Int::class.javaPrimitiveType as Class<Any>).let {
                Unsigned8(it as Int) as Encodable
            }

        Unsigned16::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Int::class.javaPrimitiveType as Class<Any>).let {
                Unsigned16(it as Int) as Encodable
            }

        // The Unsigned32 constructor takes a BigInteger, so the value is read as a Long and then
        // wrapped; for example, 4000000000 fits a Long but not an Int.
        Unsigned32::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Long::class.javaPrimitiveType as Class<Any>).let {
                Unsigned32(BigInteger.valueOf(it as Long)) as Encodable
            }

        UnsignedInteger::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Long::class.javaPrimitiveType as Class<Any>).let {
                UnsignedInteger(it as Long) as Encodable
            }

        SignedInteger::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Long::class.javaPrimitiveType as Class<Any>).let {
                SignedInteger(it as Long) as Encodable
            }

        Real::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Float::class.javaPrimitiveType as Class<Any>).let {
                Real(it as Float) as Encodable
            }

        com.serotonin.bacnet4j.type.primitive.Double::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, Double::class.javaPrimitiveType as Class<Any>).let {
                com.serotonin.bacnet4j.type.primitive.Double(it as Double) as Encodable
            }

        CharacterString::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, String::class.java as Class<Any>).let {
                // The nullable cast lets a null result from coerceGeneric reach the constructor
                // instead of failing at the cast.
                CharacterString(it as String?) as Encodable
            }

        Date::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, java.util.Date::class.java as Class<Any>).let {
                // A new GregorianCalendar uses the JVM default time zone, so the fields taken from
                // it are those of the instant in that zone.
                val gc = GregorianCalendar()
                gc.time = it as java.util.Date

                Date(gc) as Encodable
            }

        Time::class.java.isAssignableFrom(clazz) ->
            TypeUtilities.coerceGeneric(value, java.util.Date::class.java as Class<Any>).let {
                // Built from a calendar exactly as for Date, so the same default time zone
                // applies.
                val gc = GregorianCalendar()
                gc.time = it as java.util.Date

                Time(gc) as Encodable
            }

        else -> throw IllegalArgumentException("${value::class.java} could not be coerced to a Primitive")
    }
}

// Enumerated subclasses are resolved through their static forId/forName factories.
private fun coerceToEnumerated(value: Any, clazz: Class<out Encodable>): Encodable {
    // Dispatches on the runtime type of the value. For example, 3 calls clazz.forId(3), and
    // "Active" calls clazz.forName("active"), because the name is always lower-cased first.
    return when (value) {
        is Number -> {
            TypeUtilities.coerceGeneric(value, Int::class.javaPrimitiveType as Class<Any>).let {
                // If clazz has no public forId(int), getMethod throws NoSuchMethodException, which
                // coerceToEncodable turns into a TypeError.
                val method = clazz.getMethod("forId", Int::class.javaPrimitiveType)

                method.invoke(null, it) as Encodable
            }
        }
        is String -> {
            TypeUtilities.coerceGeneric(value, String::class.java as Class<Any>).let {
                val method = clazz.getMethod("forName", String::class.java)

                method.invoke(null, (it as String).lowercase(Locale.ROOT)) as Encodable
            }
        }
        else -> throw IllegalArgumentException("expected integer or string")
    }
}

/**
 * Each list element is coerced on its own with sequence set to false. Nested lists are therefore
 * not flattened, and the first element that fails aborts the whole sequence.
 */
private fun coerceToSequence(value: Any, clazz: Class<out Encodable>): Encodable {
    val objects = value as List<Any>
    return SequenceOf<Encodable>(objects.size).apply {
        objects.forEach { add(coerceToEncodable(it, clazz, false)) }
    } as Encodable
}
