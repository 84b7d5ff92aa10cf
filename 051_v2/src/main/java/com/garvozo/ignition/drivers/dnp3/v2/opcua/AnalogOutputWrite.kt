/*
 * Pairs a parsed analog output address with its OPC UA WriteValue.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

data class AnalogOutputWrite(val variationIndex: VariationIndex, val value: WriteValue)
