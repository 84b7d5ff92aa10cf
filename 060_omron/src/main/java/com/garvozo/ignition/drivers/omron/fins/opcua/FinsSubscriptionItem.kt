/*
 * Pushes values sampled from a FINS device into an OPC UA monitored DataItem and marks each one
 * with a quality that shows whether samples are arriving late. The ReadValueId, sampling interval
 * and FINS address are all taken from the data item once, at construction. setValue compares the
 * current time with the previous sample, slices array values by any requested index range, and
 * then records the time for the next call. If applying the range fails, the error is logged
 * through the address space and reported through setError, which changes only the item's quality.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.util.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.drivers.DeviceSubscriptionItem
import java.time.Instant
import org.eclipse.milo.opcua.sdk.core.NumericRange
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Subscription item for a [DataItem] monitored in a [FinsDeviceAddressSpace].
 */
class FinsSubscriptionItem(
    private val dataItem: DataItem,
    private val addressSpace: FinsDeviceAddressSpace,
) : DeviceSubscriptionItem<FinsAddress, Any?> {

    override val readValueId: ReadValueId = dataItem.readValueId
    override val samplingInterval = dataItem.samplingInterval

    override val address: FinsAddress = readValueId.nodeId.parseFinsAddress()

    /**
     * Null until the first setValue, so the first sample is never flagged as overloaded.
     */
    private var lastSample: Instant? = null

    /**
     * Sets the [value] to [dataItem].
     */
    override fun setValue(value: Any?) {
        val now = Instant.now()
        // Example: with a 1000 ms interval, a sample 2500 ms after the last one gets
        // GOOD_OVERLOAD, but one at exactly 2000 ms does not, because isAfter is strict.
        val last = lastSample
        // overloaded when no value was set within two sampling periods of the last one
        val underOverload = last?.plusMillis(samplingInterval.toLong() * 2)
            ?.let { now.isAfter(it) } ?: false
        val quality = if (underOverload) FinsDeviceAddressSpace.GOOD_OVERLOAD else StatusCode.GOOD

        val timestamp = DateTime(now)
        // Only array addresses honour indexRange; for other addresses any range is ignored and the
        // whole value is published.
        if (address is FinsArrayAddress && !readValueId.indexRange.isNullOrEmpty()) {
            try {
                val range = NumericRange.parse(readValueId.indexRange)
                val subset = NumericRange.readFromValueAtRange(
                    Variant(value),
                    range,
                )
                // The source timestamp is left null and only the server timestamp is set.
                dataItem.setValue(DataValue(Variant(subset), quality, DateTime.NULL_VALUE, timestamp))
            } catch (ex: Throwable) {
                addressSpace.logger.error("Unexpected error applying range \"${readValueId.indexRange}\" to $value", ex)
                setError(StatusCode(StatusCodes.Bad_InternalError))
            }
        } else {
            dataItem.setValue(DataValue(Variant(value), quality, DateTime.NULL_VALUE, timestamp))
        }
        // Reached on the range-error path too, so a failed slice still resets the overload timer.
        lastSample = now
    }

    override fun setError(error: StatusCode) {
        dataItem.setQuality(error)
    }
}
