/*
 * Sealed marker interface tying FINS requests to the driver's generic Request type.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request

sealed interface FinsRequest : Request
