/*
 * Defines a message with a subscription id string and an ordered list of BasicAlarmEventPB events,
 * plus its wire-format encoding and decoding. Bytes go through PARSER, which feeds a fresh
 * Builder's stream mergeFrom; that method switches on tags 10 and 18, and buildPartial then
 * freezes the builder's state into an immutable message. Going the other way, writeTo and
 * getSerializedSize emit a non-empty subscription id first, then each event in list order, then
 * any unrecognized fields. The outer class's static block must build the file descriptor before
 * the message's reflective accessors can work. In the Builder, bit 0x1 of bitField0_ marks the id
 * as set, and bit 0x2 marks alarmEvents_ as the builder's own mutable copy; the event list lives
 * either in alarmEvents_ or in alarmEventsBuilder_, never in both.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the file-level descriptor and the message types; the private constructor keeps it
 * from being instantiated.
 */
public final class AlarmSubscriptionUpdateProto {
  private AlarmSubscriptionUpdateProto() {}

  /**
   * The body is empty, so passing a registry here adds nothing to it.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the lite registry and forwards, so this overload also adds nothing.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the immutable message and its Builder, so code that only reads can
   * accept either one.
   */
  public interface AlarmSubscriptionUpdatePBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.AlarmSubscriptionUpdatePB)
      MessageOrBuilder {

    /**
     * <code>string subscriptionId = 1;</code>
     * @return The subscriptionId.
     */
    String getSubscriptionId();
    /**
     * <code>string subscriptionId = 1;</code>
     * @return The bytes for subscriptionId.
     */
    ByteString
        getSubscriptionIdBytes();

    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    List<BasicAlarmEventProto.BasicAlarmEventPB> 
        getAlarmEventsList();
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index);
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    int getAlarmEventsCount();
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> 
        getAlarmEventsOrBuilderList();
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code common.protobuf.AlarmSubscriptionUpdatePB}
   */
  public  static final class AlarmSubscriptionUpdatePB extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.AlarmSubscriptionUpdatePB)
      AlarmSubscriptionUpdatePBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use AlarmSubscriptionUpdatePB.newBuilder() to construct.
    private AlarmSubscriptionUpdatePB(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; it starts with an empty string and an immutable
     * empty list, so getters on a default message never see null.
     */
    private AlarmSubscriptionUpdatePB() {
      subscriptionId_ = "";
      alarmEvents_ = Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new AlarmSubscriptionUpdatePB();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return AlarmSubscriptionUpdateProto.internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor;
    }

    /**
     * The shared accessor table is filled lazily on first use and binds the descriptor's fields to
     * this class's and the Builder's getter and setter methods for reflective access.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AlarmSubscriptionUpdateProto.internal_static_common_protobuf_AlarmSubscriptionUpdatePB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AlarmSubscriptionUpdatePB.class, Builder.class);
    }

    public static final int SUBSCRIPTIONID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, and the two getters below swap it to whichever form
     * was last asked for; volatile makes a cached conversion visible to other threads.
     */
    private volatile Object subscriptionId_ = "";
    /**
     * <code>string subscriptionId = 1;</code>
     * @return The subscriptionId.
     */
    @Override
    public String getSubscriptionId() {
      // After parsing, the field may still hold raw bytes; the first call decodes them as UTF-8
      // and stores the String, so later calls return it without decoding again.
      Object ref = subscriptionId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        subscriptionId_ = s;
        return s;
      }
    }
    /**
     * <code>string subscriptionId = 1;</code>
     * @return The bytes for subscriptionId.
     */
    @Override
    public ByteString
        getSubscriptionIdBytes() {
      // Mirror of the getter above: it encodes the String to UTF-8 once and caches the ByteString,
      // which serialization can reuse.
      Object ref = subscriptionId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        subscriptionId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int ALARMEVENTS_FIELD_NUMBER = 2;
    /**
     * Set by the Builder to either an empty or unmodifiable list or to a list borrowed from
     * another message, so the getters below hand it out without copying.
     */
    private List<BasicAlarmEventProto.BasicAlarmEventPB> alarmEvents_;
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    @Override
    public List<BasicAlarmEventProto.BasicAlarmEventPB> getAlarmEventsList() {
      return alarmEvents_;
    }
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    @Override
    public List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> 
        getAlarmEventsOrBuilderList() {
      return alarmEvents_;
    }
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    @Override
    public int getAlarmEventsCount() {
      return alarmEvents_.size();
    }
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    @Override
    public BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index) {
      // Plain List.get, so an index outside 0 to count minus 1 throws IndexOutOfBoundsException.
      return alarmEvents_.get(index);
    }
    /**
     * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
     */
    @Override
    public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
        int index) {
      return alarmEvents_.get(index);
    }

    /**
     * Cache for isInitialized, where -1 means not yet computed, 1 means true and 0 means false;
     * because no branch here stores 0, the method always ends up returning true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // An empty id is left off the wire, so a parser reading the message back gets the default
      // empty string.
      if (!GeneratedMessageV3.isStringEmpty(subscriptionId_)) {
        GeneratedMessageV3.writeString(output, 1, subscriptionId_);
      }
      // Each event is written as its own length-delimited record under field 2, in list order; an
      // empty list writes nothing.
      for (int i = 0; i < alarmEvents_.size(); i++) {
        output.writeMessage(2, alarmEvents_.get(i));
      }
      // Fields that parsing did not recognize are written back after the known ones, so a
      // parse-and-write round trip keeps them.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first call, and the message is immutable, so the sum is
      // computed once; for an id of "ab", the size is 1 tag byte plus 1 length byte plus 2 data
      // bytes, or 4 bytes.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!GeneratedMessageV3.isStringEmpty(subscriptionId_)) {
        size += GeneratedMessageV3.computeStringSize(1, subscriptionId_);
      }
      for (int i = 0; i < alarmEvents_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, alarmEvents_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Identical references match immediately; any other type is handed to the superclass
      // comparison.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof AlarmSubscriptionUpdatePB)) {
        return super.equals(obj);
      }
      AlarmSubscriptionUpdatePB other = (AlarmSubscriptionUpdatePB) obj;

      // The ids are compared as decoded Strings, so one side caching bytes and the other a String
      // does not affect the result.
      if (!getSubscriptionId()
          .equals(other.getSubscriptionId())) return false;
      if (!getAlarmEventsList()
          .equals(other.getAlarmEventsList())) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A stored 0 means not yet computed, so a hash that really works out to 0 is recalculated on
      // every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + SUBSCRIPTIONID_FIELD_NUMBER;
      hash = (53 * hash) + getSubscriptionId().hashCode();
      // The id is always mixed in, even when empty, but the event list adds to the hash only when
      // it has at least one element.
      if (getAlarmEventsCount() > 0) {
        hash = (37 * hash) + ALARMEVENTS_FIELD_NUMBER;
        hash = (53 * hash) + getAlarmEventsList().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER; the stream versions below go through
     * parseWithIOException, so a failing stream surfaces as IOException and not as
     * InvalidProtocolBufferException.
     */
    public static AlarmSubscriptionUpdatePB parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then parses exactly that many bytes, so several
     * messages can be read from one stream in turn.
     */
    public static AlarmSubscriptionUpdatePB parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static AlarmSubscriptionUpdatePB parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static AlarmSubscriptionUpdatePB parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // DEFAULT_INSTANCE.toBuilder takes the shortcut in toBuilder below, so this returns an empty
      // Builder with nothing merged.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AlarmSubscriptionUpdatePB prototype) {
      // Builds on the empty builder, so the result holds exactly the prototype's non-default
      // fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped for it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A builder made with a parent reports its changes through onChanged, so an enclosing builder
     * sees when this one is edited.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.AlarmSubscriptionUpdatePB}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.AlarmSubscriptionUpdatePB)
        AlarmSubscriptionUpdatePBOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return AlarmSubscriptionUpdateProto.internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return AlarmSubscriptionUpdateProto.internal_static_common_protobuf_AlarmSubscriptionUpdatePB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AlarmSubscriptionUpdatePB.class, Builder.class);
      }

      // Construct using AlarmSubscriptionUpdatePB.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      /**
       * Resets both flag bits; if a field builder exists it is kept and emptied, with alarmEvents_
       * set to null so the list still has only one holder.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        subscriptionId_ = "";
        if (alarmEventsBuilder_ == null) {
          alarmEvents_ = Collections.emptyList();
        } else {
          alarmEvents_ = null;
          alarmEventsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return AlarmSubscriptionUpdateProto.internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor;
      }

      @Override
      public AlarmSubscriptionUpdatePB getDefaultInstanceForType() {
        return AlarmSubscriptionUpdatePB.getDefaultInstance();
      }

      /**
       * isInitialized on this message always returns true, so build returns the same result as
       * buildPartial and never throws here.
       */
      @Override
      public AlarmSubscriptionUpdatePB build() {
        AlarmSubscriptionUpdatePB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public AlarmSubscriptionUpdatePB buildPartial() {
        // The list is moved over first; the scalar copy runs only when some flag bit is still set,
        // and onBuilt then lets later edits be tracked against the new message.
        AlarmSubscriptionUpdatePB result = new AlarmSubscriptionUpdatePB(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * When the builder owns a mutable ArrayList, it is wrapped as unmodifiable and bit 0x2 is
       * cleared, so the next edit copies it instead of changing a list the built message now
       * shares.
       */
      private void buildPartialRepeatedFields(AlarmSubscriptionUpdatePB result) {
        if (alarmEventsBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            alarmEvents_ = Collections.unmodifiableList(alarmEvents_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          // Without the ownership bit, this list is either the shared empty list or one borrowed
          // from a merged message, and both can be shared as they are.
          result.alarmEvents_ = alarmEvents_;
        } else {
          // In field-builder mode the repeated builder produces the list of finished event
          // messages.
          result.alarmEvents_ = alarmEventsBuilder_.build();
        }
      }

      private void buildPartial0(AlarmSubscriptionUpdatePB result) {
        int from_bitField0_ = bitField0_;
        // The id is copied only when bit 0x1 is set; otherwise the result keeps its initial empty
        // string.
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.subscriptionId_ = subscriptionId_;
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A message of this exact type takes the typed merge below; any other message goes through
        // the superclass's descriptor-based merge.
        if (other instanceof AlarmSubscriptionUpdatePB) {
          return mergeFrom((AlarmSubscriptionUpdatePB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(AlarmSubscriptionUpdatePB other) {
        // Merging the default instance would change nothing, so it returns early.
        if (other == AlarmSubscriptionUpdatePB.getDefaultInstance()) return this;
        // A non-empty id replaces the current one, but an empty one does not clear it; for
        // example, with "a" here and "" in other, the id stays "a".
        if (!other.getSubscriptionId().isEmpty()) {
          subscriptionId_ = other.subscriptionId_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        // Events are appended, not replaced; for example, 2 events here plus 3 in other gives 5,
        // in that order.
        if (alarmEventsBuilder_ == null) {
          if (!other.alarmEvents_.isEmpty()) {
            // When this list is empty, it borrows other's immutable list without copying and
            // clears bit 0x2, so the first later edit makes a private copy.
            if (alarmEvents_.isEmpty()) {
              alarmEvents_ = other.alarmEvents_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureAlarmEventsIsMutable();
              alarmEvents_.addAll(other.alarmEvents_);
            }
            onChanged();
          }
        } else {
          if (!other.alarmEvents_.isEmpty()) {
            // An empty field builder is thrown away in favor of borrowing other's list; it is only
            // rebuilt at once if alwaysUseFieldBuilders is set.
            if (alarmEventsBuilder_.isEmpty()) {
              alarmEventsBuilder_.dispose();
              alarmEventsBuilder_ = null;
              alarmEvents_ = other.alarmEvents_;
              bitField0_ = (bitField0_ & ~0x00000002);
              alarmEventsBuilder_ = 
                GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getAlarmEventsFieldBuilder() : null;
            } else {
              alarmEventsBuilder_.addAllMessages(other.alarmEvents_);
            }
          }
        }
        // Unknown fields from other are merged in as well, and then parents are told of the
        // change.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // The builder has no required fields to check, so it always reports itself initialized.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at the end of the input, which ends the loop.
              case 0:
                done = true;
                break;
              // Tag 10 is field 1 with wire type 2, since (1 << 3) | 2 = 10; if the id appears
              // more than once, the last one read wins, and invalid UTF-8 throws.
              case 10: {
                subscriptionId_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18 is field 2 with wire type 2, since (2 << 3) | 2 = 18; each occurrence is
              // parsed with the event parser and appended as one more element.
              case 18: {
                BasicAlarmEventProto.BasicAlarmEventPB m =
                    input.readMessage(
                        BasicAlarmEventProto.BasicAlarmEventPB.parser(),
                        extensionRegistry);
                if (alarmEventsBuilder_ == null) {
                  ensureAlarmEventsIsMutable();
                  alarmEvents_.add(m);
                } else {
                  alarmEventsBuilder_.addMessage(m);
                }
                break;
              } // case 18
              default: {
                // Unrecognized tags are kept in the unknown field set; a false result means an
                // end-group tag was read, which also stops the loop.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // If the exception was wrapping an underlying IOException, that IOException is rethrown
          // instead.
          throw e.unwrapIOException();
        } finally {
          // It runs in finally, so parents are notified of whatever was merged even when parsing
          // fails partway.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Bit 0x1 means subscriptionId_ was set; bit 0x2 means alarmEvents_ is a mutable ArrayList
       * owned by this builder.
       */
      private int bitField0_;

      /**
       * Like the message's field, it holds either a String or a ByteString; unlike it, it is not
       * volatile.
       */
      private Object subscriptionId_ = "";
      /**
       * <code>string subscriptionId = 1;</code>
       * @return The subscriptionId.
       */
      public String getSubscriptionId() {
        Object ref = subscriptionId_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          subscriptionId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string subscriptionId = 1;</code>
       * @return The bytes for subscriptionId.
       */
      public ByteString
          getSubscriptionIdBytes() {
        Object ref = subscriptionId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          subscriptionId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string subscriptionId = 1;</code>
       * @param value The subscriptionId to set.
       * @return This builder for chaining.
       */
      public Builder setSubscriptionId(
          String value) {
        // Null is rejected; a Java String needs no UTF-8 check, unlike the bytes setter below.
        if (value == null) { throw new NullPointerException(); }
        subscriptionId_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>string subscriptionId = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearSubscriptionId() {
        // Restores the default value and clears bit 0x1, so buildPartial0 leaves the built
        // message's id empty.
        subscriptionId_ = getDefaultInstance().getSubscriptionId();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      /**
       * <code>string subscriptionId = 1;</code>
       * @param value The bytes for subscriptionId to set.
       * @return This builder for chaining.
       */
      public Builder setSubscriptionIdBytes(
          ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Bytes that are not valid UTF-8 are rejected before anything is stored, which keeps the
        // String getter able to decode the cached value.
        checkByteStringIsUtf8(value);
        subscriptionId_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared immutable empty list and is copied only when first changed.
       */
      private List<BasicAlarmEventProto.BasicAlarmEventPB> alarmEvents_ =
        Collections.emptyList();
      /**
       * Copy-on-write: the first change copies the current list into a new ArrayList and sets bit
       * 0x2, so a borrowed 3-element list becomes a private 3-element copy before anything is
       * added or removed.
       */
      private void ensureAlarmEventsIsMutable() {
        if (!((bitField0_ & 0x00000002) != 0)) {
          alarmEvents_ = new ArrayList<BasicAlarmEventProto.BasicAlarmEventPB>(alarmEvents_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Null until getAlarmEventsFieldBuilder creates it; from then on it holds the events and
       * alarmEvents_ is null.
       */
      private RepeatedFieldBuilderV3<
          BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> alarmEventsBuilder_;

      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public List<BasicAlarmEventProto.BasicAlarmEventPB> getAlarmEventsList() {
        if (alarmEventsBuilder_ == null) {
          // An unmodifiable view keeps callers from changing the list without going through the
          // copy-on-write and notification steps.
          return Collections.unmodifiableList(alarmEvents_);
        } else {
          return alarmEventsBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public int getAlarmEventsCount() {
        if (alarmEventsBuilder_ == null) {
          return alarmEvents_.size();
        } else {
          return alarmEventsBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index) {
        if (alarmEventsBuilder_ == null) {
          return alarmEvents_.get(index);
        } else {
          return alarmEventsBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder setAlarmEvents(
          int index, BasicAlarmEventProto.BasicAlarmEventPB value) {
        if (alarmEventsBuilder_ == null) {
          // This null check applies only on the plain-list path; in field-builder mode the value
          // is passed on as given.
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
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder setAlarmEvents(
          int index, BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
        if (alarmEventsBuilder_ == null) {
          ensureAlarmEventsIsMutable();
          // build takes a snapshot of the nested builder now, so later changes to builderForValue
          // do not reach the list.
          alarmEvents_.set(index, builderForValue.build());
          onChanged();
        } else {
          alarmEventsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder addAlarmEvents(BasicAlarmEventProto.BasicAlarmEventPB value) {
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
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder addAlarmEvents(
          int index, BasicAlarmEventProto.BasicAlarmEventPB value) {
        if (alarmEventsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAlarmEventsIsMutable();
          // Inserts at index and shifts later elements right, so index can range from 0 to the
          // current count.
          alarmEvents_.add(index, value);
          onChanged();
        } else {
          alarmEventsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder addAlarmEvents(
          BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
        if (alarmEventsBuilder_ == null) {
          ensureAlarmEventsIsMutable();
          alarmEvents_.add(builderForValue.build());
          onChanged();
        } else {
          alarmEventsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder addAlarmEvents(
          int index, BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
        if (alarmEventsBuilder_ == null) {
          ensureAlarmEventsIsMutable();
          alarmEvents_.add(index, builderForValue.build());
          onChanged();
        } else {
          alarmEventsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder addAllAlarmEvents(
          Iterable<? extends BasicAlarmEventProto.BasicAlarmEventPB> values) {
        if (alarmEventsBuilder_ == null) {
          // Takes a private copy first, then appends the values in iteration order.
          ensureAlarmEventsIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, alarmEvents_);
          onChanged();
        } else {
          alarmEventsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder clearAlarmEvents() {
        if (alarmEventsBuilder_ == null) {
          // Goes back to the shared empty list and drops ownership, so the next add copies again.
          alarmEvents_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          alarmEventsBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public Builder removeAlarmEvents(int index) {
        if (alarmEventsBuilder_ == null) {
          ensureAlarmEventsIsMutable();
          // Removes the element at index and shifts later ones left; the index must be in range.
          alarmEvents_.remove(index);
          onChanged();
        } else {
          alarmEventsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public BasicAlarmEventProto.BasicAlarmEventPB.Builder getAlarmEventsBuilder(
          int index) {
        // Switches the builder to field-builder mode for good; edits made through the returned
        // nested builder appear in the list and in later builds.
        return getAlarmEventsFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
          int index) {
        if (alarmEventsBuilder_ == null) {
          return alarmEvents_.get(index);  } else {
          return alarmEventsBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> 
           getAlarmEventsOrBuilderList() {
        if (alarmEventsBuilder_ != null) {
          return alarmEventsBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(alarmEvents_);
        }
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public BasicAlarmEventProto.BasicAlarmEventPB.Builder addAlarmEventsBuilder() {
        // Appends a default event and returns its builder, so the new element can be filled in
        // place.
        return getAlarmEventsFieldBuilder().addBuilder(
            BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public BasicAlarmEventProto.BasicAlarmEventPB.Builder addAlarmEventsBuilder(
          int index) {
        return getAlarmEventsFieldBuilder().addBuilder(
            index, BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
       */
      public List<BasicAlarmEventProto.BasicAlarmEventPB.Builder> 
           getAlarmEventsBuilderList() {
        return getAlarmEventsFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> 
          getAlarmEventsFieldBuilder() {
        if (alarmEventsBuilder_ == null) {
          // The field builder takes over the current list, together with the ownership flag, the
          // parent used for change notification and the clean state.
          alarmEventsBuilder_ = new RepeatedFieldBuilderV3<
              BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>(
                  alarmEvents_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          // Clearing the plain field keeps a single owner for the events; every list method checks
          // alarmEventsBuilder_ first.
          alarmEvents_ = null;
        }
        return alarmEventsBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.AlarmSubscriptionUpdatePB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.AlarmSubscriptionUpdatePB)
    private static final AlarmSubscriptionUpdatePB DEFAULT_INSTANCE;
    static {
      // Built once when the class loads, this empty instance backs getDefaultInstance, newBuilder
      // and the merge shortcut.
      DEFAULT_INSTANCE = new AlarmSubscriptionUpdatePB();
    }

    public static AlarmSubscriptionUpdatePB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses by merging the input into a new Builder; each failure path attaches whatever had been
     * read so far through buildPartial, so callers can inspect the partial message.
     */
    private static final Parser<AlarmSubscriptionUpdatePB>
        PARSER = new AbstractParser<AlarmSubscriptionUpdatePB>() {
      @Override
      public AlarmSubscriptionUpdatePB parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Any other IOException from the input is wrapped, so this method only ever throws
          // InvalidProtocolBufferException.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the initialization check, which is harmless here because the message
        // has no required fields.
        return builder.buildPartial();
      }
    };

    public static Parser<AlarmSubscriptionUpdatePB> parser() {
      return PARSER;
    }

    @Override
    public Parser<AlarmSubscriptionUpdatePB> getParserForType() {
      return PARSER;
    }

    @Override
    public AlarmSubscriptionUpdatePB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Both of these are set in the static block below and shared by the message and the Builder.
   */
  private static final Descriptors.Descriptor
    internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_AlarmSubscriptionUpdatePB_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // A serialized file descriptor, split into string pieces for the compiler and passed whole to
    // the descriptor builder below.
    String[] descriptorData = {
        "\n/common/protobuf/alarm_subscription_up" +
        "date.proto\022\017common.protobuf\032\'common/pro" +
        "tobuf/basic_alarm_event.proto\"l\n\031AlarmSu" +
        "bscriptionUpdatePB\022\026\n\016subscriptionId\030\001 \001" +
        "(\t\0227\n\013alarmEvents\030\002 \003(\0132\".common.protob" +
        "uf.BasicAlarmEventPBBW\n7com.inductivea" +
        "utomation.ignition.common.protocolbuffe" +
        "rsB\034AlarmSubscriptionUpdateProtob\006proto3"
    };
    // Built with BasicAlarmEventProto's file descriptor as its one dependency, so the event
    // message type resolves; calling that getter also makes sure that class is initialized first.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          BasicAlarmEventProto.getDescriptor(),
        });
    // The file declares a single message type, so index 0 is AlarmSubscriptionUpdatePB.
    internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The camel-case names are used to find the matching getX and setX methods by reflection, in
    // field-number order.
    internal_static_common_protobuf_AlarmSubscriptionUpdatePB_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_AlarmSubscriptionUpdatePB_descriptor,
        new String[] { "SubscriptionId", "AlarmEvents", });
    BasicAlarmEventProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
