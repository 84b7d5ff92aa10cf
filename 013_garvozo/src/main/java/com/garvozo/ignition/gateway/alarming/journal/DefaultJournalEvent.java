/*
 * An alarm journal event with seven final properties that the store-and-forward system can
 * persist. Instances come from DefaultBuilder, which starts either empty or from a copy of another
 * AlarmJournalEvent. Its build step requires source and uuid, uses source as the display path when
 * none is set, and uses a new EventData when none is given. FLAVOR links the class to the nested
 * Serializer, which hands every conversion to AlarmJournalSerializerHelper: bytes go through the
 * protobuf message, and JSON goes through a JSON string. The DataSinkBinding annotation ties the
 * type to DatabaseAlarmJournalSink.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.google.protobuf.InvalidProtocolBufferException;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto;
import com.garvozo.ignition.gateway.alarming.journal.util.AlarmJournalSerializerHelper;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.sinks.annotations.DataSinkBinding;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@DataSinkBinding(
    value = DatabaseAlarmJournalSink.class,
    reflectionPossible = false
)
public class DefaultJournalEvent implements AlarmJournalEvent {

    /**
     * One shared flavor, built from the identifier string, a localized name key, the serializer,
     * the alarming subsystem and this class; getFlavor returns this same instance for every event.
     */
    public static final PersistentFlavor<DefaultJournalEvent> FLAVOR = new DefaultPersistentFlavor<>(
        "alarm_journal_event",
        new LocalizedString("PersistentFlavor.AlarmJournal.JournalEvent"),
        new Serializer(),
        SubSystemIdentifiers.ALARMING,
        DefaultJournalEvent.class
    );

    private final String source;
    private final String displayPath;
    private final String uuid;
    private final EventData eventData;

    private final int priority;
    private final int eventType;
    private final int eventFlags;

    /**
     * Creates a new instance from pre-built properties; used by {@link DefaultBuilder}.
     */
    protected DefaultJournalEvent(
        String source,
        String displayPath,
        String uuid,
        EventData eventData,
        int priority,
        int eventType,
        int eventFlags
    ) {
        // Values are stored exactly as passed, with no null checks or defaults; build() is where
        // required values are checked and missing ones filled in.
        this.source = source;
        this.displayPath = displayPath;
        this.uuid = uuid;
        this.eventData = eventData;
        this.priority = priority;
        this.eventType = eventType;
        this.eventFlags = eventFlags;
    }

    public static DefaultBuilder newBuilder() {
        return new DefaultBuilder();
    }

    public static DefaultBuilder newBuilder(AlarmJournalEvent journalEvent) {
        return new DefaultBuilder(journalEvent);
    }

    @Override
    public @NonNull PersistentFlavor<? extends DefaultJournalEvent> getFlavor() {
        return FLAVOR;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getDisplayPath() {
        return displayPath;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    @Override
    public int getEventFlags() {
        return eventFlags;
    }

    @Override
    public EventData getEventData() {
        return eventData;
    }

    @Override
    public String toString() {
        return "DefaultJournalEvent{" +
            "source='" + source + '\'' +
            ", displayPath='" + displayPath + '\'' +
            ", uuid='" + uuid + '\'' +
            ", eventData=" + eventData +
            ", priority=" + priority +
            ", eventType=" + eventType +
            ", eventFlags=" + eventFlags +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof pattern accepts subclasses, so a subclass instance holding the same seven
        // values counts as equal; the int properties are compared before the object ones.
        if (!(o instanceof DefaultJournalEvent that)) return false;
        return getPriority() == that.getPriority() &&
            getEventType() == that.getEventType() &&
            getEventFlags() == that.getEventFlags() &&
            Objects.equals(getSource(), that.getSource()) &&
            Objects.equals(getDisplayPath(), that.getDisplayPath()) &&
            Objects.equals(getUuid(), that.getUuid()) &&
            Objects.equals(getEventData(), that.getEventData());
    }

    @Override
    public int hashCode() {
        // Hashes the same seven properties that equals compares, so equal events always produce
        // equal hash codes.
        return Objects.hash(getSource(), getDisplayPath(), getUuid(), getEventData(), getPriority(), getEventType(), getEventFlags());
    }

    /**
     * Every from* method casts the helper's AlarmJournalEvent result down to DefaultJournalEvent,
     * and the JSON methods wrap the helper's protobuf exception in the store-and-forward exception
     * types.
     */
    private static class Serializer implements PersistentSerializer<DefaultJournalEvent, AlarmJournalProto.JournalEventPB> {

        @Override
        public byte[] toBytes(DefaultJournalEvent data, @Nullable SerializationContext context) {
            // The bytes are the protobuf encoding of the same message toProtoMessage returns,
            // which is why fromBytes can rebuild the event with parseFrom.
            return AlarmJournalSerializerHelper.toJournalEventPB(data).toByteArray();
        }

        @Override
        public String toJson(DefaultJournalEvent data, @Nullable SerializationContext context) throws SerializeException {
            try {
                return AlarmJournalSerializerHelper.journalEventToJson(data);
            }
            catch (InvalidProtocolBufferException e) {
                // The message names the class through getCompatibleClass, and the protobuf
                // exception is kept as the cause.
                throw new SerializeException("Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(DefaultJournalEvent data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // The element is parsed from the same string toJson produces, so the JSON string
                // and the element hold the same content.
                return JsonParser.parseString(AlarmJournalSerializerHelper.journalEventToJson(data));
            }
            catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public AlarmJournalProto.JournalEventPB toProtoMessage(DefaultJournalEvent data, @Nullable SerializationContext context) {
            return AlarmJournalSerializerHelper.toJournalEventPB(data);
        }

        @Override
        public DefaultJournalEvent fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Any Exception is caught here, not only protobuf parse failures, so a bad cast or
                // a helper error also surfaces as DeserializeException.
                return (DefaultJournalEvent) AlarmJournalSerializerHelper.protoToJournalEvent(AlarmJournalProto.JournalEventPB.parseFrom(bytes));
            }
            catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public DefaultJournalEvent fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return (DefaultJournalEvent) AlarmJournalSerializerHelper.jsonToJournalEvent(json);
            }
            catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public DefaultJournalEvent fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // The element is turned back into text and takes the same path as fromJson.
                return (DefaultJournalEvent) AlarmJournalSerializerHelper.jsonToJournalEvent(jsonElement.toString());
            }
            catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public DefaultJournalEvent fromProtoMessage(AlarmJournalProto.JournalEventPB message, @Nullable DeserializationContext context) {
            // Unlike fromBytes, nothing is caught here, so any exception from the helper or from
            // the cast reaches the caller unchanged.
            return (DefaultJournalEvent) AlarmJournalSerializerHelper.protoToJournalEvent(message);
        }

        public @NonNull Class<DefaultJournalEvent> getCompatibleClass() {
            return DefaultJournalEvent.class;
        }
    }

    /**
     * A mutable builder whose setters each return the builder for chaining; int properties that
     * are never set stay 0, and object properties stay null until build() handles them.
     */
    public static class DefaultBuilder {

        protected String source;
        protected String displayPath;
        protected String uuid;

        protected EventData eventData;

        protected int priority;
        protected int eventType;
        protected int eventFlags;

        protected DefaultBuilder() {
            // The default constructor to allow builder usage.
        }

        /**
         * Copies all seven values from any AlarmJournalEvent, so an existing event can be changed
         * through the setters and rebuilt; a null argument fails on the first getter call.
         */
        protected DefaultBuilder(AlarmJournalEvent journalEvent) {
            this.source = journalEvent.getSource();
            this.displayPath = journalEvent.getDisplayPath();
            this.uuid = journalEvent.getUuid();
            this.eventData = journalEvent.getEventData();
            this.priority = journalEvent.getPriority();
            this.eventType = journalEvent.getEventType();
            this.eventFlags = journalEvent.getEventFlags();
        }

        public DefaultBuilder source(String source) {
            this.source = source;
            return this;
        }

        public DefaultBuilder displayPath(String displayPath) {
            this.displayPath = displayPath;
            return this;
        }

        public DefaultBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public DefaultBuilder eventData(EventData eventData) {
            this.eventData = eventData;
            return this;
        }

        public DefaultBuilder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public DefaultBuilder eventType(int eventType) {
            this.eventType = eventType;
            return this;
        }

        public DefaultBuilder eventFlags(int eventFlags) {
            this.eventFlags = eventFlags;
            return this;
        }

        public DefaultJournalEvent build() {
            // Source is checked first because the display path default depends on it; a missing
            // source or uuid throws NullPointerException carrying the given message.
            Objects.requireNonNull(source, "Source must be defined to create alarm journal data!");
            Objects.requireNonNull(uuid, "UUID must be defined to create alarm journal data!");

            // For example, with source "a/b" and no display path or event data set, the result has
            // displayPath "a/b" and a new empty EventData, while priority, eventType and
            // eventFlags are 0 unless they were set.
            return new DefaultJournalEvent(
                source,
                Objects.requireNonNullElse(displayPath, source),
                uuid,
                Objects.requireNonNullElse(eventData, new EventData()),
                priority,
                eventType,
                eventFlags
            );
        }
    }
}
