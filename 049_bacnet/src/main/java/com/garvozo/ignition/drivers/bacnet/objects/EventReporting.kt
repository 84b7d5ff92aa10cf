/*
 * Attaches read-only property delegates to the event-reporting child nodes of a node. Each
 * delegate pairs the BACnet object identifier with one property identifier and a decoder that
 * turns the BACnet value into the node's value.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetEventReportingTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.constructed.TimeStamp
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

/**
 * Scalar properties use the library type's decode function directly. The two sequence properties
 * below need a lambda that decodes element by element.
 */
public fun configureEventReporting(node: BACnetEventReportingTypeNode, objectId: ObjectIdentifier) {
    PropertyDelegate.setPropertyDelegate(node.eventStateNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.eventState, com.serotonin.bacnet4j.type.enumerated.EventState::decode))
    PropertyDelegate.setPropertyDelegate(node.notificationClassNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.notificationClass, com.serotonin.bacnet4j.type.primitive.UnsignedInteger::decode))
    // eventEnable and ackedTransitions share the EventTransitionBits decoder because both carry
    // that type.
    PropertyDelegate.setPropertyDelegate(node.eventEnableNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.eventEnable, com.serotonin.bacnet4j.type.constructed.EventTransitionBits::decode))
    PropertyDelegate.setPropertyDelegate(node.ackedTransitionsNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.ackedTransitions, com.serotonin.bacnet4j.type.constructed.EventTransitionBits::decode))
    PropertyDelegate.setPropertyDelegate(node.notifyTypeNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.notifyType, com.serotonin.bacnet4j.type.enumerated.NotifyType::decode))
    // Decodes each time stamp with the given context and drops any element whose decode yields
    // null. The array can therefore be shorter than the sequence: three stamps with one
    // undecodable give two entries.
    PropertyDelegate.setPropertyDelegate(node.eventTimeStampsNode, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.eventTimeStamps) { seq: SequenceOf<TimeStamp>, ctx ->
        seq.values.mapNotNull { it.decode(ctx) }.toTypedArray()
    })
    // The message texts property is optional on the node
    node.eventMessageTextsNode?.let {
        // Text entries follow the same null-dropping rule as the time stamps above.
        PropertyDelegate.setPropertyDelegate(it, ReadOnlyPropertyDelegate(objectId, PropertyIdentifier.eventMessageTexts) { seq: SequenceOf<CharacterString>, ctx ->
            seq.values.mapNotNull { it.decode(ctx) }.toTypedArray()
        })
    }
}
