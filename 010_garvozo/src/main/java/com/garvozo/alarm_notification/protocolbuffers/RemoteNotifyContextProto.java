/*
 * Defines one message type with five fields: a property set, a user, a repeated list of alarm
 * events, a repeated list of dropout conditions, and a profile string. It also defines the mutable
 * Builder that assembles that message and the parser that reads it from the wire. Inbound bytes go
 * through PARSER into Builder.mergeFrom(CodedInputStream), which dispatches on each tag, and then
 * buildPartial copies the Builder's state into an immutable message. Outbound, writeTo and
 * getSerializedSize walk the same fields in field-number order and must agree with each other. The
 * Builder tracks presence and list ownership in bitField0_, and buildPartial translates those bits
 * into the message's smaller bit set. The outer static initializer builds the file descriptor from
 * serialized descriptor data plus four dependency descriptors, and reflection-based access through
 * getDescriptor or the accessor table relies on that step having run.
 */
package com.garvozo.alarm_notification.protocolbuffers;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.garvozo.ignition.common.protocolbuffers.AlarmEventProto;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.UserProto;

/**
 * Holder for the message type, its reader/builder interface and the descriptor state; everything
 * in it is static or nested, so it is never instantiated.
 */
public final class RemoteNotifyContextProto {
    /**
     * Private so that the class serves only as a namespace for the nested types and static
     * descriptor members.
     */
    private RemoteNotifyContextProto() {}

    /**
     * The message declares no extensions, so there is nothing to add to the registry and the body
     * stays empty; callers can still pass any registry without effect.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // ExtensionRegistry is a subclass of ExtensionRegistryLite, so the full registry is simply
        // routed to the Lite overload, which again does nothing.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the immutable message and its Builder, so code that only inspects
     * fields can accept either one without forcing a build.
     */
    public interface RemoteNotifyContextPBOrBuilder extends
            com.google.protobuf.MessageOrBuilder {

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         *
         * @return Whether the props field is set.
         */
        boolean hasProps();

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         *
         * @return The props.
         */
        BasicPropertySetProto.BasicPropertySetPB getProps();

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         */
        BasicPropertySetProto.BasicPropertySetPBOrBuilder getPropsOrBuilder();

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         *
         * @return Whether the user field is set.
         */
        boolean hasUser();

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         *
         * @return The user.
         */
        UserProto.UserPB getUser();

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         */
        UserProto.UserPBOrBuilder getUserOrBuilder();

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        java.util.List<AlarmEventProto.AlarmEventPB>
        getAlarmEventsList();

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        AlarmEventProto.AlarmEventPB getAlarmEvents(int index);

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        int getAlarmEventsCount();

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        java.util.List<? extends AlarmEventProto.AlarmEventPBOrBuilder>
        getAlarmEventsOrBuilderList();

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        AlarmEventProto.AlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                int index);

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        java.util.List<DropoutConditionProto.DropoutConditionPB>
        getDropoutConditionsList();

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        DropoutConditionProto.DropoutConditionPB getDropoutConditions(int index);

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        int getDropoutConditionsCount();

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        java.util.List<? extends DropoutConditionProto.DropoutConditionPBOrBuilder>
        getDropoutConditionsOrBuilderList();

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        DropoutConditionProto.DropoutConditionPBOrBuilder getDropoutConditionsOrBuilder(
                int index);

        /**
         * <code>string profile = 5;</code>
         *
         * @return The profile.
         */
        String getProfile();

        /**
         * <code>string profile = 5;</code>
         *
         * @return The bytes for profile.
         */
        com.google.protobuf.ByteString
        getProfileBytes();
    }

    /**
     * Protobuf type {@code alarm_notification.protobuf.RemoteNotifyContextPB}
     */
    public static final class RemoteNotifyContextPB extends
            com.google.protobuf.GeneratedMessageV3 implements
            RemoteNotifyContextPBOrBuilder {
        /**
         * Fixed at zero because serialization of these messages goes through the library's own
         * replacement form rather than default field-by-field Java serialization.
         */
        private static final long serialVersionUID = 0L;

        // Use RemoteNotifyContextPB.newBuilder() to construct.
        private RemoteNotifyContextPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
            // Reached only from Builder.buildPartial; the base class takes the builder's unknown
            // fields, and buildPartialRepeatedFields and buildPartial0 then fill the real fields
            // on the new instance.
            super(builder);
        }

        /**
         * Used for DEFAULT_INSTANCE and newInstance; the lists start as shared empty lists and the
         * profile as an empty string so that size checks, writeTo and equals never meet a null
         * here.
         */
        private RemoteNotifyContextPB() {
            alarmEvents_ = java.util.Collections.emptyList();
            dropoutConditions_ = java.util.Collections.emptyList();
            profile_ = "";
        }

        /**
         * Library hook that creates a fresh empty instance when it needs one of this type; the
         * parameter only exists to keep the signature distinct and is ignored.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new RemoteNotifyContextPB();
        }

        /**
         * Returns the message descriptor that the outer class's static initializer resolved as
         * message type 0 of the file descriptor.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return RemoteNotifyContextProto.internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor;
        }

        /**
         * Binds the reflective accessor table to this class and its Builder on first use;
         * ensureFieldAccessorsInitialized makes the binding lazy, so repeated calls are cheap.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return RemoteNotifyContextProto.internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RemoteNotifyContextPB.class, Builder.class);
        }

        /**
         * Presence bits for the immutable message: 0x1 means props was set and 0x2 means user was
         * set; buildPartial0 only ever copies these two bits into a built message.
         */
        private int bitField0_;
        public static final int PROPS_FIELD_NUMBER = 1;
        /**
         * Stays null when the field was never set, which is why the getters below substitute the
         * default instance.
         */
        private BasicPropertySetProto.BasicPropertySetPB props_;

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         *
         * @return Whether the props field is set.
         */
        @Override
        public boolean hasProps() {
            // Presence is read from the bit rather than from a null check on props_, matching how
            // buildPartial0 sets both together.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         *
         * @return The props.
         */
        @Override
        public BasicPropertySetProto.BasicPropertySetPB getProps() {
            // Returns the shared default BasicPropertySetPB when unset, so callers can chain reads
            // without null checks; use hasProps to tell an unset field from an empty one.
            return props_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : props_;
        }

        /**
         * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
         */
        @Override
        public BasicPropertySetProto.BasicPropertySetPBOrBuilder getPropsOrBuilder() {
            // The stored value is already an immutable message, so the OrBuilder view is the same
            // object or the default instance.
            return props_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : props_;
        }

        public static final int USER_FIELD_NUMBER = 2;
        /**
         * Same scheme as props_: null until set, with bit 0x2 recording presence.
         */
        private UserProto.UserPB user_;

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         *
         * @return Whether the user field is set.
         */
        @Override
        public boolean hasUser() {
            // Checks bit 0x2, the user counterpart of the props bit.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         *
         * @return The user.
         */
        @Override
        public UserProto.UserPB getUser() {
            // Falls back to the default UserPB when unset, so the result is never null.
            return user_ == null ? UserProto.UserPB.getDefaultInstance() : user_;
        }

        /**
         * <code>.common.protobuf.UserPB user = 2;</code>
         */
        @Override
        public UserProto.UserPBOrBuilder getUserOrBuilder() {
            // Returns the same object as getUser, viewed through the read-only interface.
            return user_ == null ? UserProto.UserPB.getDefaultInstance() : user_;
        }

        public static final int ALARMEVENTS_FIELD_NUMBER = 3;
        /**
         * Handed over from the Builder at build time and returned as is by the getters below,
         * without copying.
         */
        private java.util.List<AlarmEventProto.AlarmEventPB> alarmEvents_;

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        @Override
        public java.util.List<AlarmEventProto.AlarmEventPB> getAlarmEventsList() {
            // Returns the stored list directly; callers should treat it as read-only, since
            // buildPartialRepeatedFields wraps Builder-owned lists as unmodifiable before handing
            // them over.
            return alarmEvents_;
        }

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        @Override
        public java.util.List<? extends AlarmEventProto.AlarmEventPBOrBuilder>
        getAlarmEventsOrBuilderList() {
            // Same list as getAlarmEventsList, exposed through the wider OrBuilder element type.
            return alarmEvents_;
        }

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        @Override
        public int getAlarmEventsCount() {
            // Returns 0 for a message built without events, because the list is then the shared
            // empty list.
            return alarmEvents_.size();
        }

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        @Override
        public AlarmEventProto.AlarmEventPB getAlarmEvents(int index) {
            // Delegates to List.get, so an index outside 0 to count minus 1 throws
            // IndexOutOfBoundsException.
            return alarmEvents_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
         */
        @Override
        public AlarmEventProto.AlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                int index) {
            // Same element as getAlarmEvents(index), typed as the read-only interface.
            return alarmEvents_.get(index);
        }

        public static final int DROPOUTCONDITIONS_FIELD_NUMBER = 4;
        /**
         * Filled at build time in the same way as alarmEvents_, either from the Builder's list or
         * from its field builder.
         */
        private java.util.List<DropoutConditionProto.DropoutConditionPB> dropoutConditions_;

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        @Override
        public java.util.List<DropoutConditionProto.DropoutConditionPB> getDropoutConditionsList() {
            // Returns the stored list directly with no defensive copy.
            return dropoutConditions_;
        }

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        @Override
        public java.util.List<? extends DropoutConditionProto.DropoutConditionPBOrBuilder> getDropoutConditionsOrBuilderList() {
            // The same list, widened to the OrBuilder element type.
            return dropoutConditions_;
        }

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        @Override
        public int getDropoutConditionsCount() {
            // Element count of the stored list; 0 for a message built without conditions.
            return dropoutConditions_.size();
        }

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        @Override
        public DropoutConditionProto.DropoutConditionPB getDropoutConditions(int index) {
            // List.get semantics apply: an out-of-range index throws.
            return dropoutConditions_.get(index);
        }

        /**
         * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
         */
        @Override
        public DropoutConditionProto.DropoutConditionPBOrBuilder getDropoutConditionsOrBuilder(
                int index) {
            // Returns the same element as getDropoutConditions(index) through the read-only
            // interface.
            return dropoutConditions_.get(index);
        }

        public static final int PROFILE_FIELD_NUMBER = 5;
        /**
         * Holds either a String or a ByteString; each getter converts on demand and caches the
         * converted form here, and volatile makes that cached swap visible to other threads.
         */
        @SuppressWarnings("serial")
        private volatile Object profile_ = "";

        /**
         * <code>string profile = 5;</code>
         *
         * @return The profile.
         */
        @Override
        public String getProfile() {
            // Reads the field once into a local so a concurrent swap between the type check and
            // the cast cannot change which object is used.
            Object ref = profile_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                // When the value came from the wire it is still raw bytes; for example, the three
                // bytes 61 62 63 decode to "abc", and that String replaces the bytes so later
                // calls skip decoding.
                String s = bs.toStringUtf8();
                profile_ = s;
                return s;
            }
        }

        /**
         * <code>string profile = 5;</code>
         *
         * @return The bytes for profile.
         */
        @Override
        public com.google.protobuf.ByteString
        getProfileBytes() {
            // Inverse cache of getProfile: a String set through the Builder is encoded to UTF-8
            // once and the ByteString is kept for later writes.
            Object ref = profile_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                profile_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Tri-state cache: -1 means not yet checked, 0 means missing required data, and 1 means
         * initialized.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * The message has no required fields, so the first call stores 1 and every later call
         * returns true from the cache; 0 is never assigned.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Fields are written in ascending field-number order; the nested messages go out only
            // when their presence bit is set, each as tag 10 or 18 followed by a length and the
            // message bytes.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getProps());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getUser());
            }
            // Each element becomes its own length-delimited entry with tag 26 (field 3, wire type
            // 2), so a list of three events produces three separate entries in list order.
            for (int i = 0; i < alarmEvents_.size(); i++) {
                output.writeMessage(3, alarmEvents_.get(i));
            }
            // Dropout conditions follow the same pattern with tag 34; an empty list writes
            // nothing.
            for (int i = 0; i < dropoutConditions_.size(); i++) {
                output.writeMessage(4, dropoutConditions_.get(i));
            }
            // An empty profile is omitted, so a reader cannot tell an explicit "" from an unset
            // value; a non-empty one is written with tag 42.
            if (!GeneratedMessageV3.isStringEmpty(profile_)) {
                GeneratedMessageV3.writeString(output, 5, profile_);
            }
            // Unknown fields kept from an earlier parse are written last, so data from newer
            // senders survives a read and rewrite.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1; any other value is a size already computed, which is
            // valid because the message is immutable.
            int size = memoizedSize;
            if (size != -1) return size;

            // Each branch below mirrors one branch of writeTo; if the conditions ever diverge, the
            // length prefix that enclosing messages write would not match the bytes actually
            // written.
            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, getProps());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(2, getUser());
            }
            for (int i = 0; i < alarmEvents_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(3, alarmEvents_.get(i));
            }
            for (int i = 0; i < dropoutConditions_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(4, dropoutConditions_.get(i));
            }
            // Example: profile "ab" costs 1 byte of tag, 1 byte of length and 2 bytes of text, so
            // computeStringSize adds 4.
            if (!GeneratedMessageV3.isStringEmpty(profile_)) {
                size += GeneratedMessageV3.computeStringSize(5, profile_);
            }
            size += getUnknownFields().getSerializedSize();
            // The result is stored so that repeated serialization, including length prefixes
            // computed by enclosing messages, does not walk the fields again.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut before any field comparison.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RemoteNotifyContextPB)) {
                // A different message type falls back to the base class comparison instead of
                // returning false directly.
                return super.equals(obj);
            }
            RemoteNotifyContextPB other = (RemoteNotifyContextPB) obj;

            // Presence must match first, so an unset props differs from a props set to an empty
            // property set, even though both getters return an equal empty value.
            if (hasProps() != other.hasProps()) return false;
            if (hasProps()) {
                if (!getProps()
                        .equals(other.getProps())) return false;
            }
            if (hasUser() != other.hasUser()) return false;
            if (hasUser()) {
                if (!getUser()
                        .equals(other.getUser())) return false;
            }
            // List.equals compares element by element in order, so the same events in a different
            // order make the messages unequal.
            if (!getAlarmEventsList()
                    .equals(other.getAlarmEventsList())) return false;
            if (!getDropoutConditionsList()
                    .equals(other.getDropoutConditionsList())) return false;
            // Compares through getProfile so that one side holding a String and the other a
            // ByteString with the same text still compares equal.
            if (!getProfile()
                    .equals(other.getProfile())) return false;
            // Unknown fields count too, so two messages parsed from inputs with different
            // unrecognized entries are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero doubles as the not-yet-computed marker; a hash that happens to come out as 0 is
            // simply recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts at 41 and mixes in the descriptor hash so that messages of other types with
            // similar fields tend to hash apart.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Each present field mixes in its field number and then its value; for props this is
            // 37 times the running hash plus 1, and that result times 53 plus the props hash.
            if (hasProps()) {
                hash = (37 * hash) + PROPS_FIELD_NUMBER;
                hash = (53 * hash) + getProps().hashCode();
            }
            if (hasUser()) {
                hash = (37 * hash) + USER_FIELD_NUMBER;
                hash = (53 * hash) + getUser().hashCode();
            }
            // Empty lists are skipped, which stays consistent with equals because two equal
            // messages have lists that are both empty or both equal.
            if (getAlarmEventsCount() > 0) {
                hash = (37 * hash) + ALARMEVENTS_FIELD_NUMBER;
                hash = (53 * hash) + getAlarmEventsList().hashCode();
            }
            if (getDropoutConditionsCount() > 0) {
                hash = (37 * hash) + DROPOUTCONDITIONS_FIELD_NUMBER;
                hash = (53 * hash) + getDropoutConditionsList().hashCode();
            }
            // The profile is mixed in unconditionally; an empty profile still contributes field
            // number 5 and String.hashCode of "", which is 0.
            hash = (37 * hash) + PROFILE_FIELD_NUMBER;
            hash = (53 * hash) + getProfile().hashCode();
            // Unknown fields enter last with multiplier 29, matching their part in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            // The cache is safe because the message never changes after construction.
            memoizedHashCode = hash;
            return hash;
        }

        public static RemoteNotifyContextPB parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Every parseFrom overload goes through the shared PARSER; this one reads from the
            // buffer's current position.
            return PARSER.parseFrom(data);
        }

        public static RemoteNotifyContextPB parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // The registry is passed through to nested reads, although this message itself
            // declares no extensions.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteNotifyContextPB parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Parses a complete encoded message held in a ByteString.
            return PARSER.parseFrom(data);
        }

        public static RemoteNotifyContextPB parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // ByteString input with an extension registry, passed on to nested reads.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteNotifyContextPB parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Parses a whole byte array; malformed or truncated input raises
            // InvalidProtocolBufferException.
            return PARSER.parseFrom(data);
        }

        public static RemoteNotifyContextPB parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Byte-array input with a registry forwarded to nested reads.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteNotifyContextPB parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Reads until the end of the stream; parseWithIOException surfaces a stream failure as
            // IOException rather than as a protocol error.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static RemoteNotifyContextPB parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // Stream input with a registry, using the same IOException handling.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static RemoteNotifyContextPB parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Reads a varint length prefix first and then exactly that many bytes, so several
            // messages can be read from one stream in sequence.
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static RemoteNotifyContextPB parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // Delimited read that also forwards an extension registry.
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from an already positioned CodedInputStream, consuming up to its end or limit.
         */
        public static RemoteNotifyContextPB parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static RemoteNotifyContextPB parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // CodedInputStream input with a registry forwarded to nested reads.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Instance-side entry to newBuilder, used when code holds a message but not its class.
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Starting from DEFAULT_INSTANCE makes toBuilder take its short path and return a
            // plain empty Builder.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(RemoteNotifyContextPB prototype) {
            // Returns a Builder already merged from prototype; later edits to the Builder do not
            // alter prototype, which stays immutable.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Merging from the default instance would be a no-op, so that case skips mergeFrom and
            // just returns an empty Builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Used when this message is edited as a child of another builder; the parent is
            // notified through onChanged whenever this Builder changes.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code alarm_notification.protobuf.RemoteNotifyContextPB}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
                RemoteNotifyContextPBOrBuilder {
            /**
             * Gives the same descriptor as the message class, which the Builder needs for
             * reflective access before any message exists.
             */
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return RemoteNotifyContextProto.internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the message's accessor table, since both classes expose the same fields
                // by the same names.
                return RemoteNotifyContextProto.internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RemoteNotifyContextPB.class, Builder.class);
            }

            // Construct using com.garvozo.alarm_notification.protocolbuffers.RemoteNotifyContextProto.RemoteNotifyContextPB.newBuilder()
            private Builder() {
                // Field builders are normally created lazily; this only creates them up front when
                // the library flag asks for it.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent so that edits made here propagate as change notifications
                // to the enclosing builder.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // With alwaysUseFieldBuilders set, all four field builders are created
                // immediately, so every access goes through them and the plain fields stay null
                // from here on.
                if (RemoteNotifyContextPB.alwaysUseFieldBuilders) {
                    getPropsFieldBuilder();
                    getUserFieldBuilder();
                    getAlarmEventsFieldBuilder();
                    getDropoutConditionsFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets the unknown fields and base state before the field-specific resets below.
                super.clear();
                // Clearing all bits at once drops presence for props, user and profile and
                // releases ownership of both lists, so the next add copies them afresh.
                bitField0_ = 0;
                props_ = null;
                if (propsBuilder_ != null) {
                    // dispose detaches the nested builder from this parent so later edits to it no
                    // longer mark this Builder as changed.
                    propsBuilder_.dispose();
                    propsBuilder_ = null;
                }
                user_ = null;
                if (userBuilder_ != null) {
                    userBuilder_.dispose();
                    userBuilder_ = null;
                }
                // Without a field builder the list is simply replaced by the shared empty list;
                // with one, the list field stays null because the field builder is the single
                // source of the elements.
                if (alarmEventsBuilder_ == null) {
                    alarmEvents_ = java.util.Collections.emptyList();
                } else {
                    alarmEvents_ = null;
                    alarmEventsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                if (dropoutConditionsBuilder_ == null) {
                    dropoutConditions_ = java.util.Collections.emptyList();
                } else {
                    dropoutConditions_ = null;
                    dropoutConditionsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000008);
                // Resets the text to empty; bit 0x10 was already cleared when bitField0_ was
                // zeroed above.
                profile_ = "";
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                // Returns the same descriptor the message class exposes.
                return RemoteNotifyContextProto.internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor;
            }

            @Override
            public RemoteNotifyContextPB getDefaultInstanceForType() {
                // The Builder's default instance is the message's shared DEFAULT_INSTANCE.
                return RemoteNotifyContextPB.getDefaultInstance();
            }

            @Override
            public RemoteNotifyContextPB build() {
                // isInitialized on this message returns true on every call, so the exception
                // branch below is never reached for this type.
                RemoteNotifyContextPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RemoteNotifyContextPB buildPartial() {
                // The repeated lists are transferred on every build, whereas singular fields are
                // copied only when at least one Builder bit is set.
                RemoteNotifyContextPB result = new RemoteNotifyContextPB(this);
                buildPartialRepeatedFields(result);
                // When bitField0_ is zero no singular field was set, so the result keeps its null
                // references and empty profile.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Lets the base class record that a message was produced so that later edits
                // notify the parent again.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                    RemoteNotifyContextPB result) {
                // Plain-list path: when bit 0x4 shows that the Builder owns a mutable ArrayList,
                // it is wrapped as unmodifiable and ownership is dropped; for example, after
                // adding one event and building, a later add calls ensureAlarmEventsIsMutable,
                // which copies the list, so the built message keeps its single event.
                if (alarmEventsBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        alarmEvents_ = java.util.Collections.unmodifiableList(alarmEvents_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    // If the bit was already clear the list is either the shared empty list or one
                    // adopted from another message, both of which can be shared as they are.
                    result.alarmEvents_ = alarmEvents_;
                } else {
                    // With a field builder the elements may be nested builders, so build()
                    // produces a list of finished messages instead.
                    result.alarmEvents_ = alarmEventsBuilder_.build();
                }
                // Same hand-over for dropout conditions, guarded by bit 0x8.
                if (dropoutConditionsBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) != 0)) {
                        dropoutConditions_ = java.util.Collections.unmodifiableList(dropoutConditions_);
                        bitField0_ = (bitField0_ & ~0x00000008);
                    }
                    result.dropoutConditions_ = dropoutConditions_;
                } else {
                    result.dropoutConditions_ = dropoutConditionsBuilder_.build();
                }
            }

            private void buildPartial0(RemoteNotifyContextPB result) {
                // Reads the Builder's bits once; to_bitField0_ collects only the presence bits
                // that the message itself understands.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // Takes the stored message or builds the nested builder, whichever is in use
                    // for this field.
                    result.props_ = propsBuilder_ == null
                            ? props_
                            : propsBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.user_ = userBuilder_ == null
                            ? user_
                            : userBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                // Bit 0x10 marks that the profile was set on the Builder; the message has no
                // profile bit, because its presence is judged by whether the text is empty.
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.profile_ = profile_;
                }
                // ORed rather than assigned so any bits already on the result are kept.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                // The overrides from here to addRepeatedField only narrow the return type to this
                // Builder so calls can be chained; all behaviour comes from the base class.
                return super.clone();
            }

            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                // A message of this exact type takes the fast field-wise merge below; any other
                // Message goes through the base class's descriptor-driven merge.
                if (other instanceof RemoteNotifyContextPB) {
                    return mergeFrom((RemoteNotifyContextPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(RemoteNotifyContextPB other) {
                // Merging the default instance can change nothing, so it returns early without
                // marking the Builder changed.
                if (other == RemoteNotifyContextPB.getDefaultInstance()) return this;
                // Singular nested fields are merged recursively rather than replaced, so
                // sub-fields set only in this Builder survive.
                if (other.hasProps()) {
                    mergeProps(other.getProps());
                }
                if (other.hasUser()) {
                    mergeUser(other.getUser());
                }
                if (alarmEventsBuilder_ == null) {
                    if (!other.alarmEvents_.isEmpty()) {
                        // When this list is empty the other message's list is adopted without
                        // copying and the ownership bit is cleared, so the shared list is copied
                        // before any later edit; otherwise the other elements are appended after
                        // the existing ones, so 2 events here plus 3 in other give 5 in that
                        // order.
                        if (alarmEvents_.isEmpty()) {
                            alarmEvents_ = other.alarmEvents_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureAlarmEventsIsMutable();
                            alarmEvents_.addAll(other.alarmEvents_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.alarmEvents_.isEmpty()) {
                        // An empty field builder is discarded and the other list adopted as in the
                        // plain path; a field builder is recreated only if the library flag
                        // requires one.
                        if (alarmEventsBuilder_.isEmpty()) {
                            alarmEventsBuilder_.dispose();
                            alarmEventsBuilder_ = null;
                            alarmEvents_ = other.alarmEvents_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            alarmEventsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getAlarmEventsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder appends the other elements after its own.
                            alarmEventsBuilder_.addAllMessages(other.alarmEvents_);
                        }
                    }
                }
                // Dropout conditions are merged by the same adopt-or-append rules as alarm events,
                // with bit 0x8.
                if (dropoutConditionsBuilder_ == null) {
                    if (!other.dropoutConditions_.isEmpty()) {
                        if (dropoutConditions_.isEmpty()) {
                            dropoutConditions_ = other.dropoutConditions_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                        } else {
                            ensureDropoutConditionsIsMutable();
                            dropoutConditions_.addAll(other.dropoutConditions_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.dropoutConditions_.isEmpty()) {
                        if (dropoutConditionsBuilder_.isEmpty()) {
                            dropoutConditionsBuilder_.dispose();
                            dropoutConditionsBuilder_ = null;
                            dropoutConditions_ = other.dropoutConditions_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                            dropoutConditionsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getDropoutConditionsFieldBuilder() : null;
                        } else {
                            dropoutConditionsBuilder_.addAllMessages(other.dropoutConditions_);
                        }
                    }
                }
                // A non-empty profile in other overwrites this one; an empty one leaves this
                // Builder's value alone, because the two cannot be told apart from unset.
                if (!other.getProfile().isEmpty()) {
                    // Copies the raw field, so whichever of String or ByteString other holds is
                    // carried over without conversion.
                    profile_ = other.profile_;
                    bitField0_ |= 0x00000010;
                    onChanged();
                }
                // Unknown fields from other are merged into this Builder's set, so they are
                // written out again.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // The message has no required fields, so a Builder is buildable at any point.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // A null registry is rejected up front even though this message declares no
                // extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag is the field number shifted left three bits ORed with the wire
                        // type; readTag returns 0 at the end of input or at the current limit,
                        // which ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2; reading into the field builder's
                            // sub-builder means a second occurrence of field 1 is merged into the
                            // first instead of replacing it.
                            case 10: {
                                input.readMessage(
                                        getPropsFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 18 is the user field, merged into the user sub-builder in the
                            // same way as props.
                            case 18: {
                                input.readMessage(
                                        getUserFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            // Tag 26 carries one alarm event; each occurrence appends one element,
                            // so three such entries in the input become three list items in input
                            // order.
                            case 26: {
                                AlarmEventProto.AlarmEventPB m =
                                        input.readMessage(
                                                AlarmEventProto.AlarmEventPB.parser(),
                                                extensionRegistry);
                                if (alarmEventsBuilder_ == null) {
                                    ensureAlarmEventsIsMutable();
                                    alarmEvents_.add(m);
                                } else {
                                    alarmEventsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 26
                            // Tag 34 carries one dropout condition, appended like the alarm
                            // events.
                            case 34: {
                                DropoutConditionProto.DropoutConditionPB m =
                                        input.readMessage(
                                                DropoutConditionProto.DropoutConditionPB.parser(),
                                                extensionRegistry);
                                if (dropoutConditionsBuilder_ == null) {
                                    ensureDropoutConditionsIsMutable();
                                    dropoutConditions_.add(m);
                                } else {
                                    dropoutConditionsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 34
                            // Tag 42 is the profile; readStringRequireUtf8 rejects invalid UTF-8,
                            // and a later occurrence replaces an earlier one.
                            case 42: {
                                profile_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 42
                            default: {
                                // Unrecognized tags are stored as unknown fields;
                                // parseUnknownField returns false only for an end-group tag, which
                                // also stops the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // If the protocol error wraps an underlying IOException, that original
                    // exception is rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder learns about whatever
                    // fields were filled before an error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder state bits: 0x1 props set, 0x2 user set, 0x4 alarmEvents_ is this Builder's
             * own mutable ArrayList, 0x8 the same for dropoutConditions_, and 0x10 profile set.
             */
            private int bitField0_;

            /**
             * Only one of props_ and propsBuilder_ holds the value at a time: once the field
             * builder exists, props_ is null.
             */
            private BasicPropertySetProto.BasicPropertySetPB props_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder> propsBuilder_;

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             *
             * @return Whether the props field is set.
             */
            public boolean hasProps() {
                // Reports the bit rather than testing props_ for null, since props_ becomes null
                // once the field builder takes over.
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             *
             * @return The props.
             */
            public BasicPropertySetProto.BasicPropertySetPB getProps() {
                // Reads from whichever holder is active; the default instance stands in when
                // nothing is set.
                if (propsBuilder_ == null) {
                    return props_ == null ? BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : props_;
                } else {
                    return propsBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public Builder setProps(BasicPropertySetProto.BasicPropertySetPB value) {
                // The plain path rejects null explicitly before storing; the field-builder path
                // passes the value to setMessage.
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    props_ = value;
                } else {
                    propsBuilder_.setMessage(value);
                }
                // The bit is set in both paths so hasProps and buildPartial0 see the field as
                // present.
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public Builder setProps(
                    BasicPropertySetProto.BasicPropertySetPB.Builder builderForValue) {
                if (propsBuilder_ == null) {
                    // The argument builder is built right away, so later changes to
                    // builderForValue do not reach this Builder.
                    props_ = builderForValue.build();
                } else {
                    propsBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public Builder mergeProps(BasicPropertySetProto.BasicPropertySetPB value) {
                if (propsBuilder_ == null) {
                    // Merges field by field only when a non-default value is already present;
                    // otherwise the incoming value is stored as is. For example, existing props
                    // with one entry merged with props holding another entry yields both, while
                    // merging into an unset field just stores the argument.
                    if (((bitField0_ & 0x00000001) != 0) &&
                            props_ != null &&
                            props_ != BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance()) {
                        // getPropsBuilder switches this field to field-builder mode, so props_ is
                        // null after this call.
                        getPropsBuilder().mergeFrom(value);
                    } else {
                        props_ = value;
                    }
                } else {
                    propsBuilder_.mergeFrom(value);
                }
                // The bit is set only when props_ holds a value afterwards.
                if (props_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public Builder clearProps() {
                // Clears presence and both holders, so getProps returns the default instance
                // again.
                bitField0_ = (bitField0_ & ~0x00000001);
                props_ = null;
                if (propsBuilder_ != null) {
                    // The nested builder is disposed so edits made through a previously returned
                    // sub-builder no longer reach this Builder.
                    propsBuilder_.dispose();
                    propsBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public BasicPropertySetProto.BasicPropertySetPB.Builder getPropsBuilder() {
                // Marks the field present even if the caller never edits the returned builder, so
                // a built message will carry and serialize an empty property set.
                bitField0_ |= 0x00000001;
                onChanged();
                return getPropsFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            public BasicPropertySetProto.BasicPropertySetPBOrBuilder getPropsOrBuilder() {
                // Prefers the live field builder view so callers see unbuilt edits.
                if (propsBuilder_ != null) {
                    return propsBuilder_.getMessageOrBuilder();
                } else {
                    return props_ == null ?
                            BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance() : props_;
                }
            }

            /**
             * <code>.common.protobuf.BasicPropertySetPB props = 1;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder>
            getPropsFieldBuilder() {
                // Created on first demand and seeded with the current value, after which props_ is
                // nulled so the field builder is the only holder.
                if (propsBuilder_ == null) {
                    propsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder>(
                            getProps(),
                            getParentForChildren(),
                            isClean());
                    props_ = null;
                }
                return propsBuilder_;
            }

            /**
             * Same holder scheme as props: user_ is used until userBuilder_ is created, after
             * which only the field builder holds the value.
             */
            private UserProto.UserPB user_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    UserProto.UserPB, UserProto.UserPB.Builder, UserProto.UserPBOrBuilder> userBuilder_;

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             *
             * @return Whether the user field is set.
             */
            public boolean hasUser() {
                // Bit 0x2 is the user counterpart of the props presence bit.
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             *
             * @return The user.
             */
            public UserProto.UserPB getUser() {
                // Reads from the active holder, with the default UserPB when unset.
                if (userBuilder_ == null) {
                    return user_ == null ? UserProto.UserPB.getDefaultInstance() : user_;
                } else {
                    return userBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public Builder setUser(UserProto.UserPB value) {
                // Null is rejected on the plain path; either path then sets bit 0x2.
                if (userBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    user_ = value;
                } else {
                    userBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public Builder setUser(
                    UserProto.UserPB.Builder builderForValue) {
                // Builds the argument immediately, so later edits to builderForValue are not seen
                // here.
                if (userBuilder_ == null) {
                    user_ = builderForValue.build();
                } else {
                    userBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public Builder mergeUser(UserProto.UserPB value) {
                if (userBuilder_ == null) {
                    // Same merge rules as mergeProps: a field-wise merge into an existing
                    // non-default user, otherwise plain replacement.
                    if (((bitField0_ & 0x00000002) != 0) &&
                            user_ != null &&
                            user_ != UserProto.UserPB.getDefaultInstance()) {
                        getUserBuilder().mergeFrom(value);
                    } else {
                        user_ = value;
                    }
                } else {
                    userBuilder_.mergeFrom(value);
                }
                // The bit is set only when user_ holds a value afterwards.
                if (user_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public Builder clearUser() {
                // Clears presence and both holders and detaches any nested builder.
                bitField0_ = (bitField0_ & ~0x00000002);
                user_ = null;
                if (userBuilder_ != null) {
                    userBuilder_.dispose();
                    userBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public UserProto.UserPB.Builder getUserBuilder() {
                // Marks user present as a side effect, even if the returned builder is left
                // untouched.
                bitField0_ |= 0x00000002;
                onChanged();
                return getUserFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            public UserProto.UserPBOrBuilder getUserOrBuilder() {
                // Returns the live view from the field builder when one exists.
                if (userBuilder_ != null) {
                    return userBuilder_.getMessageOrBuilder();
                } else {
                    return user_ == null ?
                            UserProto.UserPB.getDefaultInstance() : user_;
                }
            }

            /**
             * <code>.common.protobuf.UserPB user = 2;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    UserProto.UserPB, UserProto.UserPB.Builder, UserProto.UserPBOrBuilder>
            getUserFieldBuilder() {
                // Seeds a new field builder with the current user and then nulls user_, leaving
                // the field builder as the single holder.
                if (userBuilder_ == null) {
                    userBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            UserProto.UserPB, UserProto.UserPB.Builder, UserProto.UserPBOrBuilder>(
                            getUser(),
                            getParentForChildren(),
                            isClean());
                    user_ = null;
                }
                return userBuilder_;
            }

            /**
             * Starts as the shared immutable empty list; bit 0x4 stays clear until an edit makes a
             * private copy.
             */
            private java.util.List<AlarmEventProto.AlarmEventPB> alarmEvents_ =
                    java.util.Collections.emptyList();

            private void ensureAlarmEventsIsMutable() {
                // Copy-on-write: the first edit after creation, after adopting another message's
                // list, or after a build copies into a fresh ArrayList and sets bit 0x4, so shared
                // lists are never modified in place.
                if (!((bitField0_ & 0x00000004) != 0)) {
                    alarmEvents_ = new java.util.ArrayList<AlarmEventProto.AlarmEventPB>(alarmEvents_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Once created this replaces alarmEvents_ as the holder of the elements, and every
             * accessor below branches on whether it exists.
             */
            private com.google.protobuf.RepeatedFieldBuilderV3<
                    AlarmEventProto.AlarmEventPB, AlarmEventProto.AlarmEventPB.Builder, AlarmEventProto.AlarmEventPBOrBuilder> alarmEventsBuilder_;

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public java.util.List<AlarmEventProto.AlarmEventPB> getAlarmEventsList() {
                // The plain path returns an unmodifiable wrapper so callers cannot bypass the
                // copy-on-write bookkeeping.
                if (alarmEventsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(alarmEvents_);
                } else {
                    return alarmEventsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public int getAlarmEventsCount() {
                if (alarmEventsBuilder_ == null) {
                    // Counts whichever holder is active.
                    return alarmEvents_.size();
                } else {
                    return alarmEventsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public AlarmEventProto.AlarmEventPB getAlarmEvents(int index) {
                if (alarmEventsBuilder_ == null) {
                    // List.get semantics: an out-of-range index throws IndexOutOfBoundsException.
                    return alarmEvents_.get(index);
                } else {
                    return alarmEventsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder setAlarmEvents(
                    int index, AlarmEventProto.AlarmEventPB value) {
                // Replaces an existing element, so the index must already be in range; null is
                // rejected on the plain path.
                if (alarmEventsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.set(index, value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder setAlarmEvents(
                    int index, AlarmEventProto.AlarmEventPB.Builder builderForValue) {
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    // Builds the argument before storing it, so the list holds only finished
                    // messages.
                    alarmEvents_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder addAlarmEvents(AlarmEventProto.AlarmEventPB value) {
                // Appends at the end after rejecting null and securing a private copy of the list.
                if (alarmEventsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder addAlarmEvents(
                    int index, AlarmEventProto.AlarmEventPB value) {
                // Inserts at index and shifts later elements right; index may equal the count to
                // append.
                if (alarmEventsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(index, value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder addAlarmEvents(
                    AlarmEventProto.AlarmEventPB.Builder builderForValue) {
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    // The argument builder is built at call time, so later edits to it are not
                    // reflected.
                    alarmEvents_.add(builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder addAlarmEvents(
                    int index, AlarmEventProto.AlarmEventPB.Builder builderForValue) {
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    // Positional insert of a freshly built element.
                    alarmEvents_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder addAllAlarmEvents(
                    Iterable<? extends AlarmEventProto.AlarmEventPB> values) {
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    // Appends the values in iteration order after making the list private.
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, alarmEvents_);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder clearAlarmEvents() {
                if (alarmEventsBuilder_ == null) {
                    // Drops back to the shared empty list and releases ownership instead of
                    // clearing a list that may be shared with a built message.
                    alarmEvents_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    // In field-builder mode the field builder empties itself and stays in use.
                    alarmEventsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public Builder removeAlarmEvents(int index) {
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    // Removes one element and shifts later ones left; the list is made private
                    // first so a built message sharing the old list is unaffected.
                    alarmEvents_.remove(index);
                    onChanged();
                } else {
                    alarmEventsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public AlarmEventProto.AlarmEventPB.Builder getAlarmEventsBuilder(
                    int index) {
                // Forces field-builder mode for this list, after which alarmEvents_ stays null and
                // all access goes through the field builder.
                return getAlarmEventsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public AlarmEventProto.AlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                    int index) {
                if (alarmEventsBuilder_ == null) {
                    // Returns the stored message directly on the plain path.
                    return alarmEvents_.get(index);
                } else {
                    return alarmEventsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public java.util.List<? extends AlarmEventProto.AlarmEventPBOrBuilder>
            getAlarmEventsOrBuilderList() {
                if (alarmEventsBuilder_ != null) {
                    // The field builder's view reflects nested builders that have not been built
                    // yet.
                    return alarmEventsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(alarmEvents_);
                }
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public AlarmEventProto.AlarmEventPB.Builder addAlarmEventsBuilder() {
                // Appends a default event and returns its builder, so the list grows by one even
                // if the caller never edits it.
                return getAlarmEventsFieldBuilder().addBuilder(
                        AlarmEventProto.AlarmEventPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public AlarmEventProto.AlarmEventPB.Builder addAlarmEventsBuilder(
                    int index) {
                // Same as the no-argument form but inserts at index.
                return getAlarmEventsFieldBuilder().addBuilder(
                        index, AlarmEventProto.AlarmEventPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.AlarmEventPB alarmEvents = 3;</code>
             */
            public java.util.List<AlarmEventProto.AlarmEventPB.Builder>
            getAlarmEventsBuilderList() {
                // Gives one builder per element; edits through them change this Builder's list.
                return getAlarmEventsFieldBuilder().getBuilderList();
            }

            private com.google.protobuf.RepeatedFieldBuilderV3<
                    AlarmEventProto.AlarmEventPB, AlarmEventProto.AlarmEventPB.Builder, AlarmEventProto.AlarmEventPBOrBuilder>
            getAlarmEventsFieldBuilder() {
                if (alarmEventsBuilder_ == null) {
                    // The second argument tells the field builder whether it owns the list and may
                    // change it in place, which is exactly what bit 0x4 records.
                    alarmEventsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                            AlarmEventProto.AlarmEventPB, AlarmEventProto.AlarmEventPB.Builder, AlarmEventProto.AlarmEventPBOrBuilder>(
                            alarmEvents_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    // Nulled so no later code can read the list field while the field builder is
                    // the source of the elements.
                    alarmEvents_ = null;
                }
                return alarmEventsBuilder_;
            }

            /**
             * Dropout conditions follow the same copy-on-write scheme as alarm events, using bit
             * 0x8.
             */
            private java.util.List<DropoutConditionProto.DropoutConditionPB> dropoutConditions_ =
                    java.util.Collections.emptyList();

            private void ensureDropoutConditionsIsMutable() {
                // Copies the current list into a private ArrayList on the first edit and sets bit
                // 0x8.
                if (!((bitField0_ & 0x00000008) != 0)) {
                    dropoutConditions_ = new java.util.ArrayList<DropoutConditionProto.DropoutConditionPB>(dropoutConditions_);
                    bitField0_ |= 0x00000008;
                }
            }

            /**
             * Once created, this field builder holds the elements in place of dropoutConditions_.
             */
            private com.google.protobuf.RepeatedFieldBuilderV3<
                    DropoutConditionProto.DropoutConditionPB, DropoutConditionProto.DropoutConditionPB.Builder, DropoutConditionProto.DropoutConditionPBOrBuilder> dropoutConditionsBuilder_;

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public java.util.List<DropoutConditionProto.DropoutConditionPB> getDropoutConditionsList() {
                if (dropoutConditionsBuilder_ == null) {
                    // The plain path returns an unmodifiable wrapper around the current list.
                    return java.util.Collections.unmodifiableList(dropoutConditions_);
                } else {
                    return dropoutConditionsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public int getDropoutConditionsCount() {
                if (dropoutConditionsBuilder_ == null) {
                    // Counts from whichever holder is active.
                    return dropoutConditions_.size();
                } else {
                    return dropoutConditionsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public DropoutConditionProto.DropoutConditionPB getDropoutConditions(int index) {
                if (dropoutConditionsBuilder_ == null) {
                    // Out-of-range indexes throw as with List.get.
                    return dropoutConditions_.get(index);
                } else {
                    return dropoutConditionsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder setDropoutConditions(
                    int index, DropoutConditionProto.DropoutConditionPB value) {
                // Replaces an element in range after rejecting null on the plain path.
                if (dropoutConditionsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDropoutConditionsIsMutable();
                    dropoutConditions_.set(index, value);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder setDropoutConditions(
                    int index, DropoutConditionProto.DropoutConditionPB.Builder builderForValue) {
                if (dropoutConditionsBuilder_ == null) {
                    ensureDropoutConditionsIsMutable();
                    // Stores a finished message built from the argument at call time.
                    dropoutConditions_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder addDropoutConditions(DropoutConditionProto.DropoutConditionPB value) {
                // Appends after rejecting null and securing a private list.
                if (dropoutConditionsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDropoutConditionsIsMutable();
                    dropoutConditions_.add(value);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder addDropoutConditions(
                    int index, DropoutConditionProto.DropoutConditionPB value) {
                // Inserts at index, shifting later elements right.
                if (dropoutConditionsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDropoutConditionsIsMutable();
                    dropoutConditions_.add(index, value);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder addDropoutConditions(
                    DropoutConditionProto.DropoutConditionPB.Builder builderForValue) {
                if (dropoutConditionsBuilder_ == null) {
                    ensureDropoutConditionsIsMutable();
                    // Builds the argument builder at call time, then appends the result.
                    dropoutConditions_.add(builderForValue.build());
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder addDropoutConditions(
                    int index, DropoutConditionProto.DropoutConditionPB.Builder builderForValue) {
                if (dropoutConditionsBuilder_ == null) {
                    ensureDropoutConditionsIsMutable();
                    // Positional insert of a freshly built element.
                    dropoutConditions_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder addAllDropoutConditions(
                    Iterable<? extends DropoutConditionProto.DropoutConditionPB> values) {
                if (dropoutConditionsBuilder_ == null) {
                    ensureDropoutConditionsIsMutable();
                    // Appends all values in iteration order after making the list private.
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, dropoutConditions_);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder clearDropoutConditions() {
                if (dropoutConditionsBuilder_ == null) {
                    // Returns to the shared empty list and clears ownership rather than emptying a
                    // possibly shared list.
                    dropoutConditions_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000008);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public Builder removeDropoutConditions(int index) {
                if (dropoutConditionsBuilder_ == null) {
                    ensureDropoutConditionsIsMutable();
                    // Removes after making the list private, so previously built messages keep
                    // their elements.
                    dropoutConditions_.remove(index);
                    onChanged();
                } else {
                    dropoutConditionsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public DropoutConditionProto.DropoutConditionPB.Builder getDropoutConditionsBuilder(
                    int index) {
                // Switches this list to field-builder mode for good.
                return getDropoutConditionsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public DropoutConditionProto.DropoutConditionPBOrBuilder getDropoutConditionsOrBuilder(
                    int index) {
                if (dropoutConditionsBuilder_ == null) {
                    // Plain path: returns the stored message as is.
                    return dropoutConditions_.get(index);
                } else {
                    return dropoutConditionsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public java.util.List<? extends DropoutConditionProto.DropoutConditionPBOrBuilder>
            getDropoutConditionsOrBuilderList() {
                if (dropoutConditionsBuilder_ != null) {
                    // Reflects unbuilt nested edits when the field builder is active.
                    return dropoutConditionsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(dropoutConditions_);
                }
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public DropoutConditionProto.DropoutConditionPB.Builder addDropoutConditionsBuilder() {
                // Appends a default condition and returns its builder; the element exists even if
                // never edited.
                return getDropoutConditionsFieldBuilder().addBuilder(
                        DropoutConditionProto.DropoutConditionPB.getDefaultInstance());
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public DropoutConditionProto.DropoutConditionPB.Builder addDropoutConditionsBuilder(
                    int index) {
                // Inserts a default condition at index and returns its builder.
                return getDropoutConditionsFieldBuilder().addBuilder(
                        index, DropoutConditionProto.DropoutConditionPB.getDefaultInstance());
            }

            /**
             * <code>repeated .alarm_notification.protobuf.DropoutConditionPB dropoutConditions = 4;</code>
             */
            public java.util.List<DropoutConditionProto.DropoutConditionPB.Builder>
            getDropoutConditionsBuilderList() {
                // Live builders for every element; edits through them are kept by this Builder.
                return getDropoutConditionsFieldBuilder().getBuilderList();
            }

            private com.google.protobuf.RepeatedFieldBuilderV3<
                    DropoutConditionProto.DropoutConditionPB, DropoutConditionProto.DropoutConditionPB.Builder, DropoutConditionProto.DropoutConditionPBOrBuilder>
            getDropoutConditionsFieldBuilder() {
                if (dropoutConditionsBuilder_ == null) {
                    // Passes bit 0x8 so the field builder knows whether it may modify the list in
                    // place.
                    dropoutConditionsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                            DropoutConditionProto.DropoutConditionPB, DropoutConditionProto.DropoutConditionPB.Builder, DropoutConditionProto.DropoutConditionPBOrBuilder>(
                            dropoutConditions_,
                            ((bitField0_ & 0x00000008) != 0),
                            getParentForChildren(),
                            isClean());
                    // Nulled so the field builder stays the single source of the elements.
                    dropoutConditions_ = null;
                }
                return dropoutConditionsBuilder_;
            }

            /**
             * Like the message's field it holds a String or a ByteString, but it is not volatile
             * because a Builder is not meant for concurrent use.
             */
            private Object profile_ = "";

            /**
             * <code>string profile = 5;</code>
             *
             * @return The profile.
             */
            public String getProfile() {
                Object ref = profile_;
                // Bytes stored by the parser or by setProfileBytes are decoded once and the String
                // is cached in their place.
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    profile_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string profile = 5;</code>
             *
             * @return The bytes for profile.
             */
            public com.google.protobuf.ByteString
            getProfileBytes() {
                // Encodes a String value to UTF-8 once and caches the bytes for later calls.
                Object ref = profile_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    profile_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>string profile = 5;</code>
             *
             * @param value The profile to set.
             * @return This builder for chaining.
             */
            public Builder setProfile(
                    String value) {
                // Null is rejected; an empty string is accepted and will be omitted when the
                // message is written.
                if (value == null) {
                    throw new NullPointerException();
                }
                profile_ = value;
                // Bit 0x10 makes buildPartial0 copy the value into the message.
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * <code>string profile = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearProfile() {
                // Takes the empty profile of the default instance and clears bit 0x10, so
                // buildPartial leaves the message's own empty default.
                profile_ = getDefaultInstance().getProfile();
                bitField0_ = (bitField0_ & ~0x00000010);
                onChanged();
                return this;
            }

            /**
             * <code>string profile = 5;</code>
             *
             * @param value The bytes for profile to set.
             * @return This builder for chaining.
             */
            public Builder setProfileBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Rejects bytes that are not valid UTF-8 before storing, so getProfile can later
                // decode them without error.
                checkByteStringIsUtf8(value);
                profile_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Both unknown-field overrides only narrow the return type and mark the methods
                // final; the base class does the work.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        private static final RemoteNotifyContextPB DEFAULT_INSTANCE;

        static {
            // Built with the no-argument constructor, so its lists are empty and its profile is
            // "".
            DEFAULT_INSTANCE = new RemoteNotifyContextPB();
        }

        public static RemoteNotifyContextPB getDefaultInstance() {
            // Returns the same instance on every call; it is immutable, so sharing it is harmless.
            return DEFAULT_INSTANCE;
        }

        /**
         * Single parser instance behind every parseFrom overload and parser().
         */
        private static final com.google.protobuf.Parser<RemoteNotifyContextPB>
                PARSER = new com.google.protobuf.AbstractParser<RemoteNotifyContextPB>() {
            @Override
            public RemoteNotifyContextPB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                // Parses into a fresh Builder and returns buildPartial, so no initialization check
                // runs on the result.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Each failure attaches the part parsed so far to the exception, so callers
                    // can inspect what arrived before the error.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Any other IOException is wrapped as a protocol error with the partial
                    // message attached.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static com.google.protobuf.Parser<RemoteNotifyContextPB> parser() {
            // Exposes the parser so enclosing messages can read this type as a nested field, as
            // the Builder here does for its own nested types.
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<RemoteNotifyContextPB> getParserForType() {
            // Instance-side access to the same parser.
            return PARSER;
        }

        @Override
        public RemoteNotifyContextPB getDefaultInstanceForType() {
            // Instance-side access to the shared default instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Resolved in the static initializer below; read by getDescriptor on the message and its
     * Builder.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor;
    /**
     * Reflective accessor table built from the descriptor and the field name list in the static
     * initializer.
     */
    private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_fieldAccessorTable;

    /**
     * Returns the file-level descriptor built during class initialization.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Assigned once in the static block below and not changed afterwards.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor split across string literals; its field numbers and types
        // must agree with the tags and accessors above, since reflection and the switch in
        // mergeFrom rely on the same numbering.
        String[] descriptorData = {
                "\n=alarm_notification/protobuf/remote_notifica" +
                        "tion_context.proto\022\033alarm_notification.protobuf\032" +
                        "(common/protobuf/basic_property_set.proto\032\032co" +
                        "mmon/protobuf/user.proto\032!common/protobuf" +
                        "/alarm_event.proto\0323alarm_notification/pro" +
                        "tobuf/dropout_condition.proto\"\203\002\n\025RemoteN" +
                        "otifyContextPB\0222\n\005props\030\001 \001(\0132#.common.pr" +
                        "otobuf.BasicPropertySetPB\022%\n\004user\030\002 \001(\0132\027" +
                        ".common.protobuf.UserPB\0222\n\013alarmEvents\030\003 " +
                        "\003(\0132\035.common.protobuf.AlarmEventPB\022J\n\021dro" +
                        "poutConditions\030\004 \003(\0132/.alarm_notification" +
                        ".protobuf.DropoutConditionPB\022\017\n\007profile\030\005" +
                        " \001(\tBJ\n.com.garvozo.alarm_not" +
                        "ification.protocolbuffersB\030RemoteNotifyC" +
                        "ontextProtob\006proto3"
        };
        // Builds the file descriptor and links it to the four dependency descriptors, in the same
        // order as the dependencies listed in the serialized data.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                BasicPropertySetProto.getDescriptor(),
                                UserProto.getDescriptor(),
                                AlarmEventProto.getDescriptor(),
                                DropoutConditionProto.getDescriptor(),
                        });
        // The file defines one message, so index 0 is this message type.
        internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are the capitalized field stems used to find methods such as getProps and
        // setProfile by reflection, listed in field-number order.
        internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_alarm_notification_protobuf_RemoteNotifyContextPB_descriptor,
                new String[]{"Props", "User", "AlarmEvents", "DropoutConditions", "Profile",});
        // Touches each dependency's descriptor so their classes finish static initialization along
        // with this one.
        BasicPropertySetProto.getDescriptor();
        UserProto.getDescriptor();
        AlarmEventProto.getDescriptor();
        DropoutConditionProto.getDescriptor();
    }
}
