/*
 * Returns a write target's runtime class, so write targets can be grouped by kind.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

internal object WriteTargetGroupKey :
    (ModelAddressSpace.WriteTarget) -> Class<ModelAddressSpace.WriteTarget> {
    override fun invoke(target: ModelAddressSpace.WriteTarget) = target.javaClass
}
