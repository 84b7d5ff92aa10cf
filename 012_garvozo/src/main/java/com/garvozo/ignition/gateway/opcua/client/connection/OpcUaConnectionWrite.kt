/*
 * Performs OPC-UA writes for a connection and returns one QualityCode per request, in request
 * order. The blocking entry point runs a coroutine under the configured request timeout. That
 * coroutine gets the session and resolves each node id, then reads each node's DataType, ValueRank
 * and ArrayDimensions. It converts every supplied value to a Variant using those attributes and
 * sends the WriteValues in batches sized by the session's operation limits. Any exception on this
 * path becomes one quality repeated for every request, and the helper properties all read their
 * state from self.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.ktx.ServerNodeId.toNodeId
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode.toQualityCode
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toVariant
import com.garvozo.ignition.gateway.util.OPCWriteRequest
import java.util.Collections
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
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger

/**
 * Provides implementation of [OpcConnection.write] for [OpcUaConnection].
 */
internal interface OpcUaConnectionWrite: OpcConnection {
    //-----------------------------------------------------------------------------------------------------------------
    // Implementation details
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Self-type ([OpcUaConnection]).
     */
    val self: OpcUaConnection

    /**
     * [Logger] used for this realm of responsibility.
     */
    private val logger get() = self.logger

    /**
     * [Managed] OpcUaClient to use to perform work.
     */
    private val managedClient get() = self.managedClient

    /**
     * Configuration for this OPC-UA connection.
     */
    private val connectionConfig get() = self.extensionConfig

    //-----------------------------------------------------------------------------------------------------------------
    // Interface OpcConnection
    //-----------------------------------------------------------------------------------------------------------------

    override fun write(writes: List<OPCWriteRequest>): List<QualityCode> {
        // Failures such as a timeout, a missing session or a service fault do not throw to the
        // caller; for example, three writes that time out come back as three copies of one bad
        // quality.
        return try {
            writeBlocking(writes)
        } catch (e: Exception) {
            logger.debug("write failed: ${e.message}", e)
            // A status pulled from the exception is mapped to a quality; when none is found,
            // Bad_Failure is used.
            val quality = UaExceptionStatus.extract(e)
                .map { it.statusCode.toQualityCode() }
                .orElse(QualityCode.Bad_Failure)
            // Sizing the result by writes.size keeps the one-result-per-request contract even on
            // failure.
            Collections.nCopies(writes.size, quality)
        }
    }

    /**
     * Performs writes in a blocking manner (like Ignition API wants).
     */
    private fun writeBlocking(writes: List<OPCWriteRequest>): List<QualityCode> = runBlocking {
        // The client is obtained before withTimeout starts, so time spent here is not counted
        // against the request timeout.
        val client = managedClient.get()
        // On expiry, withTimeout cancels the suspending write and throws, and that exception
        // reaches the catch in write above.
        withTimeout(connectionConfig.advanced.requestTimeout) {
            write(client, writes)
        }
    }

    /**
     * Performs write, in a suspending manner.
     */
    private suspend fun write(
        client: OpcUaClient,
        writes: List<OPCWriteRequest>,
    ): List<QualityCode> {
        val session = client.sessionAsync.await()
        val dataTypeTree = client.dataTypeTree

        // If this session attribute is absent or of another type, the cast throws and every
        // request gets the same failure quality.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // Ids that cannot be resolved become NodeId.NULL_VALUE, so nodeIds stays index-aligned
        // with writes and with the attribute list read next.
        val nodeIds = writes.map {
            it.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE)
        }

        // read data type attributes (e.g. value rank, array dimensions)
        val typeAttributes = readTypeAttributes(client, nodeIds)

        // Each WriteValue is built at the same index as its request, which later lets status codes
        // be matched back to requests by position.
        val writeValues = writes.mapIndexed { i, w ->
            val attributes = typeAttributes[i]
            val nodeId = w.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE)
            val value = when (val value = w.value) {
                is QualifiedValue -> {
                    // When type attributes were read, conversion uses the node's data type, rank
                    // and dimensions; if conversion yields nothing or attributes are null, the raw
                    // value is wrapped as is.
                    val variant = attributes?.let {
                        value.value.toVariant(client.dynamicEncodingContext, it, dataTypeTree)
                            .getOrNull() ?: Variant.of(value.value)
                    } ?: Variant.of(value.value)
                    // Uncertain is checked before bad, so a quality that reports both is written
                    // as UNCERTAIN.
                    val status = when {
                        value.quality.isUncertain -> StatusCode.UNCERTAIN
                        value.quality.isBadOrError -> StatusCode.BAD
                        else -> StatusCode.GOOD
                    }
                    // No source timestamp is sent, only value and status.
                    DataValue(variant, status, null)
                }

                else -> {
                    val variant = attributes?.let {
                        value.toVariant(client.dynamicEncodingContext, it, dataTypeTree)
                            .getOrNull() ?: Variant.of(value)
                    } ?: Variant.of(value)
                    // Plain values carry neither status nor timestamps.
                    DataValue.valueOnly(variant)
                }
            }
            // Only the Value attribute is written; with no index range the string is null, which
            // targets the whole value.
            WriteValue(nodeId, AttributeId.Value.uid(), w.indexRange.map { it.toString() }.orElse(null), value)
        }

        // Batches are consecutive and awaited one after another, so order is preserved; with 2500
        // writes and a limit of 1000, three requests of 1000, 1000 and 500 are sent.
        val statusCodes = Lists.partition(writeValues, operationLimits.maxNodesPerWrite).flatMap { partition ->
            client.writeAsync(partition)
                .thenApply { response -> response.results!!.toList() }
                .await()
        }

        // Per-node logging indexes statusCodes by position, relying on results matching
        // writeValues one for one.
        if (logger.isDebugEnabled) {
            for (i in writeValues.indices) {
                val nodeId = writeValues[i].nodeId
                val value = writeValues[i].value.value
                val statusCode = statusCodes[i]
                if (statusCode.isGood) {
                    if (logger.isTraceEnabled) {
                        logger.trace("nodeId=$nodeId value=$value status=$statusCode")
                    }
                } else {
                    if (logger.isDebugEnabled) {
                        logger.debug("nodeId=$nodeId value=$value status=$statusCode")
                    }
                }
            }
        }

        // Quality order matches the order of the incoming writes.
        return statusCodes.map { statusCode -> statusCode.toQualityCode() }
    }

    /**
     * Reads type attributes for the given [nodeIds]
     */
    private suspend fun readTypeAttributes(client: OpcUaClient, nodeIds: List<NodeId>): List<DataTypeAttributes?> {
        // Each node contributes exactly three reads in a fixed order, which the triple-wise
        // parsing below depends on.
        val request = nodeIds.flatMap {
            listOf(
                ReadValueId(it, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(it, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(it, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE)
            )
        }
        val values = read(client, request, TimestampsToReturn.Neither)
        val attributes = mutableListOf<DataTypeAttributes?>()
        // Results are consumed three at a time; a result count that is not a multiple of three
        // would make next() throw.
        with(values.iterator()) {
            while (hasNext()) {
                // A missing or non-NodeId DataType yields a null entry, which makes the caller
                // fall back to the unconverted Variant.
                val dataTypeId = next().value?.value as? NodeId
                val valueRank = next().value?.value as? Int
                // ValueRank and ArrayDimensions may each be null even when DataType is present.
                val arrayDimensions = next().value?.value as? Array<UInteger>
                if (dataTypeId != null) {
                    attributes.add(DataTypeAttributes(dataTypeId, valueRank, arrayDimensions))
                } else {
                    attributes.add(null)
                }
            }
        }
        return attributes
    }

    /**
     * Reads from the underlying OPC-UA [client] using the given [readValueIds] and [timestampsToReturn]
     */
    private suspend fun read(
        client: OpcUaClient,
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn,
    ): List<DataValue> {
        val session = client.sessionAsync.await()
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        // Reads are split by maxNodesPerRead from the same session attribute used for writes, and
        // the batch results are flattened in order.
        val partitions = Lists.partition(readValueIds, operationLimits.maxNodesPerRead)
        return partitions.map { partition ->
            client.readAsync(0.0, timestampsToReturn, partition)
                .thenApply { response -> response.results!!.toList() }
                .await()
        }.flatten()
    }

}
