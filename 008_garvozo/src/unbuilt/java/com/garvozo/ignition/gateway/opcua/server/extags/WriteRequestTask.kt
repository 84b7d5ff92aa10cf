/*
 * Handles an OPC UA write request against exposed tags. Each write is first classified by a status
 * code: a non-empty index range is unsupported, while a node that does not parse to a tag path or
 * names a disallowed property is not writable. Writes are grouped by that code, and only the Good
 * group is sent to the tag manager. The per-write status codes are then reported through the write
 * context.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.gateway.opcua.util.getValue
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteRequestTask(
    private val writeValues: List<WriteValue>,
    private val context: AttributeServices.WriteContext,
    private val namespace: ExposedTagsNamespace,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        writeValues.forEach { namespace.logger.debug("Writing ${it.nodeId} attribute=${it.attributeId} value=${it.value}") }

        // A request without a session passes null to securityContext.
        val session = context.session.orElse(null)
        val securityContext = namespace.securityContext(session)

        val statusCodeOf: (WriteValue) -> Long =
            { writeValue: WriteValue ->
                when {
                    // An empty index range counts as no range, so that write can still proceed.
                    writeValue.indexRange != null && writeValue.indexRange.isNotEmpty() -> {
                        StatusCodes.Bad_WriteNotSupported
                    }
                    else -> {
                        val tagPath = namespace.parseTagPath(writeValue.nodeId)
                        when {
                            tagPath == null -> {
                                StatusCodes.Bad_NotWritable
                            }
                            !namespace.isPropertyAllowed(tagPath) -> {
                                StatusCodes.Bad_NotWritable
                            }
                            else -> {
                                StatusCodes.Good
                            }
                        }
                    }
                }
            }

        // Only the group that passed the pre-checks is written; the others get their status code back.
        val writeResults: (Long) -> suspend (List<WriteValue>) -> List<StatusCode> =
            { statusCode ->
                { group ->
                    if (statusCode == StatusCodes.Good) {
                        // A write gets Good only when parseTagPath returned non-null for its node,
                        // so this non-null assertion relies on a second parse giving the same
                        // result.
                        val tagPaths = group.map { namespace.parseTagPath(it.nodeId)!! }
                        // Unwraps the raw value from the DataValue's Variant.
                        val values = group.map { getValue(null, it.value.value.value) }

                        // The whole group goes in one tag manager write call, and each returned
                        // quality is mapped to one status code.
                        val qualities = namespace.tagManager.write(tagPaths, values, securityContext)

                        qualities.map { namespace.toStatusCode(it) }
                    } else {
                        // Every write in a failed group gets that group's shared code.
                        List(group.size) { StatusCode(statusCode) }
                    }
                }
            }

        val results = groupMapCollateSuspending(writeValues, statusCodeOf, writeResults)

        context.success(results)
    }
}
