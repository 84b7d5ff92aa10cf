package com.garvozo.ignition.drivers.bacnet

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetDeviceTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.DeviceInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import java.io.File

class BacnetIpAddressSpace(
    private val context: DeviceContext,
    private val bacnetSettings: BacnetIpRemoteDeviceSettings,
    private val coroutineScope: CoroutineScope,
    composite: AddressSpaceComposite
) : ManagedAddressSpaceFragmentWithLifecycle(context.server, composite) {

    /**
     * Returns the device's manifest, from the cache file when it is still current, otherwise by
     * scanning the device and rewriting the cache.
     */
    private suspend fun readDeviceManifest(client: BacnetIpClient): DeviceManifest {

        val reportedDatabaseRevision = client.readDatabaseRevision()

        // mkdirs makes sure the folder exists before the cache is read or written; its result is
        // ignored because the folder may already exist.
        val deviceManifestFile = context.deviceFolderPath.toFile().also(File::mkdirs).resolve("deviceManifest.json")

        // Any failure reading or parsing the cached file becomes null, so a missing or corrupt
        // cache leads to a rescan instead of an error.
        val cachedManifest: DeviceManifest? = runCatching {
            withContext(
                Dispatchers.IO,
                BacnetIpAddressSpaceReadDeviceManifestExistingManifestClosure1x1(deviceManifestFile)
            )
        }.getOrNull()

        // A cached manifest is reused only when both the database revision and the device instance
        // match the configured remote device; a change in either forces a full rescan.
        return if (cachedManifest != null &&
            cachedManifest.databaseRevision == reportedDatabaseRevision &&
            cachedManifest.deviceId.instanceNumber == bacnetSettings.remoteDeviceNumber
        ) {
            cachedManifest
        } else {
            val objectList = client.readObjectList()

            val byType = objectList.groupBy(ObjectIdentifier::getObjectType)
            val objectGroups: Map<ObjectType, List<ObjectIdentifier>> = byType
                .filterKeys { it in SUPPORTED_OBJECT_TYPES }

            // kick off scanning of each object type concurrently
            val readAsync = objectGroups.map { (objectType, objectIdentifiers) ->
                coroutineScope.readObjectManifestsAsync(client, objectType, objectIdentifiers)
            }

            // wait for results and flatten them
            val objectManifests = readAsync.fold(mutableListOf<ObjectManifest>()) { acc, deferred ->
                acc.addAll(deferred.await()); acc
            }

            // first throws NoSuchElementException if the object list holds no device object.
            val deviceManifest = DeviceManifest(
                deviceId = objectList.first { it.objectType == ObjectType.device },
                databaseRevision = reportedDatabaseRevision,
                objects = objectManifests
            )

            // The file is written only after every deferred has been awaited, so a scan that fails
            // partway never overwrites the cache.
            withContext(
                Dispatchers.IO,
                BacnetIpAddressSpaceReadDeviceManifestClosure2(deviceManifestFile, deviceManifest)
            )

            deviceManifest
        }
    }

    private fun CoroutineScope.readObjectManifestsAsync(
        client: BacnetIpClient,
        objectType: ObjectType,
        objectIdentifiers: List<ObjectIdentifier>
    ): Deferred<List<ObjectManifest>> {

        // Precondition: every identifier must be of the given type, otherwise
        // IllegalArgumentException.
        require(objectIdentifiers.all { it.objectType == objectType })

        // The job is started in the receiver scope, so its cancellation and failure follow that
        // scope.
        return async(block = BacnetIpAddressSpaceReadObjectManifestsAsyncClosure2(objectIdentifiers, client, objectType))
    }

    private fun configureDeviceObject(deviceObjectId: ObjectIdentifier): BACnetDeviceTypeNode {
        val deviceNode = nodeFactory.createNode(
            context.nodeId("Device${deviceObjectId.instanceNumber}"),
            BacnetNodeIds.BACnetDeviceType,
            DeviceInstantiationCallback(deviceObjectId)
        ) as BACnetDeviceTypeNode

        // These optional children are removed after creation; the null-safe calls cover nodes the
        // callback did not create.
        deviceNode.deviceAddressBindingNode?.delete()
        deviceNode.protocolObjectTypesSupportedNode?.delete()
        deviceNode.protocolServicesSupportedNode?.delete()

        deviceNode.browseName = context.qualifiedName("Device${deviceObjectId.instanceNumber}")
        deviceNode.displayName = LocalizedText.english("Device${deviceObjectId.instanceNumber}")
        // The inverse Organizes reference places this node under the device's root node.
        deviceNode.addReference(
            Reference(
                deviceNode.nodeId,
                Identifiers.Organizes,
                context.deviceNodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )

        nodeManager.addNode(deviceNode)

        return deviceNode
    }

    companion object {

        /**
         *  currently supported object manifest definitions
         */
        @Suppress("SpellCheckingInspection")
        private val SUPPORTED_OBJECT_TYPES = emptyList<ObjectType>()
    }
}
