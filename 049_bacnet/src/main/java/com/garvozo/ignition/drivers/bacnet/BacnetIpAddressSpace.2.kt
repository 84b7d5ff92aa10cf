package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle

class BacnetIpAddressSpace(
    private val context: DriverContext<BACnetIpDriver>,
    private val subscriptionModel: SubscriptionModel
) : ManagedAddressSpaceFragmentWithLifecycle(context.server) {

    /**
     * Shared across all instances, so with one permit only one device in the whole driver
     * initializes at a time.
     */
    companion object {
        // devices are initialized one at a time
        private val initializationSemaphore: Semaphore = Semaphore(1)
    }

    internal val bacnetSettings: BacnetIpRemoteDeviceSettings = context.getSettings()

    internal val covModel: CovModel = CovModel()

    private suspend fun initialize(): BacnetIpClient {
        // Checked before acquiring the permit, so a missing local device fails without waiting on
        // other initializations.
        val localDevice: LocalDevice =
            LocalDeviceManager.getDeviceById(bacnetSettings.localDeviceId)
                ?: throw Exception("no LocalDevice with id=${bacnetSettings.localDeviceId}")

        // one at a time please
        initializationSemaphore.acquire()
        try {
            // Client setup runs on the IO dispatcher so blocking network work does not tie up the
            // caller's thread.
            val client = withContext(
                Dispatchers.IO,
                BacnetIpAddressSpaceInitializeClientClosure(localDevice, this@BacnetIpAddressSpace)
            )

            val deviceManifest = readDeviceManifest(client)

            val deviceObject = configureDeviceObject(deviceManifest.deviceId)

            val objectList = deviceObject.objectListNode

            // remove the default "Object_List" node
            objectList.componentNodes.firstOrNull { it.browseName.name == "Object_List" }?.delete()

            // Grouping by type lets each configure call handle every object of one type together;
            // types not listed below are ignored.
            val manifestsByObjectType = deviceManifest.objectManifests.groupBy { it.objectType }

            manifestsByObjectType.forEach { (type, manifests) ->
                when (type) {
                    ObjectType.analogInput -> configureAnalogInputs(client, objectList, manifests)
                    ObjectType.analogOutput -> configureAnalogOutputs(client, objectList, manifests)
                    ObjectType.analogValue -> configureAnalogValues(client, objectList, manifests)
                    ObjectType.largeAnalogValue -> configureLargeAnalogValues(client, objectList, manifests)
                    ObjectType.binaryInput -> configureBinaryInputs(client, objectList, manifests)
                    ObjectType.binaryOutput -> configureBinaryOutputs(client, objectList, manifests)
                    ObjectType.binaryValue -> configureBinaryValues(client, objectList, manifests)
                    ObjectType.multiStateInput -> configureMultiStateInputs(client, objectList, manifests)
                    ObjectType.multiStateOutput -> configureMultiStateOutputs(client, objectList, manifests)
                    ObjectType.multiStateValue -> configureMultiStateValues(client, objectList, manifests)
                }
            }

            // The COV listener is added only after all object nodes exist, so notifications never
            // arrive for nodes not yet built.
            client.localDevice.eventHandler.addListener(covModel)

            return client
        } finally {
            // Release in finally so a failed initialization cannot leave the shared permit held,
            // which would block every other device's initialization forever.
            initializationSemaphore.release()
        }
    }
}
