package com.garvozo.ignition.drivers.dnp3.v2.opcua

/**
 * Returns the concrete class of an [EventAddressSpace.WriteTarget], used as the key when
 * grouping write targets by type.
 */
internal class TargetClassSelector {
    /**
     * Uses the runtime subclass, so AnalogOutput and BinaryOutput targets fall into separate
     * groups.
     */
    operator fun invoke(target: EventAddressSpace.WriteTarget): Class<out EventAddressSpace.WriteTarget> =
        target::class.java
}
