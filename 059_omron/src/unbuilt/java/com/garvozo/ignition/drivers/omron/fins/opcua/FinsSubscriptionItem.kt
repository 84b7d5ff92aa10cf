/*
 * Binds one OPC UA data item to a FINS address and pushes samples or errors into it. Each setValue
 * call stamps the value with the current server time and a quality. The quality depends on how
 * long ago the previous sample was taken. For array addresses, setValue can also trim the value to
 * the requested index range.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.util.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.drivers.DeviceSubscriptionItem
import org.eclipse.milo.opcua.sdk.core.NumericRange
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import java.time.Instant

/**
 * This class represents a monitored data item on the device
 */
class FinsSubscriptionItem internal constructor(
    private val dataItem: DataItem,
    private val addressSpace: FinsDeviceAddressSpace
) : DeviceSubscriptionItem<FinsAddress, Any> {
    val readValueId: ReadValueId = dataItem.readValueId
    val samplingInterval: Double = dataItem.samplingInterval
    /**
     * Parsed once in the constructor from the item's node id, and reused for every sample.
     */
    override val address: FinsAddress = readValueId.nodeId.parseFinsAddress()

    /**
     * Null until the first setValue, so the first sample can never be marked as overloaded.
     */
    private var lastSample: Instant? = null

    fun setValue(value: Any?) {
        val now = Instant.now()
        // If the last sample was taken more than twice the sampling interval ago, set the quality to overload
        val deadline = lastSample?.plusMillis(samplingInterval.toLong() * 2)
        // Example: with a 100 ms interval and the last sample at t=0, a call at t=250 ms is past
        // the 200 ms deadline and gets GOOD_OVERLOAD. A fractional interval is truncated by
        // toLong() before doubling.
        val overload = deadline != null && now.isAfter(deadline)
        val quality = if (overload) FinsDeviceAddressSpace.GOOD_OVERLOAD else StatusCode.GOOD

        val dateTime = DateTime(now)
        // Only array addresses with a non-empty index range are trimmed; every other value is
        // written whole.
        if (address is FinsArrayAddress && !readValueId.indexRange.isNullOrEmpty()) {
            // Handle array subset parsing
            try {
                val numericRange = NumericRange.parse(readValueId.indexRange)
                val newValue = NumericRange.readFromValueAtRange(Variant(value), numericRange)
                // The source timestamp is left null and the server timestamp is set to now.
                dataItem.setValue(DataValue(Variant(newValue), quality, DateTime.NULL_VALUE, dateTime))
            } catch (ex: Throwable) {
                addressSpace.logger.error("Unexpected error applying range \"${readValueId.indexRange}\" to $value", ex)
                // A failed range parse or read is logged and reported as this status instead of a
                // value. lastSample is still advanced below.
                setError(StatusCode(0x80020000L))
            }
        } else {
            dataItem.setValue(DataValue(Variant(value), quality, DateTime.NULL_VALUE, dateTime))
        }
        lastSample = now
    }

    fun setError(error: StatusCode) {
        dataItem.setQuality(error)
    }
}
