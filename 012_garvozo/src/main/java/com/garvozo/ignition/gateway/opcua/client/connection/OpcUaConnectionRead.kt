/*
 * Reads the Value attribute of a batch of server node ids through an OPC UA client and returns one
 * qualified value per id, in input order. The public read blocks the caller, caps the whole
 * operation at the configured request timeout, and sends the requests in partitions sized by the
 * session's operation limits. Good results are converted to qualified values, and bad ones become
 * null values whose quality carries the status. Any exception, including a timeout, yields the
 * same failure value for every requested id.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.ktx.DataValue.toQualifiedValue
import com.garvozo.ignition.gateway.opcua.util.ktx.ServerNodeId.toNodeId
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode.toQualityCode
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.slf4j.Logger

/**
 * Read functions for [OpcUaConnection].
 */
internal interface OpcUaConnectionRead : OpcConnection {
    /**
     * The backing connection; the private accessors below take the logger, managed client and
     * config from it.
     */
    val self: OpcUaConnection

    private val logger: Logger
        get() = self.logger
    private val managedClient: Managed<OpcUaClient>
        get() = self.managedClient
    private val connectionConfig: OpcUaConnectionConfig
        get() = self.extensionConfig

    override fun read(serverNodeIds: List<ServerNodeId>): List<QualifiedValue> {
        return try {
            readBlocking(serverNodeIds)
        } catch (e: Exception) {
            logger.debug("read failed: ${e.message}", e)
            val quality = UaExceptionStatus.extract(e)
                .map { it.statusCode.toQualityCode() }
                .orElse(QualityCode.Bad_Failure)
            // Three ids that fail together give three null values sharing one quality, or
            // Bad_Failure when no status code can be pulled from the exception.
            Collections.nCopies(serverNodeIds.size, BasicQualifiedValue(null, quality))
        }
    }

    private fun readBlocking(serverNodeIds: List<ServerNodeId>): List<QualifiedValue> {
        return runBlocking {
            val client = managedClient.get()
            val requestTimeout = connectionConfig.advanced.requestTimeout

            // When requestTimeout elapses, withTimeout cancels the suspended read and throws, and
            // the catch in read above handles that exception.
            withTimeout(requestTimeout) {
                read(client, serverNodeIds)
            }
        }
    }

    private suspend fun read(
        client: OpcUaClient,
        serverNodeIds: List<ServerNodeId>
    ): List<QualifiedValue> {
        // An id that cannot be resolved becomes NodeId.NULL_VALUE instead of being dropped, so
        // this list stays aligned with the input for the zip below.
        val nodeIds = serverNodeIds.map { it.toNodeId(client).orElse(NodeId.NULL_VALUE) }
        val readValueIds = nodeIds.map {
            ReadValueId(
                it,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            )
        }
        val dataValues = client.read(readValueIds, TimestampsToReturn.Both)

        // zip pairs node ids with results by position, which relies on the results coming back in
        // request order.
        return nodeIds.zip(dataValues).map { (nodeId, dataValue) ->
            if (dataValue.statusCode.isGood) {
                if (logger.isTraceEnabled) {
                    logger.trace("read: nodeId=$nodeId, dataValue=$dataValue")
                }
                dataValue
                    .toQualifiedValue(client.dynamicEncodingContext, connectionConfig.advanced.timestampSource)
                    .getOrElse { e ->
                        if (logger.isDebugEnabled) {
                            logger.debug("onDataReceived(): value conversion failure")
                        }
                        // If the value cannot be converted, the result is a null value whose
                        // status comes from the exception, or BAD when the exception has none.
                        BasicQualifiedValue(
                            null,
                            UaExceptionStatus.extract(e).map { it.statusCode }.orElse(StatusCode.BAD).toQualityCode()
                        )
                    }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug("read: nodeId=$nodeId, statusCode=${dataValue.statusCode}")
                }
                // The timestamp is the server time, or the local current time when the server sent
                // none.
                BasicQualifiedValue(
                    null,
                    dataValue.statusCode.toQualityCode(),
                    dataValue.serverTime?.javaDate ?: Date()
                )
            }
        }
    }

    /**
     * Reads all [ReadValueId]s in [readValueIds] using the semantics defined by [timestampsToReturn].
     *
     * The [readValueIds] are split into partitions no larger than the session's max nodes per read, which are
     * read one after another.
     */
    private suspend fun OpcUaClient.read(
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn
    ): List<DataValue> {
        val session = sessionAsync.await()
        // Reads the operation limits stored on the session under this key.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        val partitionSize = operationLimits.maxNodesPerRead
        // With 2500 ids and a limit of 1000, Lists.partition yields views of 1000, 1000 and 500.
        val partitions = Lists.partition(readValueIds, partitionSize)

        // Each partition is awaited before the next is sent, so at most one read request is
        // outstanding and the flattened results keep the request order.
        return partitions.map { partition ->
            readAsync(0.0, timestampsToReturn, partition)
                .thenApply(OpcUaConnectionReadResultsList)
                .await()
        }.flatten()
    }
}
