/*
 * Holds a single float scale factor as an immutable protobuf message that also implements the
 * public Display interface, with a mutable Builder used to construct it. Messages come from
 * newBuilder or toBuilder, which start from the shared DEFAULT_INSTANCE, or from PARSER, which
 * feeds input into a fresh Builder's mergeFrom and returns buildPartial. A scale factor whose raw
 * bits are zero (positive 0.0) counts as unset: it is not written, not counted in the size, and
 * not merged. The serialized size and hash code are cached in inherited memo fields once they are
 * first computed.
 */
package com.teamdev.jxbrowser.os.internal.rpc;

/**
 * Protobuf type {@code rpc.os.Display}
 */
public final class Display extends
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:rpc.os.Display)
    com.teamdev.jxbrowser.os.Display,
    DisplayOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "Display");
  }
  // Use Display.newBuilder() to construct.
  private Display(com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // The superclass takes what it needs from the builder. The scale factor itself is copied
    // afterwards by Builder.buildPartial0 and stays 0F when its bit is unset.
    super(builder);
  }
  /**
   * Called only to create DEFAULT_INSTANCE, which leaves scaleFactor_ at 0F.
   */
  private Display() {
  }

  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.internal_static_rpc_os_Display_descriptor;
  }

  @Override
  protected com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessor table to this class and its
    // Builder on first use.
    return com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.internal_static_rpc_os_Display_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.teamdev.jxbrowser.os.internal.rpc.Display.class, com.teamdev.jxbrowser.os.internal.rpc.Display.Builder.class);
  }

  public static final int SCALE_FACTOR_FIELD_NUMBER = 1;
  /**
   * 0F is the unset value, and building overwrites it only when the builder's set bit is on.
   */
  private float scaleFactor_ = 0F;
  /**
   * <code>float scale_factor = 1;</code>
   * @return The scaleFactor.
   */
  @Override
  public float getScaleFactor() {
    return scaleFactor_;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 0 means false and 1 means true. With no required
   * fields, the check can only end up true.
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
  public void writeTo(com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // floatToRawIntBits is zero only for positive 0.0, so 0.0 is skipped while -0.0 and NaN are
    // still written.
    if (java.lang.Float.floatToRawIntBits(scaleFactor_) != 0) {
      output.writeFloat(1, scaleFactor_);
    }
    // Unknown fields kept from parsing are written after the known field, so they survive a round
    // trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; because the message is immutable, the first result can be reused.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (java.lang.Float.floatToRawIntBits(scaleFactor_) != 0) {
      // Field 1 as a float takes a one-byte tag plus four fixed bytes, which is 5 bytes in total.
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
        .computeFloatSize(1, scaleFactor_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.teamdev.jxbrowser.os.internal.rpc.Display)) {
      // Objects that are not Display are handed to the superclass's generic comparison instead of
      // simply returning false.
      return super.equals(obj);
    }
    com.teamdev.jxbrowser.os.internal.rpc.Display other = (com.teamdev.jxbrowser.os.internal.rpc.Display) obj;

    // floatToIntBits collapses all NaNs to one pattern, so two NaN factors compare equal while 0.0
    // and -0.0 do not.
    if (java.lang.Float.floatToIntBits(getScaleFactor())
        != java.lang.Float.floatToIntBits(
            other.getScaleFactor())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed. A hash that really comes out as 0 is recomputed on
    // every call but is still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, field number, value bits and unknown fields with fixed multipliers in
    // a fixed order, so equal messages get equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SCALE_FACTOR_FIELD_NUMBER;
    hash = (53 * hash) + java.lang.Float.floatToIntBits(
        getScaleFactor());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      java.nio.ByteBuffer data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    // Every byte-source parseFrom goes through PARSER and throws InvalidProtocolBufferException on
    // malformed data.
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      java.nio.ByteBuffer data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(byte[] data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      byte[] data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream variants go through parseWithIOException so that an I/O failure is thrown as the
    // underlying IOException.
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then only that many bytes, so several messages can follow
    // one another on one stream.
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseDelimitedFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static com.teamdev.jxbrowser.os.internal.rpc.Display parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance gives an empty Builder, so new builders start with scale
    // factor 0F and no set bit.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.teamdev.jxbrowser.os.internal.rpc.Display prototype) {
    // Copies the prototype over an empty builder; a zero scale factor in the prototype leaves the
    // builder's bit unset.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it skips mergeFrom and returns a bare Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // The parent is kept so that changes made through this builder are reported to it through
    // onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code rpc.os.Display}
   */
  public static final class Builder extends
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:rpc.os.Display)
      com.teamdev.jxbrowser.os.internal.rpc.DisplayOrBuilder {
    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.internal_static_rpc_os_Display_descriptor;
    }

    @Override
    protected com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.internal_static_rpc_os_Display_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.teamdev.jxbrowser.os.internal.rpc.Display.class, com.teamdev.jxbrowser.os.internal.rpc.Display.Builder.class);
    }

    // Construct using com.teamdev.jxbrowser.os.internal.rpc.Display.newBuilder()
    private Builder() {

    }

    private Builder(
        com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      // Resetting the bit as well as the value makes buildPartial0 copy nothing afterwards.
      bitField0_ = 0;
      scaleFactor_ = 0F;
      return this;
    }

    @Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.internal_static_rpc_os_Display_descriptor;
    }

    @Override
    public com.teamdev.jxbrowser.os.internal.rpc.Display getDefaultInstanceForType() {
      return com.teamdev.jxbrowser.os.internal.rpc.Display.getDefaultInstance();
    }

    @Override
    public com.teamdev.jxbrowser.os.internal.rpc.Display build() {
      com.teamdev.jxbrowser.os.internal.rpc.Display result = buildPartial();
      // Display.isInitialized can only return true, so this check does not reject any result.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.teamdev.jxbrowser.os.internal.rpc.Display buildPartial() {
      com.teamdev.jxbrowser.os.internal.rpc.Display result = new com.teamdev.jxbrowser.os.internal.rpc.Display(this);
      // Skips copying when no field was set, which leaves the message at its default of 0F.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(com.teamdev.jxbrowser.os.internal.rpc.Display result) {
      int from_bitField0_ = bitField0_;
      // Bit 0x1 records that the scale factor was set by setScaleFactor or by parsing. For
      // example, after setScaleFactor(0F) the bit is on and 0F is copied explicitly.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.scaleFactor_ = scaleFactor_;
      }
    }

    @Override
    public Builder mergeFrom(com.teamdev.jxbrowser.deps.com.google.protobuf.Message other) {
      if (other instanceof com.teamdev.jxbrowser.os.internal.rpc.Display) {
        // Input of the same type takes the field-by-field path, while other message types fall
        // back to the superclass's reflective merge.
        return mergeFrom((com.teamdev.jxbrowser.os.internal.rpc.Display)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.teamdev.jxbrowser.os.internal.rpc.Display other) {
      // Merging the default instance changes nothing, so the method returns early.
      if (other == com.teamdev.jxbrowser.os.internal.rpc.Display.getDefaultInstance()) return this;
      // Only a factor with nonzero raw bits replaces the builder's value. Merging 0.0 into a
      // builder holding 2.0 leaves 2.0.
      if (java.lang.Float.floatToRawIntBits(other.getScaleFactor()) != 0) {
        setScaleFactor(other.getScaleFactor());
      }
      // The other message's unknown fields are added to this builder's own set.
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
        com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any input is read.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 13 is (field 1 << 3) | wire type 5, the 32-bit fixed type. A field 1 arriving with
            // any other wire type goes to the default branch and becomes an unknown field.
            case 13: {
              scaleFactor_ = input.readFloat();
              bitField0_ |= 0x00000001;
              break;
            } // case 13
            default: {
              // parseUnknownField keeps unrecognized fields in the builder. It returns false on an
              // end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException, that IOException is thrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a partly read builder still reports the change.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0x1 tracks whether the scale factor has been explicitly set.
     */
    private int bitField0_;

    private float scaleFactor_ ;
    /**
     * <code>float scale_factor = 1;</code>
     * @return The scaleFactor.
     */
    @Override
    public float getScaleFactor() {
      return scaleFactor_;
    }
    /**
     * <code>float scale_factor = 1;</code>
     * @param value The scaleFactor to set.
     * @return This builder for chaining.
     */
    public Builder setScaleFactor(float value) {

      scaleFactor_ = value;
      // The field is marked set even for 0F, so buildPartial0 copies it.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>float scale_factor = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearScaleFactor() {
      // Clears the set bit and restores 0F, so a message built afterwards holds the default.
      bitField0_ = (bitField0_ & ~0x00000001);
      scaleFactor_ = 0F;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:rpc.os.Display)
  }

  /**
   * Converts the public interface type to the internal generated message
   */
  public static com.teamdev.jxbrowser.os.internal.rpc.Display cast(com.teamdev.jxbrowser.os.Display publicType) {
    // A null argument throws NullPointerException, and any Display that is not this class fails
    // checkArgument with IllegalArgumentException before the cast.
    com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull(publicType);
    com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument(publicType instanceof com.teamdev.jxbrowser.os.internal.rpc.Display);
    return (com.teamdev.jxbrowser.os.internal.rpc.Display) publicType;
  }

  // @@protoc_insertion_point(class_scope:rpc.os.Display)
  private static final com.teamdev.jxbrowser.os.internal.rpc.Display DEFAULT_INSTANCE;
  static {
    // Created during static initialization and shared by newBuilder, toBuilder and
    // getDefaultInstance; its scale factor is 0F.
    DEFAULT_INSTANCE = new com.teamdev.jxbrowser.os.internal.rpc.Display();
  }

  public static com.teamdev.jxbrowser.os.internal.rpc.Display getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<Display>
      PARSER = new com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser<Display>() {
    @Override
    public Display parsePartialFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder and never calls isInitialized, so it returns whatever was
      // read.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        // On malformed input, the partly built message is attached to the exception so callers can
        // see what was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other I/O error is wrapped so that callers of this parser only see
        // InvalidProtocolBufferException.
        throw new com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<Display> parser() {
    return PARSER;
  }

  @Override
  public com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<Display> getParserForType() {
    return PARSER;
  }

  @Override
  public com.teamdev.jxbrowser.os.internal.rpc.Display getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
