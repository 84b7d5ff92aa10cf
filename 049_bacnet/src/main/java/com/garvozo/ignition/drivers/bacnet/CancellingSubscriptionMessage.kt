/*
 * Lazily builds the log message saying an object's COV subscription is being cancelled.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

internal class CancellingSubscriptionMessage(
    private val objectId: ObjectIdentifier
) : () -> Any? {
    override fun invoke(): Any? {
        return "Cancelling subscription for $objectId"
    }
}
