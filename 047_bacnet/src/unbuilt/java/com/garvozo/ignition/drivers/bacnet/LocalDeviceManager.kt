/*
 * Keeps one BACnet/IP LocalDevice running for each stored local device settings record, keyed by
 * the record id. At startup it builds a device for every stored record and then registers a record
 * listener. Later adds, updates and deletes of those records then build, rebuild or tear down the
 * matching device. Each device that reaches discovery gets a remote device discoverer, stored with
 * its start time so broadcast scans can be debounced. The discoverer map is guarded by
 * synchronizing on the map itself, while devicesById is a concurrent map read without locking.
 */
package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.Maps
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpLocalDeviceSettings
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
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
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit

object LocalDeviceManager : AbstractLifecycle() {

    private const val DEFAULT_POOL_SIZE = 4

    /** Interval before issuing a new broadcast whois is allowed. */
    private val DISCOVERY_BROADCAST_DEBOUNCE_NANOS = TimeUnit.NANOSECONDS.convert(
        java.lang.Long.getLong(
            "ignition.bacnet.discoveryBroadcastDebounceTime",
            30 * 1000L
        ),
        TimeUnit.MILLISECONDS
    )

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Holds initialized devices by settings record id. getDeviceById returns null for an unknown
     * id or for a record whose device failed to initialize, because a failing addLocalDevice
     * leaves no entry.
     */
    private val devicesById: ConcurrentMap<Long, LocalDevice> = Maps.newConcurrentMap()

    /**
     * This is a plain HashMap, so every read and write below is wrapped in
     * synchronized(remoteDeviceDiscoverers).
     */
    private val remoteDeviceDiscoverers = HashMap<LocalDevice, Discoverer>()

    override fun onStartup() {
        // Builds devices for records that already exist before listening, so these records are
        // handled by this loop rather than by recordAdded.
        val settingsList =
            BacnetModuleHook.context.persistenceInterface.query(SQuery(BacnetIpLocalDeviceSettings.META))
        settingsList.forEach { settings ->
            addLocalDevice(settings)
        }

        BacnetIpLocalDeviceSettings.META.addRecordListener(LocalDeviceRecordListener)
    }

    override fun onShutdown() {
        // Unregistering first stops record events from rebuilding devices while they are being
        // terminated.
        BacnetIpLocalDeviceSettings.META.removeRecordListener(LocalDeviceRecordListener)

        devicesById.values.forEach(LocalDevice::terminate)
    }

    internal fun getDeviceById(id: Long): LocalDevice? {
        return devicesById[id]
    }

    /**
     * Called when a new broadcast scan is wanted. It does nothing unless the device already has a
     * discoverer.
     */
    internal fun maybeRestartBroadcastDiscovery(device: LocalDevice) {
        synchronized(remoteDeviceDiscoverers) {
            val discoverer = remoteDeviceDiscoverers[device]
            // restart the discovery of remote devices if no other device on the same interface has requested a
            // new scan recently.
            if (discoverer != null && (System.nanoTime() - discoverer.startedAtNanos) > DISCOVERY_BROADCAST_DEBOUNCE_NANOS) {
                discoverer.discoverer.stop()
                val newDiscoverer = device.startRemoteDeviceDiscovery()

                remoteDeviceDiscoverers[device] = Discoverer(newDiscoverer)
            }
        }
    }

    private object LocalDeviceRecordListener : IRecordListener<BacnetIpLocalDeviceSettings> {
        /**
         * Rebuilds the device from the new settings. It tears down the old instance first, because
         * the new one is built from the updated bind address, port and network settings.
         */
        override fun recordUpdated(settings: BacnetIpLocalDeviceSettings) {
            // Re-add the local device
            LocalDeviceManager.devicesById.remove(settings.id)?.also { device ->

                synchronized(remoteDeviceDiscoverers) {
                    // The discoverer is stopped before terminate so it is not running against a
                    // terminated device.
                    remoteDeviceDiscoverers.remove(device)?.also { discoverer ->
                        discoverer.discoverer.stop()
                    }
                }

                device.terminate()
            }
            // Runs even if no old device existed, for example because an earlier build failed, so
            // an update can recover a broken record.
            addLocalDevice(settings)

            // Now collect any Remote Devices associated with this local device
            // and notify their device settings records as updated.
            BacnetModuleHook.context.persistenceInterface.query(
                SQuery(BacnetIpRemoteDeviceSettings.META).eq(
                    BacnetIpRemoteDeviceSettings.LOCAL_BACNET_DEVICE_SETTINGS_ID,
                    settings.id
                )
            ).forEach { affectedRemoteDevice ->
                (affectedRemoteDevice as BacnetIpRemoteDeviceSettings).let { remoteDeviceSettings ->
                    BacnetModuleHook.context.persistenceInterface.queryOne(
                        SQuery(DeviceSettingsRecord.META).eq(
                            DeviceSettingsRecord.ID,
                            remoteDeviceSettings.deviceSettingsId
                        )
                    )?.apply { BacnetModuleHook.context.persistenceInterface.notifyRecordUpdated(this) }
                }
            }
        }

        override fun recordAdded(settings: BacnetIpLocalDeviceSettings) {
            addLocalDevice(settings)
        }

        /**
         * The deleted record's key is read as the same Long id used in devicesById. An id with no
         * running device is ignored.
         */
        fun recordDeleted(key: KeyValue) {
            LocalDeviceManager.devicesById.remove(key.asLong)?.also { device ->

                synchronized(remoteDeviceDiscoverers) {
                    remoteDeviceDiscoverers.remove(device)?.also { discoverer ->
                        discoverer.discoverer.stop()
                    }
                }

                device.terminate()
            }
        }
    }

    private fun addLocalDevice(settings: BacnetIpLocalDeviceSettings) {
        // The redundancy role picks the BACnet device number: the master uses deviceNumber and any
        // other node uses backupDeviceNumber.
        val isMaster = OpcUaModule.context.redundancyManager.isMaster

        val deviceNumber = if (isMaster) settings.deviceNumber else settings.backupDeviceNumber

        try {
            // Every network setting comes from the record. Address reuse is enabled on the socket.
            val network = IpNetworkBuilder()
                .withLocalBindAddress(settings.bindAddress)
                .withPort(settings.bindPort)
                .withLocalNetworkNumber(settings.networkNumber)
                .withBroadcast(settings.broadcastAddress, settings.networkPrefixLength)
                .withReuseAddress(true)
                .build()

            val transport = DefaultTransport(network)

            val localDevice =
                SharedExecutorLocalDevice(deviceNumber, transport)

            localDevice.deviceObject.writePropertyInternal(PropertyIdentifier.vendorName, CharacterString("Example Vendor"))
            localDevice.deviceObject.writePropertyInternal(PropertyIdentifier.vendorIdentifier, UnsignedInteger(1230))

            localDevice.eventHandler.addListener(IAmReceivedLogger(localDevice))

            // The default exception listener is replaced, so library errors are logged through a
            // logger tagged with this record's device name.
            localDevice.exceptionDispatcher.removeDefaultExceptionListener()
            localDevice.exceptionDispatcher.addListener(object: ExceptionListener {
                val logger = LoggerFactory.getLogger(LocalDeviceManager::class.java)
                    .toFixedContextLogger("local-device" to settings.deviceName)

                override fun receivedThrowable(t: Throwable?) {
                    logger.warn("receivedThrowable", t)
                }
                override fun receivedException(e: java.lang.Exception?) {
                    logger.warn("receivedException", e)
                }
                override fun unimplementedVendorService(
                    vendorId: UnsignedInteger?,
                    serviceNumber: UnsignedInteger?,
                    serviceData: ByteQueue?
                ) {
                    logger.warn(
                        "Received unimplemented vendor service: vendor id={}, service number={}, bytes (with context id)={}",
                        vendorId,serviceNumber,serviceData
                    )
                }
            })


            // The device is stored as soon as initialize() returns. This lets the foreign-device
            // failure path below undo the insertion.
            devicesById[settings.id] = localDevice.initialize()

            if (settings.foreignDeviceRegistrationEnabled) {
                // When registration is enabled but the BBMD address is empty, only a warning is
                // logged and the device stays up without registering.
                if (settings.bbmdAddress.isEmpty()) {
                    logger.warn("BBMD address not specified")
                } else {
                    val bbmdAddress = InetSocketAddress(settings.bbmdAddress, settings.bbmdPort)
                    try {
                        network.registerAsForeignDevice(bbmdAddress, 60)
                    } catch (e: Exception) {
                        // The two-argument remove only drops the entry if it still maps to this
                        // instance. The error is then rethrown to the outer catch, which logs it.
                        devicesById.remove(settings.id, localDevice)
                        localDevice.terminate()
                        throw e
                    }
                }

            }

            // Discovery starts only after initialization and any foreign-device registration have
            // succeeded.
            synchronized(remoteDeviceDiscoverers) {
                localDevice.startRemoteDeviceDiscovery().also { remoteDeviceDiscoverer ->
                    remoteDeviceDiscoverers[localDevice] = Discoverer(remoteDeviceDiscoverer)
                }
            }
        } catch (e: Exception) {
            // All setup errors end here and are logged with the network settings and the chosen
            // device number. They are not rethrown, so startup and record events continue with
            // other records.
            logger.error("Error initializing LocalDevice \"${settings.deviceName}\". " +
                    "bindAddress=${settings.bindAddress}, bindPort=${settings.bindPort}, " +
                    "networkNumber=${settings.networkNumber}, deviceNumber=${deviceNumber}", e)
        }
    }

    /**
     * startedAtNanos defaults to the construction time, so each new Discoverer marks when its scan
     * began.
     */
    private data class Discoverer(
        val discoverer: RemoteDeviceDiscoverer,
        val startedAtNanos: Long = System.nanoTime()
    )
}
