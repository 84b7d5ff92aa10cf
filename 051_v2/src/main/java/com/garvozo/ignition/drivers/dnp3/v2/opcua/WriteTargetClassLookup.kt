/*
 * Maps a write target to its runtime Java class, which is its concrete WriteTarget subtype.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

private object WriteTargetClassLookup : (EventAddressSpace.WriteTarget) -> Class<out EventAddressSpace.WriteTarget> {
    override fun invoke(target: EventAddressSpace.WriteTarget): Class<out EventAddressSpace.WriteTarget> =
        target.javaClass
}
