/*
 * Answers a batch of OPC UA write requests as a suspending task that yields one StatusCode list.
 * Each value is first logged and then given a pre-check status. That status, together with a
 * StatusGroupWriterFactory built from the namespace and the session's security context, is handed
 * to groupMapCollateSuspending, and its result is returned.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteRequestTask(
    private val writeValues: List<WriteValue>,
    private val context: AddressSpace.WriteContext,
    private val namespace: ExposedTagsNamespace
) : suspend (CoroutineScope) -> List<StatusCode> {
    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> {
        for (writeValue in writeValues) {
            namespace.logger.debug(
                "Writing ${writeValue.nodeId} " +
                    "attribute=${writeValue.attributeId}" +
                    " value=${writeValue.value}"
            )
        }

        // A write context may carry no session, and in that case null is passed to
        // securityContext.
        val session = context.session.orElse(null)
        val securityContext = namespace.securityContext(session)

        val results = groupMapCollateSuspending(
            writeValues,
            // Status each write gets before writing; 0 means the write goes ahead.
            { writeValue: WriteValue ->
                when {
                    // Any non-empty index range is refused, because partial writes into arrays or
                    // strings are not handled. For example, "1:2" gives Bad_WriteNotSupported.
                    !writeValue.indexRange.isNullOrEmpty() -> StatusCodes.Bad_WriteNotSupported

                    else -> namespace.parseTagPath(writeValue.nodeId)
                        ?.run {
                            // 0L equals StatusCode.GOOD's value, which marks the write to go
                            // ahead. A node id that does not parse to a tag path gets
                            // Bad_NotWritable through the elvis branch below.
                            if (with(namespace) { isPropertyAllowed() }) 0L
                            else StatusCodes.Bad_NotWritable
                        }
                        ?: StatusCodes.Bad_NotWritable
                }
            },
            StatusGroupWriterFactory(namespace, securityContext)
        )

        return results
    }
}
