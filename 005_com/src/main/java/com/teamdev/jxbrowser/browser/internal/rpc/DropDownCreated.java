/*
 * Holds an immutable protobuf message with two optional message fields: a browser identifier
 * (field 1) and a rectangle of initial bounds (field 2). It also converts that message to and from
 * the protobuf wire format. A Builder collects values, and buildPartial copies the set fields and
 * their presence bits into a new message. Parsing runs from PARSER through newBuilder, the
 * Builder's stream mergeFrom and buildPartial. Presence of each field is kept in bitField0_ bits
 * 0x1 and 0x2, and has*, writeTo, getSerializedSize, equals and hashCode all read those bits
 * rather than checking for null. cast narrows the public event interface back to this type.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * Protobuf type {@code rpc.DropDownCreated}
 */
public final class DropDownCreated extends
        com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:rpc.DropDownCreated)
        com.teamdev.jxbrowser.browser.event.internal.DropDownCreated,
        DropDownCreatedOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs once at class load and makes class initialization fail if the protobuf runtime on the
    // class path does not accept the version numbers given here.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion
        .
        validateProtobufGencodeVersion(
            com.teamdev.jxbrowser.deps.com.google.protobuf
                .RuntimeVersion
                .RuntimeDomain.PUBLIC,
            /* major= */ 4,
            /* minor= */ 33,
            /* patch= */ 2,
            /* suffix= */ "",
            "DropDownCreated");
  }

  // Use DropDownCreated.newBuilder() to construct.
  private DropDownCreated(
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Field values are not assigned here; Builder.buildPartial0 writes browserId_, initialBounds_
    // and the presence bits after this constructor returns.
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE, so both fields stay null with no presence bits and the
   * getters fall back to the nested default instances.
   */
  private DropDownCreated() {
  }

  public static final com.teamdev.jxbrowser.deps
          .com.google.protobuf.Descriptors.Descriptor
  getDescriptor() {
    // The same descriptor object is returned by the Builder's getDescriptor and
    // getDescriptorForType, so reflection on a message and on its builder agrees.
    return BrowserWidgetProto.internal_static_rpc_DropDownCreated_descriptor;
  }

  @Override
  protected com.teamdev.jxbrowser.deps.com.google.protobuf
      .GeneratedMessage.FieldAccessorTable
  internalGetFieldAccessorTable() {
    // The accessor table is filled lazily on first reflective access; passing both classes lets
    // reflection read this message and write its Builder.
    return com.teamdev.jxbrowser.browser.internal.rpc.BrowserWidgetProto
        .internal_static_rpc_DropDownCreated_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DropDownCreated.class, DropDownCreated.Builder.class);
  }

  /**
   * Bit 0x1 marks browser_id as present and bit 0x2 marks initial_bounds; only
   * Builder.buildPartial0 sets them, and nothing clears them afterwards.
   */
  private int bitField0_;
  public static final int BROWSER_ID_FIELD_NUMBER = 1;
  /**
   * Null while the field is unset; read it through getBrowserId, which never yields null.
   */
  private com.teamdev.jxbrowser.internal.rpc.BrowserId browserId_;

  /**
   * <code>.rpc.BrowserId browser_id = 1;</code>
   *
   * @return Whether the browserId field is set.
   */
  @java.lang.Override
  public boolean hasBrowserId() {
    // Presence comes from the bit, not from a null check, so a field explicitly set to an empty
    // BrowserId still reports true.
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <code>.rpc.BrowserId browser_id = 1;</code>
   *
   * @return The browserId.
   */
  @java.lang.Override
  public com.teamdev.jxbrowser.internal.rpc.BrowserId getBrowserId() {
    // Returns the shared default BrowserId when unset, so callers that skip hasBrowserId get an
    // empty value rather than null.
    return browserId_ == null ? com.teamdev.jxbrowser.internal.rpc.BrowserId.getDefaultInstance()
        : browserId_;
  }

  /**
   * <code>.rpc.BrowserId browser_id = 1;</code>
   */
  @java.lang.Override
  public com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder getBrowserIdOrBuilder() {
    // On a built message there is no nested builder, so this returns the same object as
    // getBrowserId.
    return browserId_ == null ? com.teamdev.jxbrowser.internal.rpc.BrowserId.getDefaultInstance()
        : browserId_;
  }

  public static final int INITIAL_BOUNDS_FIELD_NUMBER = 2;
  /**
   * Null while unset; getInitialBounds substitutes the default Rect.
   */
  private com.teamdev.jxbrowser.ui.internal.rpc.Rect initialBounds_;

  /**
   * <code>.rpc.Rect initial_bounds = 2;</code>
   *
   * @return Whether the initialBounds field is set.
   */
  @java.lang.Override
  public boolean hasInitialBounds() {
    // Like hasBrowserId, this reads only the presence bit, so a Rect set to its default values
    // still counts as present.
    return ((bitField0_ & 0x00000002) != 0);
  }

  /**
   * <code>.rpc.Rect initial_bounds = 2;</code>
   *
   * @return The initialBounds.
   */
  @java.lang.Override
  public com.teamdev.jxbrowser.ui.internal.rpc.Rect getInitialBounds() {
    return initialBounds_ == null ? com.teamdev.jxbrowser.ui.internal.rpc.Rect.getDefaultInstance()
        : initialBounds_;
  }

  /**
   * <code>.rpc.Rect initial_bounds = 2;</code>
   */
  @java.lang.Override
  public com.teamdev.jxbrowser.ui.internal.rpc.RectOrBuilder getInitialBoundsOrBuilder() {
    return initialBounds_ == null ? com.teamdev.jxbrowser.ui.internal.rpc.Rect.getDefaultInstance()
        : initialBounds_;
  }

  /**
   * Caches the result of isInitialized: -1 means not yet computed, 1 means initialized and 0 means
   * not initialized.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    // Copied into a local so the checks below read one consistent value even if another thread
    // writes the field meanwhile.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // The message has no required fields to verify, so the first call stores 1 and every later
    // call returns true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // Writes only present fields, in field-number order, then appends unknown fields so data this
    // class does not recognize survives a parse-and-write round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getBrowserId());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getInitialBounds());
    }
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 means not yet computed; caching is possible because a built message never changes.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the body; for example, a
      // BrowserId whose body is 3 bytes adds 1 tag byte, 1 length byte and 3 bytes, so 5 in total.
      size += com.teamdev.jxbrowser.deps.com.google.protobuf
          .CodedOutputStream
          .computeMessageSize(1, getBrowserId());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf
          .CodedOutputStream
          .computeMessageSize(2, getInitialBounds());
    }
    // Unknown fields are included because writeTo emits them too, and the size must match the
    // bytes actually written.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
      return true;
    }
    // Any object that is not a DropDownCreated is handed to the superclass comparison instead of
    // being rejected here.
    if (!(obj instanceof DropDownCreated)) {
      return super.equals(obj);
    }
    DropDownCreated other = (DropDownCreated) obj;

    // Presence is compared before values, so a message with browser_id unset differs from one
    // where it is set to an empty BrowserId.
    if (hasBrowserId() != other.hasBrowserId()) {
      return false;
    }
    if (hasBrowserId()) {
      if (!getBrowserId()
          .equals(other.getBrowserId())) {
        return false;
      }
    }
    if (hasInitialBounds() != other.hasInitialBounds()) {
      return false;
    }
    if (hasInitialBounds()) {
      if (!getInitialBounds()
          .equals(other.getInitialBounds())) {
        return false;
      }
    }
    // Unknown fields take part in equality, so two messages parsed from different bytes can differ
    // even when both known fields match.
    if (!getUnknownFields().equals(other.getUnknownFields())) {
      return false;
    }
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means not yet computed; a hash that actually comes out as zero is simply recomputed on
    // each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and mixes in the descriptor, so a message of another type with the same field
    // values gets a different hash.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasBrowserId()) {
      // Mixing in the field number before the value keeps equal values in different fields from
      // adding the same amount to the hash.
      hash = (37 * hash) + BROWSER_ID_FIELD_NUMBER;
      hash = (53 * hash) + getBrowserId().hashCode();
    }
    if (hasInitialBounds()) {
      hash = (37 * hash) + INITIAL_BOUNDS_FIELD_NUMBER;
      hash = (53 * hash) + getInitialBounds().hashCode();
    }
    // Unknown fields are mixed in last, which matches equals treating them as part of the value.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom and parseDelimitedFrom overload delegates to PARSER, so they all build the
   * message the same way and attach any partial result to the exception on failure.
   */
  public static DropDownCreated parseFrom(
      java.nio.ByteBuffer data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static DropDownCreated parseFrom(
      java.nio.ByteBuffer data,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DropDownCreated parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static DropDownCreated parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DropDownCreated parseFrom(byte[] data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static DropDownCreated parseFrom(
      byte[] data,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf
      .InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static DropDownCreated parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads go through parseWithIOException, so an I/O failure reaches the caller
    // as IOException instead of being wrapped in InvalidProtocolBufferException.
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseWithIOException(PARSER, input);
  }

  public static DropDownCreated parseFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, which lets several
   * messages be read one after another from a single stream.
   */
  public static DropDownCreated parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static DropDownCreated parseDelimitedFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static DropDownCreated parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseWithIOException(PARSER, input);
  }

  public static DropDownCreated parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // The default instance's toBuilder takes the shortcut branch and returns a fresh, empty
    // Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(DropDownCreated prototype) {
    // Starts empty and merges the prototype, so only the fields present in the prototype end up
    // set.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it skips mergeFrom; any other message is
    // merged into a new empty builder, copying its present fields.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.teamdev.jxbrowser.deps.com.google.protobuf
          .AbstractMessage.BuilderParent parent) {
    // A builder with a parent reports its changes to that parent, which is how nested builders
    // keep an enclosing builder up to date.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Protobuf type {@code rpc.DropDownCreated}
   */
  public static final class Builder extends
          com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:rpc.DropDownCreated)
          DropDownCreatedOrBuilder {
    public static final com.teamdev.jxbrowser.deps
            .com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
      return BrowserWidgetProto.internal_static_rpc_DropDownCreated_descriptor;
    }

    @Override
    protected com.teamdev.jxbrowser.deps.com.google.protobuf
        .GeneratedMessage.FieldAccessorTable
    internalGetFieldAccessorTable() {
      return com.teamdev.jxbrowser.browser.internal.rpc.BrowserWidgetProto
          .internal_static_rpc_DropDownCreated_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DropDownCreated.class, DropDownCreated.Builder.class);
    }

    // Construct using DropDownCreated.newBuilder()
    private Builder() {
      // Also called from the parent constructor below, so both construction paths apply the same
      // eager-builder setting.
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When the library flag alwaysUseFieldBuilders is set, both nested builders are created up
      // front instead of on first access.
      if (DropDownCreated.alwaysUseFieldBuilders) {
        internalGetBrowserIdFieldBuilder();
        internalGetInitialBoundsFieldBuilder();
      }
    }

    @java.lang.Override
    public Builder clear() {
      // Resets the presence bits and values and disposes the nested builders, so later edits to
      // builders handed out earlier no longer reach this one.
      super.clear();
      bitField0_ = 0;
      browserId_ = null;
      if (browserIdBuilder_ != null) {
        browserIdBuilder_.dispose();
        browserIdBuilder_ = null;
      }
      initialBounds_ = null;
      if (initialBoundsBuilder_ != null) {
        initialBoundsBuilder_.dispose();
        initialBoundsBuilder_ = null;
      }
      return this;
    }

    @java.lang.Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
    getDescriptorForType() {
      return BrowserWidgetProto.internal_static_rpc_DropDownCreated_descriptor;
    }

    @java.lang.Override
    public DropDownCreated getDefaultInstanceForType() {
      return DropDownCreated.getDefaultInstance();
    }

    @java.lang.Override
    public DropDownCreated build() {
      // isInitialized is always true for this message, so the exception branch never fires and
      // build returns the same result as buildPartial.
      DropDownCreated result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public DropDownCreated buildPartial() {
      // When no presence bit is set, buildPartial0 is skipped and the result keeps null fields,
      // which the getters report as defaults.
      DropDownCreated result = new DropDownCreated(this);
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    private void buildPartial0(DropDownCreated result) {
      // Presence is copied bit by bit alongside each value, so the result's bits describe exactly
      // the fields that were assigned to it.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // An existing nested builder takes precedence; creating one sets browserId_ to null, so
        // the two never both hold the value.
        result.browserId_ = browserIdBuilder_ == null
            ? browserId_
            : browserIdBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.initialBounds_ = initialBoundsBuilder_ == null
            ? initialBounds_
            : initialBoundsBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      // ORed into the result because the result is a new object whose bits start at zero.
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder mergeFrom(com.teamdev.jxbrowser.deps.com.google.protobuf.Message other) {
      // Messages of this exact type take the typed merge below; others go through the superclass's
      // descriptor-based merge.
      if (other instanceof DropDownCreated) {
        return mergeFrom((DropDownCreated) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(DropDownCreated other) {
      // The identity check against the default instance avoids work for an empty source, which has
      // no fields to copy.
      if (other == DropDownCreated.getDefaultInstance()) {
        return this;
      }
      // Only fields present in the source are touched, and message fields are merged field by
      // field rather than replaced.
      if (other.hasBrowserId()) {
        mergeBrowserId(other.getBrowserId());
      }
      if (other.hasInitialBounds()) {
        mergeInitialBounds(other.getInitialBounds());
      }
      // Unknown fields from the source are combined with this builder's own, keeping both sets.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so a builder is always ready to build.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf
            .CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf
            .ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any input is read, so the stream is left untouched.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input. Each tag is the field number shifted left by 3,
          // ORed with wire type 2 for length-delimited data: field 1 gives 10 and field 2 gives
          // 18.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reads into the nested builder, so if field 1 appears twice in the input, the
              // second occurrence is merged into the first instead of replacing it.
              input.readMessage(
                  internalGetBrowserIdFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetInitialBoundsFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Unrecognized tags are kept as unknown fields; a false result means an end-group
              // tag was read, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf
          .InvalidProtocolBufferException ignored) {
        // If the parse error wraps an IOException, the underlying IOException is rethrown instead.
        throw ignored.unwrapIOException();
      } finally {
        // Runs in finally, so listeners are notified even when parsing fails after part of the
        // input was merged.
        onChanged();
      } // finally
      return this;
    }

    /**
     * Uses the same bit layout as the message's bitField0_: 0x1 for browser_id and 0x2 for
     * initial_bounds.
     */
    private int bitField0_;

    private com.teamdev.jxbrowser.internal.rpc.BrowserId browserId_;
    /**
     * Once created, this builder holds the browser_id value and browserId_ stays null until clear
     * or clearBrowserId disposes the builder.
     */
    private com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder<
                com.teamdev.jxbrowser.internal.rpc
                .BrowserId,
                com.teamdev.jxbrowser.internal.rpc
                .BrowserId.
                Builder, com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder>
        browserIdBuilder_;

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     *
     * @return Whether the browserId field is set.
     */
    public boolean hasBrowserId() {
      return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     *
     * @return The browserId.
     */
    public com.teamdev.jxbrowser.internal.rpc.BrowserId getBrowserId() {
      // Reads from whichever of the two holders is active; with neither set, it returns the
      // default instance.
      if (browserIdBuilder_ == null) {
        return browserId_ == null
            ? com.teamdev.jxbrowser.internal.rpc
            .BrowserId.
            getDefaultInstance()
            : browserId_;
      } else {
        return browserIdBuilder_.getMessage();
      }
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public Builder setBrowserId (com.teamdev.jxbrowser.internal.rpc.BrowserId value) {
      // Null is rejected here only on the direct path; with a nested builder, the value goes
      // straight to setMessage.
      if (browserIdBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        browserId_ = value;
      } else {
        browserIdBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public Builder setBrowserId(com.teamdev.jxbrowser.internal.rpc.BrowserId.Builder builderForValue) {
      if (browserIdBuilder_ == null) {
        // The argument is built at call time, so later changes to builderForValue are not
        // reflected in this builder.
        browserId_ = builderForValue.build();
      } else {
        browserIdBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public Builder mergeBrowserId(com.teamdev.jxbrowser.internal.rpc.BrowserId value) {
      if (browserIdBuilder_ == null) {
        // Merges into an existing value only when the field is set and not the shared default;
        // otherwise it just stores the argument, so merging into an unset field acts like a set.
        if (((bitField0_ & 0x00000001) != 0)
            && browserId_ != null
            && browserId_ != com.teamdev.jxbrowser.internal.rpc.BrowserId.getDefaultInstance()) {
          getBrowserIdBuilder().mergeFrom(value);
        } else {
          browserId_ = value;
        }
      } else {
        browserIdBuilder_.mergeFrom(value);
      }
      if (browserId_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public Builder clearBrowserId() {
      // Clears the bit and both holders, so a later getBrowserIdBuilder starts from an empty
      // BrowserId.
      bitField0_ = (bitField0_ & ~0x00000001);
      browserId_ = null;
      if (browserIdBuilder_ != null) {
        browserIdBuilder_.dispose();
        browserIdBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public com.teamdev.jxbrowser.internal.rpc.BrowserId.Builder getBrowserIdBuilder() {
      // Marks the field as present before any edit, so hasBrowserId is true after this call even
      // if the returned builder is never changed.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetBrowserIdFieldBuilder().getBuilder();
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    public com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder getBrowserIdOrBuilder() {
      // While a nested builder exists, this returns its live view, which reflects later edits made
      // through that builder.
      if (browserIdBuilder_ != null) {
        return browserIdBuilder_.getMessageOrBuilder();
      } else {
        return browserId_ == null ?
            com.teamdev.jxbrowser.internal.rpc.BrowserId.getDefaultInstance() : browserId_;
      }
    }

    /**
     * <code>.rpc.BrowserId browser_id = 1;</code>
     */
    private com.teamdev.jxbrowser.deps.com.google.protobuf
        .SingleFieldBuilder<
            com.teamdev.jxbrowser.internal.rpc.BrowserId,
            com.teamdev.jxbrowser.internal.rpc
            .BrowserId.
            Builder, com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder>
    internalGetBrowserIdFieldBuilder() {
      // Created lazily and seeded with the current value; browserId_ is then nulled so the nested
      // builder becomes the only holder of the field.
      if (browserIdBuilder_ == null) {
        browserIdBuilder_ = new com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder<
            com.teamdev.jxbrowser.internal.rpc
            .BrowserId,
            com.teamdev.jxbrowser.internal.rpc
            .BrowserId.
            Builder, com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder>(
                getBrowserId(),
                getParentForChildren(),
                isClean());
        browserId_ = null;
      }
      return browserIdBuilder_;
    }

    private com.teamdev.jxbrowser.ui.internal.rpc.Rect initialBounds_;
    /**
     * Same rule as browserIdBuilder_: while it exists, initialBounds_ is null.
     */
    private com.teamdev.jxbrowser.deps.com.google.protobuf
        .SingleFieldBuilder<com.teamdev.jxbrowser.ui.internal.rpc
        .Rect, com.teamdev.jxbrowser.ui.internal.rpc
        .Rect.
        Builder, com.teamdev.jxbrowser.ui.internal.rpc.RectOrBuilder>
        initialBoundsBuilder_;

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     *
     * @return Whether the initialBounds field is set.
     */
    public boolean hasInitialBounds() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     *
     * @return The initialBounds.
     */
    public com.teamdev.jxbrowser.ui.internal.rpc.Rect getInitialBounds() {
      // Follows the same holder-selection rule as getBrowserId, with the default Rect as fallback.
      if (initialBoundsBuilder_ == null) {
        return initialBounds_ == null ? com.teamdev.jxbrowser.ui.internal.rpc
            .Rect.
            getDefaultInstance() : initialBounds_;
      } else {
        return initialBoundsBuilder_.getMessage();
      }
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public Builder setInitialBounds(com.teamdev.jxbrowser.ui.internal.rpc.Rect value) {
      if (initialBoundsBuilder_ == null) {
        // As with setBrowserId, null is checked only on the direct path.
        if (value == null) {
          throw new NullPointerException();
        }
        initialBounds_ = value;
      } else {
        initialBoundsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public Builder setInitialBounds(com.teamdev.jxbrowser.ui.internal.rpc
        .Rect
        .Builder builderForValue) {
      if (initialBoundsBuilder_ == null) {
        // The builder argument is built at call time and not linked to this builder afterwards.
        initialBounds_ = builderForValue.build();
      } else {
        initialBoundsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public Builder mergeInitialBounds(com.teamdev.jxbrowser.ui.internal.rpc.Rect value) {
      if (initialBoundsBuilder_ == null) {
        // Merges into the current Rect only when it is set and not the default instance; otherwise
        // the argument replaces it.
        if (((bitField0_ & 0x00000002) != 0)
            && initialBounds_ != null
            && initialBounds_ != com.teamdev.jxbrowser.ui.internal.rpc.Rect.getDefaultInstance()) {
          getInitialBoundsBuilder().mergeFrom(value);
        } else {
          initialBounds_ = value;
        }
      } else {
        initialBoundsBuilder_.mergeFrom(value);
      }
      if (initialBounds_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public Builder clearInitialBounds() {
      // Resets field 2 completely, including any nested builder handed out earlier.
      bitField0_ = (bitField0_ & ~0x00000002);
      initialBounds_ = null;
      if (initialBoundsBuilder_ != null) {
        initialBoundsBuilder_.dispose();
        initialBoundsBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public com.teamdev.jxbrowser.ui.internal.rpc.Rect.Builder getInitialBoundsBuilder() {
      // Calling this alone makes hasInitialBounds true, even with no edits to the returned
      // builder.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetInitialBoundsFieldBuilder().getBuilder();
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    public com.teamdev.jxbrowser.ui.internal.rpc
        .RectOrBuilder getInitialBoundsOrBuilder() {
      // Returns the nested builder's live view when one exists, otherwise the stored Rect or its
      // default.
      if (initialBoundsBuilder_ != null) {
        return initialBoundsBuilder_.getMessageOrBuilder();
      } else {
        return initialBounds_ == null ?
            com.teamdev.jxbrowser.ui.internal.rpc.Rect.getDefaultInstance() : initialBounds_;
      }
    }

    /**
     * <code>.rpc.Rect initial_bounds = 2;</code>
     */
    private com.teamdev.jxbrowser.deps.com.google.protobuf
        .SingleFieldBuilder<
            com.teamdev.jxbrowser.ui.internal.rpc
            .Rect, com.teamdev.jxbrowser.ui.internal.rpc
            .Rect.
            Builder, com.teamdev.jxbrowser.ui.internal.rpc.RectOrBuilder>
    internalGetInitialBoundsFieldBuilder() {
      // Seeds the nested builder from the current value and nulls initialBounds_ so the value has
      // only one holder.
      if (initialBoundsBuilder_ == null) {
        initialBoundsBuilder_ = new com.teamdev.jxbrowser.deps
                .com.google.protobuf.SingleFieldBuilder<
                com.teamdev.jxbrowser.ui.internal.rpc
                .Rect, com.teamdev.jxbrowser.ui.internal.rpc
                .Rect.
                Builder, com.teamdev.jxbrowser.ui.internal.rpc.RectOrBuilder>(
                    getInitialBounds(),
                    getParentForChildren(),
                    isClean());
        initialBounds_ = null;
      }
      return initialBoundsBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:rpc.DropDownCreated)
  }

  // @@protoc_insertion_point(class_scope:rpc.DropDownCreated)
  private static final DropDownCreated DEFAULT_INSTANCE;

  static {
    // Built with the no-argument constructor, so it has no presence bits and both getters return
    // nested defaults.
    DEFAULT_INSTANCE = new DropDownCreated();
  }

  public static DropDownCreated getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Accepts only instances of this class, even though the parameter is the wider public interface.
   */
  public static com.teamdev.jxbrowser.browser.internal.rpc.DropDownCreated cast(
      com.teamdev.jxbrowser.browser.event.internal.DropDownCreated publicType
  ) {
    // Guava Preconditions throws NullPointerException for null and IllegalArgumentException for
    // any other implementation of the interface.
    Preconditions.checkNotNull(publicType);
    Preconditions.checkArgument(publicType instanceof DropDownCreated);
    return (DropDownCreated) publicType;
  }

  private static final com.teamdev.jxbrowser.deps.com.google.protobuf
      .Parser<DropDownCreated>
      PARSER = new com.teamdev.jxbrowser.deps.com.google.protobuf
      .AbstractParser<DropDownCreated>() {
    @java.lang.Override
    public DropDownCreated parsePartialFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf
            .CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf
            .ExtensionRegistryLite extensionRegistry)
        throws com.teamdev.jxbrowser.deps.com.google.protobuf
        .InvalidProtocolBufferException {
      // Parsing always starts from a fresh empty builder, so nothing carries over between parses.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf
          .InvalidProtocolBufferException e) {
        // The partially filled message is attached, so a caller can inspect the fields read before
        // the failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf
          .UninitializedMessageException e) {
        // Converted so that every parse failure reaches the caller as the same exception type,
        // with the partial message attached.
        throw e.asInvalidProtocolBufferException()
            .setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // A plain IOException from the stream is wrapped the same way, again with the partial
        // message attached.
        throw new com.teamdev.jxbrowser.deps.com.google.protobuf
            .InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is enough here because the message has no required fields that build would
      // check.
      return builder.buildPartial();
    }
  };

  public static com.teamdev.jxbrowser.deps.com.google.protobuf
      .Parser<DropDownCreated> parser() {
    // Returns the same shared PARSER instance that every parseFrom overload uses.
    return PARSER;
  }

  @java.lang.Override
  public com.teamdev.jxbrowser.deps.com.google.protobuf
      .Parser<DropDownCreated>
  getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public DropDownCreated getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
}
