/*
 * Converts a RemoteNotificationContext to and from its protobuf message by handing each part to a
 * dedicated serializer: the inherited properties, the user, every alarm event and every dropout
 * condition, with the profile name copied as a plain string. Decoding reads the same parts back
 * from their fields and passes them to the five-argument RemoteNotificationContext constructor.
 * The serializer instances are created once per RemoteNotificationContextSerializer and reused for
 * every call.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.DropoutConditionProto.DropoutConditionPB;
import com.garvozo.alarm_notification.protocolbuffers.RemoteNotifyContextProto.RemoteNotifyContextPB;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEventProto.AlarmEventPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmEventSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.UserSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class RemoteNotificationContextSerializer
    implements ProtobufSerializable<RemoteNotificationContext, RemoteNotifyContextPB> {

    private final BasicPropertySetSerializer propSerializer = new BasicPropertySetSerializer();
    private final UserSerializer userSerializer = new UserSerializer();
    private final AlarmEventSerializer alarmSerializer = new AlarmEventSerializer();
    private final DropoutConditionSerializer conditionSerializer = new DropoutConditionSerializer();

    @Override
    public RemoteNotifyContextPB getProtoMsgInstance() {
        return RemoteNotifyContextPB.getDefaultInstance();
    }

    @Override
    public RemoteNotifyContextPB toProtobufMessage(RemoteNotificationContext notifyContext) throws ProtobufSerializationException {

        RemoteNotifyContextPB.Builder builder = RemoteNotifyContextPB.newBuilder();

        // The context is itself a BasicPropertySet, so the property-set serializer writes its
        // inherited property values directly from it.
        BasicPropertySetPB propSetPb = propSerializer.toProtobufMessage(notifyContext);
        builder.setProps(propSetPb);

        builder.setUser(userSerializer.toProtobufMessage(notifyContext.getUser()));

        // The event list and the dropout set are asked for their size before iteration, so both
        // must be non-null.
        List<AlarmEvent> alarmEvents = notifyContext.getEvents();
        List<AlarmEventPB> alarmEventPbs = new ArrayList<>(alarmEvents.size());
        for(AlarmEvent evt : alarmEvents) {
            alarmEventPbs.add(alarmSerializer.toProtobufMessage(evt));
        }
        builder.addAllAlarmEvents(alarmEventPbs);

        // An EnumSet iterates in ordinal order, so conditions are written in that order, without
        // duplicates, whatever order they were added in.
        Set<DropoutCondition> dropoutConditions = notifyContext.getDropoutConditions();
        List<DropoutConditionPB> dropoutPbs = new ArrayList<>(dropoutConditions.size());
        for(DropoutCondition dc : dropoutConditions) {
            dropoutPbs.add(conditionSerializer.toProtobufMessage(dc));
        }
        builder.addAllDropoutConditions(dropoutPbs);

        // Generated protobuf setters reject null, so a context without a profile name fails here.
        builder.setProfile(notifyContext.getProfile());

        return builder.build();
    }

    @Override
    public RemoteNotificationContext fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        RemoteNotifyContextPB pb = (RemoteNotifyContextPB) theMessage;

        // Properties and user are decoded first. A failure in any part throws before a context is
        // built.
        BasicPropertySet props = propSerializer.fromProtobufMessage(pb.getProps());
        User user = userSerializer.fromProtobufMessage(pb.getUser());

        // Events are decoded in message order into a fresh list, which the new context keeps as
        // its own.
        List<AlarmEvent> alarmEvents = new ArrayList<>(pb.getAlarmEventsCount());
        for(AlarmEventPB eventPB : pb.getAlarmEventsList()) {
            alarmEvents.add(alarmSerializer.fromProtobufMessage(eventPB));
        }

        List<DropoutConditionPB> unused = null;
        // Duplicate condition numbers in the message collapse into one entry once they are copied
        // into the EnumSet.
        List<DropoutCondition> conditionsList = new ArrayList<>(pb.getDropoutConditionsCount());
        for(DropoutConditionPB dc : pb.getDropoutConditionsList()) {
            conditionsList.add(conditionSerializer.fromProtobufMessage(dc));
        }
        // EnumSet.copyOf rejects an empty plain collection
        EnumSet<DropoutCondition> dropoutConditions = conditionsList.isEmpty()
            ? EnumSet.noneOf(DropoutCondition.class)
            : EnumSet.copyOf(conditionsList);

        return new RemoteNotificationContext(props, user, alarmEvents, dropoutConditions, pb.getProfile());
    }
}
