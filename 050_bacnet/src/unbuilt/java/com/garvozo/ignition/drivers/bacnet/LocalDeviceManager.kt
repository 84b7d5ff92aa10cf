/*
 * Creates and runs BACnet/IP local devices from gateway configuration resources, and tracks them
 * by resource name. A lazily built resource handler is started and stopped with this lifecycle and
 * passes initial, added, updated and removed resources to addLocalDevice and removeLocalDevice.
 * Adding builds an IP network and transport, then configures and initializes the device, may
 * register it with a BBMD, starts remote discovery and registers a health check. Removing undoes
 * these steps. Updates and removals first stop the remote devices bound to that local device and
 * afterwards try to recreate them. State is shared through devicesByName and through the
 * discoverer map, which is guarded by synchronizing on itself.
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
import com.serotonin.bacnet4j.LocalDevice.CacheUpdate.IF_EXPIRED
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

object LocalDeviceManager : AbstractLifecycle() {

    private const val DEFAULT_POOL_SIZE = 4

    /**
     * The property is read in minutes, and converting minutes to minutes leaves the value
     * unchanged (default 15). A negative value selects NEVER_EXPIRE further down, and zero gives a
     * zero-minute timed expiry.
     */
    private val DEVICE_CACHE_EXPIRATION =
        TimeUnit.MINUTES.convert(
            java.lang.Long.getLong("ignition.bacnet.deviceCacheExpiration", 15L),
            TimeUnit.MINUTES
        )
    /**
     * The property is given in milliseconds and stored as nanoseconds to match System.nanoTime.
     * The default of 30000 ms becomes 30,000,000,000 ns.
     */
    private val DISCOVERY_BROADCAST_DEBOUNCE_NANOS =
        TimeUnit.NANOSECONDS.convert(
            java.lang.Long.getLong("ignition.bacnet.discoveryBroadcastDebounceTime", 30000L),
            TimeUnit.MILLISECONDS
        )

    private val logger: Logger = LoggerFactory.getLogger(LocalDeviceManager::class.java)

    /**
     * Holds only devices whose initialize() returned, so disabled or failed resources never appear
     * here.
     */
    private val devicesByName: ConcurrentMap<String, LocalDevice> = Maps.newConcurrentMap()

    /**
     * This is a plain HashMap, so every read and write synchronizes on the map itself.
     */
    private val remoteDeviceDiscoverers = HashMap<LocalDevice, Discoverer>()

    override fun onStartup() {
        localDeviceResourceHandler.startup()
    }

    override fun onShutdown() {
        // The handler is shut down first, and then every device still in the map is terminated.
        localDeviceResourceHandler.shutdown()
        for (device in devicesByName.values) {
            device.terminate()
        }
    }

    internal fun getDeviceByName(name: String): LocalDevice? = devicesByName[name]

    /**
     * This restarts discovery only for a device that already has a discoverer and whose current
     * one started more than the debounce ago; otherwise it does nothing. With the 30 s default, a
     * discoverer started 10 s ago is kept, while one started 45 s ago is stopped and replaced with
     * a fresh start time.
     */
    internal fun maybeRestartBroadcastDiscovery(device: LocalDevice) {
        synchronized(remoteDeviceDiscoverers) {
            val discoverer = remoteDeviceDiscoverers[device]

            if (discoverer != null) {
                // Subtracting nanoTime values, rather than comparing them directly, keeps the
                // interval correct if the counter wraps.
                val durationSinceLastDiscovery = System.nanoTime() - discoverer.startedAtNanos
                if (durationSinceLastDiscovery > DISCOVERY_BROADCAST_DEBOUNCE_NANOS) {
                    discoverer.discoverer.stop()

                    val newDiscoverer =
                        device.startRemoteDeviceDiscovery(IF_EXPIRED, null)

                    remoteDeviceDiscoverers[device] = Discoverer(newDiscoverer)
                }
            }
        }
    }

    /**
     * A disabled resource only gets a health check and creates no device. Any exception inside the
     * try is logged, and a health check holding that exception is registered under the same metric
     * name.
     */
    private fun addLocalDevice(localDeviceResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
        val localDeviceName = localDeviceResource.name()
        val localDeviceConfig = localDeviceResource.config()

        if (!localDeviceResource.enabled()) {
            BacnetModuleHook.getContext().healthCheckRegistry
                .register(
                    MetricRegistry.name("bacnet", "local-$localDeviceName", "status"),
                    LocalDeviceManagerAddLocalDeviceClosure(localDeviceName)
                )
            return
        }

        // If this is master, use the device number, otherwise get backupDeviceNumber
        val deviceNumber =
            if (OpcUaModule.getContext().redundancyManager.isMaster)
                localDeviceConfig.bacnetConnectivity.deviceNumber
            else
                localDeviceConfig.redundancy.backupDeviceNumber

        try {
            // The network uses the configured bind address, port, network number and broadcast
            // address with prefix length, and it allows address reuse.
            val network = IpNetworkBuilder()
                .withLocalBindAddress(localDeviceConfig.ipConnectivity.bindAddress)
                .withPort(localDeviceConfig.ipConnectivity.bindPort)
                .withLocalNetworkNumber(localDeviceConfig.bacnetConnectivity.networkNumber)
                .withBroadcast(
                    localDeviceConfig.ipConnectivity.broadcastAddress,
                    localDeviceConfig.ipConnectivity.networkPrefixLength
                )
                .withReuseAddress(true)
                .build()
            val transport = DefaultTransport(network)

            val localDevice = SharedExecutorLocalDevice(deviceNumber, transport)

            localDevice.deviceObject.writePropertyInternal(
                PropertyIdentifier.vendorName,
                CharacterString("Northwind Systems"))
            localDevice.deviceObject.writePropertyInternal(
                PropertyIdentifier.vendorIdentifier,
                UnsignedInteger(1230))

            localDevice.eventHandler.addListener(LocalDeviceManagerAddLocalDeviceClosure2(localDevice))
            // The default exception listener is replaced by one that carries the local device
            // name.
            localDevice.exceptionDispatcher.removeDefaultExceptionListener()
            localDevice.exceptionDispatcher.addListener(LocalDeviceManagerAddLocalDeviceClosure3(localDeviceName))

            // Every remote device gets the same cache policy, chosen from the expiration setting
            // read at class load.
            if (DEVICE_CACHE_EXPIRATION < 0) {
                localDevice.cachePolicies.putDevicePolicy(
                    null,
                    RemoteEntityCachePolicy.NEVER_EXPIRE
                )
            }
            else {
                localDevice.cachePolicies.putDevicePolicy(
                    null,
                    RemoteEntityCachePolicy.TimedExpiry(Duration.ofMinutes(DEVICE_CACHE_EXPIRATION))
                )
            }

            // The device becomes visible to getDeviceByName as soon as initialize() returns,
            // before BBMD registration and discovery. If initialize() throws, nothing is stored.
            devicesByName[localDeviceName] = localDevice.initialize()

            if (localDeviceConfig.broadcastManagement.foreignDeviceRegistrationEnabled) {
                // An empty BBMD address only logs a warning. The device stays in service without
                // foreign-device registration.
                if (localDeviceConfig.broadcastManagement.address.isEmpty()) {
                    logger.warn("BBMD address not specified")
                }
                else {
                    val address = InetSocketAddress(
                        localDeviceConfig.broadcastManagement.address,
                        localDeviceConfig.broadcastManagement.port
                    )
                    try {
                        // The second argument is the registration time-to-live.
                        network.registerAsForeignDevice(address, 60)
                    } catch (e: Exception) {
                        // The two-argument remove drops the entry only if it still maps to this
                        // device. The device is terminated and the exception is rethrown, so the
                        // outer catch logs it and registers a failing health check.
                        devicesByName.remove(localDeviceName, localDevice)
                        localDevice.terminate()
                        throw e
                    }
                }
            }

            // Discovery starts under the map lock, so maybeRestartBroadcastDiscovery never sees
            // the device without its discoverer entry, and the start time is recorded as now.
            synchronized(remoteDeviceDiscoverers) {
                val newDiscoverer = localDevice
                    .startRemoteDeviceDiscovery(IF_EXPIRED, null)

                remoteDeviceDiscoverers[localDevice] = Discoverer(newDiscoverer)
            }
            // All three branches register under the same bacnet/local-<name>/status metric name.
            BacnetModuleHook.getContext().healthCheckRegistry
                .register(
                    MetricRegistry.name("bacnet", "local-$localDeviceName", "status"),
                    LocalDeviceManagerAddLocalDeviceClosure5()
                )
        }
        catch (e: Exception) {
            logger.error(
                "Error initializing LocalDevice \"$localDeviceName\". " +
                    "bindAddress=${localDeviceConfig.ipConnectivity.bindAddress}, bindPort=${localDeviceConfig.ipConnectivity.bindPort}, networkNumber=${localDeviceConfig.bacnetConnectivity.networkNumber}, deviceNumber=$deviceNumber",
                e
            )

            BacnetModuleHook.getContext().healthCheckRegistry
                .register(
                    MetricRegistry.name("bacnet", "local-$localDeviceName", "status"),
                    LocalDeviceManagerAddLocalDeviceClosure7(e)
                )
        }
    }

    /**
     * If no device is mapped, for example because it was disabled or failed to start, only the
     * health check is unregistered. Discovery is stopped before the device is terminated.
     */
    private fun removeLocalDevice(removedResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
        devicesByName.remove(removedResource.name())?.also { device ->
            synchronized(remoteDeviceDiscoverers) {
                remoteDeviceDiscoverers.remove(device)?.discoverer?.stop()
            }
            device.terminate()
        }

        BacnetModuleHook.getContext().healthCheckRegistry
            .unregister(MetricRegistry.name("bacnet", "local-${removedResource.name()}", "status"))
    }

    /**
     * The handler is built by LocalDeviceResourceHandlerInitializer on first access, which is the
     * startup call.
     */
    private val localDeviceResourceHandler: LocalDeviceResourceHandler by lazy(
        LocalDeviceResourceHandlerInitializer
    )

    class LocalDeviceResourceHandler(
        context: GatewayContext,
        resourceTypeMeta: ResourceTypeMeta<BacnetIpLocalDeviceConfig>
    ) :
        NamedResourceHandler<BacnetIpLocalDeviceConfig>(
            context,
            resourceTypeMeta
        ) {

        override fun filter(resource: DecodedResource<BacnetIpLocalDeviceConfig>?): Boolean {
            // For now, we don't do any filtering at all.
            return true
        }

        override fun onInitialResources(resources: List<DecodedResource<BacnetIpLocalDeviceConfig>>) {
            resources.forEach { resource -> addLocalDevice(resource) }
        }

        override fun onResourceAdded(newResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
            addLocalDevice(newResource)
        }

        override fun onResourceUpdated(modifiedResource: ModifiedResource<BacnetIpLocalDeviceConfig>) {
            // This method destroys the local device and then recreates it. This implies there will
            // be a window of time where data will not be flowing and we will not accept requests etc.

            val localDeviceName = modifiedResource.name()
            // The affected remote devices are collected and stopped before the old local device
            // goes away. They are recreated only after the new one is added.
            val deviceResources: List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> =
                removeAndStopAffectedRemoteDevices(localDeviceName)

            val oldResource = modifiedResource.oldResource()
            removeLocalDevice(oldResource)

            // Reboot
            val newResource = modifiedResource.newResource()
            addLocalDevice(newResource)

            // Restart the devices that were stopped.
            deviceResources.forEach { resource ->
                runCatching {
                    // Each restart failure is swallowed by runCatching, so the remaining devices
                    // are still tried.
                    OpcUaModule.getServer().deviceManager.createAndStartDevice(resource)
                }
            }
        }

        // This follows the same sequence as an update, but no replacement local device is added
        // before the remote devices are recreated.
        override fun onResourceRemoved(removedResource: DecodedResource<BacnetIpLocalDeviceConfig>) {
            val localDeviceName = removedResource.name()
            val deviceResources: List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> =
                removeAndStopAffectedRemoteDevices(localDeviceName)

            removeLocalDevice(removedResource)

            deviceResources.forEach { resource ->
                runCatching {
                    OpcUaModule.getServer().deviceManager.createAndStartDevice(resource)
                }
            }
        }

        // This keeps device resources whose type id matches the BACnet IP extension point and
        // whose settings are a BacnetIpRemoteDeviceConfig naming this local device. A null config,
        // other settings types or null connectivity are excluded. Keys that no longer resolve to a
        // resource are dropped, and each match is stopped with its failures ignored.
        private fun removeAndStopAffectedRemoteDevices(localDeviceName: String):
            List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> {
            val deviceResources = OpcUaModule.getServer()
                .deviceManager
                .deviceResources
                .filter { (_, value) ->
                    val v = value?.config()
                    v?.type() == BacnetModuleHook.BacnetIpDeviceExtensionPoint.typeId()
                }
                .filter { (_, value) ->
                    val v = value?.config()
                    val vv = v?.settings()?.getOrNull() as? BacnetIpRemoteDeviceConfig
                    vv?.connectivity?.let {
                        it.localDevice == localDeviceName
                    } ?: false
                }
                .mapNotNull { (key, _) -> OpcUaModule.getServer().deviceManager.getDeviceResource(key) }

            deviceResources.forEach { resource ->
                runCatching {
                    OpcUaModule.getServer().deviceManager.removeAndStopDevice(resource)
                }
            }

            // The returned list feeds the later createAndStartDevice calls.
            return deviceResources
        }
    }

    /**
     * Pairs a discoverer with the time it was created. That default start time is what the
     * debounce in maybeRestartBroadcastDiscovery measures against.
     */
    private data class Discoverer(
        val discoverer: RemoteDeviceDiscoverer,
        val startedAtNanos: Long = System.nanoTime()
    )

}
