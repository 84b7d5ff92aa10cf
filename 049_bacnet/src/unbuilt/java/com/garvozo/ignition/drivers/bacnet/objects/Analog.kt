/*
 * Connects the OPC UA nodes of a BACnet analog object to the BACnet properties of the object named
 * by objectId. Each node gets a read-only or read-write property delegate keyed by that object and
 * a property identifier, with shared decode and encode functions. Present-Value and Status-Flags
 * also get a CovKey and a CovListener stored on the node. Each listener converts incoming
 * change-of-value data into a DataValue and writes it back to its own node. Optional nodes are
 * configured only when present.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.bacnet.objects.BACnetAnalogTypeNode
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace.CovKey
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace.CovListener
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

fun configureAnalogProperties(node: BACnetAnalogTypeNode, objectId: ObjectIdentifier) {
    // Initialize Present-Value before setting its property delegate
    node.presentValueNode.apply {
        // Present-Value holds this status code with no value until the COV listener below or its
        // delegate supplies one.
        value = DataValue(StatusCode(0x80F0_0000))
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate(
                objectId,
                PropertyIdentifier.presentValue,
                ::decode,
                ::encode,
            ),
        )
        // The CovKey names the same object and property as the delegate above, so change-of-value
        // data and delegate access refer to the same Present-Value.
        this[KEY_COV_KEY] = CovKey(objectId, PropertyIdentifier.presentValue)
        this[KEY_COV_LISTENER] = object : CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                // Values are applied one after another, so when a notification carries several,
                // only the last one's result stays on the node.
                values.forEach { value ->
                    try {
                        // A Real becomes a Float variant and a bacnet4j Double becomes a Double
                        // variant; any other type becomes a null variant with a status code.
                        val newValue = when (val v = value.value) {
                            is Real -> DataValue(Variant(v.floatValue()))
                            is com.serotonin.bacnet4j.type.primitive.Double -> DataValue(Variant(v.doubleValue()))
                            else -> DataValue(Variant.NULL_VALUE, StatusCode(0x8074_0000))
                        }
                        node.presentValueNode.value = newValue
                    } catch (t: Throwable) {
                        node.presentValueNode.value =
                            DataValue(Variant.NULL_VALUE, StatusCode(0x8002_0000))
                    }
                }
            }
        }
    }

    // The EU range and units nodes are nullable; when either is absent, its let block is skipped
    // and that node gets no delegate.
    node.presentValueNode.euRangeNode?.let {
        PropertyDelegate.setPropertyDelegate(it, EURangeDelegate(node, objectId))
    }

    node.presentValueNode.engineeringUnitsNode?.let {
        PropertyDelegate.setPropertyDelegate(
            it,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.units,
                ::decode,
            ),
        )
    }

    // Out-of-Service is writable like Present-Value, but no COV key or listener is attached here.
    node.outOfServiceNode.apply {
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadWritePropertyDelegate(
                objectId,
                PropertyIdentifier.outOfService,
                ::decode,
                ::encode,
            ),
        )
    }

    node.statusFlagsNode.apply {
        // Status-Flags starts with the same status code as Present-Value, and its listener follows
        // the same pattern as the one above.
        value = DataValue(StatusCode(0x80F0_0000))
        PropertyDelegate.setPropertyDelegate(
            this,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.statusFlags,
                ::decode,
            ),
        )
        this[KEY_COV_KEY] = CovKey(objectId, PropertyIdentifier.statusFlags)
        this[KEY_COV_LISTENER] = object : CovListener {
            override fun onValuesReceived(values: List<PropertyValue>) {
                values.forEach { value ->
                    try {
                        // The cast throws when the property value is not StatusFlags, and the
                        // catch then stores a null variant with a status code.
                        val statusFlags = value.value as StatusFlags
                        val extensionObject =
                            decode(statusFlags, node.nodeContext.server.staticEncodingContext)
                        node.statusFlagsNode.value = DataValue(Variant(extensionObject))
                    } catch (t: Throwable) {
                        node.statusFlagsNode.value =
                            DataValue(Variant.NULL_VALUE, StatusCode(0x8002_0000))
                    }
                }
            }
        }
    }

    // The COV increment and resolution nodes are optional and read-only, and each is configured
    // only when present.
    node.covIncrementNode?.let {
        PropertyDelegate.setPropertyDelegate(
            it,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.covIncrement,
                ::decode,
            ),
        )
    }

    node.resolutionNode?.let {
        PropertyDelegate.setPropertyDelegate(
            it,
            ReadOnlyPropertyDelegate(
                objectId,
                PropertyIdentifier.resolution,
                ::decode,
            ),
        )
    }

    // Event reporting setup is delegated to configureEventReporting with the same object id.
    node.eventReportingNode?.let {
        configureEventReporting(it, objectId)
    }
}
