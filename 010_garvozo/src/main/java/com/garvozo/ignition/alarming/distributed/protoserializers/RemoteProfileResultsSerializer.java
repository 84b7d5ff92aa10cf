/*
 * Converts remote profile results to and from their protocol buffer message, delegating each
 * nested property set and the localized failure message to their own serializers.
 * toProtobufMessage writes the success flag, then any non-null property changes as repeated diffs,
 * then the message if present. fromProtobufMessage reads these back and uses the flag to pick the
 * success or failure factory.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.RemoteProfileResultsProto.RemoteProfileResultsPB;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.gateway.gan.protoserializers.LocalizedStringSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

public class RemoteProfileResultsSerializer implements ProtobufSerializable<RemoteProfileResults, RemoteProfileResultsPB> {
    /**
     * Shared by both directions; every PropertySet diff, written or read, goes through this one
     * instance.
     */
    PropertySetSerializer propSetSerializer = new PropertySetSerializer();
    LocalizedStringSerializer stringSerializer = new LocalizedStringSerializer();

    @Override
    public RemoteProfileResultsPB getProtoMsgInstance() {
        return RemoteProfileResultsPB.getDefaultInstance();
    }

    @Override
    public RemoteProfileResultsPB toProtobufMessage(RemoteProfileResults results) throws ProtobufSerializationException {
        RemoteProfileResultsPB.Builder builder = RemoteProfileResultsPB.newBuilder()
                .setSuccess(results.isSuccess());

        if (results.getPropertyChanges() != null) {
            // Sized to the array length, but null entries are skipped below, so an array such as
            // [a, null, b] yields only two diffs and the original positions are not kept.
            List<PropertySetPB> propSetPbs = new ArrayList<>(results.getPropertyChanges().length);

            PropertySet[] propSets = results.getPropertyChanges();
            if (propSets != null) {
                for (PropertySet propSet : propSets) {
                    if (propSet != null) {
                        propSetPbs.add(propSetSerializer.toProtobufMessage(propSet));
                    }
                }
            }

            // When getPropertyChanges is null nothing is added, which the reading side sees as
            // zero diffs.
            builder.addAllDiffs(propSetPbs);
        }

        if (results.getFailureMessage() != null) {
            builder.setMsg(stringSerializer.toProtobufMessage(results.getFailureMessage()));
        }

        return builder.build();
    }

    @Override
    public RemoteProfileResults fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RemoteProfileResultsPB pb = (RemoteProfileResultsPB)theMessage;

        PropertySet[] propChanges = null;
        // Zero diffs come back as a null array rather than an empty one, whether the sender had a
        // null array or an empty one.
        if (pb.getDiffsCount() > 0) {
            List<PropertySetPB> propPbs = pb.getDiffsList();
            propChanges = new PropertySet[propPbs.size()];
            for (int i = 0; i < propPbs.size() ; i++) {
                propChanges[i] = propSetSerializer.fromProtobufMessage(propPbs.get(i));
            }
        }

        LocalizedString msg = null;
        if (pb.hasMsg()) {
            msg = stringSerializer.fromProtobufMessage(pb.getMsg());
        }

        // The flag alone chooses the factory: a successful result drops any message read above,
        // and a failed one drops any diffs read above.
        if (pb.getSuccess()) {
            return RemoteProfileResults.success(propChanges);
        }

        return RemoteProfileResults.failure(msg);
    }
}
