/*
 * Turns TagValueSynchronizer full and partial states into protobuf bytes and back. A full state is
 * a list of stored values, and a partial state adds a set of deletes. Each stored value is written
 * as provider, partial path, data type code, qualified value and update time. Each delete is
 * written as source, partial path string and clearValue, and the path is parsed back into a
 * TagPath on read. Each writer has a matching reader, so a field added on one side must also be
 * handled on the other.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.google.protobuf.Message
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedValueSerializer
import com.garvozo.ignition.gateway.protocolbuffers.StoredValueProto
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueSynchronizer
import java.util.Date

object TagValueSynchronizerSerializer {

    /**
     * This one serializer instance handles the qualified value in both directions.
     */
    private val qvSerializer = QualifiedValueSerializer()

    fun fullStateToBytes(fullState: TagValueSynchronizer.FullState): ByteArray {
        val builder = StoredValueProto.FullStatePB.newBuilder()
        val values = fullState.allValues.mapNotNull { toProto(it) }
        builder.addAllValues(values)
        return builder.build().toByteArray()
    }

    fun fullStateFromBytes(bytes: ByteArray): TagValueSynchronizer.FullState {
        val fullState = StoredValueProto.FullStatePB.parseFrom(bytes)
        val values = fullState.valuesList.map { storedValue -> storedValue.toStoredValue() }
        return TagValueSynchronizer.FullState(values)
    }

    fun partialStateToBytes(partialState: TagValueSynchronizer.PartialState): ByteArray {
        val builder = StoredValueProto.PartialStatePB.newBuilder()
        builder.addAllUpdates(partialState.updates.map { toProto(it) })
        builder.addAllDeletes(partialState.deletes.map { toProto(it) })
        return builder.build().toByteArray()
    }

    fun partialStateFromBytes(bytes: ByteArray): TagValueSynchronizer.PartialState {
        val partialState = StoredValueProto.PartialStatePB.parseFrom(bytes)

        val updates = partialState.updatesList.map { it.toStoredValue() }
        // Duplicate deletes in the bytes collapse into one entry of the set.
        val deletes = partialState.deletesList.map { it.toValueDelete() }.toSet()
        return TagValueSynchronizer.PartialState(updates, deletes)
    }

    private fun toProto(storedValue: TagValueStore.StoredValue): StoredValueProto.StoredValuePB {
        val builder = StoredValueProto.StoredValuePB.newBuilder()
        builder.provider = storedValue.provider
        builder.pathPartial = storedValue.pathPartial
        // The data type is stored as its integer code and read back with DataType.fromIntValue, so
        // those codes must stay the same across writers and readers.
        builder.dataType = storedValue.dataType.intValue
        builder.value = qvSerializer.toProtobufMessage(storedValue.qv)
        // Stored as epoch milliseconds; Date(updatedAt) on read restores the same instant at
        // millisecond precision.
        builder.updatedAt = storedValue.updatedAt.time

        return builder.build()
    }

    private fun toProto(valueDelete: TagValueSynchronizer.ValueDelete): StoredValueProto.ValueDeletePB {
        val builder = StoredValueProto.ValueDeletePB.newBuilder()
        builder.source = valueDelete.path.source
        // The path is stored as text and parsed again on read, so the source and partial string
        // must be enough to rebuild an equal path.
        builder.pathPartial = valueDelete.path.toStringPartial()
        builder.clearValue = valueDelete.clearValue
        return builder.build()
    }

    private fun StoredValueProto.StoredValuePB.toStoredValue(): TagValueStore.StoredValue {
        // These locals read the protobuf message's own getters, because the receiver here is the
        // message.
        val provider = provider
        val pathPartial = pathPartial
        val type = DataType.fromIntValue(dataType)
        // The cast matches the Message parameter type of fromProtobufMessage.
        val value = qvSerializer.fromProtobufMessage(value as Message)
        return TagValueStore.StoredValue(
            provider = provider,
            pathPartial = pathPartial,
            dataType = type,
            qv = value,
            updatedAt = Date(updatedAt)
        )
    }

    private fun StoredValueProto.ValueDeletePB.toValueDelete(): TagValueSynchronizer.ValueDelete {
        val source = source
        val pathPartial = pathPartial

        // Rebuilds the TagPath from the source and partial string written by the delete toProto.
        val path = TagPathParser.parse(source, pathPartial)
        val clearValue = clearValue
        return TagValueSynchronizer.ValueDelete(path, clearValue)
    }
}
