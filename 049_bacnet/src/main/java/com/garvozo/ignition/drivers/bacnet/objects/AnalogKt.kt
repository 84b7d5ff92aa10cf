/*
 * Binds an OPC UA analog-object node to one BACnet object by attaching property delegates that
 * read child values by object id and property id. Present value and out-of-service can also be
 * written back. Present value and status flags also store a COV key and listener on the node, so
 * incoming change-of-value notifications overwrite the node value directly. Optional children such
 * as EU range, units, COV increment, resolution and event reporting are set up only when the node
 * has them.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogTypeNode
import com.garvozo.ignition.drivers.bacnet.KEY_COV_KEY
import com.garvozo.ignition.drivers.bacnet.KEY_COV_LISTENER
import com.garvozo.ignition.drivers.bacnet.BacnetIpAddressSpace
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadOnlyPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.ReadWritePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.garvozo.ignition.drivers.bacnet.set
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

fun configureAnalogProperties(node: BACnetAnalogTypeNode, objectId: ObjectIdentifier) {
	with(node.presentValueNode) {
		// Reads decode a BACnet Real, and writes encode a Kotlin Float, so written values take the
		// Float path.
		setPropertyDelegate(
			ReadWritePropertyDelegate(
				objectId,
				PropertyIdentifier.presentValue,
				com.serotonin.bacnet4j.type.primitive.Real::decode,
				kotlin.Float::encode
			)
		)

		set(
			KEY_COV_KEY, BacnetIpAddressSpace.CovKey(
				objectId,
				PropertyIdentifier.presentValue,
			)
		)

		set(
			KEY_COV_LISTENER, object : BacnetIpAddressSpace.CovListener {
				override fun onValuesReceived(values: List<PropertyValue>) {
					// Each entry overwrites the same node value in turn, so when a list holds
					// several entries the last one decides the result.
					for (value in values) {
						// A failure on one entry marks the node Bad_InternalError and the loop
						// moves on to the next entry.
						try {
							val bvalue = value.value

							// Real maps to a Float variant and Double to a Double variant. Any
							// other BACnet type yields a null value with a bad status instead of
							// throwing.
							val dataValue = when (bvalue) {
								is com.serotonin.bacnet4j.type.primitive.Real -> {
									DataValue(Variant(bvalue.floatValue()))
								}

								is com.serotonin.bacnet4j.type.primitive.Double -> {
									DataValue(Variant(bvalue.doubleValue()))
								}

								// Bad_TypeMismatch
								else -> DataValue(Variant.NULL_VALUE, StatusCode(0x80740000))
							}

							node.presentValueNode.value = dataValue
						} catch (t: Throwable) {
							// Bad_InternalError
							node.presentValueNode.value = DataValue(Variant.NULL_VALUE, StatusCode(0x80020000))
						}
					}
				}
			}
		)
	}


	node.presentValueNode.euRangeNode?.also {
		it.setPropertyDelegate(EURangeDelegate(node, objectId))
	}

	// Units have no encoder, so this child can be read but not written.
	node.presentValueNode.engineeringUnitsNode?.also {
		it.setPropertyDelegate(
			ReadOnlyPropertyDelegate(
				objectId,
				PropertyIdentifier.units,
				com.serotonin.bacnet4j.type.enumerated.EngineeringUnits::decode
			),
		)
	}

	// Writes encode a Kotlin Boolean, and reads decode a BACnet Boolean.
	with(node.outOfServiceNode) {
		setPropertyDelegate(
			ReadWritePropertyDelegate(
				objectId,
				PropertyIdentifier.outOfService,
				com.serotonin.bacnet4j.type.primitive.Boolean::decode,
				kotlin.Boolean::encode
			),
		)
	}

	with(node.statusFlagsNode) {
		setPropertyDelegate(
			ReadOnlyPropertyDelegate(
				objectId,
				PropertyIdentifier.statusFlags,
				StatusFlags::decode
			),
		)

		set(
			KEY_COV_KEY, BacnetIpAddressSpace.CovKey(
				objectId,
				PropertyIdentifier.statusFlags,
			)
		)

		set(
			KEY_COV_LISTENER, object : BacnetIpAddressSpace.CovListener {
				override fun onValuesReceived(values: List<PropertyValue>) {
					for (value in values) {
						try {
							// A value that is not StatusFlags throws ClassCastException here,
							// which the catch turns into Bad_InternalError.
							val flags = value.value as StatusFlags
							val decodedValue: ExtensionObject =
								flags.decode(node.nodeContext.server.staticEncodingContext)
							node.statusFlagsNode.value = DataValue(Variant(decodedValue))

						} catch (t: Throwable) {
							// Bad_InternalError
							node.statusFlagsNode.value = DataValue(Variant.NULL_VALUE, StatusCode(0x80020000))
						}
					}
				}
			}
		)
	}

	node.covIncrementNode?.also {
		it.setPropertyDelegate(
			ReadOnlyPropertyDelegate(
				objectId,
				PropertyIdentifier.covIncrement,
				com.serotonin.bacnet4j.type.primitive.Real::decode
			)
		)
	}

	node.resolutionNode?.also {
		it.setPropertyDelegate(
			ReadOnlyPropertyDelegate(
				objectId,
				PropertyIdentifier.resolution,
				com.serotonin.bacnet4j.type.primitive.Real::decode
			)
		)
	}

	// Event reporting setup runs only when the node has that child.
	node.eventReportingNode?.apply { configureEventReporting(this, objectId) }

	return
}
