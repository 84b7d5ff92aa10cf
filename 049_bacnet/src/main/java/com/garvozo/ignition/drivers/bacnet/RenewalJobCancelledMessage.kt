/*
 * Produces, through invoke, the text reporting that the COV renewal job for objectId was
 * cancelled.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

internal class RenewalJobCancelledMessage(private val objectId: ObjectIdentifier) : () -> Any? {

    override fun invoke(): String {
        return "COV subscription renewal job cancelled for $objectId"
    }
}
