/*
 * Reduces a StatusFlags value to its out-of-service bit, for StatusFlagsMemberDelegate keyed by
 * the given object identifier.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

class OutOfServicePropertyDelegate(objectId: ObjectIdentifier) :
    StatusFlagsMemberDelegate(objectId) {

    /**
     * Only the out-of-service bit is read; the other status flags are ignored.
     */
    override fun getMemberValue(statusFlags: StatusFlags) = statusFlags.isOutOfService
}
