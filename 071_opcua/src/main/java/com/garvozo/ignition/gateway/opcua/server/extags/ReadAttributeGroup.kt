/*
 * Resolves one group of read requests that all target the same attribute, returning one DataValue
 * per request in the group's order. The class is a suspending function, so callers invoke it like
 * a lambda with the group. Value reads are batched into a single tag manager read under the
 * session's security context. Access levels are fetched in one call, and every other attribute is
 * derived per request from its node description.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.model.TagPath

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
    private val session: Session?,
    private val timestamps: TimestampsToReturn
) : suspend (List<Pair<ReadValueId, NodeDescription?>>) -> List<DataValue> {
    override suspend fun invoke(
        group: List<Pair<ReadValueId, NodeDescription?>>
    ): List<DataValue> {
        // Each branch requires every request's node id to parse to a tag path, and where
        // descriptions are used, each description must be present; a null in either place throws
        // from the !! assertions.
        when (attributeId) {
            AttributeId.Value -> {
                // Bulk read values.
                val tagPaths: List<TagPath> =
                    group.map { namespace.parseTagPath(it.first.nodeId)!! }
                val descriptions: List<NodeDescription> = group.map { it.second!! }

                // This is a TagManager
                val manager = namespace.tagManager
                val securityContext = namespace.securityContext(session)

                // Read everything, and then match the results back up to their descriptions
                // before transforming them.
                val qualifiedValues: List<QualifiedValue> =
                    manager.read(tagPaths, securityContext)
                // Results are paired with descriptions by index, so this relies on read returning
                // values in tagPaths order; for a group of three, value 0 is converted with
                // descriptions[0], value 1 with descriptions[1], and so on.
                return qualifiedValues.mapIndexed { i, v ->
                    namespace.toDataValue(
                        qualifiedValue = v,
                        description = descriptions[i],
                        timestamps = timestamps
                    )
                }
            }
            // Both access level attributes take this same path, built from the session and tag
            // paths alone, and each result is reported with GOOD status.
            AttributeId.AccessLevel,
            AttributeId.UserAccessLevel -> {
                val tagPaths: List<TagPath> =
                    group.map { namespace.parseTagPath(it.first.nodeId)!! }
                val accessLevels = namespace.readAccessLevels(session, tagPaths)
                return accessLevels.map {
                    DataValue.newValue()
                        .setValue(Variant(AccessLevel.toValue(it)))
                        .setStatus(StatusCode.GOOD)
                        .applyTimestamps(attributeId, timestamps)
                        .build()
                }
            }
            else -> {
                // Derive each remaining attribute from its description.
                return group.map { (readValueId, nodeDescription) ->
                    val nodeId = readValueId.nodeId
                    namespace.deriveVariableAttribute(
                        nodeId = nodeId,
                        attributeId = attributeId,
                        description = nodeDescription!!,
                        timestamps = timestamps
                    )
                }
            }
        }
    }
}
