/*
 * Converts a ScheduleAdjustment to and from ScheduleAdjustmentPB, storing start and end as epoch
 * milliseconds along with the availability flag and an optional note. A null start, end or note is
 * left unset in the message and comes back as null, so absence survives a round trip.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ScheduleAdjustmentProto.ScheduleAdjustmentPB;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Date;

public class ScheduleAdjustmentSerializer
    implements ProtobufSerializable<ScheduleAdjustment, ScheduleAdjustmentPB> {

    @Override
    public ScheduleAdjustmentPB getProtoMsgInstance() {
        return ScheduleAdjustmentPB.getDefaultInstance();
    }

    @Override
    public ScheduleAdjustmentPB toProtobufMessage(ScheduleAdjustment adjustment)
        throws ProtobufSerializationException {

        var builder = ScheduleAdjustmentPB.newBuilder()
            .setIsAvailable(adjustment.isAvailable());

        // Skipping the setter for null keeps the field unset, which is what hasStartDate checks on
        // the way back; writing 0 instead would turn a missing start into the epoch.
        if (adjustment.getStart() != null) {
            builder.setStartDate(adjustment.getStart().getTime());
        }

        if (adjustment.getEnd() != null) {
            builder.setEndDate(adjustment.getEnd().getTime());
        }

        if (adjustment.getNote() != null) {
            builder.setNote(adjustment.getNote());
        }

        return builder.build();
    }

    @Override
    public ScheduleAdjustment fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        ScheduleAdjustmentPB pb = (ScheduleAdjustmentPB) theMessage;

        // These default to null, so any field the message lacks stays null in the rebuilt
        // adjustment.
        Date startDate = null;
        Date endDate = null;
        String note = null;
        if (pb.hasStartDate()) {
            startDate = new Date(pb.getStartDate());
        }

        if (pb.hasEndDate()) {
            endDate = new Date(pb.getEndDate());
        }

        if (pb.hasNote()) {
            note = pb.getNote();
        }

        // The availability flag is always written, so it needs no has-check here.
        return new ScheduleAdjustment(
            startDate,
            endDate,
            pb.getIsAvailable(),
            note
        );
    }
}
