/*
 * Builds one ObjectManifest per object id of a single object type by asking the client for
 * supported property lists in batches, then pairing each id with its list in order.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import kotlinx.coroutines.CoroutineScope

internal class ReadObjectManifestsTask(
    private val objectIds: List<ObjectIdentifier>,
    private val client: BacnetIpClient,
    private val objectType: ObjectType
) : suspend (CoroutineScope) -> List<ObjectManifest> {

    override suspend fun invoke(scope: CoroutineScope): List<ObjectManifest> {
        // Manifests are gathered across chunks in id order; 70 ids are read as chunks of 32, 32
        // and 6, since the last partial chunk is kept.
        val allObjectManifests = mutableListOf<ObjectManifest>()

        // Property lists are read in chunks of 32 objects
        objectIds.windowed(32, 32, true).forEach { idChunk ->
            val supportedPropertyLists = client.readPropertyLists(idChunk)
            // zip stops at the shorter list, so if fewer lists come back than ids in the chunk,
            // the trailing ids get no manifest.
            val objectManifests = idChunk.zip(supportedPropertyLists) { objectId, propertyIds ->
                ObjectManifest(objectType, objectId, propertyIds)
            }
            allObjectManifests.addAll(objectManifests)
        }

        return allObjectManifests
    }
}
