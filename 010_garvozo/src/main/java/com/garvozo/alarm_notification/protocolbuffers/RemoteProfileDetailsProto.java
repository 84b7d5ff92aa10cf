/*
 * Defines the RemoteProfileDetailsPB protocol buffer message, which holds two ordered lists:
 * BasicNotifyProfilePropPB entries under field number 1 and ContactTypePB entries under field
 * number 2. Immutable message instances are made by the nested Builder, by parsing through the
 * shared PARSER, or by merging one message into another. The Builder keeps each list either as a
 * plain Java list with an ownership bit in bitField0_ (copy-on-write), or, once nested element
 * builders are requested, inside a RepeatedFieldBuilderV3, and every accessor checks which form is
 * live. The outer class's static initializer must finish first, because it builds the file and
 * message descriptors and the reflection accessor table that getDescriptor and
 * internalGetFieldAccessorTable return.
 */
package com.garvozo.alarm_notification.protocolbuffers;

/**
 * Holder for the schema descriptors and the message type; it has no instance state, and its static
 * block sets the descriptor fields that the nested classes read.
 */
public final class RemoteProfileDetailsProto {
  private RemoteProfileDetailsProto() {}
  /**
   * Registers nothing, because this schema declares no extensions, so callers can pass any
   * registry and it is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Upcasts and forwards to the lite overload, so both registry kinds go through the same (empty)
   * registration body.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the message and its Builder, so code that only reads the two lists
   * can accept either one without building first.
   */
  public interface RemoteProfileDetailsPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:alarm_notification.protobuf.RemoteProfileDetailsPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB>
        getProfilePropsList();
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB getProfileProps(int index);
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    int getProfilePropsCount();
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    java.util.List<? extends com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder>
        getProfilePropsOrBuilderList();
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder getProfilePropsOrBuilder(
        int index);

    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> 
        getContactTypesList();
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB getContactTypes(int index);
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    int getContactTypesCount();
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder> 
        getContactTypesOrBuilderList();
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder getContactTypesOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code alarm_notification.protobuf.RemoteProfileDetailsPB}
   */
  public static final class RemoteProfileDetailsPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:alarm_notification.protobuf.RemoteProfileDetailsPB)
      RemoteProfileDetailsPBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use RemoteProfileDetailsPB.newBuilder() to construct.
    private RemoteProfileDetailsPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Only the superclass state is taken from the builder here; the two list fields are filled
      // straight afterwards by the builder's buildPartialRepeatedFields.
      super(builder);
    }
    private RemoteProfileDetailsPB() {
      // Starting with empty immutable lists means DEFAULT_INSTANCE and instances made by
      // newInstance never hold a null list, so size and iteration calls need no null checks.
      profileProps_ = java.util.Collections.emptyList();
      contactTypes_ = java.util.Collections.emptyList();
    }

    /**
     * Used by the library's reflective machinery to get a fresh empty instance; it gives the same
     * state as DEFAULT_INSTANCE but as a separate object.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new RemoteProfileDetailsPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // This static field is only set by the outer class's static block, which runs before any
      // nested class can be used, so the value is never read while still null.
      return com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The accessor table is bound lazily on first use to this message class and its Builder;
      // reflective get, set and add calls such as setField resolve through it.
      return com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RemoteProfileDetailsPB.class, Builder.class);
    }

    /**
     * Field number 1; it is mixed into hashCode and forms wire tag 10 in mergeFrom and the tag
     * written by writeTo.
     */
    public static final int PROFILEPROPS_FIELD_NUMBER = 1;
    /**
     * Set once when the message is built and never changed afterwards; it holds either an empty
     * list, an unmodifiable wrapper or a list the builder has released.
     */
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB> profileProps_;
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    @Override
    public java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB> getProfilePropsList() {
      // Returns the stored list itself with no copy; the builder hands a list over only after
      // wrapping it unmodifiable or clearing its ownership bit, so later builder edits copy the
      // list first instead of changing this message.
      return profileProps_;
    }
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    @Override
    public java.util.List<? extends com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder> 
        getProfilePropsOrBuilderList() {
      // The same list object is returned as the read-only OrBuilder view, which works because each
      // element type implements its own OrBuilder interface.
      return profileProps_;
    }
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    @Override
    public int getProfilePropsCount() {
      return profileProps_.size();
    }
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    @Override
    public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB getProfileProps(int index) {
      // Plain list access, so an index below zero or at or above getProfilePropsCount throws
      // IndexOutOfBoundsException.
      return profileProps_.get(index);
    }
    /**
     * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
     */
    @Override
    public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder getProfilePropsOrBuilder(
        int index) {
      return profileProps_.get(index);
    }

    /**
     * Field number 2; with wire type 2 it gives tag 18, which mergeFrom matches when parsing.
     */
    public static final int CONTACTTYPES_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> contactTypes_;
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    @Override
    public java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> getContactTypesList() {
      // Same no-copy return as getProfilePropsList; the two lists are stored and handed over
      // independently.
      return contactTypes_;
    }
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    @Override
    public java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder> 
        getContactTypesOrBuilderList() {
      return contactTypes_;
    }
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    @Override
    public int getContactTypesCount() {
      return contactTypes_.size();
    }
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB getContactTypes(int index) {
      // An index outside 0 to getContactTypesCount minus one throws IndexOutOfBoundsException from
      // the list.
      return contactTypes_.get(index);
    }
    /**
     * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder getContactTypesOrBuilder(
        int index) {
      return contactTypes_.get(index);
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 0 means a check failed, 1 means it
     * passed.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // This message has no required fields to check, so the first call stores 1 and every later
      // call returns true from the cache.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Writes every field 1 element first, then every field 2 element, each as a tagged
      // length-prefixed nested message, keeping the order of each list.
      for (int i = 0; i < profileProps_.size(); i++) {
        output.writeMessage(1, profileProps_.get(i));
      }
      for (int i = 0; i < contactTypes_.size(); i++) {
        output.writeMessage(2, contactTypes_.get(i));
      }
      // Fields read from input that this schema does not know are written back last, so a parse
      // and write round trip keeps them.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first call; after that the cached byte count is returned,
      // which holds because a built message's lists never change.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < profileProps_.size(); i++) {
        // Each element costs its tag, its length prefix and its body; for example a field 1
        // element with a 5-byte body costs 1 tag byte plus 1 length byte plus 5, giving 7.
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, profileProps_.get(i));
      }
      for (int i = 0; i < contactTypes_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, contactTypes_.get(i));
      }
      // Unknown fields are counted too, matching what writeTo emits, so the size equals the bytes
      // actually written.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Same object is equal without comparing the lists.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof RemoteProfileDetailsPB)) {
        // Any other type falls back to the superclass comparison instead of returning false here.
        return super.equals(obj);
      }
      RemoteProfileDetailsPB other = (RemoteProfileDetailsPB) obj;

      // List equality is element by element and order-sensitive, so the same entries in a
      // different order make the messages unequal.
      if (!getProfilePropsList()
          .equals(other.getProfilePropsList())) return false;
      if (!getContactTypesList()
          .equals(other.getContactTypesList())) return false;
      // Unknown fields take part in equality, so two messages with equal lists but different
      // unknown data are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Zero marks the hash as not yet computed, so a message whose real hash is 0 recomputes it
      // on every call but still returns the same value.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 and mixes in the descriptor: 19 * 41 = 779 plus the descriptor's hash code,
      // before any field is added.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // An empty list adds nothing, which keeps hashCode consistent with equals because two empty
      // lists compare equal.
      if (getProfilePropsCount() > 0) {
        // Mixing in the field number as well as the list hash keeps a list under field 1 from
        // hashing the same as an identical-looking list under field 2.
        hash = (37 * hash) + PROFILEPROPS_FIELD_NUMBER;
        hash = (53 * hash) + getProfilePropsList().hashCode();
      }
      if (getContactTypesCount() > 0) {
        hash = (37 * hash) + CONTACTTYPES_FIELD_NUMBER;
        hash = (53 * hash) + getContactTypesList().hashCode();
      }
      // Unknown fields are mixed in last, matching their part in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static RemoteProfileDetailsPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Every parseFrom overload goes through PARSER; the byte-array, ByteString and ByteBuffer
      // forms report bad input as InvalidProtocolBufferException.
      return PARSER.parseFrom(data);
    }
    public static RemoteProfileDetailsPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RemoteProfileDetailsPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RemoteProfileDetailsPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RemoteProfileDetailsPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RemoteProfileDetailsPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RemoteProfileDetailsPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Stream forms use parseWithIOException so a read failure of the stream surfaces as a plain
      // IOException rather than a protocol exception; the whole remaining stream is read as one
      // message.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static RemoteProfileDetailsPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static RemoteProfileDetailsPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix first and then only that many bytes, so several messages can
      // be read one after another from a single stream.
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static RemoteProfileDetailsPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static RemoteProfileDetailsPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // The CodedInputStream form parses from the stream's current position, so a caller can
      // position it or set limits before calling.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static RemoteProfileDetailsPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Going through DEFAULT_INSTANCE.toBuilder yields a fresh builder with both lists empty.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(RemoteProfileDetailsPB prototype) {
      // The prototype's lists are merged in; since the new builder starts empty, mergeFrom shares
      // the prototype's lists instead of copying them until the first write.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it skips the merge; any other message is
      // merged into a fresh builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder created with a parent reports its changes to that parent, which is how a
      // containing message's builder learns that this nested value was edited.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alarm_notification.protobuf.RemoteProfileDetailsPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:alarm_notification.protobuf.RemoteProfileDetailsPB)
        RemoteProfileDetailsPBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Returns the same shared accessor table as the message class does, bound to both classes
        // on first use.
        return com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RemoteProfileDetailsPB.class, Builder.class);
      }

      // Construct using com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.RemoteProfileDetailsPB.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        // Stores the parent so that onChanged calls from this builder reach the enclosing builder.
        super(parent);

      }
      @Override
      public Builder clear() {
        // The superclass reset clears the unknown fields; each list is then reset in whichever
        // form is currently live.
        super.clear();
        bitField0_ = 0;
        if (profilePropsBuilder_ == null) {
          profileProps_ = java.util.Collections.emptyList();
        } else {
          // In field-builder form the plain list stays null and the field builder is emptied in
          // place, so the builder keeps that form after clearing.
          profileProps_ = null;
          profilePropsBuilder_.clear();
        }
        // Clearing the ownership bit makes the next write allocate a new ArrayList instead of
        // writing into the shared empty list, which would throw UnsupportedOperationException.
        bitField0_ = (bitField0_ & ~0x00000001);
        if (contactTypesBuilder_ == null) {
          contactTypes_ = java.util.Collections.emptyList();
        } else {
          contactTypes_ = null;
          contactTypesBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.garvozo.alarm_notification.protocolbuffers.RemoteProfileDetailsProto.internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor;
      }

      @Override
      public RemoteProfileDetailsPB getDefaultInstanceForType() {
        return RemoteProfileDetailsPB.getDefaultInstance();
      }

      @Override
      public RemoteProfileDetailsPB build() {
        // Because isInitialized always returns true for this type, build never throws here and
        // gives the same result as buildPartial.
        RemoteProfileDetailsPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public RemoteProfileDetailsPB buildPartial() {
        // The new message gets only superclass state from this builder; its lists are attached by
        // the next call.
        RemoteProfileDetailsPB result = new RemoteProfileDetailsPB(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Hands each list to the message in the live form: the plain list is given directly, while
       * the field builder builds a list of its own.
       */
      private void buildPartialRepeatedFields(RemoteProfileDetailsPB result) {
        if (profilePropsBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            // Wraps the owned ArrayList unmodifiable and clears the bit so the next builder write
            // copies first; for example, add A, build, then add B: the copy becomes [A, B] while
            // the built message still sees [A].
            profileProps_ = java.util.Collections.unmodifiableList(profileProps_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.profileProps_ = profileProps_;
        } else {
          // In field-builder form the elements, including any being edited through nested
          // builders, are built into the list the message keeps.
          result.profileProps_ = profilePropsBuilder_.build();
        }
        if (contactTypesBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            contactTypes_ = java.util.Collections.unmodifiableList(contactTypes_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.contactTypes_ = contactTypes_;
        } else {
          result.contactTypes_ = contactTypesBuilder_.build();
        }
      }

      private void buildPartial0(RemoteProfileDetailsPB result) {
        int from_bitField0_ = bitField0_;
      }

      @Override
      public Builder clone() {
        // These overrides only call the superclass and return this builder's own type, so calls
        // can be chained without casts.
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
        // A message of this same type takes the field-aware merge below; any other message is
        // merged reflectively by the superclass, field by field through the descriptor.
        if (other instanceof RemoteProfileDetailsPB) {
          return mergeFrom((RemoteProfileDetailsPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(RemoteProfileDetailsPB other) {
        // The default instance has empty lists and no unknown fields, so merging it changes
        // nothing and returns early.
        if (other == RemoteProfileDetailsPB.getDefaultInstance()) return this;
        if (profilePropsBuilder_ == null) {
          if (!other.profileProps_.isEmpty()) {
            // If this list is empty, it takes the other message's list object directly with the
            // bit cleared, so no copy is made until the first write; e.g. merging [X] into []
            // shares the list, and adding Y then copies it to [X, Y].
            if (profileProps_.isEmpty()) {
              profileProps_ = other.profileProps_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              // Otherwise it copies into an owned list and appends the other's elements after its
              // own, so merging [X] into [A] gives [A, X].
              ensureProfilePropsIsMutable();
              profileProps_.addAll(other.profileProps_);
            }
            onChanged();
          }
        } else {
          if (!other.profileProps_.isEmpty()) {
            // An empty field builder is discarded and the other's list is adopted in plain form,
            // which avoids wrapping every element; a new field builder is made at once only when
            // the library's alwaysUseFieldBuilders flag is set.
            if (profilePropsBuilder_.isEmpty()) {
              // dispose detaches the old field builder from this builder's change notifications
              // before it is dropped.
              profilePropsBuilder_.dispose();
              profilePropsBuilder_ = null;
              profileProps_ = other.profileProps_;
              bitField0_ = (bitField0_ & ~0x00000001);
              profilePropsBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getProfilePropsFieldBuilder() : null;
            } else {
              // A field builder that already holds elements takes the other's elements appended
              // after its own.
              profilePropsBuilder_.addAllMessages(other.profileProps_);
            }
          }
        }
        if (contactTypesBuilder_ == null) {
          if (!other.contactTypes_.isEmpty()) {
            if (contactTypes_.isEmpty()) {
              // Same sharing rule as for the first list: an empty target adopts the other's list
              // and clears bit 0x2 so a later write copies first.
              contactTypes_ = other.contactTypes_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureContactTypesIsMutable();
              contactTypes_.addAll(other.contactTypes_);
            }
            onChanged();
          }
        } else {
          if (!other.contactTypes_.isEmpty()) {
            // Same switch back to plain form as for the first list, here for an empty contact-type
            // field builder.
            if (contactTypesBuilder_.isEmpty()) {
              contactTypesBuilder_.dispose();
              contactTypesBuilder_ = null;
              contactTypes_ = other.contactTypes_;
              bitField0_ = (bitField0_ & ~0x00000002);
              contactTypesBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getContactTypesFieldBuilder() : null;
            } else {
              contactTypesBuilder_.addAllMessages(other.contactTypes_);
            }
          }
        }
        // Unknown fields from the other message are merged in as well, and the parent is then
        // notified once for the whole merge.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any byte is read, so the builder is left unchanged.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at the end of the input or at the end of a length-limited nested
            // message, which ends the loop in case 0.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 10 is field number 1 shifted left three bits with wire type 2
              // (length-delimited): 1 * 8 + 2 = 10.
              case 10: {
                // readMessage reads the length prefix and parses exactly that many bytes with the
                // element's parser; each occurrence appends one element, so repeated tags build up
                // the list in input order.
                com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB m =
                    input.readMessage(
                        com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.parser(),
                        extensionRegistry);
                if (profilePropsBuilder_ == null) {
                  ensureProfilePropsIsMutable();
                  profileProps_.add(m);
                } else {
                  profilePropsBuilder_.addMessage(m);
                }
                break;
              } // case 10
              // Tag 18 is field number 2 with wire type 2: 2 * 8 + 2 = 18.
              case 18: {
                com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB m =
                    input.readMessage(
                        com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.parser(),
                        extensionRegistry);
                if (contactTypesBuilder_ == null) {
                  ensureContactTypesIsMutable();
                  contactTypes_.add(m);
                } else {
                  contactTypesBuilder_.addMessage(m);
                }
                break;
              } // case 18
              default: {
                // Tags for fields this schema does not define are kept as unknown fields; a false
                // return means an end-group tag was met, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the protocol exception only wraps an underlying IOException, that original
          // IOException is rethrown instead.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder is notified about elements already
          // added before the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Ownership bits: 0x1 set means profileProps_ is an ArrayList this builder created and may
       * change in place, 0x2 means the same for contactTypes_; a cleared bit means the list may be
       * shared or immutable and must be copied before writing.
       */
      private int bitField0_;

      /**
       * Plain storage for field 1 while no field builder exists; it becomes null once
       * getProfilePropsFieldBuilder takes the elements over.
       */
      private java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB> profileProps_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: only when this builder does not own the list is it copied into a new
       * ArrayList and the bit set, so repeated writes copy at most once.
       */
      private void ensureProfilePropsIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          profileProps_ = new java.util.ArrayList<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB>(profileProps_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Stays null until nested element builders are needed; while it is non-null it, not
       * profileProps_, holds the elements.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder> profilePropsBuilder_;

      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB> getProfilePropsList() {
        if (profilePropsBuilder_ == null) {
          // Gives a read-only view of the current list rather than a snapshot, so it shows later
          // in-place edits until a copy replaces the list.
          return java.util.Collections.unmodifiableList(profileProps_);
        } else {
          return profilePropsBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public int getProfilePropsCount() {
        if (profilePropsBuilder_ == null) {
          return profileProps_.size();
        } else {
          // In field-builder form the count comes from the field builder, since profileProps_ is
          // null then.
          return profilePropsBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB getProfileProps(int index) {
        if (profilePropsBuilder_ == null) {
          return profileProps_.get(index);
        } else {
          return profilePropsBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder setProfileProps(
          int index, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB value) {
        if (profilePropsBuilder_ == null) {
          // In plain form a null element is refused before the list is copied, so a rejected call
          // leaves the builder unchanged.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureProfilePropsIsMutable();
          // set replaces an existing element only, so index must be from 0 to size minus one or
          // IndexOutOfBoundsException is thrown.
          profileProps_.set(index, value);
          onChanged();
        } else {
          profilePropsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder setProfileProps(
          int index, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder builderForValue) {
        if (profilePropsBuilder_ == null) {
          ensureProfilePropsIsMutable();
          // The given builder is built at this moment; changes made to it afterwards do not reach
          // the stored element.
          profileProps_.set(index, builderForValue.build());
          onChanged();
        } else {
          profilePropsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder addProfileProps(com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB value) {
        if (profilePropsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureProfilePropsIsMutable();
          // Appends at the end, keeping the order in which elements were added.
          profileProps_.add(value);
          onChanged();
        } else {
          profilePropsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder addProfileProps(
          int index, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB value) {
        if (profilePropsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureProfilePropsIsMutable();
          // Inserts at index and shifts later elements right; index may equal the size to append
          // at the end.
          profileProps_.add(index, value);
          onChanged();
        } else {
          profilePropsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder addProfileProps(
          com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder builderForValue) {
        if (profilePropsBuilder_ == null) {
          ensureProfilePropsIsMutable();
          // Like the other builder-taking setters, this stores a snapshot built now, not a live
          // link to builderForValue.
          profileProps_.add(builderForValue.build());
          onChanged();
        } else {
          profilePropsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder addProfileProps(
          int index, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder builderForValue) {
        if (profilePropsBuilder_ == null) {
          ensureProfilePropsIsMutable();
          profileProps_.add(index, builderForValue.build());
          onChanged();
        } else {
          profilePropsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder addAllProfileProps(
          Iterable<? extends com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB> values) {
        if (profilePropsBuilder_ == null) {
          ensureProfilePropsIsMutable();
          // The library helper appends every element of values to the owned list in iteration
          // order.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, profileProps_);
          onChanged();
        } else {
          profilePropsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder clearProfileProps() {
        if (profilePropsBuilder_ == null) {
          // Returns to the shared empty list and clears the ownership bit, so the next add
          // allocates a fresh ArrayList.
          profileProps_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          profilePropsBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public Builder removeProfileProps(int index) {
        if (profilePropsBuilder_ == null) {
          ensureProfilePropsIsMutable();
          // Removes the element at index and shifts later ones left; an index outside the list
          // throws IndexOutOfBoundsException.
          profileProps_.remove(index);
          onChanged();
        } else {
          profilePropsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder getProfilePropsBuilder(
          int index) {
        // Switches this field to field-builder form for good; edits made through the returned
        // nested builder appear in this builder's list and in the next build.
        return getProfilePropsFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder getProfilePropsOrBuilder(
          int index) {
        if (profilePropsBuilder_ == null) {
          // In plain form the stored message itself is returned, since a built message already
          // serves as a read-only view.
          return profileProps_.get(index);
        } else {
          return profilePropsBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public java.util.List<? extends com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder> 
           getProfilePropsOrBuilderList() {
        if (profilePropsBuilder_ != null) {
          // With a field builder present, each entry is either a built message or its live nested
          // builder, whichever the field builder currently holds.
          return profilePropsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(profileProps_);
        }
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder addProfilePropsBuilder() {
        // Appends a default-valued element and returns its nested builder, so the new entry can be
        // filled in place.
        return getProfilePropsFieldBuilder().addBuilder(
            com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.getDefaultInstance());
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder addProfilePropsBuilder(
          int index) {
        // Same as the appending form but inserts at index, shifting later elements right.
        return getProfilePropsFieldBuilder().addBuilder(
            index, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.getDefaultInstance());
      }
      /**
       * <code>repeated .alarm_notification.protobuf.BasicNotifyProfilePropPB profileProps = 1;</code>
       */
      public java.util.List<com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder> 
           getProfilePropsBuilderList() {
        // Gives nested builders for every element, which also moves this field into field-builder
        // form.
        return getProfilePropsFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder> 
          getProfilePropsFieldBuilder() {
        // Created lazily: the current list and its ownership flag are passed so the field builder
        // knows whether it may change that list in place or must copy it, and the parent link
        // carries change notifications upward.
        if (profilePropsBuilder_ == null) {
          profilePropsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB.Builder, com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPBOrBuilder>(
                  profileProps_,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          // Nulling the plain list leaves the field builder as the only holder of the elements;
          // every accessor checks profilePropsBuilder_ first for this reason.
          profileProps_ = null;
        }
        return profilePropsBuilder_;
      }

      /**
       * Plain storage for field 2, managed with bit 0x2 exactly as profileProps_ is with bit 0x1.
       */
      private java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> contactTypes_ =
        java.util.Collections.emptyList();
      private void ensureContactTypesIsMutable() {
        // The two ownership bits are independent, so copying this list never copies or affects the
        // profile list.
        if (!((bitField0_ & 0x00000002) != 0)) {
          contactTypes_ = new java.util.ArrayList<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB>(contactTypes_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Null until nested contact-type builders are requested; it then replaces contactTypes_ as
       * the live storage.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder> contactTypesBuilder_;

      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> getContactTypesList() {
        if (contactTypesBuilder_ == null) {
          // A read-only view over the current list, not a copy.
          return java.util.Collections.unmodifiableList(contactTypes_);
        } else {
          return contactTypesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public int getContactTypesCount() {
        if (contactTypesBuilder_ == null) {
          return contactTypes_.size();
        } else {
          // contactTypes_ is null in field-builder form, so the count must come from the field
          // builder.
          return contactTypesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB getContactTypes(int index) {
        if (contactTypesBuilder_ == null) {
          return contactTypes_.get(index);
        } else {
          return contactTypesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder setContactTypes(
          int index, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB value) {
        if (contactTypesBuilder_ == null) {
          // Null values are refused in plain form before the copy-on-write step, so a failed call
          // changes nothing.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureContactTypesIsMutable();
          contactTypes_.set(index, value);
          onChanged();
        } else {
          contactTypesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder setContactTypes(
          int index, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder builderForValue) {
        if (contactTypesBuilder_ == null) {
          ensureContactTypesIsMutable();
          // The value is built from builderForValue immediately; later edits to that builder are
          // not seen here.
          contactTypes_.set(index, builderForValue.build());
          onChanged();
        } else {
          contactTypesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder addContactTypes(com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB value) {
        if (contactTypesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureContactTypesIsMutable();
          // Appends to the end of the owned list, preserving insertion order.
          contactTypes_.add(value);
          onChanged();
        } else {
          contactTypesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder addContactTypes(
          int index, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB value) {
        if (contactTypesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureContactTypesIsMutable();
          // index may be anywhere from 0 to the current size; 0 puts the element first.
          contactTypes_.add(index, value);
          onChanged();
        } else {
          contactTypesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder addContactTypes(
          com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder builderForValue) {
        if (contactTypesBuilder_ == null) {
          ensureContactTypesIsMutable();
          // Stores a snapshot built from builderForValue at this moment.
          contactTypes_.add(builderForValue.build());
          onChanged();
        } else {
          contactTypesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder addContactTypes(
          int index, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder builderForValue) {
        if (contactTypesBuilder_ == null) {
          ensureContactTypesIsMutable();
          // Inserts the built snapshot at index, shifting later elements right.
          contactTypes_.add(index, builderForValue.build());
          onChanged();
        } else {
          contactTypesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder addAllContactTypes(
          Iterable<? extends com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB> values) {
        if (contactTypesBuilder_ == null) {
          ensureContactTypesIsMutable();
          // Appends each element of values in iteration order after any existing contact types.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, contactTypes_);
          onChanged();
        } else {
          contactTypesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder clearContactTypes() {
        if (contactTypesBuilder_ == null) {
          // Back to the shared empty list with bit 0x2 cleared, so the next write copies into a
          // new ArrayList.
          contactTypes_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          contactTypesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public Builder removeContactTypes(int index) {
        if (contactTypesBuilder_ == null) {
          ensureContactTypesIsMutable();
          // Later elements shift one place left; an out-of-range index throws from the list.
          contactTypes_.remove(index);
          onChanged();
        } else {
          contactTypesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder getContactTypesBuilder(
          int index) {
        // Moves field 2 into field-builder form; the returned nested builder edits the stored
        // element in place.
        return getContactTypesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder getContactTypesOrBuilder(
          int index) {
        if (contactTypesBuilder_ == null) {
          // Returns the stored element directly while in plain form.
          return contactTypes_.get(index);
        } else {
          return contactTypesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder> 
           getContactTypesOrBuilderList() {
        if (contactTypesBuilder_ != null) {
          // Entries are built messages or live nested builders, depending on what the field
          // builder holds.
          return contactTypesBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(contactTypes_);
        }
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder addContactTypesBuilder() {
        // Appends a default contact type and returns its nested builder for in-place filling.
        return getContactTypesFieldBuilder().addBuilder(
            com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder addContactTypesBuilder(
          int index) {
        // Inserts a default contact type at index and returns its nested builder.
        return getContactTypesFieldBuilder().addBuilder(
            index, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.ContactTypePB contactTypes = 2;</code>
       */
      public java.util.List<com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder> 
           getContactTypesBuilderList() {
        // Returns nested builders for every contact type, forcing field-builder form for this
        // field.
        return getContactTypesFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder> 
          getContactTypesFieldBuilder() {
        if (contactTypesBuilder_ == null) {
          // The field builder starts from the current list and bit 0x2, so it copies only if this
          // builder does not already own the list.
          contactTypesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePB.Builder, com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.ContactTypePBOrBuilder>(
                  contactTypes_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          // From here on contactTypesBuilder_ alone holds the elements, and every accessor takes
          // its non-null branch.
          contactTypes_ = null;
        }
        return contactTypesBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Final override that only narrows the return type to this Builder for chaining.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Merges rather than replaces: unknown fields already present are kept and the new ones
        // added.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:alarm_notification.protobuf.RemoteProfileDetailsPB)
    }

    // @@protoc_insertion_point(class_scope:alarm_notification.protobuf.RemoteProfileDetailsPB)
    private static final RemoteProfileDetailsPB DEFAULT_INSTANCE;
    static {
      // The single empty instance; newBuilder, toBuilder and mergeFrom compare against it by
      // identity to skip needless work.
      DEFAULT_INSTANCE = new RemoteProfileDetailsPB();
    }

    public static RemoteProfileDetailsPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<RemoteProfileDetailsPB>
        PARSER = new com.google.protobuf.AbstractParser<RemoteProfileDetailsPB>() {
      @Override
      public RemoteProfileDetailsPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Each parse uses a fresh builder, so concurrent parses share no mutable state.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // The elements read before the error are attached as an unfinished message, so a caller
          // can inspect how far parsing got.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // A missing-fields failure is reported in the same exception type as malformed input,
          // with the partial message attached.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other I/O failure is wrapped so that callers of parsePartialFrom only need to
          // catch the protocol exception.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the initialization check, matching the partial-parse contract; for
        // this type the result is the same as build would give.
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<RemoteProfileDetailsPB> parser() {
      // Containing messages pass this to readMessage, as this file does with the element parsers
      // in mergeFrom.
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<RemoteProfileDetailsPB> getParserForType() {
      // Returns the same shared PARSER as parser(), for callers holding only a message instance.
      return PARSER;
    }

    @Override
    public RemoteProfileDetailsPB getDefaultInstanceForType() {
      // Lets generic code holding any instance reach the shared empty instance.
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Set once in the static block below and read by both the message's and the Builder's
   * getDescriptor.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor;
  /**
   * Reflection table built in the static block and bound to the message and Builder classes on
   * first use.
   */
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Only valid after the static block below has run, which happens before any nested class is
    // first used.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema description held as escaped string pieces; it is parsed by the code below
    // rather than read by people, and the field names, numbers and types used in this file depend
    // on it.
    String[] descriptorData = {
      "\n8alarm_notification/protobuf/remote_pr" +
      "ofile_details.proto\022\033alarm_notification." +
      "protobuf\032;alarm_notification/protobuf/ba" +
      "sic_notify_profile_prop.proto\032\"common/pr" +
      "otobuf/contact_type.proto\"\233\001\n\026RemoteProf" +
      "ileDetailsPB\022K\n\014profileProps\030\001 \003(\01325.ala" +
      "rm_notification.protobuf.BasicNotifyProf" +
      "ilePropPB\0224\n\014contactTypes\030\002 \003(\0132\036.common" +
      ".protobuf.ContactTypePBBW\n:com.inductive" +
      "automation.alarm_notification.protocolbu" +
      "ffersB\031RemoteProfileDetailsProtob\006proto3"
    };
    // Builds the file descriptor from the serialized data, resolving its references against the
    // two dependency descriptors passed in; calling their getDescriptor methods here makes sure
    // those classes are initialized first.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          BasicNotifyProfilePropProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.getDescriptor(),
        });
    // Takes the first message type the file descriptor declares; the getDescriptor methods of the
    // message and its Builder return this value.
    internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are matched to the message type's fields in order, so "ProfileProps" goes with
    // field 1 and "ContactTypes" with field 2, and reflective calls find accessor methods named
    // after them, such as getProfilePropsList.
    internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_alarm_notification_protobuf_RemoteProfileDetailsPB_descriptor,
        new String[] { "ProfileProps", "ContactTypes", });
    // These calls only touch the dependency classes again after setup; since getDescriptor is
    // static, calling it triggers their class initialization if that has not happened yet.
    BasicNotifyProfilePropProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.ContactTypeProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
