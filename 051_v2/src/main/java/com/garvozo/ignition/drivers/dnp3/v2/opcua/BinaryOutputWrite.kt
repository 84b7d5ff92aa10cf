/*
 * Holds a binary output point index with its OPC UA WriteValue.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

data class BinaryOutputWrite(val index: UShort, val value: WriteValue)
