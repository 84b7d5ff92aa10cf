/*
 * Groups read targets by runtime class, so each group holds one ReadTarget subtype.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

internal object ReadTargetGroupKey :
    (ModelAddressSpace.ReadTarget) -> Class<ModelAddressSpace.ReadTarget> {

    override fun invoke(target: ModelAddressSpace.ReadTarget): Class<ModelAddressSpace.ReadTarget> =
        target.javaClass
}
