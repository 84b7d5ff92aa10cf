/*
 * Writes values to OPC UA nodes for a connection and converts each value to the type the target
 * node declares before sending it. `write` rejects the whole batch when the connection is disabled
 * or the server is read-only. Otherwise it runs a suspend pipeline on a blocking coroutine,
 * bounded by the request timeout. The pipeline reads DataType, ValueRank and ArrayDimensions for
 * every node, coerces each value with those attributes, sends the writes in chunks sized by the
 * session's operation limits, and maps the status codes back to qualities in request order.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.coerce
import com.garvozo.ignition.gateway.opcua.util.deriveOperationQuality
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import com.garvozo.ignition.gateway.opcua.util.toQuality
import com.garvozo.ignition.gateway.util.OPCWriteRequest
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.AttributeId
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
import java.util.Collections

interface OpcUaConnectionWrite : OpcConnection {

    /**
     * Source of the logger, managed client and settings that the private properties at the bottom
     * read on every access.
     */
    fun self(): OpcUaConnection

    /**
     * Returns one quality per request, in request order. Any exception gives every entry the same
     * derived quality, including writes from chunks the server has already accepted.
     */
    fun write(writes: List<OPCWriteRequest>): List<QualityCode> {
        return if (!isEnabled) {
            // Example: three requests while disabled give [Bad_NotConnected, Bad_NotConnected,
            // Bad_NotConnected], and the client is never touched.
            Collections.nCopies(writes.size, QualityCode.Bad_NotConnected)
        } else if (serverSettings.isServerReadOnly) {
            Collections.nCopies(writes.size, QualityCode.Bad_ReadOnly)
        } else {
            try {
                writeBlocking(writes)
            } catch (e: Exception) {
                logger.debug("write failed: ${e.message}", e)
                Collections.nCopies(writes.size, deriveOperationQuality(e))
            }
        }
    }

    private fun writeBlocking(writes: List<OPCWriteRequest>): List<QualityCode> {
        return runBlocking {
            val client = managedClient.get()
            val requestTimeout = connectionSettings.requestTimeout
            // One timeout covers the whole pipeline: the attribute read plus every write chunk.
            // When it expires, the cancellation exception reaches the catch in `write`.
            withTimeout(requestTimeout) { write(client, writes) }
        }
    }

    private suspend fun write(client: OpcUaClient, writes: List<OPCWriteRequest>): List<QualityCode> {
        val session = client.session.await()
        // Both session attributes must already be set on the session. The casts throw if they are
        // missing, and the outer catch turns that into a quality for every request.
        val dataTypeTree = session.getAttribute("ClientManager.DataTypeTree") as DataTypeTree
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // An id that cannot be resolved becomes NodeId.NULL_VALUE instead of being dropped, so
        // index i still lines up with writes[i] and with typeAttributes[i].
        val nodeIds = writes.map { it.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE) }
        val typeAttributes = readTypeAttributes(client, nodeIds)

        val writeValues = writes.mapIndexed { index, w ->
            val nodeId = w.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE)
            val rawValue = w.value
            val value = rawValue.let {
                when (it) {
                    is QualifiedValue -> {
                        val value = it.value
                        val coercedValue = coerce(
                            value = value,
                            ctx = client.dynamicSerializationContext,
                            typeAttributes = typeAttributes[index],
                            dataTypeTree = dataTypeTree
                        )

                        // If coercion returns null, the original uncoerced value is sent instead.
                        val o: Any? = coercedValue ?: value

                        // Collapses the quality to a coarse status. A quality that falls in none
                        // of the three categories sends a null status.
                        val status: StatusCode? = when {
                            it.quality.isGood -> StatusCode.GOOD
                            it.quality.isUncertain -> StatusCode.UNCERTAIN
                            it.quality.isBadOrError -> StatusCode.BAD
                            else -> null
                        }

                        // No source timestamp is attached; only the value and its status are
                        // written.
                        DataValue(Variant(o), status, null)
                    }

                    else -> {
                        val coercedValue = it?.let { v ->
                            coerce(
                                value = v,
                                ctx = client.dynamicSerializationContext,
                                typeAttributes = typeAttributes[index],
                                dataTypeTree = dataTypeTree
                            )
                        }
                        // A plain value is written without status or timestamps. A null raw value
                        // skips coercion and writes an empty Variant.
                        DataValue.valueOnly(Variant(coercedValue ?: it))
                    }
                }
            }
            val attributeId = AttributeId.Value.uid()
            // Without an index range the Value attribute is written as a whole.
            WriteValue(nodeId, attributeId, w.indexRange.map { indexRangeOf(it) }.orElse(null), value)
        }

        var statusCodes = emptyList<StatusCode>()
        // Chunks are sent one after another and their results are appended in order. Example:
        // maxNodesPerWrite 100 and 250 writes give chunks of 100, 100 and 50. Lists.partition
        // throws if the limit is not positive.
        for (subset in Lists.partition(writeValues, operationLimits.maxNodesPerWrite)) {
            val stc = client.write(subset).thenApply { it.toStatusCodeList() }.await()
            statusCodes = statusCodes + stc
        }

        // The indexing into statusCodes relies on the server returning exactly one code per
        // WriteValue.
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

        // The result keeps the position of each request, so callers can match qualities to writes
        // by index.
        return statusCodes.map { it.toQuality() }
    }

    /**
     * Returns one DataTypeAttributes per node, in the same order as nodeIds, built from three
     * reads per node.
     */
    private suspend fun readTypeAttributes(
        client: OpcUaClient,
        nodeIds: List<NodeId>
    ): List<DataTypeAttributes> {
        val readValueIds = nodeIds.flatMap { nodeId ->
            listOf(
                ReadValueId(nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE)
            )
        }
        val results = read(client, readValueIds, TimestampsToReturn.Neither)

        return ArrayList<DataTypeAttributes>().apply {
            // Each node yields three consecutive results: DataType, ValueRank, ArrayDimensions.
            var i = results.iterator()
            // Each pass consumes exactly three results. This keeps the grouping correct only while
            // the result count is a multiple of three.
            while (i.hasNext()) {
                // as? yields null when the read failed or the value has another type, so a missing
                // attribute is passed on to coerce as null.
                val dataType = i.next().value?.value as? NodeId
                val valueRank = i.next().value?.value as? Int
                val arrayDimensions = i.next().value?.value as? Array<UInteger>

                add(DataTypeAttributes(dataType, valueRank, arrayDimensions))
            }
        }
    }

    private suspend fun read(
        client: OpcUaClient,
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn
    ): List<DataValue> {
        val session = client.session.await()
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // Example: 40 nodes give 120 ids, and with maxNodesPerRead 50 they are read as chunks of
        // 50, 50 and 20, awaited in turn and flattened in order.
        val partitionSize = operationLimits.maxNodesPerRead
        return Lists.partition(readValueIds, partitionSize).flatMap { subset ->
            client.read(
                0.0,
                timestampsToReturn,
                subset
            ).thenApply { it.toDataValueList() }.await()
        }
    }

    private val logger: Logger
        get() = self().logger
    private val managedClient: Managed<OpcUaClient>
        get() = self().managedClient
    private val connectionSettings: OpcUaConnectionSettings
        get() = self().connectionSettings
    private val serverSettings: OPCServerSettingsRecord
        get() = self().serverSettings
}
