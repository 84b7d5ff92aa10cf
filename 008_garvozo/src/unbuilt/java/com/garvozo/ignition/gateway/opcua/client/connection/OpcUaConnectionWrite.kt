/*
 * Writes a batch of OPC write requests to an OPC UA server through a Milo client and returns one
 * quality code per request, in request order. The write entry point returns a single bad quality
 * for every request when the connection is disabled or the server is read-only. Otherwise it
 * blocks on a coroutine bounded by the configured request timeout. That coroutine reads each
 * target node's DataType, ValueRank and ArrayDimensions, coerces each value to match, and sends
 * the writes in chunks sized by the session's operation limits. The logger, client and settings
 * all come from the connection returned by self().
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.coerce
import com.garvozo.ignition.gateway.opcua.util.deriveOperationQuality
import com.garvozo.ignition.gateway.opcua.util.pack
import com.garvozo.ignition.gateway.opcua.util.toQualityCode
import com.garvozo.ignition.gateway.util.OPCWriteRequest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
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
import java.util.ArrayList
import java.util.Collections

interface OpcUaConnectionWrite: OpcConnection {
    private val logger: Logger
        get() = self().logger

    private val managedClient: Managed<OpcUaClient>
        get() = self().managedClient

    private val connectionSettings: OpcUaConnectionSettings
        get() = self().connectionSettings

    private val serverSettings: OPCServerSettingsRecord
        get() = self().serverSettings

    /**
     * Every private property above delegates to this connection, so it must return the connection
     * whose client, settings and logger these writes should use.
     */
    fun self(): OpcUaConnection
    /**
     * The result always has writes.size entries, so callers can match them to requests by index.
     * Any exception gives the whole batch one quality derived from that exception; for example,
     * three requests that hit a timeout yield three identical codes.
     */
    override fun write(writes: List<OPCWriteRequest>): List<QualityCode> = when {
        !isEnabled ->
            Collections.nCopies(writes.size, QualityCode.Bad_NotConnected)
        serverSettings.isServerReadOnly ->
            Collections.nCopies(writes.size, QualityCode.Bad_ReadOnly)
        else -> try {
            writeBlocking(writes)
        } catch (e: Exception) {
            logger.debug("write failed: ${e.message}", e)
            Collections.nCopies(writes.size, e.deriveOperationQuality())
        }
    }

    /**
     * runBlocking ties up the calling thread until the client is obtained and every write
     * partition has completed or failed.
     */
    private fun writeBlocking(writeRequests: List<OPCWriteRequest>): List<QualityCode> =
        runBlocking {
            val client = managedClient.get()
            writeInSession(client, writeRequests)
        }

    // Converts the write requests to write values and maps the resulting status codes to qualities.
    internal suspend fun writeInSession(client: OpcUaClient, writeRequests: List<OPCWriteRequest>): List<QualityCode> =
        withTimeout(connectionSettings.requestTimeout) {
            // If the timeout expires, withTimeout throws a cancellation exception, which write
            // catches like any other Exception. A malformed itemId makes NodeId.parse throw, which
            // also fails every request in the batch.
            val writeValues = writeRequests.map { request ->
                WriteValue(
                    NodeId.parse(request.itemId),
                    AttributeId.Value.uid(),
                    null,
                    DataValue(Variant(request.value))
                )
            }

            writeCoerced(client, writeValues).map { statusCode -> statusCode.toQualityCode() }
        }

    internal suspend fun writeCoerced(client: OpcUaClient, writeValues: List<WriteValue>): List<StatusCode> =
        let {
            val session = client.session.await()
            // The data type tree and operation limits are read from session attributes; if either
            // attribute is absent, the non-null cast throws.
            val dataTypeTree = session.getAttribute("ClientManager.DataTypeTree") as DataTypeTree
            val typeAttributes = readDataTypeAttributes(client, writeValues)

            // zip pairs entries by position, so this relies on readDataTypeAttributes returning
            // exactly one entry per write value, in the same order.
            val coercedValues = writeValues.zip(typeAttributes).map { (w, t) ->
                val originalValue = w.value.value?.value
                val coercedValue = originalValue?.coerce(client.serializationContext, t, dataTypeTree)
                // When the original value is null or coercion yields null, the unmodified
                // DataValue is sent as-is.
                val dataValue = coercedValue?.pack() ?: w.value

                WriteValue(w.nodeId, w.attributeId, w.indexRange, dataValue)
            }
            val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
            val partitionSize = operationLimits.maxNodesPerWrite
            // Guava splits the list into consecutive chunks, for example 250 values with a limit
            // of 100 become 100, 100 and 50. It rejects a non-positive size.
            val partitions = Lists.partition(coercedValues, partitionSize)

            // Partitions are written one after another, each awaited before the next starts.
            // Flattening keeps their order, so statusCodes[i] belongs to writeValues[i].
            val statusCodes = partitions.map { partition ->
                client.write(partition).thenApply { it.results!!.toList() }.await()
            }.flatten()

            // Log coerced values and their status.
            if (logger.isDebugEnabled) {
                // Failed writes are logged at debug level, but successful ones only at trace,
                // which keeps debug logs limited to problems.
                for (i in writeValues.indices) {
                    val nodeId = writeValues[i].nodeId
                    val originalValue = writeValues[i].value.value
                    val coercedValue = coercedValues[i].value.value
                    val statusCode = statusCodes[i]
                    val message = "nodeId=${nodeId} originalValue=${originalValue} coercedValue=${coercedValue} status=${statusCode}"

                    if (statusCode.isGood) {
                        if (logger.isTraceEnabled) {
                            logger.trace(message)
                        }
                    } else {
                        if (logger.isDebugEnabled) {
                            logger.debug(message)
                        }
                    }
                }
            }
            statusCodes
        }

    internal suspend fun readDataTypeAttributes(
        client: OpcUaClient, writeValues: List<WriteValue>
    ): List<DataTypeAttributes> =
        let {
            // Each node expands into three reads in a fixed order, so two write values produce six
            // ReadValueIds.
            val readValueIds = writeValues.flatMap { w ->
                listOf(
                    ReadValueId(w.nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(w.nodeId, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(w.nodeId, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE)
                )
            }

            val values = readValues(client, readValueIds, TimestampsToReturn.Neither)
            val listBuilder: ArrayList<DataTypeAttributes> = arrayListOf()

            // Each node contributes three consecutive values: DataType, ValueRank, ArrayDimensions.
            val iter = values.iterator()
            while (iter.hasNext()) {
                // Safe casts turn a missing attribute or one of an unexpected type into null
                // rather than throwing, and coercion receives those nulls.
                val dataType = iter.next().value?.value as? NodeId
                val valueRank = iter.next().value?.value as? Int
                val arrayDimensions = iter.next().value?.value as? Array<UInteger>
                listBuilder.add(DataTypeAttributes(dataType, valueRank, arrayDimensions))
            }

            listBuilder
        }

    internal suspend fun readValues(
        client: OpcUaClient,
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn
    ): List<DataValue> =
        let {
            val session = client.session.await()
            val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

            val partitionSize = operationLimits.maxNodesPerRead
            // Reads are chunked by maxNodesPerRead, which may split a node's three attributes
            // across partitions. Flattening the ordered results restores the original sequence.
            val partitions = Lists.partition(readValueIds, partitionSize)

            // A maxAge of 0.0 asks the server for current values rather than cached ones.
            partitions.map { partition ->
                client.read(0.0, timestampsToReturn, partition).thenApply { it.results!!.toList() }.await()
            }.flatten()
        }
}
