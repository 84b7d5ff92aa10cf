package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.model.SecurityContext

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Gives the writer for one group of writes sharing a pre-check status; every group is written
 * under the same security context.
 */
internal class ExposedTagsNamespaceWriteResultsClosure1x2(
    private val namespace: ExposedTagsNamespace,
    private val securityContext: SecurityContext
) : (Long) -> suspend (List<WriteValue>) -> List<StatusCode> {
    override fun invoke(statusCode: Long): suspend (List<WriteValue>) -> List<StatusCode> =
        ExposedTagsNamespaceWriteResultsClosure1x2x1(statusCode, namespace, securityContext)
}
