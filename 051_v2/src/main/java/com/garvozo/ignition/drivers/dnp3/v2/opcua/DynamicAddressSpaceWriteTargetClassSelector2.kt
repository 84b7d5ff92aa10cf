/*
 * Turns a write target into its runtime class, typed as the base WriteTarget class, so it can be
 * passed wherever a one-argument function is expected.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

internal object DynamicAddressSpaceWriteTargetClassSelector2 :
    (DynamicAddressSpace.WriteTarget) -> Class<DynamicAddressSpace.WriteTarget> {
    /**
     * The cast only narrows the compile-time type from a wildcard; the returned Class is still the
     * concrete subclass, and nothing is checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(target: DynamicAddressSpace.WriteTarget): Class<DynamicAddressSpace.WriteTarget> =
        target::class.java as Class<DynamicAddressSpace.WriteTarget>
}
