/*
 * Answers one group of read items that share a status code: zero sends the group to the
 * namespace's second tag-read stage, and any other code becomes the result for every item.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadStatusGroup(
    private val statusCode: Long,
    private val namespace: ExposedTagsNamespace,
    private val session: Session?,
    private val timestamps: TimestampsToReturn
) : suspend (List<ReadValueId>) -> List<DataValue> {
    override suspend fun invoke(group: List<ReadValueId>): List<DataValue> {
        return if (statusCode == 0L) {
            namespace.readTagsStage2(session, timestamps, group)
        } else {
            // One result per item keeps the output aligned with the group.
            List(group.size) { DataValue(statusCode) }
        }
    }
}
