/*
 * Keeps one BACnet/IP LocalDevice per named configuration resource, building it when the resource
 * handler reports a resource and tearing it down when the resource is removed or updated. Building
 * a device opens the IP network and transport and sets the device properties and listeners. It
 * then initializes the device, stores it by name, optionally registers with a BBMD, starts remote
 * device discovery and registers a health check. Two pieces of state are shared: devicesByName, a
 * concurrent map, and remoteDeviceDiscoverers, a plain map only touched while synchronized on
 * itself. Before a local device is removed or replaced, remote devices that name it are stopped,
 * and they are recreated afterwards.
 */
package com.garvozo.ignition.drivers.bacnet

import com.codahale.metrics.MetricRegistry
import com.google.common.collect.Maps
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.ModifiedResource
import com.garvozo.ignition.gateway.config.NamedResourceHandler
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.cache.RemoteEntityCachePolicy
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder
import com.serotonin.bacnet4j.transport.DefaultTransport
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.RemoteDeviceDiscoverer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.optionals.getOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object LocalDeviceManager : AbstractLifecycle() {
    internal const val DEFAULT_POOL_SIZE = 4

    // Unit and default are in minutes
    private val DEVICE_CACHE_EXPIRATION =
        TimeUnit.MINUTES.convert(java.lang.Long.getLong("ignition.bacnet.deviceCacheExpiration", 15L), TimeUnit.MINUTES)

    /**
     * The system property is read in milliseconds and stored as nanoseconds, so the default 30_000
     * ms becomes 30_000_000_000 ns, for comparison with System.nanoTime differences.
     */
    private val DISCOVERY_BROADCAST_DEBOUNCE_NANOS = TimeUnit.NANOSECONDS.convert(
        java.lang.Long.getLong("ignition.bacnet.discoveryBroadcastDebounceTime", 30_000L),
        TimeUnit.MILLISECONDS
    )

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Keyed by resource name, so getDeviceByName lookups run without taking the discoverer lock.
     */
    private val devicesByName: ConcurrentMap<String, LocalDevice> = Maps.newConcurrentMap()

    /**
     * Pairs a running discovery with its start time, which is captured at construction and
     * compared in maybeRestartBroadcastDiscovery.
     */
    private data class Discoverer(
        val discoverer: RemoteDeviceDiscoverer,
        val startedAtNanos: Long = System.nanoTime()
    )

    // running remote device discovery per local device
    private val remoteDeviceDiscoverers = HashMap<LocalDevice, Discoverer>()

    /**
     * Built on first access, which is the onStartup call.
     */
    private val localDeviceResourceHandler by lazy(LocalDeviceResourceHandlerInitializer)

    override fun onStartup() {
        localDeviceResourceHandler.startup()
    }

    /**
     * The handler is shut down before the devices still in the map are terminated.
     */
    override fun onShutdown() {
        localDeviceResourceHandler.shutdown()
        for (device in devicesByName.values) {
            device.terminate()
        }
    }

    internal fun getDeviceByName(name: String): LocalDevice? {
        return devicesByName[name]
    }

    @Suppress("DEPRECATION")
    private fun addLocalDevice(name: String, config: BacnetIpLocalDeviceConfig) {
        // The redundancy role picks the device number: the master uses the configured number and
        // any other node uses the backup number.
        val deviceNumber = if (OpcUaModule.context.redundancyManager.isMaster) {
            config.bacnetConnectivity.deviceNumber
        } else {
            config.redundancy.backupDeviceNumber
        }

        try {
            val network = IpNetworkBuilder()
                .withLocalBindAddress(config.ipConnectivity.bindAddress)
                .withPort(config.ipConnectivity.bindPort)
                .withLocalNetworkNumber(config.bacnetConnectivity.networkNumber)
                .withBroadcast(config.ipConnectivity.broadcastAddress, config.ipConnectivity.networkPrefixLength)
                .withReuseAddress(true)
                .build()
            val transport = DefaultTransport(network)
            val localDevice = SharedExecutorLocalDevice(deviceNumber, transport)
            localDevice.deviceObject.writePropertyInternal(
                PropertyIdentifier.vendorName,
                CharacterString("Example Vendor")
            )
            localDevice.deviceObject.writePropertyInternal(
                PropertyIdentifier.vendorIdentifier,
                UnsignedInteger(1230)
            )
            localDevice.eventHandler.addListener(IAmReceivedLogger(localDevice))
            // The default exception listener is replaced so that exceptions are logged under this
            // resource's name.
            localDevice.exceptionDispatcher.removeDefaultExceptionListener()
            localDevice.exceptionDispatcher.addListener(LocalDeviceExceptionLogger(name))
            // A negative property value, such as -1, disables expiry; 15 gives a 15-minute timed
            // expiry, and 0 gives a zero-length expiry.
            if (DEVICE_CACHE_EXPIRATION < 0) {
                localDevice.cachePolicies.putDevicePolicy(null, RemoteEntityCachePolicy.NEVER_EXPIRE)
            } else {
                localDevice.cachePolicies.putDevicePolicy(
                    null,
                    RemoteEntityCachePolicy.TimedExpiry(Duration.ofMinutes(DEVICE_CACHE_EXPIRATION))
                )
            }
            // The device is stored before BBMD registration, so a registration failure must undo
            // this entry.
            devicesByName[name] = localDevice.initialize()

            if (config.broadcastManagement.foreignDeviceRegistrationEnabled) {
                // With registration enabled but no address given, the device keeps running
                // unregistered and only a warning is logged.
                if (config.broadcastManagement.address.isEmpty()) {
                    logger.warn("BBMD address not specified")
                } else {
                    val inetSocketAddress = InetSocketAddress(
                        config.broadcastManagement.address,
                        config.broadcastManagement.port
                    )
                    try {
                        // 60 is passed as the registration time-to-live argument.
                        network.registerAsForeignDevice(inetSocketAddress, 60)
                    } catch (e: Exception) {
                        // The two-argument remove drops the entry only if it still maps to this
                        // instance. The rethrow then reaches the outer catch, which logs and
                        // records a failed health check.
                        devicesByName.remove(name, localDevice)
                        localDevice.terminate()
                        throw e
                    }
                }
            }

            // Held under the lock so that maybeRestartBroadcastDiscovery never sees a device
            // without its discoverer mid-update.
            synchronized(remoteDeviceDiscoverers) {
                val discoverer = localDevice.startRemoteDeviceDiscovery(LocalDevice.CacheUpdate.IF_EXPIRED, null)
                remoteDeviceDiscoverers[localDevice] = Discoverer(discoverer)
            }

            // For a resource named Main, the check is registered as "bacnet.local-Main.status",
            // the same name used by the failure path and by removeLocalDevice.
            BacnetModuleHook.context.healthCheckRegistry.register(
                MetricRegistry.name("bacnet", "local-$name", "status"),
                LocalDeviceRunningHealthCheck()
            )
        } catch (e: Exception) {
            logger.error(
                "Error initializing LocalDevice \"$name\". bindAddress=${config.ipConnectivity.bindAddress}, " +
                    "bindPort=${config.ipConnectivity.bindPort}, networkNumber=${config.bacnetConnectivity.networkNumber}, " +
                    "deviceNumber=$deviceNumber",
                e
            )
            // The failed check takes the running check's name, so the status reports the failure
            // until the resource is removed or replaced.
            BacnetModuleHook.context.healthCheckRegistry.register(
                MetricRegistry.name("bacnet", "local-$name", "status"),
                LocalDeviceFailedHealthCheck(e)
            )
        }
    }

    /**
     * Discovery is stopped before the device is terminated. The health check is unregistered even
     * when no device exists, which covers resources whose add failed.
     */
    private fun removeLocalDevice(removedResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
        val device = devicesByName.remove(removedResource.name())
        if (device != null) {
            synchronized(remoteDeviceDiscoverers) {
                val discoverer = remoteDeviceDiscoverers.remove(device)
                discoverer?.discoverer?.stop()
            }
            device.terminate()
        }

        BacnetModuleHook.context.healthCheckRegistry.unregister(
            MetricRegistry.name(
                "bacnet",
                "local-${removedResource.name()}",
                "status"
            )
        )
    }

    /**
     * Restarts discovery only after the debounce has passed since the last start. With the
     * 30-second default, a call 10 s after a start does nothing. A call 31 s after a start stops
     * the old discovery and starts a new one, resetting the timestamp. Devices with no discoverer
     * entry are ignored.
     */
    internal fun maybeRestartBroadcastDiscovery(device: LocalDevice) {
        synchronized(remoteDeviceDiscoverers) {
            val discoverer = remoteDeviceDiscoverers[device]
            if (discoverer == null) {
                return
            }

            // debounce
            val deltaNanos = System.nanoTime() - discoverer.startedAtNanos

            if (deltaNanos > DISCOVERY_BROADCAST_DEBOUNCE_NANOS) {
                // restart device discovery
                discoverer.discoverer.stop()
                val discoverer = device.startRemoteDeviceDiscovery(LocalDevice.CacheUpdate.IF_EXPIRED, null)
                remoteDeviceDiscoverers[device] = Discoverer(discoverer)
            }
        }
    }

    /**
     * Routes configuration resource events into addLocalDevice and removeLocalDevice.
     */
    internal class LocalDeviceResourceHandler(
        context: GatewayContext,
        resourceTypeMeta: ResourceTypeMeta<BacnetIpLocalDeviceConfig>
    ) : NamedResourceHandler<BacnetIpLocalDeviceConfig>(context, resourceTypeMeta) {
        override fun onInitialResources(resources: List<DecodedResource<BacnetIpLocalDeviceConfig>>) {
            resources.forEach { addLocalDevice(it.name(), it.config()) }
        }

        override fun onResourceAdded(newResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
            addLocalDevice(newResource.name(), newResource.config())
        }

        /**
         * Dependent remote devices are stopped before their local device is terminated, then
         * recreated; creation failures are swallowed by runCatching.
         */
        override fun onResourceRemoved(removedResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
            val localDeviceName = removedResource.name()
            val deviceResources = removeAndStopAffectedRemoteDevices(localDeviceName)

            removeLocalDevice(removedResource)

            // Now, re-add them.
            deviceResources.forEach {
                runCatching { OpcUaModule.server.deviceManager.createAndStartDevice(it) }
            }
        }

        /**
         * The new local device is added before dependent remote devices are recreated, so they can
         * find it by the same name.
         */
        override fun onResourceUpdated(modifiedResource: ModifiedResource<BacnetIpLocalDeviceConfig>) {
            val localDeviceName = modifiedResource.name()
            val deviceResources = removeAndStopAffectedRemoteDevices(localDeviceName)

            removeLocalDevice(modifiedResource.oldResource())
            addLocalDevice(modifiedResource.name(), modifiedResource.newResource().config())

            // Now, re-add them.
            deviceResources.forEach {
                runCatching { OpcUaModule.server.deviceManager.createAndStartDevice(it) }
            }
        }

        /**
         * Selects device resources of the BACnet IP extension point whose remote settings name
         * this local device. Each one is then fetched again by name, dropping names that return
         * null, and stopped with failures ignored. The fetched resources are returned so the
         * caller can recreate them.
         */
        private fun removeAndStopAffectedRemoteDevices(
            localDeviceName: String
        ): List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> {
            // Remove and stop remote devices that are using this local device.
            val allResources = OpcUaModule.server.deviceManager.getDeviceResources()
            val extensionPointResources = allResources.filterValues { resource ->
                resource?.config()?.type() == BacnetModuleHook.BacnetIpDeviceExtensionPoint.typeId()
            }
            val localResources = extensionPointResources.filterValues { resource ->
                (resource?.config()?.settings()?.getOrNull() as? BacnetIpRemoteDeviceConfig)?.connectivity?.localDevice == localDeviceName
            }
            val deviceResources = localResources.keys.mapNotNull { name ->
                OpcUaModule.server.deviceManager.getDeviceResource(name)
            }

            deviceResources.forEach {
                runCatching { OpcUaModule.server.deviceManager.removeAndStopDevice(it) }
            }

            return deviceResources
        }
    }
}
