package com.garvozo.ignition.gateway.opcua.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.ScriptFunction
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord
import com.garvozo.ignition.gateway.web.models.KeyValue
import com.garvozo.ignition.opcua.scripting.OpcUaScriptingFunctions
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
import fenmevik.dataset.SQuery

class OpcUaGatewayScriptingFunctions : OpcUaScriptingFunctions {
    private val logger = LoggerFactory.getLogger("opcua.gateway.scripting.OpcUaGatewayScriptingFunctions")
    companion object {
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
                OpcUaGatewayScriptingFunctionsCallMethodClosure(connection, this, objectId, methodId, inputs)
            ) as PyTuple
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
        @ScriptArg("description")
        description: String,
        @ScriptArg("discoveryUrl")
        discoveryUrl: String,
        @ScriptArg("endpointUrl")
        endpointUrl: String,
        @ScriptArg("securityPolicy")
        securityPolicy: String,
        @ScriptArg("securityMode")
        securityMode: String,
        @ScriptArg("settings")
        settings: Map<String, Any?>
    ) {
        // The check for an existing name and the inserts run under one fair lock shared with
        // removeConnection, so two scripts cannot add the same name at once.
        connectionLock.withLock {
            val context = OpcUaModule.getContext()

            if (context.opcManager.getConnection(name) != null) {
                throw IllegalArgumentException("connection \"$name\" already exists")
            }

            // valueOf throws IllegalArgumentException for an unrecognized name, which aborts the
            // add before any record is written.
            val securityPolicyValue = SecurityPolicy.valueOf(securityPolicy)

            val securityModeValue = MessageSecurityMode.valueOf(securityMode)

            val pi = context.persistenceInterface
            // The server settings id is taken from the sequence up front because the connection
            // settings record must point at it through its server settings id.
            val serverSettingsId = context.localDBInterface.getSeq(OPCServerSettingsRecord.Id.seqName)

            val serverSettingsRecord = pi.createNew(OPCServerSettingsRecord.META).also { ssr ->
                ssr.setId(serverSettingsId)
                ssr.setName(name)
                ssr.setType("com.garvozo.OpcUaServerType")
                ssr.setDescription(description)

                pi.save(ssr)
            }

            pi.createNew(OpcUaConnectionSettingsRecord.META).also { csr ->
                csr.setServerSettingsId(serverSettingsId)
                csr.setDiscoveryUrl(discoveryUrl)
                csr.setEndpointUrl(endpointUrl)
                csr.setSecurityPolicy(securityPolicyValue)
                csr.setSecurityMode(securityModeValue)
                csr.setVersion(2)

                val validFields = OpcUaConnectionSettingsRecord.META.fieldNames

                settings.forEach { (key, value) ->
                    // fall back to a case-insensitive match on the field name
                    var fieldName: String? = key
                    // An exact field name wins; otherwise the first case-insensitive match is
                    // used, so "endpointurl" still resolves. Keys matching no field are logged and
                    // skipped rather than failing the whole add.
                    if (fieldName !in validFields) {
                        fieldName = validFields.find { it.equals(key, ignoreCase = true) }
                    }

                    if (fieldName == null) {
                        csr.logger.warn("ignoring unknown field: ${key}")
                        return@forEach
                    }

                    val field = OpcUaConnectionSettingsRecord.META.getField(fieldName)
                    csr.setObject(field, value)
                }

                pi.save(csr)
            }

            // Listeners fire only after both records are saved, so they see a complete connection.
            OPCServerSettingsRecord.META.recordListeners.forEach { it.recordAdded(serverSettingsRecord) }
        }
    }

    @ScriptFunction(docBundlePrefix = "OpcUaGatewayScriptingFunctions")
    override fun removeConnection(
        @ScriptArg("name") name: String
    ): Boolean {
        connectionLock.withLock {
            val context = OpcUaModule.getContext()

            var csr: KeyValue? = null
            var ssr: KeyValue? = null

            context.persistenceInterface.session.use { session ->
                val ssRecord = session.queryOne(
                    SQuery(OPCServerSettingsRecord.META).eq(OPCServerSettingsRecord.Name, name)
                )

                val csRecord = ssRecord?.let { ssr ->
                    session.queryOne(
                        SQuery(OpcUaConnectionSettingsRecord.META)
                            .eq(OpcUaConnectionSettingsRecord.SERVER_SETTINGS_ID, ssr.id)
                    )
                }

                // A server settings record with no matching connection settings record is treated
                // as not found, and nothing is deleted.
                if (ssRecord == null || csRecord == null) {
                    return false
                }

                csr = KeyValue(csRecord)
                ssr = KeyValue(ssRecord)

                // The connection settings row references the server settings row by id, so it is
                // deleted first.
                csRecord.deleteRecord()
                ssRecord.deleteRecord()
            }

            // Listeners are notified only after the session has closed and both rows are deleted,
            // using KeyValue snapshots taken before deletion, since the live records are gone by
            // then.
            csr?.let { context.persistenceInterface.notifyRecordDeleted(OpcUaConnectionSettingsRecord.META, it) }
            ssr?.let { context.persistenceInterface.notifyRecordDeleted(OPCServerSettingsRecord.META, it) }

            return csr != null && ssr != null
        }
    }

    /**
     * Fair mode grants the lock to waiting threads in arrival order.
     */
    private val connectionLock = ReentrantLock(true)
}
