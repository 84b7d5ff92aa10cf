package com.garvozo.ignition.drivers.dnp3.v2.scripting

import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer

import io.stepfunc.dnp3.AssociationId
import io.stepfunc.dnp3.FunctionCode
import io.stepfunc.dnp3.MasterChannel
import io.stepfunc.dnp3.Nothing
import io.stepfunc.dnp3.Request
import io.stepfunc.dnp3.Variation

import kotlinx.coroutines.future.await

/**
 * Sends a freeze request ([function] is an immediate freeze, freeze-and-clear or freeze-at-time)
 * for the given point indexes of the group named by [variation]. Contiguous indexes share one range
 * header; an empty list freezes every point of the group. [timeAndInterval] (absolute time and
 * interval, both in milliseconds) goes ahead of the points as the g50v2 object of a freeze-at-time.
 */
suspend fun freeze(
    channel: MasterChannel,
    associationId: AssociationId,
    function: FunctionCode,
    variation: Variation,
    indexes: List<Int>,
    timeAndInterval: Pair<Long, Long>? = null,
): Result<Nothing> {
    // Indexes are checked before any request is built, so a bad one throws
    // IllegalArgumentException instead of coming back as a failed Result.
    indexes.forEach { require(it in 0..0xFFFF) { "index: $it" } }

    val request = Request()
    timeAndInterval?.let { (time, interval) ->
        require(time >= 0 && interval in 0..0xFFFFFFFFL) { "absoluteTime: $time, intervalTime: $interval" }
        // The checks above make these conversions exact: time fits an unsigned 64-bit value, and
        // an interval of at most 0xFFFFFFFF fits 32 bits.
        request.addTimeAndInterval(time.toULong().toJoou(), interval.toUInt().toJoou())
    }
    if (indexes.isEmpty()) {
        request.addAllObjectsHeader(variation)
    } else {
        RangeOptimizer().optimize(indexes) { this..this }.forEach { (range, _) ->
            // Indices that fit in one byte use the 8-bit range header, others the 16-bit one.
            if (range.last < 256) {
                request.addOneByteRangeHeader(variation, range.first.toUByte().toJoou(), range.last.toUByte().toJoou())
            } else {
                request.addTwoByteRangeHeader(variation, range.first.toUShort().toJoou(), range.last.toUShort().toJoou())
            }
        }
    }

    // Failures from the channel, such as a rejected request, come back as a failed Result.
    return runCatching { channel.sendAndExpectEmptyResponse(associationId, function, request).await() }
}
