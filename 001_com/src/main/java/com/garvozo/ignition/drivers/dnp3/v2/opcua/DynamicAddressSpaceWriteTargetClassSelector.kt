package com.garvozo.ignition.drivers.dnp3.v2.opcua

// Groups write targets by their concrete class.
internal object DynamicAddressSpaceWriteTargetClassSelector :
    (DynamicAddressSpace.WriteTarget) -> Class<DynamicAddressSpace.WriteTarget> {
    /**
     * Targets of the same concrete subclass share one key, so they can be handled together.
     */
    override fun invoke(target: DynamicAddressSpace.WriteTarget): Class<DynamicAddressSpace.WriteTarget> =
        target.javaClass
}
