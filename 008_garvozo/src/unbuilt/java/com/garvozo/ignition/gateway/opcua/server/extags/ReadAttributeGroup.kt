/*
 * Reads one fixed attribute for a group of variable nodes, choosing the path by attribute id.
 * Value reads go to the tag manager in one batch under the session's security context, and each
 * result is converted using its node's description. Both access-level attributes come from the
 * namespace's access-level lookup and are encoded with GOOD status. Every other attribute is
 * derived from the node description alone.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import kotlin.Pair
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadAttributeGroup(
    private val attributeId: AttributeId,
    private val namespace: ExposedTagsNamespace,
    private val session: Session,
    private val timestamps: TimestampsToReturn
) : suspend (List<Pair<ReadValueId, NodeDescription?>>) -> List<DataValue> {

    /**
     * Every branch needs each node id to parse to a tag path or to carry a description. If either
     * is missing, the non-null assertion throws and fails the whole group rather than just one
     * entry.
     */
    override suspend fun invoke(group: List<Pair<ReadValueId, NodeDescription?>>): List<DataValue> =
        when (attributeId) {
            AttributeId.Value -> {
                val tagPaths = group.map { namespace.parseTagPath(it.first.nodeId)!! }
                val descriptions = group.map { (_, v) -> v!! }

                // A single batched read covers all paths, so results are paired with descriptions
                // purely by index below.
                val values: List<QualifiedValue> = namespace.tagManager.read(tagPaths, namespace.securityContext(session))

                // The results are matched to descriptions by position, so the read must return one
                // value per path in request order. If it returned more, descriptions[index] would
                // throw.
                values.mapIndexed { index, v -> with(namespace) { v.toDataValue(descriptions[index], timestamps) } }
            }
            // AccessLevel and UserAccessLevel share this branch, so both return the same
            // per-session value, only stamped differently by applyTimestamps.
            AttributeId.AccessLevel, AttributeId.UserAccessLevel -> {
                val tagPaths = group.map { namespace.parseTagPath(it.first.nodeId)!! }

                namespace.readAccessLevels(session, tagPaths)
                    .map { accessLevel ->
                        DataValue.newValue()
                            .setValue(Variant(AccessLevel.toValue(accessLevel)))
                            .setStatus(StatusCode.GOOD)
                            .applyTimestamps(attributeId, timestamps)
                            .build()
                    }
            }
            // derive all other attributes from the node description
            else -> group.map { (readValueId, nodeDescription) ->
                namespace.deriveVariableAttribute(readValueId.nodeId, attributeId, nodeDescription!!, timestamps)
            }
        }
}
