/*
 * Resolves an OPC UA NodeId to a FINS address by parsing it with parseNda and then parsing its
 * address text. isFinsAddress reports whether both steps succeed. parseFinsAddress returns the
 * address, or throws IllegalArgumentException naming the identifier.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser.ParseResult.ParseSuccess
import com.garvozo.ignition.drivers.omron.fins.address.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.server.parseNda

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

fun NodeId.isFinsAddress(): Boolean = this.parseNda()?.address?.let { it.parseFinsAddress() } is ParseSuccess

fun NodeId.parseFinsAddress(): FinsAddress = this
        .parseNda()
        ?.address
        ?.let { it.parseFinsAddress() }
        .let { it as? ParseSuccess }
        ?.address
        ?: throw IllegalArgumentException("not a FinsAddress: ${this.identifier}")
