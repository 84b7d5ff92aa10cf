/*
 * Holds what is known about one BACnet object: its type, its identifier, and the property
 * identifiers it reports.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

data class ObjectManifest(
    val objectType: ObjectType,
    val objectId: ObjectIdentifier,
    val propertyIds: List<PropertyIdentifier>
)
