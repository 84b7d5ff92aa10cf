/*
 * Reads the current Value attribute of a batch of OPC UA nodes and returns one QualifiedValue per
 * requested node, in request order. The interface is mixed into a connection, and self() supplies
 * the logger and managed client on each access. A read resolves node ids, sends them in partitions
 * sized by the session's operation limits, and turns each DataValue into a value or a bad-quality
 * result. Any exception on the way gives every entry the same derived quality.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.deriveOperationQuality
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import com.garvozo.ignition.gateway.opcua.util.toQualifiedValue
import com.garvozo.ignition.gateway.opcua.util.toQuality
import com.garvozo.ignition.gateway.opcua.util.Managed

import java.util.Collections
import java.util.Date

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await

import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.slf4j.Logger

internal interface OpcUaConnectionRead : OpcConnection {

    /**
     * Must return the owning connection; the private properties below read through it on every
     * access.
     */
    fun self(): OpcUaConnection

    private val logger: Logger get() = self().logger
    private val managedClient: Managed<OpcUaClient> get() = self().managedClient
    private val connectionSettings: OpcUaConnectionSettings get() = self().connectionSettings

    override fun read(serverNodeIds: List<ServerNodeId>): List<QualifiedValue> {
        if (!isEnabled) {
            // Disabled connections still return one entry per requested node, so callers can index
            // results by request position.
            return Collections.nCopies(serverNodeIds.size, BasicQualifiedValue(null, QualityCode.Bad_NotConnected))
        }

        return try {
            // reads are split into partitions no larger than the server's MaxNodesPerRead limit
            readBlocking(serverNodeIds)
        } catch (e: Exception) {
            logger.debug("read failed: ${e.message}", e)
            // Failure is all-or-nothing: one exception in any partition discards results from
            // partitions that already succeeded.
            Collections.nCopies(serverNodeIds.size, BasicQualifiedValue(null, deriveOperationQuality(e)))
        }
    }

    /**
     * Blocks the calling thread until every partition has been read.
     */
    private fun readBlocking(serverNodeIds: List<ServerNodeId>): List<QualifiedValue> = runBlocking {
        read(managedClient.now, serverNodeIds)
    }

    private suspend fun read(client: OpcUaClient, serverNodeIds: List<ServerNodeId>): List<QualifiedValue> {
        val nodeIds = serverNodeIds.map {
            // Unresolvable ids become NodeId.NULL_VALUE rather than being dropped, keeping each
            // result aligned with its request.
            it.toNodeId(client).orElse(NodeId.NULL_VALUE)
        }

        val readValueIds = nodeIds.map {
            ReadValueId(it, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE)
        }

        val dataValues = readDataValues(client, readValueIds, TimestampsToReturn.Both)

        // zip stops at the shorter list, so this relies on the server returning one result per
        // ReadValueId.
        return nodeIds.zip(dataValues) { nodeId, dataValue ->
            if (dataValue.statusCode?.isGood == true) {
                logger.trace("read: nodeId=$nodeId, dataValue=$dataValue")
                dataValue.toQualifiedValue(client.dynamicSerializationContext)
            } else {
                logger.debug("read: nodeId=$nodeId, statusCode=${dataValue.statusCode}")
                BasicQualifiedValue(
                    null,
                    dataValue.statusCode.toQuality(),
                    dataValue.serverTime?.javaDate ?: Date(),
                )
            }
        }
    }

    private suspend fun readDataValues(
        client: OpcUaClient,
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn,
    ): List<DataValue> {
        val session = client.session.await()
        // The cast throws if the attribute is absent or of another type; read catches that.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        val maxNodesPerRead = operationLimits.maxNodesPerRead

        // For example, 2500 ids with a limit of 1000 give partitions of 1000, 1000 and 500;
        // Lists.partition rejects a size of zero or less.
        val partitions = Lists.partition(readValueIds, maxNodesPerRead)

        // Each request is awaited before the next is sent, so partitions run one after another;
        // maxAge 0.0 asks the server for fresh values.
        val deferredDataValues = partitions.map { partition ->
            client.read(0.0, timestampsToReturn, partition)
                .thenApply { it.results!!.toList() }
                .await()
        }

        // Flattening keeps partition order, so results line up with readValueIds.
        return deferredDataValues.flatten()
    }
}
