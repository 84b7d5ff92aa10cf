/*
 * Configures the properties that every BACnet object node has: the object identifier value and
 * read-only delegates for the profile name and the property list. JvmName sets CommonKt as the
 * Java class name.
 */
@file:JvmName("CommonKt")

package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetObjectTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

fun configureCommonProperties(node: BACnetObjectTypeNode, objectId: ObjectIdentifier) {
    // Only the instance number is stored, so the object type part of objectId is dropped.
    node.objectIdentifier = Unsigned.uint(objectId.instanceNumber)
    node.profileNameNode?.let { PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.profileName, com.serotonin.bacnet4j.type.primitive.CharacterString::decode)) }
    // In OPC UA, a dimension of 0 marks a one-dimensional array whose length is not fixed.
    node.propertyListNode?.arrayDimensions = arrayOf(Unsigned.uint(0))
    // Each identifier is decoded with ctx, and null results are dropped, so the array can be
    // shorter than the BACnet list.
    node.propertyListNode?.let { PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.propertyList) {seq: SequenceOf<PropertyIdentifier>, ctx -> seq.values.mapNotNull { (it as PropertyIdentifier).decode(ctx) }.toTypedArray()} ) }
}
