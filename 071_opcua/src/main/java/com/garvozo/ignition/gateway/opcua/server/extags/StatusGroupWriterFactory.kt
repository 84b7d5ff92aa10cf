package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.model.SecurityContext

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Gives the writer for one group of writes sharing a pre-check status; every group is written
 * under the same security context.
 */
internal class StatusGroupWriterFactory(
    private val namespace: ExposedTagsNamespace,
    private val securityContext: SecurityContext
) : (Long) -> suspend (List<WriteValue>) -> List<StatusCode> {
    /**
     * Called once per distinct pre-check status: 0 gives a writer that writes the group, any other
     * code a writer that only repeats that code.
     */
    override fun invoke(statusCode: Long): suspend (List<WriteValue>) -> List<StatusCode> =
        WriteStatusGroup(statusCode, namespace, securityContext)
}
