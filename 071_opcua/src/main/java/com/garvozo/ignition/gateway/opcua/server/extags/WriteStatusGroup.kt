/*
 * Carries out one group of writes that share the same pre-check status. A non-Good status is
 * echoed back for every member without writing anything. A Good status parses the tag paths, turns
 * each Variant into a raw value, writes them all through tagManager in one call, and maps each
 * result to a StatusCode.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode.toQualityCode
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toRawValueUnsafe
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteStatusGroup(
    private val statusCode: Long,
    private val namespace: ExposedTagsNamespace,
    private val securityContext: SecurityContext
) : suspend (List<WriteValue>) -> List<StatusCode> {
    override suspend fun invoke(group: List<WriteValue>): List<StatusCode> {
        // For example, a group of three with Bad_NotWritable returns three copies of that status.
        return if (statusCode != StatusCode.GOOD.value) group.map { StatusCode(statusCode) }
        else {
            // WriteRequestTask assigns a Good status only after parseTagPath returned non-null, so
            // the !! holds for groups keyed by that status.
            val tagPaths = group.map { writeValue -> namespace.parseTagPath(writeValue.nodeId)!! }

            val values = group.map { writeValue ->
                writeValue.value.value.toRawValueUnsafe(null)
                    .let {

                        // When the DataValue has a status, it becomes the quality of a
                        // BasicQualifiedValue. Otherwise the bare raw value is written.
                        if (writeValue.value.statusCode != null) {
                            BasicQualifiedValue(it, writeValue.value.statusCode.toQualityCode())
                        } else {
                            it
                        }
                    }
            }

            namespace.tagManager.write(tagPaths, values, securityContext)
                .map { with(namespace) { it.toStatusCode() } }
        }
    }
}
