/*
 * Holds the saved settings of a local BACnet/IP device as nested immutable data classes with
 * defaults, and registers that type with the gateway's resource system. The companion object
 * builds one ResourceTypeMeta. It links the type to its resource identifier, a schema-based route
 * group, a default instance, a health-check metric and field validation.
 */
package com.garvozo.ignition.drivers.bacnet

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.DefaultResourceEntityDelegate
import com.garvozo.ignition.gateway.config.ResourceTypeMeta

data class BacnetIpLocalDeviceConfig(
    val ipConnectivity: IpConnectivity = IpConnectivity(),
    val bacnetConnectivity: BacnetConnectivity = BacnetConnectivity(),
    val broadcastManagement: BroadcastManagement = BroadcastManagement(),
    val redundancy: Redundancy = Redundancy(),
) {
    /**
     * @param bindPort Port number of the local BACnet/IP device. Listens on UDP port 47808 by default (0xBAC0).
     * @param broadcastAddress Address of the IP broadcast network, ex: 192.168.0.255.
     * @param networkPrefixLength The network prefix length, ex: 24, of the IP network.
     */
    data class IpConnectivity(
        val bindAddress: String = "0.0.0.0",
        val bindPort: Int = 0xBAC0,
        val broadcastAddress: String = "",
        val networkPrefixLength: Int = 24,
    )

    /**
     * @param deviceNumber The BACnet device number of the local device.
     * @param networkNumber The BACnet network number to which the local device is assigned.
     */
    data class BacnetConnectivity(
        val deviceNumber: Int = 1000,
        val networkNumber: Int = 1,
    )

    /**
     * This port is separate from ipConnectivity.bindPort. The validator requires it to be in
     * 1..65535 even when foreignDeviceRegistrationEnabled is false.
     */
    data class BroadcastManagement(
        val foreignDeviceRegistrationEnabled: Boolean = false,
        val address: String = "",
        val port: Int = 47808,
    )

    /**
     * Its default of 1001 is next to the primary deviceNumber default of 1000. The validator puts
     * no range on it.
     */
    data class Redundancy(
        val backupDeviceNumber: Int = 1001,
    )

    companion object {
        val RESOURCE_TYPE = ResourceType(
            "com.garvozo.opcua.drivers.bacnet",
            "BacnetIpLocalDeviceConfig",
        )

        /**
         * Built once from the constructor defaults and passed to defaultConfig below.
         */
        private val DEFAULT_CONFIG = BacnetIpLocalDeviceConfig()

        /**
         * The validator chains its checks on the same validator. bindAddress and broadcastAddress
         * must not be blank, both ports must be in 1..65535, and networkPrefixLength must be in
         * 0..32. For example, bindPort 0 fails, 47808 passes, and a prefix of 33 fails.
         * deviceNumber and networkNumber are not checked.
         */
        val META: ResourceTypeMeta<BacnetIpLocalDeviceConfig> = ResourceTypeMeta.newBuilder(BacnetIpLocalDeviceConfig::class.java)
            .resourceType(RESOURCE_TYPE)
            .categoryNameKey("bacnet.config.devices.MenuTitle")
            .buildRouteDelegate {
                // The schema comes from this class, and the validator's field paths such as
                // "ipConnectivity.bindPort" follow the same nesting of property names.
                it.configSchema(BacnetIpLocalDeviceConfig::class.java)
                    .openApiGroupName("BACnet")
                    .openApiTagName("local-devices")
            }
            .defaultConfig(DEFAULT_CONFIG)
            .buildStatusDelegate {
                // MetricRegistry.name joins its parts with dots, giving "bacnet.local-%s.status".
                // The %s stays in the name unformatted.
                it.instanceHealthCheck("status", MetricRegistry.name("bacnet", "local-%s", "status"))
            }
            .buildValidator { config, validator ->
                validator.requireNotBlank("ipConnectivity.bindAddress", config.ipConnectivity.bindAddress)
                    .requireNotBlank("ipConnectivity.broadcastAddress", config.ipConnectivity.broadcastAddress)
                    .checkField(
                        config.ipConnectivity.bindPort in 1..65535,
                        "ipConnectivity.bindPort",
                        "Must be between 1 and 65535",
                    )
                    .checkField(
                        (0..32).contains(config.ipConnectivity.networkPrefixLength),
                        "ipConnectivity.networkPrefixLength",
                        "Must be between 0 and 32",
                    )
                    .checkField(
                        config.broadcastManagement.port in 1..65535,
                        "broadcastManagement.port",
                        "Must be between 1 and 65535",
                    )
            }
            .withEntityDelegate(DefaultResourceEntityDelegate(false, true))
            .iconPath { "/res/sys/icons/placeholder.svg" }
            .build()
    }
}
