/*
 * Fills in the properties common to every BACnet object node: the node's object identifier is set
 * once from the instance number, and the profile-name and property-list nodes, where present, get
 * read-only delegates that decode the BACnet values.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.bacnet.objects.BACnetObjectTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

fun configureCommonProperties(node: BACnetObjectTypeNode, objectId: ObjectIdentifier) {
    node.objectIdentifier = Unsigned.uint(objectId.instanceNumber)

    // Skipped when the node has no profile-name child; the delegate decodes the CharacterString
    // value.
    node.profileNameNode?.setPropertyDelegate(ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.profileName, CharacterString::decode))

    // A dimension of 0 marks the property list as a one-dimensional array whose length is not
    // fixed.
    node.propertyListNode?.arrayDimensions = arrayOf(Unsigned.uint(0))
    node.propertyListNode?.setPropertyDelegate(
        ReadOnlyPropertyDelegate<SequenceOf<PropertyIdentifier>, Array<Int>>(objectId, PropertyIdentifier.propertyList) { seq, ctx ->
            seq.values.mapNotNull { it.decode(ctx) }.toTypedArray()
        },
    )
}
