/*
 * Extracts the address text from a NodeId through parseNda and runs it through the FINS address
 * parser. One function only tests whether parsing succeeds; the other returns the parsed address.
 */
@file:JvmName("NodeIdKt")

package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser
import com.garvozo.ignition.drivers.omron.fins.address.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.server.parseNda

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

/**
 * False when parseNda yields null, the address is null, or the parser returns anything other than
 * ParseSuccess.
 */
fun NodeId.isFinsAddress() = parseNda()
  ?.address
  ?.let { parseFinsAddress(it) } is FinsAddressParser.ParseResult.ParseSuccess


/**
 * Obtains the [FinsAddress] from a NodeId, throwing if it does not hold a valid one.
 */
fun NodeId.parseFinsAddress() = parseNda()
  ?.address
  ?.let { parseFinsAddress(it) }
  ?.let { it as? FinsAddressParser.ParseResult.ParseSuccess }
  ?.address ?: throw IllegalArgumentException("not a FinsAddress: $identifier")
