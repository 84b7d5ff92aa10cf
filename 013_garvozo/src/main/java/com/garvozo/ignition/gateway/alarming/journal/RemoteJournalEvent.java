/*
 * Journal event that also carries a target journal name and an unfiltered flag; it is the stored
 * item type for RemoteAlarmSink through the DataSinkBinding and FLAVOR. Events are created with
 * RemoteBuilder. The builder copies base fields from any AlarmJournalEvent, copies the remote
 * fields only when the source is itself a RemoteJournalEvent, and refuses to build without a
 * target journal. The nested Serializer converts events to and from protobuf bytes, protobuf
 * messages, JSON strings and JSON elements through AlarmJournalSerializerHelper. Most of its paths
 * wrap conversion failures in the store-and-forward serialize and deserialize exceptions.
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
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@DataSinkBinding(value = RemoteAlarmSink.class, reflectionPossible = false)
public class RemoteJournalEvent extends DefaultJournalEvent {

    /**
     * Flavor that identifies this event type in store-and-forward: an id string, a localized name,
     * the private Serializer, the alarming subsystem and the class. RemoteAlarmSink's constructor
     * passes it to its base sink.
     */
    public static final PersistentFlavor<RemoteJournalEvent> FLAVOR = new DefaultPersistentFlavor<>(
            "remote_alarm_journal_event",
            new LocalizedString("PersistentFlavor.AlarmJournal.RemoteEvent"),
            new Serializer(),
            SubSystemIdentifiers.ALARMING,
            RemoteJournalEvent.class
    );

    /**
     * Name of the journal on the remote server; events made by RemoteBuilder.build always have it
     * non-null.
     */
    private final String targetJournal;
    /**
     * Exposed through shouldUseUnfiltered; nothing in this class acts on it.
     */
    private final boolean useUnfiltered;

    /**
     * Protected, so events are normally created through RemoteBuilder.build, which enforces a
     * non-null target journal; this constructor itself does not check it.
     */
    protected RemoteJournalEvent(
            String source,
            String displayPath,
            String uuid,
            EventData eventData,
            int priority,
            int eventType,
            int eventFlags,
            String targetJournal,
            boolean useUnfiltered
    ) {
        super(source, displayPath, uuid, eventData, priority, eventType, eventFlags);
        this.targetJournal = targetJournal;
        this.useUnfiltered = useUnfiltered;
    }

    @Override
    public @NonNull PersistentFlavor<RemoteJournalEvent> getFlavor() {
        return FLAVOR;
    }

    public boolean shouldUseUnfiltered() {
        return useUnfiltered;
    }

    public String getTargetJournal() {
        return targetJournal;
    }

    public static RemoteBuilder newBuilder() {
        return new RemoteBuilder();
    }

    /**
     * Prefills a builder from an existing event; if that event is not a RemoteJournalEvent,
     * targetJournal must still be set before build.
     */
    public static RemoteBuilder newBuilder(AlarmJournalEvent journalEvent) {
        return new RemoteBuilder(journalEvent);
    }

    /**
     * Prints every field; RemoteAlarmSink's debug log of a batch prints each event through this
     * method.
     */
    @Override
    public String toString() {
        return "RemoteJournalEvent{" +
                "source='" + getSource() + '\'' +
                ", displayPath='" + getDisplayPath() + '\'' +
                ", uuid='" + getUuid() + '\'' +
                ", eventData=" + getEventData() +
                ", priority=" + getPriority() +
                ", eventType=" + getEventType() +
                ", eventFlags=" + getEventFlags() +
                ", targetJournal='" + targetJournal + '\'' +
                ", useUnfiltered=" + useUnfiltered +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Base equality is checked first; the instanceof then narrows o and makes a super-equal
        // event that is not a RemoteJournalEvent compare unequal from this side.
        boolean superEq = super.equals(o);
        return superEq &&
                (o instanceof RemoteJournalEvent that) &&
                this.useUnfiltered == that.useUnfiltered &&
                Objects.equals(this.getTargetJournal(), that.getTargetJournal());
    }

    @Override
    public int hashCode() {
        // Hashes the base hash together with the same two remote fields that equals compares,
        // keeping equal events on equal hashes.
        return Objects.hash(super.hashCode(), getTargetJournal(), useUnfiltered);
    }

    /**
     * Builder that adds the two remote fields on top of the base builder and produces a
     * RemoteJournalEvent.
     */
    public static class RemoteBuilder extends DefaultBuilder {
        private String targetJournal;
        private boolean useUnfiltered;

        private RemoteBuilder() {}

        /**
         * The parent constructor copies the base fields; for a plain AlarmJournalEvent,
         * targetJournal stays null and useUnfiltered stays false.
         */
        private RemoteBuilder(AlarmJournalEvent journalEvent) {
            super(journalEvent);
            if (journalEvent instanceof RemoteJournalEvent remoteJournalEvent) {
                this.targetJournal = remoteJournalEvent.targetJournal;
                this.useUnfiltered = remoteJournalEvent.useUnfiltered;
            }
        }

        /**
         * These overrides only narrow the return type so that chained calls stay on RemoteBuilder;
         * each cast relies on the parent setter returning this builder.
         */
        @Override
        public RemoteBuilder source(String source) {
            return (RemoteBuilder) super.source(source);
        }

        @Override
        public RemoteBuilder displayPath(String displayPath) {
            return (RemoteBuilder) super.displayPath(displayPath);
        }

        @Override
        public RemoteBuilder uuid(String uuid) {
            return (RemoteBuilder) super.uuid(uuid);
        }

        @Override
        public RemoteBuilder eventData(EventData eventData) {
            return (RemoteBuilder) super.eventData(eventData);
        }

        @Override
        public RemoteBuilder priority(int priority) {
            return (RemoteBuilder) super.priority(priority);
        }

        @Override
        public RemoteBuilder eventType(int eventType) {
            return (RemoteBuilder) super.eventType(eventType);
        }

        @Override
        public RemoteBuilder eventFlags(int eventFlags) {
            return (RemoteBuilder) super.eventFlags(eventFlags);
        }

        public RemoteBuilder targetJournal(String targetJournal) {
            this.targetJournal = targetJournal;
            return this;
        }

        public RemoteBuilder useUnfiltered(boolean useUnfiltered) {
            this.useUnfiltered = useUnfiltered;
            return this;
        }

        /**
         * Runs the consumer against this builder in the middle of a chain, for example to apply
         * setters conditionally, and then returns the builder.
         */
        public RemoteBuilder with(Consumer<RemoteBuilder> builderConsumer) {
            builderConsumer.accept(this);
            return this;
        }

        @Override
        public RemoteJournalEvent build() {
            // Checked before the base build, so a missing target journal fails with this message
            // before any base validation runs.
            Objects.requireNonNull(targetJournal, "Target remote journal must be defined!");
            // The base result serves only to carry the validated shared fields, which are copied
            // into the new remote event.
            DefaultJournalEvent defaultEvent = super.build();
            return new RemoteJournalEvent(
                    defaultEvent.getSource(),
                    defaultEvent.getDisplayPath(),
                    defaultEvent.getUuid(),
                    defaultEvent.getEventData(),
                    defaultEvent.getPriority(),
                    defaultEvent.getEventType(),
                    defaultEvent.getEventFlags(),
                    this.targetJournal,
                    this.useUnfiltered
            );
        }
    }

    /**
     * Converts single events between object form and protobuf or JSON; every conversion goes
     * through AlarmJournalSerializerHelper, and the JSON form is derived from the protobuf form.
     */
    private static class Serializer implements PersistentSerializer<RemoteJournalEvent, AlarmJournalProto.JournalEventPB> {
        @Override
        public byte[] toBytes(RemoteJournalEvent data, @Nullable SerializationContext context) {
            // Bytes are the protobuf encoding of one JournalEventPB, the same per-event form that
            // encodeEvents batches for sending.
            return AlarmJournalSerializerHelper.toJournalEventPB(data).toByteArray();
        }

        @Override
        public String toJson(RemoteJournalEvent data, @Nullable SerializationContext context) throws SerializeException {
            try {
                return AlarmJournalSerializerHelper.journalEventToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(RemoteJournalEvent data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // Builds the JSON string first and then parses it into a tree.
                return JsonParser.parseString(AlarmJournalSerializerHelper.journalEventToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public AlarmJournalProto.JournalEventPB toProtoMessage(RemoteJournalEvent data, @Nullable SerializationContext context) {
            return AlarmJournalSerializerHelper.toJournalEventPB(data);
        }

        @Override
        public RemoteJournalEvent fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // The helper returns a general journal event and the cast narrows it; this broad
                // catch turns both a parse failure and a failing cast into DeserializeException.
                return (RemoteJournalEvent) AlarmJournalSerializerHelper.protoToJournalEvent(AlarmJournalProto.JournalEventPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public RemoteJournalEvent fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Only InvalidProtocolBufferException is wrapped here, so a failing cast
                // propagates as ClassCastException.
                return (RemoteJournalEvent) AlarmJournalSerializerHelper.jsonToJournalEvent(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public RemoteJournalEvent fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Turns the element back into text and reuses the string path.
                return (RemoteJournalEvent) AlarmJournalSerializerHelper.jsonToJournalEvent(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public RemoteJournalEvent fromProtoMessage(AlarmJournalProto.JournalEventPB message, @Nullable DeserializationContext context) {
            // No wrapping on this path; a failure in the helper or the cast propagates unchanged.
            return (RemoteJournalEvent) AlarmJournalSerializerHelper.protoToJournalEvent(message);
        }

        /**
         * Supplies the simple class name used in the error messages above.
         */
        public @NonNull Class<RemoteJournalEvent> getCompatibleClass() {
            return RemoteJournalEvent.class;
        }
    }
}
