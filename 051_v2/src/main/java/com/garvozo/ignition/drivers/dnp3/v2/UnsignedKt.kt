/*
 * Converts between Kotlin's built-in unsigned types and jOOU's unsigned wrappers in both
 * directions, keeping the numeric value.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import org.joou.UByte
import org.joou.UInteger
import org.joou.ULong
import org.joou.UShort
import org.joou.Unsigned.ubyte
import org.joou.Unsigned.uint
import org.joou.Unsigned.ulong
import org.joou.Unsigned.ushort

fun kotlin.UByte.toJoou(): UByte = ubyte(toInt().and(0xFF).toShort())
fun kotlin.UShort.toJoou(): UShort = ushort(toInt().and(0xFFFF))
fun UInt.toJoou(): UInteger = uint(toLong().and(0xFFFFFFFF))
fun kotlin.ULong.toJoou(): ULong = ulong(toLong())

/**
 * Narrowing to a signed Byte keeps the low bits, so jOOU 200 becomes byte -56 and then UByte 200.
 */
fun UByte.toKt() = toShort().toByte().toUByte()
fun UShort.toKt() = toInt().toShort().toUShort()
fun UInteger.toKt() = toLong().toInt().toUInt()
fun ULong.toKt() = toLong().toULong()
