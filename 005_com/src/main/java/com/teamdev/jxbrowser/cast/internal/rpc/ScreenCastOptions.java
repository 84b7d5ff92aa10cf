/*
 * Holds two capture settings, a screen ID (field 1, int32) and an audio flag (field 2, bool), as
 * an immutable protobuf message that also implements the public ScreenCastOptions interface, so
 * one object serves both sides. Values come in either through Builder setters or through PARSER,
 * which runs Builder.mergeFrom on a CodedInputStream. Either way, buildPartial copies only the
 * fields whose builder presence bits are set into a new message. Serialization skips fields equal
 * to their defaults (0 and false), so the default instance writes only its unknown fields. The
 * serialized size and hash are computed once and then memoized, and cast() turns a public
 * ScreenCastOptions back into this class.
 */
package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf message holding the screen cast options.
 */
public final class ScreenCastOptions extends
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage implements ScreenCastOptionsOrBuilder, com.teamdev.jxbrowser.cast.ScreenCastOptions{
  private static final long serialVersionUID = 0L;
  // Use ScreenCastOptions.newBuilder() to construct.
  private ScreenCastOptions(com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // No field values are copied here; buildPartial0 assigns them after construction, so any field
    // whose builder bit is unset keeps the Java defaults 0 and false.
    super(builder);
  }
  /**
   * Used only by the static initializer to create DEFAULT_INSTANCE, whose fields are therefore 0
   * and false.
   */
  private ScreenCastOptions() {
  }

  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.cast.internal.rpc.ScreenProto.internal_static_rpc_ScreenCastOptions_descriptor;
  }

  /**
   * Binds the descriptor's fields to accessor methods on both the message and its Builder, so
   * reflective protobuf APIs can read and set screen_id and with_audio.
   */
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return com.teamdev.jxbrowser.cast.internal.rpc.ScreenProto.internal_static_rpc_ScreenCastOptions_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.class, com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.Builder.class);
  }

  public static final int SCREEN_ID_FIELD_NUMBER = 1;
  /**
   * Stays 0 unless a builder copied a set value in; 0 is never written to the wire, so a reader
   * cannot tell an explicit 0 from an absent field.
   */
  private int screenId_;
  /**
   * <pre>
   * The ID of the screen that will be captured.
   * </pre>
   *
   * <code>int32 screen_id = 1;</code>
   * @return The screenId.
   */
  @java.lang.Override
  public int getScreenId() {
    return screenId_;
  }

  public static final int WITH_AUDIO_FIELD_NUMBER = 2;
  private boolean withAudio_;
  /**
   * <pre>
   * Defines whether the audio should be captured along with the screen frames or not.
   * </pre>
   *
   * <code>bool with_audio = 2;</code>
   * @return The withAudio.
   */
  @java.lang.Override
  public boolean getWithAudio() {
    return withAudio_;
  }

  /**
   * Tri-state cache: -1 means not yet checked, 1 true, 0 false. With no required fields the check
   * below always ends at 1.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Default values are omitted: with screenId_ 0 and withAudio_ false, only the unknown fields
    // are written and the output may be empty.
    if (screenId_ != 0) {
      output.writeInt32(1, screenId_);
    }
    if (withAudio_) {
      output.writeBool(2, withAudio_);
    }
    // Unknown fields kept from parsing are written back after the known fields, so data from a
    // newer schema survives a round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed; the cached value stays valid because a built message
    // never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // These conditions must match writeTo exactly, or the reported size disagrees with the bytes
    // written. Example: screenId_ 5 costs 2 bytes (tag 8 plus one varint byte), withAudio_ true
    // costs 2 (tag 16 plus one byte), total 4; a negative screenId_ costs 11, since its varint
    // takes 10 bytes.
    if (screenId_ != 0) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
        .computeInt32Size(1, screenId_);
    }
    if (withAudio_) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
        .computeBoolSize(2, withAudio_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type fall back to the superclass comparison instead of returning false
    // here.
    if (!(obj instanceof com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions)) {
      return super.equals(obj);
    }
    com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions other = (com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions) obj;

    if (getScreenId()
        != other.getScreenId()) return false;
    if (getWithAudio()
        != other.getWithAudio()) return false;
    // Unknown fields take part in equality, so two messages that differ only in unparsed data are
    // not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not yet computed; a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor and the field numbers keeps equal values in different message types
    // or fields from hashing alike.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SCREEN_ID_FIELD_NUMBER;
    hash = (53 * hash) + getScreenId();
    hash = (37 * hash) + WITH_AUDIO_FIELD_NUMBER;
    hash = (53 * hash) + com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.hashBoolean(
        getWithAudio());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; byte-based inputs report malformed data as
   * InvalidProtocolBufferException, while stream inputs may throw a plain IOException.
   */
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      java.nio.ByteBuffer data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      java.nio.ByteBuffer data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(byte[] data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      byte[] data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then parses exactly that many bytes, so several
   * messages can be read one after another from one stream.
   */
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseDelimitedFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance returns a fresh empty Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Copying from the default instance is skipped because it holds nothing to merge; any other
    // instance has its non-default fields merged into the new builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified through onChanged when this builder is nested inside another
    // message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Builder for {@link ScreenCastOptions}.
   */
  public static final class Builder extends
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptionsOrBuilder {
    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.teamdev.jxbrowser.cast.internal.rpc.ScreenProto.internal_static_rpc_ScreenCastOptions_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return com.teamdev.jxbrowser.cast.internal.rpc.ScreenProto.internal_static_rpc_ScreenCastOptions_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.class, com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.Builder.class);
    }

    // Construct using com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      super.clear();
      // Clearing the presence bits matters as much as resetting the values, since buildPartial0
      // copies only fields whose bits are set.
      bitField0_ = 0;
      screenId_ = 0;
      withAudio_ = false;
      return this;
    }

    @java.lang.Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.teamdev.jxbrowser.cast.internal.rpc.ScreenProto.internal_static_rpc_ScreenCastOptions_descriptor;
    }

    @java.lang.Override
    public com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions getDefaultInstanceForType() {
      return com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.getDefaultInstance();
    }

    @java.lang.Override
    public com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions build() {
      // isInitialized always returns true for this type, so build never throws here and yields the
      // same result as buildPartial.
      com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions buildPartial() {
      com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions result = new com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions(this);
      // With no bits set, nothing was assigned and the result keeps 0 and false.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions result) {
      int from_bitField0_ = bitField0_;
      // Bit 0x1 tracks screenId_ and 0x2 tracks withAudio_. Example: only setWithAudio(true) was
      // called, so bitField0_ is 0x2, screenId_ is not copied, and the result has screen ID 0.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.screenId_ = screenId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.withAudio_ = withAudio_;
      }
    }

    @java.lang.Override
    public Builder mergeFrom(com.teamdev.jxbrowser.deps.com.google.protobuf.Message other) {
      // Messages of other types go through the superclass merge, which matches fields by
      // descriptor.
      if (other instanceof com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions) {
        return mergeFrom((com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions other) {
      // The default instance holds nothing to merge, so it returns at once without calling
      // onChanged.
      if (other == com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions.getDefaultInstance()) return this;
      // Only non-default values overwrite this builder. Example: this builder has screenId 3 and
      // other has 0, so the builder keeps 3; an explicit 0 in other cannot clear a value here.
      if (other.getScreenId() != 0) {
        setScreenId(other.getScreenId());
      }
      if (other.getWithAudio() != false) {
        setWithAudio(other.getWithAudio());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any bytes are read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by 3, OR'd with the wire type: 8 is field 1 as
          // a varint, 16 is field 2 as a varint, and 0 means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              screenId_ = input.readInt32();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              withAudio_ = input.readBool();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            default: {
              // Unrecognized tags are stored as unknown fields; a false return means an end-group
              // tag was met, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        // If the parse error wraps an underlying IOException, that exception is rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder still learns of the fields that were
        // read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits for this builder's fields; buildPartial0 reads them to decide what to copy.
     */
    private int bitField0_;

    private int screenId_ ;
    /**
     * <pre>
     * The ID of the screen that will be captured.
     * </pre>
     *
     * <code>int32 screen_id = 1;</code>
     * @return The screenId.
     */
    @java.lang.Override
    public int getScreenId() {
      return screenId_;
    }
    /**
     * <pre>
     * The ID of the screen that will be captured.
     * </pre>
     *
     * <code>int32 screen_id = 1;</code>
     * @param value The screenId to set.
     * @return This builder for chaining.
     */
    public Builder setScreenId(int value) {

      // Any int is accepted, including 0 and negatives; setting 0 still marks the bit, but writeTo
      // on the built message omits it.
      screenId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The ID of the screen that will be captured.
     * </pre>
     *
     * <code>int32 screen_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearScreenId() {
      // Clears the bit together with the value, so a later buildPartial leaves the field at 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      screenId_ = 0;
      onChanged();
      return this;
    }

    private boolean withAudio_ ;
    /**
     * <pre>
     * Defines whether the audio should be captured along with the screen frames or not.
     * </pre>
     *
     * <code>bool with_audio = 2;</code>
     * @return The withAudio.
     */
    @java.lang.Override
    public boolean getWithAudio() {
      return withAudio_;
    }
    /**
     * <pre>
     * Defines whether the audio should be captured along with the screen frames or not.
     * </pre>
     *
     * <code>bool with_audio = 2;</code>
     * @param value The withAudio to set.
     * @return This builder for chaining.
     */
    public Builder setWithAudio(boolean value) {

      withAudio_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Defines whether the audio should be captured along with the screen frames or not.
     * </pre>
     *
     * <code>bool with_audio = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearWithAudio() {
      // Clears the presence bit and resets the flag to false, the value a built message would have
      // without it.
      bitField0_ = (bitField0_ & ~0x00000002);
      withAudio_ = false;
      onChanged();
      return this;
    }
  }

  private static final com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions DEFAULT_INSTANCE;
  static {
    // Checks that the bundled protobuf runtime accepts this message's code before the default
    // instance exists; an incompatible runtime fails class initialization here.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "ScreenCastOptions");
    DEFAULT_INSTANCE = new com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions();
  }

  /**
   * Shared empty instance: screen ID 0, audio off, no unknown fields.
   */
  public static com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ScreenCastOptions cast(
      com.teamdev.jxbrowser.cast.ScreenCastOptions publicType) {
    // A null argument throws NullPointerException, and any implementation other than this class
    // throws IllegalArgumentException.
    Preconditions.checkNotNull(publicType);
    Preconditions.checkArgument(publicType instanceof ScreenCastOptions);
    return (ScreenCastOptions) publicType;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<ScreenCastOptions>
      PARSER = new com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser<ScreenCastOptions>() {
    @java.lang.Override
    public ScreenCastOptions parsePartialFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
      // A fresh builder per call keeps parsing free of shared mutable state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        // Each failure path attaches whatever was parsed so far as the unfinished message, so
        // callers can inspect partial data.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; since this type has no required fields, that
      // check would pass anyway.
      return builder.buildPartial();
    }
  };

  /**
   * Same parser instance that every parseFrom overload uses.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<ScreenCastOptions> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<ScreenCastOptions> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.teamdev.jxbrowser.cast.internal.rpc.ScreenCastOptions getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
