/*
 * Reads only the fault bit of a BACnet object's status flags, leaving flag retrieval to
 * StatusFlagsMemberDelegate.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

class FaultPropertyDelegate(objectId: ObjectIdentifier) : StatusFlagsMemberDelegate(objectId) {

    /**
     * True when the object's fault flag is set.
     */
    override fun getMemberValue(statusFlags: StatusFlags): Boolean {
        return statusFlags.isFault
    }
}
