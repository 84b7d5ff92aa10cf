/*
 * Lets gateway scripts call an OPC UA method on a named connection by resolving the object and
 * method ids to local NodeIds and passing them with the inputs to another callMethod overload,
 * whose result is returned as the tuple. The blocking callMethod tags the thread's logging context
 * with the connection name, bridges into a coroutine, and logs how long the call took.
 * parseNodeIds converts both ids against the client's cached namespace table and reads a fresh
 * table from the server at most once per call when a conversion fails.
 */
package com.garvozo.ignition.gateway.opcua.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.ScriptFunction
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.opcua.scripting.OpcUaScriptingFunctions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.slf4j.MDCContext
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.python.core.PyTuple
import org.slf4j.LoggerFactory
import org.slf4j.MDC

@Suppress("unused")
class OpcUaGatewayScriptingFunctions : OpcUaScriptingFunctions {

    companion object {
        init {
            // Runs once when the class is loaded; the bundle key is the simple class name,
            // matching the docBundlePrefix used on callMethod below.
            BundleUtil.get().addBundle(
                OpcUaGatewayScriptingFunctions::class.java.simpleName,
                OpcUaGatewayScriptingFunctions::class.java.classLoader,
                OpcUaGatewayScriptingFunctions::class.java.name.replace('.', '/')
            )
        }
    }

    private val logger = LoggerFactory.getLogger("opcua.gateway.scripting.OpcUaGatewayScriptingFunctions")

    @NoHint
    fun invalidateMethodArgumentCache() {
        invalidateArgumentCache()
    }

    @ScriptFunction(docBundlePrefix = "OpcUaGatewayScriptingFunctions")
    override fun callMethod(
        @ScriptArg("connectionName") connectionName: String,
        @ScriptArg("objectId") objectId: String,
        @ScriptArg("methodId") methodId: String,
        @ScriptArg("inputs") inputs: List<Any?>
    ): PyTuple {
        val connection = OpcUaConnection.getConnection(connectionName)
            ?: throw Exception("unknown connection: $connectionName")

        val t = System.currentTimeMillis()

        // MDCContext copies the MDC at this point, so the key must be set before runBlocking for
        // coroutine log lines to include it.
        MDC.put("connection-name", connectionName)
        try {
            return runBlocking(MDCContext()) {
                val client = connection.managedClient.get()

                val (objectNodeId, methodNodeId) = parseNodeIds(client, objectId, methodId)
                callMethod(client, objectNodeId, methodNodeId, inputs)
            }
        } finally {
            // Being in finally, the timing and MDC cleanup also happen when lookup, parsing or the
            // call throws.
            logger.debug("callMethod() took ${System.currentTimeMillis() - t}ms")
            MDC.remove("connection-name")
        }
    }

    @Suppress("CascadeIf", "UnnecessaryVariable")
    suspend fun parseNodeIds(
        client: OpcUaClient,
        objectId: String,
        methodId: String
    ): Pair<NodeId, NodeId> {
        val objectNodeId: NodeId
        val methodNodeId: NodeId

        val xObjectId = ExpandedNodeId.parse(objectId)
        val xMethodId = ExpandedNodeId.parse(methodId)

        // Shared between both conversions so the namespace table is re-read from the server no
        // more than once.
        var namespaceTableUpdated = false
        var namespaceTable = client.namespaceTable

        objectNodeId = try {
            xObjectId.localOrThrow(namespaceTable)
        } catch (t: Throwable) {
            // The cached table may lack the id's namespace, so a fresh table is read and the
            // conversion retried once; a second failure propagates.
            namespaceTable = client.readNamespaceTableAsync().await()
            namespaceTableUpdated = true
            xObjectId.localOrThrow(namespaceTable)
        }

        methodNodeId = try {
            xMethodId.localOrThrow(namespaceTable)
        } catch (t: Throwable) {
            // The table is already fresh from the object id's retry, so another read would not
            // help.
            if (namespaceTableUpdated) {
                throw Exception("couldn't convert methodId to NodeId", t)
            } else {
                namespaceTable = client.readNamespaceTableAsync().await()
                xMethodId.localOrThrow(namespaceTable)
            }
        }

        return objectNodeId to methodNodeId
    }
}
