/*
 * Produces, through invoke, the text reporting that the COV subscription for objectId could not be
 * renewed.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

internal class RenewalFailedMessage(private val objectId: ObjectIdentifier) : () -> Any? {

    override fun invoke(): String {
        return "Failed to renew COV subscription for $objectId"
    }
}
