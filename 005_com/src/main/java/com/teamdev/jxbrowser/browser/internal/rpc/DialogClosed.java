/*
 * Holds one optional nested message, the ID of a web dialog, and also serves as the concrete
 * object behind the public dialog-closed event interface, which `cast` converts back. Bytes enter
 * through PARSER, which fills a fresh Builder via its tag-reading `mergeFrom`; `buildPartial` then
 * copies the builder's presence bits and field into an immutable instance. Presence of the field
 * is tracked by bit 0x1 of `bitField0_`, not by a null check, and serialization, equality and
 * hashing all consult that bit first. Serialized size and hash code are cached once computed,
 * which relies on the message never changing after it is built.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Message;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Parser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;
import com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder;
import com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException;
import com.teamdev.jxbrowser.internal.rpc.WebDialogId;
import com.teamdev.jxbrowser.internal.rpc.WebDialogIdOrBuilder;

import java.io.IOException;

public final class DialogClosed extends GeneratedMessage
    implements com.teamdev.jxbrowser.browser.event.internal.DialogClosed, DialogClosedOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs at class load and throws if the protobuf runtime on the classpath is not compatible
    // with the code version declared here, so no instance can be made against an incompatible
    // runtime.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 2,
        /* suffix= */ "",
        "DialogClosed");
  }

  // Use DialogClosed.newBuilder() to construct.
  private DialogClosed(GeneratedMessage.Builder<?> builder) {
    // Only unknown fields come across through the superclass here; Builder.buildPartial0 writes
    // the ID and presence bits into the new instance afterwards.
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE, which has no bits set and a null ID.
   */
  private DialogClosed() {}

  public static final Descriptors.Descriptor
      getDescriptor() {
    return WebDialogProto.internal_static_rpc_DialogClosed_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return WebDialogProto.internal_static_rpc_DialogClosed_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DialogClosed.class, DialogClosed.Builder.class);
  }

  /**
   * Bit 0x1 records whether web_dialog_id was set; getters return a default instance when it is
   * unset, so this bit is the only way to tell unset from set-to-empty.
   */
  private int bitField0_;
  /**
   * Field 1 with the length-delimited wire type gives the tag (1 << 3) | 2 = 10 that
   * Builder.mergeFrom switches on.
   */
  public static final int WEB_DIALOG_ID_FIELD_NUMBER = 1;
  private WebDialogId webDialogId_;

  /**
   * <pre>
   * The `ID` of the `WebDialog` that has been closed.
   * </pre>
   *
   * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
   * @return Whether the webDialogId field is set.
   */
  @Override
  public boolean hasWebDialogId() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <pre>
   * The `ID` of the `WebDialog` that has been closed.
   * </pre>
   *
   * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
   * @return The webDialogId.
   */
  @Override
  public WebDialogId getWebDialogId() {
    // Never returns null; an unset field yields the shared default WebDialogId, so callers must
    // use hasWebDialogId to detect absence.
    return webDialogId_ == null ? WebDialogId.getDefaultInstance() : webDialogId_;
  }

  /**
   * <pre>
   * The `ID` of the `WebDialog` that has been closed.
   * </pre>
   *
   * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
   */
  @Override
  public WebDialogIdOrBuilder getWebDialogIdOrBuilder() {
    return webDialogId_ == null ? WebDialogId.getDefaultInstance() : webDialogId_;
  }

  /**
   * Cache states: -1 not yet checked, 1 initialized, 0 not. With no required fields the check
   * always settles on 1.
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
    // Written only when the presence bit is set, so an explicitly set empty ID still goes out as
    // tag 10 with length 0, two bytes in all.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getWebDialogId());
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means not yet computed; caching is valid because a built message never
    // changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // For an empty ID this adds 1 tag byte plus 1 length byte, so size is 2 before unknown
      // fields are added.
      size += CodedOutputStream.computeMessageSize(1, getWebDialogId());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof DialogClosed)) {
      // Objects of other types fall back to the superclass comparison rather than returning false
      // outright.
      return super.equals(obj);
    }
    DialogClosed other = (DialogClosed) obj;

    // Presence is compared before values, so an unset field and a field set to the empty ID are
    // not equal.
    if (hasWebDialogId() != other.hasWebDialogId()) return false;
    if (hasWebDialogId()) {
      if (!getWebDialogId()
          .equals(other.getWebDialogId())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks an uncomputed hash; a hash that happens to equal 0 is simply recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, the field number and value only when present, then unknown fields,
    // each step scaled by a different prime.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasWebDialogId()) {
      hash = (37 * hash) + WEB_DIALOG_ID_FIELD_NUMBER;
      hash = (53 * hash) + getWebDialogId().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All the parseFrom overloads delegate to PARSER; since this message has no required fields,
   * parsing fails only on malformed or unreadable input.
   */
  public static DialogClosed parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DialogClosed parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DialogClosed parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DialogClosed parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DialogClosed parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static DialogClosed parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static DialogClosed parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream-based parsing reports read failures as IOException instead of wrapping them.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static DialogClosed parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static DialogClosed parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // follow one another on one stream.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static DialogClosed parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DialogClosed parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static DialogClosed parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance converts to an empty builder, so every new builder starts with no bits
    // set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(DialogClosed prototype) {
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
    // The parent is told of changes to this builder, which keeps an enclosing builder's cached
    // state current.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * A notification sent to a client when a
   * [WebDialog][com.teamdev.jxbrowser.js.WebDialog] is closed.
   * </pre>
   *
   * Protobuf type {@code rpc.DialogClosed}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:rpc.DialogClosed)
      DialogClosedOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return WebDialogProto.internal_static_rpc_DialogClosed_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return WebDialogProto.internal_static_rpc_DialogClosed_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DialogClosed.class, DialogClosed.Builder.class);
    }

    // Construct using com.teamdev.jxbrowser.browser.internal.rpc.DialogClosed.newBuilder()
    private Builder() {
      // When the library's alwaysUseFieldBuilders flag is on, the nested field builder is created
      // eagerly instead of on first use.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (DialogClosed.alwaysUseFieldBuilders) {
        internalGetWebDialogIdFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Resets presence and releases any nested builder so it no longer reports changes to this
      // one.
      bitField0_ = 0;
      webDialogId_ = null;
      if (webDialogIdBuilder_ != null) {
        webDialogIdBuilder_.dispose();
        webDialogIdBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return WebDialogProto.internal_static_rpc_DialogClosed_descriptor;
    }

    @Override
    public DialogClosed getDefaultInstanceForType() {
      return DialogClosed.getDefaultInstance();
    }

    @Override
    public DialogClosed build() {
      DialogClosed result = buildPartial();
      // Cannot throw for this type because isInitialized always returns true; the check keeps the
      // general build contract.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public DialogClosed buildPartial() {
      DialogClosed result = new DialogClosed(this);
      // With no bits set the copy step is skipped, leaving the result's ID null, which its getters
      // map to the default instance.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(DialogClosed result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // A live nested builder is built at this moment; otherwise the stored message is shared as
        // is.
        result.webDialogId_ = webDialogIdBuilder_ == null
            ? webDialogId_
            : webDialogIdBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A DialogClosed takes the typed path below; any other Message is merged field by field
      // through the superclass using descriptors.
      if (other instanceof DialogClosed) {
        return mergeFrom((DialogClosed)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(DialogClosed other) {
      // Identity check against the default instance makes merging an empty message a no-op without
      // calling onChanged.
      if (other == DialogClosed.getDefaultInstance()) return this;
      // Only a present ID is merged, and it is merged into any existing one rather than replacing
      // it; unknown fields are appended.
      if (other.hasWebDialogId()) {
        mergeWebDialogId(other.getWebDialogId());
      }
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected up front, before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input, which ends the loop through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reading into the nested builder means that field 1 appearing twice in the input
              // merges both occurrences instead of keeping only the last.
              input.readMessage(
                  internalGetWebDialogIdFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            default: {
              // Unrecognized tags are kept as unknown fields; a false return means an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException, the original IOException is rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, so a parent builder still learns that this builder
        // changed.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Same bit layout as the message's field: bit 0x1 means web_dialog_id is set.
     */
    private int bitField0_;

    private WebDialogId webDialogId_;
    /**
     * At most one of webDialogId_ and this builder holds the value; once the builder exists,
     * webDialogId_ is set to null.
     */
    private SingleFieldBuilder<
        WebDialogId, WebDialogId.Builder, WebDialogIdOrBuilder> webDialogIdBuilder_;
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     * @return Whether the webDialogId field is set.
     */
    public boolean hasWebDialogId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     * @return The webDialogId.
     */
    public WebDialogId getWebDialogId() {
      if (webDialogIdBuilder_ == null) {
        return webDialogId_ == null ? WebDialogId.getDefaultInstance() : webDialogId_;
      } else {
        // Once a nested builder exists it holds the current value, so the result reflects edits
        // made through it.
        return webDialogIdBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public Builder setWebDialogId(WebDialogId value) {
      if (webDialogIdBuilder_ == null) {
        // A null value is rejected before anything is stored, leaving both the field and its
        // presence bit unchanged.
        if (value == null) {
          throw new NullPointerException();
        }
        webDialogId_ = value;
      } else {
        webDialogIdBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public Builder setWebDialogId(
        WebDialogId.Builder builderForValue) {
      if (webDialogIdBuilder_ == null) {
        // The value is built right away, so later edits to builderForValue do not reach this
        // builder.
        webDialogId_ = builderForValue.build();
      } else {
        webDialogIdBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public Builder mergeWebDialogId(WebDialogId value) {
      if (webDialogIdBuilder_ == null) {
        // Merges into the current value only when a non-default ID is already set; otherwise the
        // incoming value is stored directly, so merging into an unset field is the same as setting
        // it.
        if (((bitField0_ & 0x00000001) != 0) &&
          webDialogId_ != null &&
          webDialogId_ != WebDialogId.getDefaultInstance()) {
          getWebDialogIdBuilder().mergeFrom(value);
        } else {
          webDialogId_ = value;
        }
      } else {
        webDialogIdBuilder_.mergeFrom(value);
      }
      if (webDialogId_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public Builder clearWebDialogId() {
      // Clears the presence bit and drops both storage forms, so the getters return the default
      // instance again.
      bitField0_ = (bitField0_ & ~0x00000001);
      webDialogId_ = null;
      if (webDialogIdBuilder_ != null) {
        webDialogIdBuilder_.dispose();
        webDialogIdBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public WebDialogId.Builder getWebDialogIdBuilder() {
      // Marks the field present even if the caller never edits the returned builder, so an empty
      // ID will then be serialized.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetWebDialogIdFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    public WebDialogIdOrBuilder getWebDialogIdOrBuilder() {
      if (webDialogIdBuilder_ != null) {
        // With a nested builder this returns a live view that follows later edits, not a snapshot.
        return webDialogIdBuilder_.getMessageOrBuilder();
      } else {
        return webDialogId_ == null ?
            WebDialogId.getDefaultInstance() : webDialogId_;
      }
    }
    /**
     * <pre>
     * The `ID` of the `WebDialog` that has been closed.
     * </pre>
     *
     * <code>.rpc.WebDialogId web_dialog_id = 1;</code>
     */
    private SingleFieldBuilder<
        WebDialogId, WebDialogId.Builder, WebDialogIdOrBuilder>
        internalGetWebDialogIdFieldBuilder() {
      // Creates the nested builder lazily, seeded with the current value and linked to this
      // builder for change notices; webDialogId_ is then nulled so the nested builder is the
      // single holder of the value.
      if (webDialogIdBuilder_ == null) {
        webDialogIdBuilder_ = new SingleFieldBuilder<>(
            getWebDialogId(),
            getParentForChildren(),
            isClean());
        webDialogId_ = null;
      }
      return webDialogIdBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:rpc.DialogClosed)
  }

  // @@protoc_insertion_point(class_scope:rpc.DialogClosed)
  private static final DialogClosed DEFAULT_INSTANCE;
  static {
    // The shared empty instance returned by getDefaultInstance and used as the starting point for
    // newBuilder.
    DEFAULT_INSTANCE = new DialogClosed();
  }

  public static DialogClosed cast(com.teamdev.jxbrowser.browser.event.internal.DialogClosed
      publicType) {
    // A null argument throws NullPointerException and an object of another implementation throws
    // IllegalArgumentException, so the cast below cannot fail.
    Preconditions.checkNotNull(publicType);
    Preconditions.checkArgument(publicType instanceof DialogClosed);
    return (DialogClosed) publicType;
  }

  public static DialogClosed getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<DialogClosed>
      PARSER = new AbstractParser<DialogClosed>() {
    @Override
    public DialogClosed parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each failure path below attaches whatever was parsed so far through buildPartial, so
      // callers can inspect the partial message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Returns without an initialization check; parseFrom callers rely on the parser base class
      // for that step.
      return builder.buildPartial();
    }
  };

  /**
   * The same single parser instance serves every parse method of this type.
   */
  public static Parser<DialogClosed> parser() {
    return PARSER;
  }

  @Override
  public Parser<DialogClosed> getParserForType() {
    return PARSER;
  }

  @Override
  public DialogClosed getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
