package com.garvozo.ignition.gateway.opcua.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.ScriptFunction
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionConfig
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionExtensionPoint
import com.garvozo.ignition.gateway.secrets.Plaintext
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.opcua.scripting.OpcUaScriptingFunctions
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.slf4j.MDCContext
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.python.core.PyTuple
import org.slf4j.LoggerFactory
import org.slf4j.MDC

class OpcUaGatewayScriptingFunctions : OpcUaScriptingFunctions {
    private val logger = LoggerFactory.getLogger("opcua.gateway.scripting.OpcUaGatewayScriptingFunctions")
    companion object {
        /**
         * Reads and writes the connection config as JSON for withSettings; enum names match in
         * any letter case, as in the extension point's own Gson.
         */
        private val SETTINGS_GSON = GsonBuilder()
            .registerTypeAdapterFactory(CaseInsensitiveEnumAdapterFactory())
            .registerTypeHierarchyAdapter(SecretConfig::class.java, SecretConfig.GsonAdapter())
            .create()

        init {
            // The resource bundle is registered once, when the class is loaded, under the simple
            // class name, matching the docBundlePrefix used by the script functions.
            BundleUtil.get()
                .addBundle(
                    OpcUaGatewayScriptingFunctions::class.java.simpleName,
                    OpcUaGatewayScriptingFunctions::class.java.classLoader,
                    OpcUaGatewayScriptingFunctions::class.java.name.replace('.', '/')
                )
        }
    }
    @NoHint
    fun invalidateMethodArgumentCache() {
        invalidateArgumentCache()
    }

    @ScriptFunction(docBundlePrefix = "OpcUaGatewayScriptingFunctions")
    override fun callMethod(
        @ScriptArg("connectionName") connectionName: String,
        @ScriptArg("objectId")
        objectId: String,
        @ScriptArg("methodId")
        methodId: String,
        @ScriptArg("inputs")
        inputs: List<Any?>
    ): PyTuple {
        val connection = OpcUaConnection.getConnection(connectionName)
            ?: throw Exception("unknown connection: $connectionName")

        val start = System.currentTimeMillis()
        // The connection name is put in the logging MDC; MDCContext carries it into the coroutine,
        // and the finally block removes it so it does not leak onto later work on this thread.
        MDC.put("connection-name", connectionName)

        try {
            // This blocks the calling script thread until the method call coroutine completes.
            return runBlocking(
                MDCContext(),
                CallMethodTask(connection, this, objectId, methodId, inputs)
            )
        } finally {
            // The elapsed time is logged even when the call throws.
            logger.debug("callMethod() took ${System.currentTimeMillis() - start}ms")
            MDC.remove("connection-name")
        }
    }

    internal suspend fun parseNodeIds(
        client: OpcUaClient,
        objectId: String,
        methodId: String,
    ): Pair<NodeId, NodeId> {
        val xObjectId = ExpandedNodeId.parse(objectId)
        val xMethodId = ExpandedNodeId.parse(methodId)

        var hasUpdatedTables = false
        var namespaceTable = client.namespaceTable

        // the cached namespace table may be stale; re-read it from the server once before giving up
        val objectNodeId = try {
            xObjectId.toNodeIdOrThrow(namespaceTable)
        } catch (_: Throwable) {
            // Only one re-read of the namespace table is allowed per call; the flag lets the
            // method lookup below reuse this fresh table instead of fetching it again.
            namespaceTable = client.readNamespaceTableAsync().await()
            hasUpdatedTables = true
            xObjectId.toNodeIdOrThrow(namespaceTable)
        }

        val methodNodeId = try {
            xMethodId.toNodeIdOrThrow(namespaceTable)
        } catch (t: Throwable) {
            // If the table was already refreshed for the object id, a second read would not help,
            // so the failure is reported with the original cause attached.
            if (hasUpdatedTables) {
                throw Exception("couldn't convert methodId to NodeId", t)
            } else {
                namespaceTable = client.readNamespaceTableAsync().await()
                xMethodId.toNodeIdOrThrow(namespaceTable)
            }
        }

        return objectNodeId to methodNodeId
    }

    @ScriptFunction(docBundlePrefix = "OpcUaGatewayScriptingFunctions")
    override fun addConnection(
        @ScriptArg("name")
        name: String,
        @ScriptArg("endpointUrl")
        endpointUrl: String,
        @ScriptArg("securityPolicy")
        securityPolicy: String,
        @ScriptArg("securityMode")
        securityMode: String,
        @ScriptArg("username")
        username: String?,
        @ScriptArg("password")
        password: String?,
        @ScriptArg("settings")
        settings: Map<String, Any?>
    ) {
        // The check for an existing name and the create run under one fair lock shared with
        // removeConnection, so two scripts cannot add the same name at once.
        connectionLock.withLock {
            val context = OpcUaModule.context

            if (context.getOpcManager().resourceHandler.findResource(name).isPresent) {
                throw IllegalArgumentException("connection \"$name\" already exists")
            }

            // valueOf throws IllegalArgumentException for an unrecognized name, which aborts the
            // add before any resource is written.
            val securityPolicyValue = SecurityPolicy.valueOf(securityPolicy)

            val securityModeValue = MessageSecurityMode.valueOf(securityMode)

            // A username makes it a username/password login; the password is stored encrypted
            // with the system encryption service.
            val authentication = if (!username.isNullOrEmpty()) {
                OpcUaConnectionConfig.Authentication(
                    OpcUaConnectionConfig.AuthenticationType.USERNAME,
                    username,
                    password?.let {
                        SecretConfig.embedded(
                            context.systemEncryptionService.encryptToJson(
                                Plaintext.fromString(it, StandardCharsets.UTF_8)
                            )
                        )
                    }
                )
            } else {
                OpcUaConnectionConfig.Authentication(OpcUaConnectionConfig.AuthenticationType.ANONYMOUS, null, null)
            }

            // Endpoint discovery runs against the endpoint URL itself.
            val config = OpcUaConnectionConfig(
                endpoint = OpcUaConnectionConfig.Endpoint(
                    discoveryUrl = endpointUrl,
                    endpointUrl = endpointUrl,
                    securityPolicy = securityPolicyValue,
                    securityMode = securityModeValue,
                ),
                authentication = authentication,
                keepAlive = OpcUaConnectionConfig.KeepAlive(),
                advanced = OpcUaConnectionConfig.Advanced(),
                // the client key store keeps the alias "client" under "password" (ClientKeyStoreConfig)
                security = OpcUaConnectionConfig.Security(true, "", SecretConfig.embedded(
                    context.systemEncryptionService.encryptToJson(Plaintext.fromString("password", StandardCharsets.UTF_8))
                )),
                failover = OpcUaConnectionConfig.Failover(),
            ).withSettings(settings)

            context.getOpcManager().resourceHandler.create(
                name,
                ExtensionPointConfig(OpcConnectionConfig(OpcUaConnectionExtensionPoint.TYPE_ID, false), config)
            ).get()
        }
    }

    /**
     * Applies the extra settings by field name; a field is looked up in every section of the
     * config (endpoint, keepAlive, advanced, security, failover), or given as "section.field".
     */
    private fun OpcUaConnectionConfig.withSettings(settings: Map<String, Any?>): OpcUaConnectionConfig {
        if (settings.isEmpty()) return this

        val json = SETTINGS_GSON.toJsonTree(this).asJsonObject
        val sections = json.entrySet().filter { it.value.isJsonObject }.map { it.value.asJsonObject }

        settings.forEach { (key, value) ->
            // An exact field name wins; otherwise the first case-insensitive match is used, so
            // "requesttimeout" still resolves. Keys matching no field are logged and skipped
            // rather than failing the whole add.
            val target = if (key.contains('.')) {
                val (section, field) = key.split('.', limit = 2)
                json.entrySet().find { it.key.equals(section, ignoreCase = true) }
                    ?.value?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { obj -> obj.keySet().find { it.equals(field, ignoreCase = true) }?.let { obj to it } }
            } else {
                sections.firstNotNullOfOrNull { obj -> obj.keySet().find { it == key }?.let { obj to it } }
                    ?: sections.firstNotNullOfOrNull { obj ->
                        obj.keySet().find { it.equals(key, ignoreCase = true) }?.let { obj to it }
                    }
            }

            if (target == null) {
                logger.warn("ignoring unknown field: $key")
                return@forEach
            }

            val (obj, fieldName) = target
            obj.add(fieldName, SETTINGS_GSON.toJsonTree(value))
        }

        return SETTINGS_GSON.fromJson(json, OpcUaConnectionConfig::class.java)
    }

    @ScriptFunction(docBundlePrefix = "OpcUaGatewayScriptingFunctions")
    override fun removeConnection(
        @ScriptArg("name") name: String
    ): Boolean {
        connectionLock.withLock {
            val resourceHandler = OpcUaModule.context.getOpcManager().resourceHandler

            // Only an OPC UA connection of that name is removed; any other connection type is
            // treated as not found, and nothing is deleted.
            val resource = resourceHandler.findResource(name).orElse(null)
            if (resource == null || resource.config().type() != OpcUaConnectionExtensionPoint.TYPE_ID) {
                return false
            }

            resourceHandler.delete(name).get()

            return true
        }
    }

    /**
     * Fair mode grants the lock to waiting threads in arrival order.
     */
    private val connectionLock = ReentrantLock(true)
}
