package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.Sets
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.LoggerFactory

class BacnetIpAddressSpace(
    internal val context: DeviceContext,
    internal val bacnetSettings: BacnetIpRemoteDeviceSettings,
    composite: AddressSpaceComposite
) : ManagedAddressSpaceFragmentWithLifecycle(context.server, composite) {
    internal val logger: FixedContextLogger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("device-name" to context.name)
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings or the whole
     * scope.
     */
    internal val supervisor = SupervisorJob()
    internal val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * A concurrent set is used because coroutines on Dispatchers.Default and the lifecycle thread
     * may both touch it.
     */
    private val polledDataItems = Sets.newConcurrentHashSet<DataItem>()
    internal val pollingModel = SubscriptionModel(context.server, this)

    /**
     * The filter claims only nodes held by this fragment's nodeManager, leaving every other node
     * to other fragments in the composite.
     */
    private val filter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) }

    /**
     * This is assigned only in startup(), so reading it before startup throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var discoveryJob: Job

    companion object {
        internal val GSON = GsonBuilder()
            .registerTypeAdapter(DeviceManifest::class.java, DeviceManifestAdapter)
            .registerTypeAdapter(ObjectManifest::class.java, ObjectManifestAdapter)
            .setPrettyPrinting()
            .create()

        private val SUPPORTED_OBJECT_TYPES = listOf(
            ObjectType.device,
            ObjectType.analogInput,
            ObjectType.analogOutput,
            ObjectType.analogValue,
            ObjectType.largeAnalogValue,
            ObjectType.binaryInput,
            ObjectType.binaryOutput,
            ObjectType.binaryValue,
            ObjectType.multiStateInput,
            ObjectType.multiStateOutput,
            ObjectType.multiStateValue,
        )

        private const val DEFAULT_CONCURRENT_INITIALIZATION_LIMIT = 32

        /**
         * This semaphore sits in the companion object, so one limit is shared by every instance in
         * the JVM. The system property overrides the default of 32, and Integer.getInteger falls
         * back to 32 when the property is unset or not a valid integer.
         */
        private val initializationSemaphore =
            Semaphore(Integer.getInteger("ignition.bacnet.concurrentInitializationLimit", DEFAULT_CONCURRENT_INITIALIZATION_LIMIT))
    }

    internal val covModel = CovModel()

    internal val client = Managed(coroutineScope, this::initialize, this::uninitialize)

    init {
        lifecycleManager.addLifecycle(object : Lifecycle {
            override fun startup() {
                val deviceFolderNode = UaFolderNode(
                    nodeContext,
                    context.nodeId(""),
                    context.qualifiedName("[${context.name}]"),
                    LocalizedText("[${context.name}]")
                )

                // The inverse Organizes reference links this folder under the context root node so
                // browsing from the root reaches it.
                deviceFolderNode.addReference(
                    Reference(
                        deviceFolderNode.nodeId,
                        Identifiers.Organizes,
                        context.rootNodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )

                // The folder node is added before discovery is launched, so nodes created by
                // discovery can attach beneath it.
                nodeManager.addNode(deviceFolderNode)

                pollingModel.startup()

                discoveryJob = coroutineScope.launch(
                    block = BacnetIpAddressSpaceStartupClosure1x1(this@BacnetIpAddressSpace)
                )
            }

            // Polling stops before qualities are overwritten, so a late poll cannot restore a good
            // quality after shutdown.
            override fun shutdown() {
                pollingModel.shutdown()

                // Uncertain quality for items that are no longer being polled.
                val quality = StatusCode(1083179008L)

                polledDataItems.forEach { dataItem ->
                    dataItem.setQuality(quality)
                }

                // runBlocking holds the shutdown caller until the closure completes, so teardown
                // is finished before shutdown() returns.
                runBlocking(block = BacnetIpAddressSpaceShutdownClosure1x2(this@BacnetIpAddressSpace))

            }
        })
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * The when covers every Managed.State subtype, so a new state fails compilation here until it
     * is mapped.
     */
    val status: String get() = when(client.state) {
        Managed.State.Uninitialized     -> "Uninitialized"
        is Managed.State.Initializing   -> "Initializing"
        is Managed.State.Initialized    -> "Initialized"
        is Managed.State.Uninitializing -> "Uninitializing"
    }

    /**
     * Removing the listener stops COV notifications from reaching covModel once the client is torn
     * down.
     */
    private fun uninitialize(client: BacnetIpClient) {
        client.localDevice.eventHandler.removeListener(covModel)
    }
}
