/*
 * Holds a device's identifier, its database revision and its object manifests.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

data class DeviceManifest(
    val deviceId: ObjectIdentifier,
    val databaseRevision: UInt,
    val objectManifests: List<ObjectManifest>,
)
