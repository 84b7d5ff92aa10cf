/*
 * Pairs a DNP3 variation with a point index as a value-equal key.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.Variation

data class VariationIndex(val variation: Variation, val index: UShort)
