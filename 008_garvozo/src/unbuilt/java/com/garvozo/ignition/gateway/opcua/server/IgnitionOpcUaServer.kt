/*
 * Builds and runs an OPC UA server on Eclipse Milo, from a config interface and a settings record.
 * The companion `invoke` turns the config into a Milo `OpcUaServerConfig`: endpoints, build info,
 * certificate managers and the identity validator. It then calls the private constructor, which
 * shuts down Milo's default server namespace and registers and starts its own namespaces.
 * `shutdown` stops those namespaces before the base server. Endpoints are the cross product of
 * bind addresses and endpoint host names, with one endpoint per security policy plus one discovery
 * endpoint for each pair.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.extags.ExposedTagsNamespace
import java.util.Calendar
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy
import org.eclipse.milo.opcua.stack.core.util.ManifestUtil
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration

/**
 * The constructor is private, so callers build instances through the companion `invoke`, written
 * as `IgnitionOpcUaServer(config, settings)`.
 */
class IgnitionOpcUaServer private constructor(
    config: OpcUaServerConfig,
    settings: OpcUaServerSettingsRecord,
) : OpcUaServer(config) {

    val deviceManagerNamespace: DeviceManagerNamespace
    /**
     * Stays null unless `exposedTagsEnabled` was true when the server was constructed, so every
     * use must handle null.
     */
    var exposedTagsNamespace: ExposedTagsNamespace? = null

    init {
        // Replace the default "Server" namespace with our own.
        serverNamespace.shutdown()
        // Each namespace is registered with the address space manager before `startup`, so it is
        // already known to the server when it starts.
        deviceManagerNamespace = DeviceManagerNamespace(this)
        addressSpaceManager.register(deviceManagerNamespace)
        deviceManagerNamespace.startup()

        // Build the Exposed Tags namespace if it's enabled.
        if (settings.exposedTagsEnabled) {
            exposedTagsNamespace = ExposedTagsNamespace(OpcUaModule.context, this).also {
                addressSpaceManager.register(it)
                it.startup()
            }
        }
    }

    /**
     * Namespaces are stopped first, and the exposed tags namespace only if it was created, before
     * the base server shuts down.
     */
    override fun shutdown(): CompletableFuture<OpcUaServer> {
        deviceManagerNamespace.shutdown()
        exposedTagsNamespace?.shutdown()
        return super.shutdown()
    }

    companion object {
        private const val APPLICATION_URI = "urn:garvozo:ignition:opcua:server"
        private const val PRODUCT_URI = APPLICATION_URI

        private const val PROPERTY_BUILD_DATE = "X-Ignition-Build-Date"
        private const val PROPERTY_BUILD_NUMBER = "X-Ignition-Build-Number"
        private const val PROPERTY_SOFTWARE_VERSION = "X-Ignition-Version"

        operator fun invoke(
            config: IgnitionOpcUaServerConfig,
            settings: OpcUaServerSettingsRecord,
        ): IgnitionOpcUaServer {
            val trustListManager = config.trustListManager

            val certificateManager = config.certificateManager
            val certificateValidator = config.certificateValidator

            val serverConfig: OpcUaServerConfig = OpcUaServerConfig.builder()
                .setEndpoints(createEndpointConfigurations(config))
                .setProductUri(PRODUCT_URI)
                .setApplicationName(LocalizedText.english("Ignition OPC UA Server"))
                .setApplicationUri("$APPLICATION_URI:${config.applicationUuid}")
                .setBuildInfo(getBuildInfo())
                .setTrustListManager(trustListManager)
                .setCertificateManager(certificateManager)
                .setCertificateValidator(certificateValidator)
                .setIdentityValidator(config.identityValidator)
                .build()

            return IgnitionOpcUaServer(serverConfig, settings)
        }

        private fun getBuildInfo(): BuildInfo {
            val manufacturerName = "Inductive Automation"
            val productName = "Ignition OPC UA Server"

            // The version and build number fall back to "dev" when the manifest lacks the
            // attribute.
            val softwareVersion = ManifestUtil.read(PROPERTY_SOFTWARE_VERSION).orElse("dev")
            val buildNumber = ManifestUtil.read(PROPERTY_BUILD_NUMBER).orElse("dev")

            // The build date attribute is read as epoch milliseconds, so "1700000000000" becomes
            // that instant; a non-numeric value makes `toLong` throw NumberFormatException; a
            // missing attribute yields a default `DateTime`.
            val buildDate = ManifestUtil.read(PROPERTY_BUILD_DATE).map { ts ->
                Calendar.getInstance()
                    .apply { timeInMillis = ts.toLong() }
                    .run { DateTime(this.time) }
            }.orElse(DateTime())

            return BuildInfo(
                PRODUCT_URI,
                manufacturerName,
                productName,
                softwareVersion,
                buildNumber,
                buildDate,
            )
        }

        private fun createEndpointConfigurations(
            config: IgnitionOpcUaServerConfig
        ): Set<EndpointConfiguration> {
            // A linked set keeps endpoints in the order they are generated below.
            val endpointConfigurations: MutableSet<EndpointConfiguration> = linkedSetOf()

            val userTokenPolicies: MutableList<UserTokenPolicy> = mutableListOf()
            // When anonymous access is allowed, its policy is listed before username, which every
            // endpoint always offers.
            if (config.anonymousAccessAllowed) {
                userTokenPolicies += OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS
            }

            userTokenPolicies += OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME

            // On the edge edition, both bind and endpoint addresses are forced to "localhost", and
            // the configured lists are ignored.
            val bindAddresses: List<String> = if (PlatformEdition.isEdge()) {
                listOf("localhost")
            } else {
                config.bindAddressList
            }
            val endpointAddresses: List<String> = run {
                if (PlatformEdition.isEdge()) return@run listOf("localhost")

                // Entries of the form "<key>" are resolved to the matching host names.
                config.endpointAddressList.flatMap { bindAddress ->
                    if (bindAddress.matches(Regex("<.+>"))) {
                        val addressKey = bindAddress.removeSurrounding("<", ">")
                        return@flatMap if (addressKey == "hostname") {
                            setOf(HostnameUtil.getHostname())
                        } else {
                            HostnameUtil.getHostnames(addressKey)
                        }
                    }

                    listOf(bindAddress)
                }
            }

            // Example: 2 bind addresses, 3 host names and 2 policies give 2 × 3 × (2 + 1) = 18
            // endpoint configurations.
            for (bindAddress in bindAddresses) {
                for (hostname in endpointAddresses) {
                    val base: EndpointConfiguration.Builder = EndpointConfiguration.newBuilder()
                        .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                        .setBindAddress(bindAddress)
                        .setBindPort(config.bindPort)
                        .setHostname(hostname)
                        .setPath("")
                        .setCertificate(config.certificateManager.certificates.first())
                        .addTokenPolicies(*userTokenPolicies.toTypedArray())

                    // `SecurityPolicy.None` is paired with mode None, and every other policy gets
                    // only SignAndEncrypt, so no Sign-only endpoint is produced.
                    config.securityPolicies.forEach { policy ->
                        if (policy == SecurityPolicy.None) {
                            // Each endpoint starts from `base.copy()`, so setting a policy here
                            // does not change `base` for the next policy or the discovery
                            // endpoint.
                            endpointConfigurations += base.copy()
                                .setSecurityPolicy(SecurityPolicy.None)
                                .setSecurityMode(MessageSecurityMode.None)
                                .build()
                        } else {
                            endpointConfigurations += base.copy()
                                .setSecurityPolicy(policy)
                                .setSecurityMode(MessageSecurityMode.SignAndEncrypt)
                                .build()
                        }
                    }

                    // TCP BinaryDiscovery endpoint
                    val base2: EndpointConfiguration.Builder = base.copy()
                        .setPath("/discovery")
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None)

                    // A discovery endpoint is added for every bind address and host name pair, and
                    // it is always unsecured, whatever policies are configured.
                    endpointConfigurations += base2.build()
                }
            }

            return endpointConfigurations
        }
    }
}
