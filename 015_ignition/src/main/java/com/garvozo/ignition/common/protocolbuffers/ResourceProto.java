/*
 * Defines the ResourcePB message, whose single oneof holds either an EffectiveResourcePB as field
 * 1 or an ImmutableResourcePB as field 2, together with its immutable form, a mutable Builder,
 * wire encoding and parsing. Both the message and the Builder keep the choice in an int case (0
 * for none, 1 or 2) and the chosen value in one Object slot, so setting one member discards the
 * other. Parsing goes from PARSER into a fresh Builder's mergeFrom(CodedInputStream) and ends in
 * buildPartial, which copies the case and value, or the nested field builder's result, into a new
 * message. The outer class's static block builds the file descriptor, the message descriptor and
 * the accessor table that getDescriptor and reflective access read, after first resolving the two
 * dependency descriptors.
 */
package com.garvozo.ignition.common.protocolbuffers;

/**
 * Outer holder class that cannot be instantiated; it owns the file descriptor, the message
 * descriptor and the accessor table that the nested message and its Builder read.
 */
public final class ResourceProto {
  private ResourceProto() {}
  /**
   * No extensions are declared alongside this message, so there is nothing to register and the
   * body is empty.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The full registry is a subtype of the lite one, so this overload only forwards through the
   * cast, and callers holding either registry type reach the same code.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view that both the immutable message and its Builder implement, so code that only
   * reads can accept either one.
   */
  public interface ResourcePBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.ResourcePB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     * @return Whether the effectiveResource field is set.
     */
    public boolean hasEffectiveResource();
    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     * @return The effectiveResource.
     */
    public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getEffectiveResource();
    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     */
    public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder getEffectiveResourceOrBuilder();

    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     * @return Whether the immutableResource field is set.
     */
    public boolean hasImmutableResource();
    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     * @return The immutableResource.
     */
    public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource();
    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     */
    public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder();

    /**
     * Reports which oneof member is set; each has method amounts to a comparison against this
     * case.
     */
    public com.garvozo.ignition.common.protocolbuffers.ResourceProto.ResourcePB.TheResourceCase getTheResourceCase();
  }
  /**
   * <pre>
   * === Resource Proto ===
   * Wrapper message holding either an EffectiveResource or an
   * ImmutableResource.
   * see EffectiveResourceProto _AND_ see ImmutableResourceProto
   * </pre>
   *
   * Protobuf type {@code common.protobuf.ResourcePB}
   */
  public static final class ResourcePB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.ResourcePB)
      ResourcePBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use ResourcePB.newBuilder() to construct.
    private ResourcePB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The oneof values are not set by this constructor; Builder.buildPartialOneofs writes the
      // case and value into the new instance right after it returns.
      super(builder);
    }
    /**
     * The no-argument form gives an empty message with case 0 and a null slot; it backs
     * DEFAULT_INSTANCE and newInstance.
     */
    private ResourcePB() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the library create a blank instance reflectively; the parameter only marks the call
      // as internal to the library.
      return new ResourcePB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // The descriptor lives in the outer class and is filled in by its static block, so using
      // this class first triggers that block.
      return com.garvozo.ignition.common.protocolbuffers.ResourceProto.internal_static_common_protobuf_ResourcePB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the table to this class and its Builder by method
      // name on first use, so the stems listed in the outer static block must keep matching the
      // accessor names here.
      return com.garvozo.ignition.common.protocolbuffers.ResourceProto.internal_static_common_protobuf_ResourcePB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ResourcePB.class, Builder.class);
    }

    /**
     * Which oneof member is set: 0 for none, 1 for the effective resource, 2 for the immutable
     * resource; the value equals the field number of the set member.
     */
    private int theResourceCase_ = 0;
    /**
     * Holds the set member's message, read with the type that theResourceCase_ selects; it stays
     * null while the case is 0.
     */
    private Object theResource_;
    /**
     * Maps the oneof case to its field number, with 0 meaning that neither member is set.
     */
    public enum TheResourceCase
        implements com.google.protobuf.Internal.EnumLite,
        InternalOneOfEnum {
      EFFECTIVERESOURCE(1),
      IMMUTABLERESOURCE(2),
      THERESOURCE_NOT_SET(0);
      private final int value;
      private TheResourceCase(int value) {
        this.value = value;
      }
      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static TheResourceCase valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Unknown numbers give null rather than an exception; for example forNumber(3) returns null,
       * so a switch on the result would throw for such a value.
       */
      public static TheResourceCase forNumber(int value) {
        switch (value) {
          case 1: return EFFECTIVERESOURCE;
          case 2: return IMMUTABLERESOURCE;
          case 0: return THERESOURCE_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    /**
     * Every path shown stores only 0, 1 or 2 in theResourceCase_, so this lookup finds a constant
     * for each value it can meet.
     */
    public TheResourceCase
    getTheResourceCase() {
      return TheResourceCase.forNumber(
          theResourceCase_);
    }

    /**
     * Matches the field number written by writeTo and the tag 10 matched when parsing.
     */
    public static final int EFFECTIVERESOURCE_FIELD_NUMBER = 1;
    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     * @return Whether the effectiveResource field is set.
     */
    @Override
    public boolean hasEffectiveResource() {
      // Presence comes from the oneof case alone, not from whether the slot is non-null.
      return theResourceCase_ == 1;
    }
    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     * @return The effectiveResource.
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getEffectiveResource() {
      // When the other member or nothing is set, the shared default instance comes back instead of
      // null, so only hasEffectiveResource tells an empty value apart from an absent one.
      if (theResourceCase_ == 1) {
         return (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_;
      }
      return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
    }
    /**
     * <pre>
     *EffectiveResourceProto.EffectiveResourcePB
     * </pre>
     *
     * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder getEffectiveResourceOrBuilder() {
      // A built message also serves as its own OrBuilder view, so the same cast object answers
      // this call.
      if (theResourceCase_ == 1) {
         return (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_;
      }
      return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
    }

    public static final int IMMUTABLERESOURCE_FIELD_NUMBER = 2;
    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     * @return Whether the immutableResource field is set.
     */
    @Override
    public boolean hasImmutableResource() {
      // Presence of field 2 likewise follows only from the case value.
      return theResourceCase_ == 2;
    }
    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     * @return The immutableResource.
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource() {
      // Mirrors getEffectiveResource for case 2, again falling back to the default instance rather
      // than null.
      if (theResourceCase_ == 2) {
         return (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_;
      }
      return com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
    }
    /**
     * <pre>
     *ImmutableResourceProto.ImmutableResourcePB
     * </pre>
     *
     * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
     */
    @Override
    public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder() {
      if (theResourceCase_ == 2) {
         return (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_;
      }
      return com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      // With no required fields to check, the first call always settles on 1, and later calls
      // return straight from the cache.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // At most one branch can run because the case holds a single value; the member is written
      // with its field number, a length prefix and then its bytes.
      if (theResourceCase_ == 1) {
        output.writeMessage(1, (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_);
      }
      if (theResourceCase_ == 2) {
        output.writeMessage(2, (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_);
      }
      // Unknown fields kept from parsing are written after the known member, so they survive a
      // parse followed by reserialization.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first computation; the message does not change afterwards, so
      // the cached size stays valid.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (theResourceCase_ == 1) {
        // computeMessageSize counts the tag, the length varint and the body: an effective resource
        // whose body is 10 bytes adds 1 + 1 + 10 = 12.
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_);
      }
      if (theResourceCase_ == 2) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_);
      }
      // Unknown fields count toward the size because writeTo emits them too; leaving them out
      // would make the size disagree with the bytes written.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // The same instance is always equal to itself, which skips the field comparison.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof ResourcePB)) {
        // Non-ResourcePB arguments are left to the base class comparison.
        return super.equals(obj);
      }
      ResourcePB other = (ResourcePB) obj;

      // Messages with different cases are unequal, which also lets the switch below compare only
      // the single member this message has set.
      if (!getTheResourceCase().equals(other.getTheResourceCase())) return false;
      // For case 0 there is no member value to compare, so only the unknown fields decide
      // equality.
      switch (theResourceCase_) {
        case 1:
          if (!getEffectiveResource()
              .equals(other.getEffectiveResource())) return false;
          break;
        case 2:
          if (!getImmutableResource()
              .equals(other.getImmutableResource())) return false;
          break;
        case 0:
        default:
      }
      // Two messages with the same member but different unknown fields are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A zero cache means not yet computed, so a hash that really comes out as 0 is simply
      // recomputed on each call with the same result.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // The seed, the descriptor, the set field's number and value, and the unknown fields are
      // each mixed in with their own multiplier, so messages that equals treats as equal give
      // equal hashes.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      switch (theResourceCase_) {
        case 1:
          hash = (37 * hash) + EFFECTIVERESOURCE_FIELD_NUMBER;
          hash = (53 * hash) + getEffectiveResource().hashCode();
          break;
        case 2:
          hash = (37 * hash) + IMMUTABLERESOURCE_FIELD_NUMBER;
          hash = (53 * hash) + getImmutableResource().hashCode();
          break;
        case 0:
        default:
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom form goes through PARSER; the ByteBuffer, ByteString and byte array forms
     * throw InvalidProtocolBufferException on malformed data.
     */
    public static ResourcePB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ResourcePB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ResourcePB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ResourcePB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ResourcePB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ResourcePB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream forms go through parseWithIOException so that a failure of the stream itself reaches
     * the caller as an IOException.
     */
    public static ResourcePB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ResourcePB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited form first reads a varint length and then exactly that many bytes, so several
     * messages can be stored back to back in one stream.
     */
    public static ResourcePB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ResourcePB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * A CodedInputStream caller keeps control of the stream's position and limits; parsing stops
     * at the end of its input or at an end-group tag.
     */
    public static ResourcePB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ResourcePB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // The default instance's toBuilder takes the short path below, giving an empty builder with
      // no merge step.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ResourcePB prototype) {
      // Starts empty and merges the prototype, which copies its oneof case, its member value and
      // its unknown fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped for it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder created with a parent reports its changes to that parent, which is how this
      // message can be edited inside an enclosing builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * === Resource Proto ===
     * Wrapper message holding either an EffectiveResource or an
     * ImmutableResource.
     * see EffectiveResourceProto _AND_ see ImmutableResourceProto
     * </pre>
     *
     * Protobuf type {@code common.protobuf.ResourcePB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.ResourcePB)
        ResourcePBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Same descriptor as the message class, so reflection sees one type for both.
        return com.garvozo.ignition.common.protocolbuffers.ResourceProto.internal_static_common_protobuf_ResourcePB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.garvozo.ignition.common.protocolbuffers.ResourceProto.internal_static_common_protobuf_ResourcePB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ResourcePB.class, Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.ResourceProto.ResourcePB.newBuilder()
      private Builder() {

      }

      /**
       * Called from newBuilderForType(BuilderParent) when this builder is nested in another.
       */
      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      @Override
      public Builder clear() {
        // The base clear resets the state it owns, including unknown fields, before the oneof
        // state here is reset.
        super.clear();
        bitField0_ = 0;
        // Nested field builders are emptied rather than dropped, and the case and slot then return
        // to nothing set.
        if (effectiveResourceBuilder_ != null) {
          effectiveResourceBuilder_.clear();
        }
        if (immutableResourceBuilder_ != null) {
          immutableResourceBuilder_.clear();
        }
        theResourceCase_ = 0;
        theResource_ = null;
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.garvozo.ignition.common.protocolbuffers.ResourceProto.internal_static_common_protobuf_ResourcePB_descriptor;
      }

      @Override
      public ResourcePB getDefaultInstanceForType() {
        return ResourcePB.getDefaultInstance();
      }

      @Override
      public ResourcePB build() {
        // isInitialized is always true for this message, so this check never throws; build and
        // buildPartial give the same result here.
        ResourcePB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ResourcePB buildPartial() {
        // The new message receives the builder's base state in its constructor; the oneof case and
        // value are copied in the next steps.
        ResourcePB result = new ResourcePB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        // Runs on every build, so the result always carries this builder's current oneof case,
        // including case 0.
        buildPartialOneofs(result);
        onBuilt();
        return result;
      }

      private void buildPartial0(ResourcePB result) {
        int from_bitField0_ = bitField0_;
      }

      private void buildPartialOneofs(ResourcePB result) {
        // The raw slot is copied first; when a nested field builder holds the current member, that
        // builder's build output replaces it in the result.
        result.theResourceCase_ = theResourceCase_;
        result.theResource_ = this.theResource_;
        if (theResourceCase_ == 1 &&
            effectiveResourceBuilder_ != null) {
          result.theResource_ = effectiveResourceBuilder_.build();
        }
        if (theResourceCase_ == 2 &&
            immutableResourceBuilder_ != null) {
          result.theResource_ = immutableResourceBuilder_.build();
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      /**
       * These reflective mutators defer to the base class, which finds the field through the
       * accessor table set up in the outer static block.
       */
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
        // Messages of this same type take the typed merge below; any other message goes through
        // the base class's reflective merge.
        if (other instanceof ResourcePB) {
          return mergeFrom((ResourcePB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ResourcePB other) {
        // Merging the shared default instance would change nothing, so it returns early and skips
        // onChanged.
        if (other == ResourcePB.getDefaultInstance()) return this;
        // Only the member that the other message has set is merged; if the other has none, this
        // builder keeps its own member unchanged.
        switch (other.getTheResourceCase()) {
          case EFFECTIVERESOURCE: {
            mergeEffectiveResource(other.getEffectiveResource());
            break;
          }
          case IMMUTABLERESOURCE: {
            mergeImmutableResource(other.getImmutableResource());
            break;
          }
          case THERESOURCE_NOT_SET: {
            break;
          }
        }
        // Unknown fields from the other message are added to this builder's own.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields exist, so a builder is always ready to build.
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // Each tag is the field number shifted left by 3, plus the wire type: 10 = 1<<3 | 2
            // and 18 = 2<<3 | 2, both length-delimited.
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at end of input, which ends the loop.
              case 0:
                done = true;
                break;
              case 10: {
                // Reads into the nested field builder, so a second occurrence of field 1 merges
                // into the first instead of replacing it.
                input.readMessage(
                    getEffectiveResourceFieldBuilder().getBuilder(),
                    extensionRegistry);
                // The case is recorded after a successful read; a field 2 that appears later in
                // the input switches it to 2.
                theResourceCase_ = 1;
                break;
              } // case 10
              case 18: {
                input.readMessage(
                    getImmutableResourceFieldBuilder().getBuilder(),
                    extensionRegistry);
                theResourceCase_ = 2;
                break;
              } // case 18
              default: {
                // Unmatched tags are stored as unknown fields; a false result means an end-group
                // tag, which closes this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // unwrapIOException hands back the underlying IOException when the parse error wrapped
          // one, so stream failures reach callers as such.
          throw e.unwrapIOException();
        } finally {
          // Runs on both success and failure, so a parent builder learns of any fields already
          // merged before an error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * The Builder's own copy of the oneof state, encoded the same way as in the message.
       */
      private int theResourceCase_ = 0;
      private Object theResource_;
      public TheResourceCase
          getTheResourceCase() {
        return TheResourceCase.forNumber(
            theResourceCase_);
      }

      /**
       * Drops the member value and resets the case, but leaves any nested field builders
       * allocated.
       */
      public Builder clearTheResource() {
        theResourceCase_ = 0;
        theResource_ = null;
        onChanged();
        return this;
      }

      private int bitField0_;

      /**
       * Created on demand by getEffectiveResourceFieldBuilder; once it exists, it rather than
       * theResource_ holds the case-1 value.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder> effectiveResourceBuilder_;
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       * @return Whether the effectiveResource field is set.
       */
      @Override
      public boolean hasEffectiveResource() {
        return theResourceCase_ == 1;
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       * @return The effectiveResource.
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getEffectiveResource() {
        // Two storage modes are possible, a plain message in theResource_ or a nested builder; in
        // either mode a case other than 1 gives the default instance.
        if (effectiveResourceBuilder_ == null) {
          if (theResourceCase_ == 1) {
            return (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_;
          }
          return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
        } else {
          if (theResourceCase_ == 1) {
            return effectiveResourceBuilder_.getMessage();
          }
          return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
        }
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      public Builder setEffectiveResource(com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB value) {
        // In plain mode a null value is rejected here, before the slot or case changes.
        if (effectiveResourceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theResource_ = value;
          onChanged();
        } else {
          effectiveResourceBuilder_.setMessage(value);
        }
        // The case is set after the value is stored, and this replaces any immutable resource that
        // was set.
        theResourceCase_ = 1;
        return this;
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      public Builder setEffectiveResource(
          com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder builderForValue) {
        if (effectiveResourceBuilder_ == null) {
          // The passed builder is built at call time, so later edits to that builder do not reach
          // this one.
          theResource_ = builderForValue.build();
          onChanged();
        } else {
          effectiveResourceBuilder_.setMessage(builderForValue.build());
        }
        theResourceCase_ = 1;
        return this;
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      public Builder mergeEffectiveResource(com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB value) {
        if (effectiveResourceBuilder_ == null) {
          // A field-wise merge happens only when an effective resource is already set and is not
          // the shared default; otherwise the value replaces the slot, so merging while case 2 is
          // set discards the immutable resource.
          if (theResourceCase_ == 1 &&
              theResource_ != com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance()) {
            // buildPartial skips the initialized check, which has no effect on the result for a
            // message without required fields.
            theResource_ = com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.newBuilder((com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_)
                .mergeFrom(value).buildPartial();
          } else {
            theResource_ = value;
          }
          onChanged();
        } else {
          // With a nested builder, merging keeps the existing fields only when case 1 was already
          // active; otherwise the incoming value becomes the whole member.
          if (theResourceCase_ == 1) {
            effectiveResourceBuilder_.mergeFrom(value);
          } else {
            effectiveResourceBuilder_.setMessage(value);
          }
        }
        theResourceCase_ = 1;
        return this;
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      public Builder clearEffectiveResource() {
        // Does nothing when the other member is set, so it never clears an immutable resource.
        if (effectiveResourceBuilder_ == null) {
          if (theResourceCase_ == 1) {
            theResourceCase_ = 0;
            theResource_ = null;
            onChanged();
          }
        } else {
          if (theResourceCase_ == 1) {
            theResourceCase_ = 0;
            theResource_ = null;
          }
          // The nested builder is emptied whether or not case 1 was active.
          effectiveResourceBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder getEffectiveResourceBuilder() {
        // Calling this switches the oneof to case 1 even when an immutable resource was set,
        // because the field builder getter sets the case and calls onChanged.
        return getEffectiveResourceFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder getEffectiveResourceOrBuilder() {
        // With a nested builder the view is live, so it reflects edits made through
        // getEffectiveResourceBuilder.
        if ((theResourceCase_ == 1) && (effectiveResourceBuilder_ != null)) {
          return effectiveResourceBuilder_.getMessageOrBuilder();
        } else {
          if (theResourceCase_ == 1) {
            return (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_;
          }
          return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
        }
      }
      /**
       * <pre>
       *EffectiveResourceProto.EffectiveResourcePB
       * </pre>
       *
       * <code>.common.protobuf.EffectiveResourcePB effectiveResource = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder> 
          getEffectiveResourceFieldBuilder() {
        // On first call, the current value moves into a new nested builder; if the other member
        // was set, the default instance is used instead so that value is not read as an effective
        // resource.
        if (effectiveResourceBuilder_ == null) {
          if (!(theResourceCase_ == 1)) {
            theResource_ = com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
          }
          effectiveResourceBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder>(
                  (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) theResource_,
                  getParentForChildren(),
                  isClean());
          // The slot is nulled so that the nested builder is the only holder of the value.
          theResource_ = null;
        }
        // Every call sets case 1 and calls onChanged, even when the nested builder already
        // existed.
        theResourceCase_ = 1;
        onChanged();
        return effectiveResourceBuilder_;
      }

      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder> immutableResourceBuilder_;
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       * @return Whether the immutableResource field is set.
       */
      @Override
      public boolean hasImmutableResource() {
        // As with field 1, only the case value decides presence.
        return theResourceCase_ == 2;
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       * @return The immutableResource.
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource() {
        // Same two storage modes as the effective resource getter, here keyed to case 2.
        if (immutableResourceBuilder_ == null) {
          if (theResourceCase_ == 2) {
            return (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_;
          }
          return com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
        } else {
          if (theResourceCase_ == 2) {
            return immutableResourceBuilder_.getMessage();
          }
          return com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
        }
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      public Builder setImmutableResource(com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB value) {
        // Null is rejected in plain mode; in builder mode the value goes to the nested builder.
        if (immutableResourceBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theResource_ = value;
          onChanged();
        } else {
          immutableResourceBuilder_.setMessage(value);
        }
        // Setting case 2 replaces any effective resource that was set.
        theResourceCase_ = 2;
        return this;
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      public Builder setImmutableResource(
          com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder builderForValue) {
        if (immutableResourceBuilder_ == null) {
          // The passed builder is snapshotted now; later edits to it are not seen here.
          theResource_ = builderForValue.build();
          onChanged();
        } else {
          immutableResourceBuilder_.setMessage(builderForValue.build());
        }
        theResourceCase_ = 2;
        return this;
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      public Builder mergeImmutableResource(com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB value) {
        if (immutableResourceBuilder_ == null) {
          // Merges field-wise only when a non-default immutable resource is already set; otherwise
          // the value takes the slot and any effective resource is dropped.
          if (theResourceCase_ == 2 &&
              theResource_ != com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance()) {
            theResource_ = com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.newBuilder((com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_)
                .mergeFrom(value).buildPartial();
          } else {
            theResource_ = value;
          }
          onChanged();
        } else {
          if (theResourceCase_ == 2) {
            immutableResourceBuilder_.mergeFrom(value);
          } else {
            immutableResourceBuilder_.setMessage(value);
          }
        }
        theResourceCase_ = 2;
        return this;
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      public Builder clearImmutableResource() {
        // Leaves an effective resource untouched; only case 2 is cleared.
        if (immutableResourceBuilder_ == null) {
          if (theResourceCase_ == 2) {
            theResourceCase_ = 0;
            theResource_ = null;
            onChanged();
          }
        } else {
          if (theResourceCase_ == 2) {
            theResourceCase_ = 0;
            theResource_ = null;
          }
          immutableResourceBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder getImmutableResourceBuilder() {
        // Switches the oneof to case 2 as a side effect, even if the caller only wanted to look.
        return getImmutableResourceFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder() {
        // A live view through the nested builder when it exists and case 2 is active, otherwise
        // the stored message or the default instance.
        if ((theResourceCase_ == 2) && (immutableResourceBuilder_ != null)) {
          return immutableResourceBuilder_.getMessageOrBuilder();
        } else {
          if (theResourceCase_ == 2) {
            return (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_;
          }
          return com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
        }
      }
      /**
       * <pre>
       *ImmutableResourceProto.ImmutableResourcePB
       * </pre>
       *
       * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder> 
          getImmutableResourceFieldBuilder() {
        // First call moves the current case-2 value into a new nested builder, using the default
        // instance when the other member was set.
        if (immutableResourceBuilder_ == null) {
          if (!(theResourceCase_ == 2)) {
            theResource_ = com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance();
          }
          immutableResourceBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder>(
                  (com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB) theResource_,
                  getParentForChildren(),
                  isClean());
          // After this the nested builder alone holds the value.
          theResource_ = null;
        }
        // Marks case 2 and notifies listeners on every call.
        theResourceCase_ = 2;
        onChanged();
        return immutableResourceBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Kept final so that subclasses cannot alter how unknown fields are stored.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.ResourcePB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.ResourcePB)
    private static final ResourcePB DEFAULT_INSTANCE;
    static {
      // One empty message shared by every getDefaultInstance caller; builders and merges compare
      // against it by identity to skip needless work.
      DEFAULT_INSTANCE = new ResourcePB();
    }

    public static ResourcePB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<ResourcePB>
        PARSER = new com.google.protobuf.AbstractParser<ResourcePB>() {
      @Override
      public ResourcePB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Parsing fills a fresh builder and ends with buildPartial, so no initialized check is
        // made on the result.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // On malformed input the fields read so far are attached to the exception, so callers
          // can inspect the partial message.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // An uninitialized-message error is turned into InvalidProtocolBufferException, again
          // carrying the partial result.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Other I/O failures are wrapped the same way, so this method only ever throws
          // InvalidProtocolBufferException.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Exposes the same parser instance that every parseFrom method uses.
     */
    public static com.google.protobuf.Parser<ResourcePB> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<ResourcePB> getParserForType() {
      return PARSER;
    }

    @Override
    public ResourcePB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Set once in the static block below and shared by the message and its Builder.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_ResourcePB_descriptor;
  private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_ResourcePB_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema for this message, split into string pieces; internalBuildGeneratedFileFrom
    // parses it against the two dependency descriptors.
    String[] descriptorData = {
      "\n\036common/protobuf/resource.proto\022\017common." +
      "protobuf\032(common/protobuf/effective_reso" +
      "urce.proto\032(common/protobuf/immutable_re" +
      "source.proto\"\241\001\n\nResourcePB\022A\n\021effectiv" +
      "eResource\030\001 \001(\0132$.common.protobuf.Effec" +
      "tiveResourcePBH\000\022A\n\021immutableResource\030\002 " +
      "\001(\0132$.common.protobuf.ImmutableResourcePB" +
      "H\000B\r\n\013theResourceBH\n7com.inductiveautomat" +
      "ion.ignition.common.protocolbuffersB\rReso" +
      "urceProtob\006proto3"
    };
    // The dependency descriptors are obtained first, and obtaining them initializes their outer
    // classes before this descriptor is built.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.getDescriptor(),
        });
    // Takes the first message type declared in the schema, which is the one that ResourcePB and
    // its Builder describe.
    internal_static_common_protobuf_ResourcePB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are the stems that the accessor table joins with prefixes such as get, set, has
    // and clear to find methods on ResourcePB and Builder; the third one names the oneof.
    internal_static_common_protobuf_ResourcePB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_ResourcePB_descriptor,
        new String[] { "EffectiveResource", "ImmutableResource", "TheResource", });
    // Return values are discarded; each call only ensures that the dependency's outer class has
    // been initialized.
    com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
