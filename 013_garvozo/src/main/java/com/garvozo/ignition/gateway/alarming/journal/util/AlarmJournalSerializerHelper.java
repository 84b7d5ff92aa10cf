/*
 * Converts alarm journal events to and from the protobuf message JournalEventPB, and on to JSON
 * with protobuf's JsonFormat. toJournalEventPB copies the header fields, turns each event-data
 * property into a PropValuePB tagged with a data-type class and an event property type, and adds
 * target-journal fields for remote events. protoToJournalEvent reverses this: it picks a remote
 * builder only when a target journal is present and rebuilds the property set through toEventData
 * and fromAlarmPropValuePB. The JSON methods only wrap these two conversions, so a round trip can
 * lose type detail, for example dataset values that travel as strings.
 */
package com.garvozo.ignition.gateway.alarming.journal.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalEvent;
import com.garvozo.ignition.gateway.alarming.journal.DefaultJournalEvent;
import com.garvozo.ignition.gateway.alarming.journal.DefaultJournalEvent.DefaultBuilder;
import com.garvozo.ignition.gateway.alarming.journal.RemoteJournalEvent;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto.DataTypeClassPB;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto.EventPropTypePB;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto.JournalEventPB;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto.PropValuePB;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class AlarmJournalSerializerHelper {

    private AlarmJournalSerializerHelper() {}

    /**
     * Null source, display path and uuid are sent as empty strings, because protobuf string
     * setters reject null; they therefore come back as "" rather than null.
     */
    public static JournalEventPB toJournalEventPB(final AlarmJournalEvent journalEvent) {
        JournalEventPB.Builder builder = JournalEventPB.newBuilder()
            .setSource(StringUtils.defaultString(journalEvent.getSource()))
            .setDisplayPath(StringUtils.defaultString(journalEvent.getDisplayPath()))
            .setUuid(StringUtils.defaultString(journalEvent.getUuid()))
            .setPriority(journalEvent.getPriority())
            .setEventType(journalEvent.getEventType())
            .setEventFlags(journalEvent.getEventFlags());

        // Entries are keyed by property name, so two properties with the same name end up as one
        // map entry, and the later put wins.
        journalEvent.getEventData()
            .getRawValueMap()
            .forEach((prop, val) -> builder.putEventData(prop.getName(), toAlarmPropValuePB(prop, val)));

        // Only remote events set the target journal; protoToJournalEvent relies on
        // hasTargetJournal to tell the two kinds apart on decode.
        if (journalEvent instanceof RemoteJournalEvent remoteEvent) {
            builder.setTargetJournal(remoteEvent.getTargetJournal())
                .setUseUnfilteredData(remoteEvent.shouldUseUnfiltered());
        }
        return builder.build();
    }

    public static AlarmJournalEvent protoToJournalEvent(final JournalEventPB journalEventPB) {
        // Stays null for a plain event, so the requireNonNullElse below falls back to a default
        // builder.
        DefaultBuilder builder = null;
        if (journalEventPB.hasTargetJournal()) {
            builder = RemoteJournalEvent.newBuilder()
                .targetJournal(journalEventPB.getTargetJournal())
                .useUnfiltered(journalEventPB.getUseUnfilteredData());
        }
        return Objects.requireNonNullElse(builder, DefaultJournalEvent.newBuilder())
            .source(journalEventPB.getSource())
            .displayPath(journalEventPB.getDisplayPath())
            .uuid(journalEventPB.getUuid())
            .priority(journalEventPB.getPriority())
            .eventType(journalEventPB.getEventType())
            .eventFlags(journalEventPB.getEventFlags())
            .eventData(toEventData(journalEventPB.getEventDataMap()))
            .build();
    }

    /**
     * The wire type comes from the property's declared class first, then from the value's runtime
     * class, with a null value treated as String; if neither maps to a DataType, String is used.
     */
    public static PropValuePB toAlarmPropValuePB(final Property<?> property, final Object value) {
        var type = Objects.requireNonNullElse(
            DataType.getTypeForClass(property.getType()),
            Objects.requireNonNullElse(DataType.getTypeForClass((value == null) ? String.class : value.getClass()), DataType.String)
        );

        DataTypeClass typeClass = type.getTypeClass();
        if (DataTypeClass.DataSet.equals(typeClass)) {
            typeClass = DataTypeClass.String;   //custom types not supported, store as string
        }

        var builder = PropValuePB.newBuilder();

        //attach property's type and value
        switch (typeClass) {
            case Integer -> builder.setIntValue(TypeUtilities.toLong(value)).setDataType(DataTypeClassPB.INTEGER);
            case Float -> builder.setDoubleValue(TypeUtilities.toDouble(value)).setDataType(DataTypeClassPB.FLOAT);
            case DateTime ->
                builder.setIntValue((value == null) ? -1 : TypeUtilities.toDate(value).getTime()).setDataType(DataTypeClassPB.DATETIME);
            default -> builder.setStringValue(Objects.toString(value)).setDataType(DataTypeClassPB.STRING);
        }

        // Properties that are not EventProperty instances go out as NONE, which decodes to no
        // event property type.
        EventPropertyType eventPropType = (property instanceof EventProperty eventProperty) ? eventProperty.getPropertyType() : null;
        builder.setPropType(toEventPropTypePB(eventPropType));

        return builder.build();
    }

    /**
     * Rebuilds the property set from the wire map and takes the event time from the EventTime
     * property. If that property is missing, the current time is used, so a message without it is
     * stamped with the moment it is decoded.
     */
    public static EventData toEventData(final Map<String, PropValuePB> eventDataMap) {
        final BasicPropertySet.Builder propBuilder = new BasicPropertySet.Builder();

        eventDataMap.forEach((propName, propValue) -> {
            final PropertyValue property = fromAlarmPropValuePB(propName, propValue);
            propBuilder.set(property);
        });

        final BasicPropertySet propertySet = propBuilder.build();

        return new EventData(
            propertySet.getNonNull(CommonAlarmProperties.EventTime, new Date()).getTime(),
            propertySet
        );
    }

    /**
     * Attempt to reverse building a property value from an AlarmPropValuePB. This may be a lossy conversion where custom
     * types are stored as strings, and UUIDs are stored as strings with no reference to a specific type.
     *
     * @param propName    name of the property
     * @param propValuePB parameter object from protobuf
     * @return A property value of the standard well-known property type, if one exists. Otherwise, a property for the
     *         type of the value is returned. If the value is null, the assumed type is Object.
     */
    private static PropertyValue fromAlarmPropValuePB(final String propName, final PropValuePB propValuePB) {
        var value = switch (propValuePB.getDataType()) {
            case INTEGER -> (Object) propValuePB.getIntValue();
            case FLOAT -> propValuePB.getDoubleValue();
            case DATETIME -> (propValuePB.getIntValue() == -1) ? null : new Date(propValuePB.getIntValue());
            default -> {
                String stringValue = propValuePB.getStringValue();
                yield stringValue.equals("null") ? null : stringValue;
            }
        };

        // A well-known property name takes precedence. An unknown name gets a BasicProperty typed
        // by the decoded value's class, or Object when the value is null.
        Property<?> property = WellKnownAlarmPropertyDirectory.get(propName);
        if (property == null) {
            property = new BasicProperty(propName, (value == null) ? Object.class : value.getClass());
        } else {
            var type = DataType.getTypeForClass(property.getType());
            // Coercion runs only for type classes whose int value is below DataSet's; for example,
            // a Long decoded from INTEGER is coerced to the well-known property's declared class.
            // If coercion throws ClassCastException, the decoded value is kept unchanged.
            if (type != null && type.getTypeClass().getIntValue() < DataTypeClass.DataSet.getIntValue()) {
                try {
                    value = TypeUtilities.coerce(value, property.getType());
                } catch (ClassCastException ignored) {}
            }
        }

        var eventPropType = fromEventPropTypePB(propValuePB.getPropType());

        // A null type (NONE or an unrecognized number) leaves the property unwrapped.
        property = eventPropType != null ? EventProperty.create(property, eventPropType) : property;
        return PropertyValue.of(property, value);
    }

    private static EventPropertyType fromEventPropTypePB(final EventPropTypePB eventPropTypePB) {
        return switch (eventPropTypePB) {
            case STATIC_CONFIG -> EventPropertyType.Static_Config;
            case STATIC_ASSOCIATED_DATA -> EventPropertyType.Static_AssociatedData;
            case DYNAMIC_CONFIG -> EventPropertyType.Dynamic_Config;
            case DYNAMIC_ASSOCIATED_DATA -> EventPropertyType.Dynamic_AssociatedData;
            case RUNTIME -> EventPropertyType.Runtime;
            // UNRECOGNIZED is protobuf's constant for enum numbers this code does not know, and it
            // is handled like NONE.
            case NONE, UNRECOGNIZED -> null;
        };
    }

    /**
     * Mirror of fromEventPropTypePB; the enum switch expression must cover every EventPropertyType
     * constant, so adding one without a case here fails to compile.
     */
    private static EventPropTypePB toEventPropTypePB(final @Nullable EventPropertyType eventPropType) {
        if (eventPropType == null) {
            return EventPropTypePB.NONE;
        }

        return switch (eventPropType) {
            case Static_Config -> EventPropTypePB.STATIC_CONFIG;
            case Static_AssociatedData -> EventPropTypePB.STATIC_ASSOCIATED_DATA;
            case Dynamic_Config -> EventPropTypePB.DYNAMIC_CONFIG;
            case Dynamic_AssociatedData -> EventPropTypePB.DYNAMIC_ASSOCIATED_DATA;
            case Runtime -> EventPropTypePB.RUNTIME;
        };
    }

    /**
     * Takes a JSON representation of a JournalEventPB and turns it into an actual JournalEvent.
     *
     * @param json the JSON
     * @return a JournalEvent object
     * @throws InvalidProtocolBufferException if the PB can't be constructed
     */
    public static AlarmJournalEvent jsonToJournalEvent(String json) throws InvalidProtocolBufferException {
        // JsonFormat's default parser throws InvalidProtocolBufferException for malformed JSON or
        // unknown fields, before any event is built.
        JournalEventPB.Builder builder = JournalEventPB.newBuilder();
        JsonFormat.parser().merge(json, builder);
        return protoToJournalEvent(builder.build());
    }

    public static String journalEventToJson(AlarmJournalEvent journalEvent) throws InvalidProtocolBufferException {
        return JsonFormat.printer().print(toJournalEventPB(journalEvent));
    }
}
