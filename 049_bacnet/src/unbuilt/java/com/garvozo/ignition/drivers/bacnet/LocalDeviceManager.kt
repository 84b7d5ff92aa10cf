/*
 * Keeps one BACnet/IP LocalDevice for each stored local-device settings record: each one is built
 * from its settings at startup and rebuilt or removed as the record listener reports changes.
 * Running devices are held in a concurrent map keyed by settings id. Each device's remote-device
 * discovery is tracked, with its start time, in a second map that is guarded by synchronizing on
 * that map. onStartup must run before lookups can return anything, and onShutdown detaches the
 * listener and terminates the mapped devices. After a record update, the remote-device records
 * that point at the changed local device are announced as updated.
 */
package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.Maps
import com.garvozo.ignition.common.NamedThreadFactory
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpLocalDeviceSettings
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.web.models.KeyValue
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.event.ExceptionListener
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder
import com.serotonin.bacnet4j.transport.DefaultTransport
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.RemoteDeviceDiscoverer
import com.serotonin.bacnet4j.util.sero.ByteQueue
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery
import java.lang.System.nanoTime
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object LocalDeviceManager : AbstractLifecycle() {

    /**
     * The debounce is read from a system property in milliseconds (default 30000) and converted to
     * nanoseconds so it can be compared directly with nanoTime differences; for example, 30000 ms
     * becomes 30,000,000,000 ns.
     */
    private val DISCOVERY_BROADCAST_DEBOUNCE_NANOS =
        TimeUnit.NANOSECONDS.convert(
            java.lang.Long.getLong("ignition.bacnet.discoveryBroadcastDebounceTime", 30000),
            TimeUnit.MILLISECONDS,
        )

    private const val DEFAULT_POOL_SIZE = 4

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Concurrent map, so getDeviceById can read it while listener callbacks add or remove entries;
     * an id whose device failed to initialize has no entry.
     */
    private val devicesById = Maps.newConcurrentMap<Long, LocalDevice>()

    /**
     * Plain HashMap: every access in this object happens inside
     * synchronized(remoteDeviceDiscoverers). It is keyed by LocalDevice instance, so the update
     * and delete paths remove the entry before terminating the device.
     */
    private val remoteDeviceDiscoverers = hashMapOf<LocalDevice, Discoverer>()

    /**
     * Each stored record is built before the listener is registered; a failure building one device
     * is logged inside addLocalDevice and does not stop the others.
     */
    override fun onStartup() {
        BacnetModuleHook.context.persistenceInterface
            .query(SQuery(BacnetIpLocalDeviceSettings.META))
            .forEach(::addLocalDevice)

        BacnetIpLocalDeviceSettings.META.addRecordListener(LocalDeviceRecordListener)
    }

    override fun onShutdown() {
        // The listener is removed first so no record event can add a device while the existing
        // ones are being terminated.
        BacnetIpLocalDeviceSettings.META.removeRecordListener(LocalDeviceRecordListener)
        devicesById.values.forEach(LocalDevice::terminate)
    }

    /**
     * Returns null for an unknown id or for a device whose setup failed.
     */
    internal fun getDeviceById(id: Long): LocalDevice? {
        return devicesById[id]
    }

    /**
     * Does nothing when the device has no tracked discoverer. With the default 30 s, a call 10 s
     * after discovery started keeps it running, while a call at 31 s stops it and starts a fresh
     * one with a new timestamp. The lock stops two concurrent calls from both restarting.
     */
    internal fun maybeRestartBroadcastDiscovery(device: LocalDevice) {
        synchronized(remoteDeviceDiscoverers) {
            val discoverer = remoteDeviceDiscoverers[device] ?: return

            // Restart only when the running discovery is older than the debounce interval.
            if (nanoTime() - discoverer.startedAtNanos > DISCOVERY_BROADCAST_DEBOUNCE_NANOS) {
                discoverer.discoverer.stop()
                val nextDiscoverer = device.startRemoteDeviceDiscovery()
                remoteDeviceDiscoverers[device] = Discoverer(nextDiscoverer)
            }
        }
    }

    /**
     * Builds the IP network and transport from the settings, then initializes and registers the
     * device. Any exception along the way is logged together with the settings and swallowed, so
     * callers never see it.
     */
    private fun addLocalDevice(settings: BacnetIpLocalDeviceSettings) {
        try {
            val network = IpNetworkBuilder()
                .withLocalBindAddress(settings.bindAddress)
                .withPort(settings.bindPort)
                .withLocalNetworkNumber(settings.networkNumber)
                .withBroadcast(settings.broadcastAddress, settings.networkPrefixLength)
                .withReuseAddress(true)
                .build()

            val transport = DefaultTransport(network)
            // Anonymous subclass: its scheduled pool is sized by a system property (default 4),
            // and plain execute/submit tasks run on the shared OPC UA executor.
            val localDevice = object : LocalDevice(settings.deviceNumber, transport) {
                override fun createScheduledExecutorService(): ScheduledExecutorService {
                    val size = Integer.getInteger("ignition.bacnet.scheduledExecutorPoolSize", DEFAULT_POOL_SIZE)

                    return Executors.newScheduledThreadPool(
                        size,
                        NamedThreadFactory("bacnet-scheduled-executor")
                    )
                }

                override fun execute(task: Runnable) {
                    OpcUa.SHARED_EXECUTOR.execute(task)
                }

                override fun submit(task: Runnable): Future<*> {
                    return OpcUa.SHARED_EXECUTOR.submit(task)
                }
            }

            // The vendor properties are written before initialize() is called.
            localDevice.deviceObject.writePropertyInternal(PropertyIdentifier.vendorName, CharacterString("Acme Controls"))
            localDevice.deviceObject.writePropertyInternal(PropertyIdentifier.vendorIdentifier, UnsignedInteger(1230))

            val localDeviceEventListener = IAmReceivedLogger(localDevice)

            localDevice.eventHandler.addListener(localDeviceEventListener)

            // Replaces the default exception listener with one that logs through a logger tagged
            // with this device's name.
            localDevice.exceptionDispatcher.removeDefaultExceptionListener()
            localDevice.exceptionDispatcher.addListener(object : ExceptionListener {
                val logger = LoggerFactory.getLogger(LocalDeviceManager.javaClass)
                    .toFixedContextLogger("local-device" to settings.deviceName)

                override fun unimplementedVendorService(vendorId: UnsignedInteger?, serviceNumber: UnsignedInteger?, queue: ByteQueue?) {
                    logger.warn("Received unimplemented vendor service: vendor id={}, service number={}, bytes (with context id)=", vendorId, serviceNumber, queue)
                }

                override fun receivedException(e: Exception?) {
                    logger.warn("receivedException", e)
                }

                override fun receivedThrowable(t: Throwable?) {
                    logger.warn("receivedThrowable", t)
                }
            })

            // The device enters the map only after initialize() returns; if it throws, no entry is
            // made and the outer catch logs the error.
            localDevice.initialize().also { devicesById[settings.id] = it }

            // Foreign-device registration happens only when it is enabled and a BBMD address is
            // set; an empty address only logs a warning, and the device keeps running
            // unregistered.
            if (settings.foreignDeviceRegistrationEnabled) {
                if (settings.bbmdAddress.isEmpty()) {
                    logger.warn("BBMD address not specified")
                } else {
                    val bbmdSocketAddress = InetSocketAddress(
                        settings.bbmdAddress,
                        settings.bbmdPort,
                    )
                    try {
                        network.registerAsForeignDevice(bbmdSocketAddress, 60)
                    } catch (e: Exception) {
                        // The two-argument remove drops the entry only if it still maps to this
                        // instance; the device is then terminated and the error rethrown to the
                        // outer catch, so no unregistered device stays in the map.
                        devicesById.remove(settings.id, localDevice)
                        localDevice.terminate()
                        throw e
                    }
                }
            }

            // Discovery starts last, once the device is mapped; the Discoverer's creation time
            // becomes the reference for the restart debounce.
            synchronized(remoteDeviceDiscoverers) {
                val discoverer = Discoverer(localDevice.startRemoteDeviceDiscovery())
                remoteDeviceDiscoverers[localDevice] = discoverer
            }
        } catch (e: Exception) {
            logger.error("Error initializing LocalDevice \"${settings.deviceName}\". bindAddress=${settings.bindAddress}, " +
                "bindPort=${settings.bindPort}, networkNumber=${settings.networkNumber}, deviceNumber=${settings.deviceNumber}"
                , e)
        }
    }

    /**
     * startedAtNanos defaults to the construction time, so building a Discoverer right after
     * discovery starts records when it began.
     */
    private data class Discoverer(
        val discoverer: RemoteDeviceDiscoverer,
        val startedAtNanos: Long = nanoTime(),
    )

    private object LocalDeviceRecordListener : IRecordListener<BacnetIpLocalDeviceSettings> {
        override fun recordAdded(settings: BacnetIpLocalDeviceSettings) {
            addLocalDevice(settings)
        }

        /**
         * An update tears down the old device (map entry, discovery, terminate) completely before
         * a new one is built from the changed settings.
         */
        override fun recordUpdated(settings: BacnetIpLocalDeviceSettings) {
            devicesById.remove(settings.id)?.let { localDevice ->
                synchronized(remoteDeviceDiscoverers) {
                    remoteDeviceDiscoverers.remove(localDevice)?.let { discoverer ->
                        discoverer.discoverer.stop()
                    }
                }

                localDevice.terminate()
            }

            addLocalDevice(settings)

            // Every remote-device record that references this local device id is found, and its
            // parent DeviceSettingsRecord is announced as updated; records whose parent no longer
            // exists are skipped.
            val affectedRemoteDeviceSettingsList = BacnetModuleHook.context.persistenceInterface
                .query(
                    SQuery(BacnetIpRemoteDeviceSettings.META)
                        .eq(BacnetIpRemoteDeviceSettings.LOCAL_BACNET_DEVICE_SETTINGS_ID, settings.id)
                )

            affectedRemoteDeviceSettingsList.forEach { remoteDeviceSettings ->
                val deviceSettingsRecord: DeviceSettingsRecord? = BacnetModuleHook.context.persistenceInterface
                    .queryOne(
                        SQuery(DeviceSettingsRecord.META)
                            .eq(DeviceSettingsRecord.ID, remoteDeviceSettings.deviceSettingsId)
                    )

                if (deviceSettingsRecord == null) return@forEach

                BacnetModuleHook.context.persistenceInterface
                    .notifyRecordUpdated(deviceSettingsRecord)
            }
        }

        /**
         * Same teardown as an update, but without building a replacement; an unknown key does
         * nothing.
         */
        override fun recordDeleted(key: KeyValue) {
            devicesById.remove(key.asLong)?.let { localDevice ->
                synchronized(remoteDeviceDiscoverers) {
                    remoteDeviceDiscoverers.remove(localDevice)?.let { discoverer ->
                        discoverer.discoverer.stop()
                    }
                }

                localDevice.terminate()
            }
        }
    }
}
