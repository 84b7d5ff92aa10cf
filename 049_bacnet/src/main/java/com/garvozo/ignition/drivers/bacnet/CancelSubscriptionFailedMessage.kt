/*
 * Lazily builds the log message for a failed COV subscription cancellation of one object.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

internal class CancelSubscriptionFailedMessage(
    private val objectId: ObjectIdentifier
) : () -> Any? {
    override fun invoke(): Any? {
        return "Failed to cancel COV subscription for $objectId"
    }
}
