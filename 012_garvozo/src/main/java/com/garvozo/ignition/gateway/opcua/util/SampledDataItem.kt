package com.garvozo.ignition.gateway.opcua.util

/**
 * The name the device address spaces use for the sampled data item.
 */
typealias SampledDataItem = com.garvozo.ignition.gateway.opcua.drivers.SampledDataItem
