/*
 * Converts a pipeline redundancy state update, which is an add or remove of an alarm event on a
 * pipeline path, to and from its protocol buffer message. The update type travels as its enum
 * ordinal. The path and the alarm event go through their own serializers in both directions.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.StateUpdateProto.StateUpdatePB;
import com.garvozo.ignition.alarming.pipelines.PipelineRedundancyStateProvider;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.BasicAlarmEventSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

public class StateUpdateSerializer implements ProtobufSerializable<PipelineRedundancyStateProvider.StateUpdate, StateUpdatePB> {
    private final QualifiedPathSerializer pathSerializer = new QualifiedPathSerializer();
    private final BasicAlarmEventSerializer alarmSerializer = new BasicAlarmEventSerializer();

    @Override
    public StateUpdatePB getProtoMsgInstance() {
        return StateUpdatePB.getDefaultInstance();
    }

    @Override
    public StateUpdatePB toProtobufMessage(PipelineRedundancyStateProvider.StateUpdate update) throws ProtobufSerializationException {
        return StateUpdatePB.newBuilder()
                .setUpdateTypeValue(update.updateType.ordinal())
                .setQualifiedPath(pathSerializer.toProtobufMessage(update.pipelinePath))
                .setAlarmEvent(alarmSerializer.toProtobufMessage(update.event))
                .build();
    }

    @Override
    public PipelineRedundancyStateProvider.StateUpdate fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        StateUpdatePB pb = (StateUpdatePB)theMessage;
        // The number indexes values() directly, so it must lie between 0 and values().length - 1,
        // or the array lookup throws ArrayIndexOutOfBoundsException.
        PipelineRedundancyStateProvider.StateUpdate.UpdateType updateTypeValue = PipelineRedundancyStateProvider.StateUpdate.UpdateType.values()[pb.getUpdateTypeValue()];

        // Only REMOVE is tested; both branches decode the path and the event the same way and
        // differ only in the factory used.
        if (updateTypeValue == PipelineRedundancyStateProvider.StateUpdate.UpdateType.REMOVE) {
            return PipelineRedundancyStateProvider.StateUpdate.createRemoveUpdate(
                    pathSerializer.fromProtobufMessage(pb.getQualifiedPath()),
                    alarmSerializer.fromProtobufMessage(pb.getAlarmEvent()));
        }

        // Every type other than REMOVE, including any constant added later, is rebuilt as an add
        // update.
        return PipelineRedundancyStateProvider.StateUpdate.createAddUpdate(
                pathSerializer.fromProtobufMessage(pb.getQualifiedPath()),
                alarmSerializer.fromProtobufMessage(pb.getAlarmEvent()));
    }
}
