/*
 * Holds a partition key as a protobuf message with three fields: a site string, a cross-site flag
 * and an optional Token message, and exposes it through the public PartitionKey interface. A built
 * message is not changed by its setters; the nested Builder collects field values, records which
 * were set in a bit mask, and copies them into a new message in buildPartial. Parsing goes through
 * the shared PARSER, which drives Builder.mergeFrom over tagged wire input, while writeTo and
 * getSerializedSize emit the same fields in field-number order. The site value is stored as either
 * a String or a ByteString and converted on first access in the other form. cast turns a public
 * PartitionKey back into this type.
 */
package com.teamdev.jxbrowser.cookie.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * Protobuf type {@code rpc.PartitionKey}
 */
public final class PartitionKey extends
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        implements com.teamdev.jxbrowser.cookie.PartitionKey,
    // @@protoc_insertion_point(message_implements:rpc.PartitionKey)
    PartitionKeyOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class is initialized and checks the protobuf runtime in use against the
    // version numbers passed here, so an incompatible runtime fails at class load rather than
    // later during encoding or parsing.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "PartitionKey");
  }
  /**
   * Presence bits of the built message; only bit 0x1 is used, and it marks that a token was set.
   * Site and flag have no presence bit: an empty site or a false flag counts as absent.
   */
  private int bitField0_;
  // Use PartitionKey.newBuilder() to construct.
  private PartitionKey(com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used by the static initializer to build DEFAULT_INSTANCE, which therefore has an empty site, a
   * false flag and no token.
   */
  private PartitionKey() {
    site_ = "";
  }

  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.cookie.internal.rpc.CookieProto.internal_static_rpc_PartitionKey_descriptor;
  }

  @Override
  protected com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.teamdev.jxbrowser.cookie.internal.rpc.CookieProto.internal_static_rpc_PartitionKey_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            PartitionKey.class, PartitionKey.Builder.class);
  }

  /**
   * Field numbers feed the wire tags, computed as (number << 3) | wireType: site with
   * length-delimited type 2 gives 10, the flag with varint type 0 gives 16, the token with type 2
   * gives 26, matching the cases in Builder.mergeFrom.
   */
  public static final int SITE_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object site_ = "";
  /**
   * <code>string site = 1;</code>
   * @return The site.
   */
  @Override
  public String getSite() {
    // When the stored form is a ByteString, it is decoded as UTF-8 and the String replaces it, so
    // later calls return without decoding.
    Object ref = site_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString bs = 
          (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      site_ = s;
      return s;
    }
  }
  /**
   * <code>string site = 1;</code>
   * @return The bytes for site.
   */
  @Override
  public com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString
      getSiteBytes() {
    // Mirror of getSite: a stored String is encoded to UTF-8 once and the ByteString is cached in
    // its place for serialization.
    Object ref = site_;
    if (ref instanceof String) {
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString b = 
          com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      site_ = b;
      return b;
    } else {
      return (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
    }
  }

  public static final int IS_THIRD_PARTY_FIELD_NUMBER = 2;
  /**
   * False is the default and is not written to the wire, so a parsed message without tag 16 reads
   * as false.
   */
  private boolean isThirdParty_ = false;
  /**
   * <pre>
   * True if the partition key is cross-site.
   * </pre>
   *
   * <code>bool is_third_party = 2;</code>
   * @return The isThirdParty.
   */
  @Override
  public boolean getIsThirdParty() {
    return isThirdParty_;
  }

  public static final int TOKEN_FIELD_NUMBER = 3;
  private Token token_;
  /**
   * <code>optional .rpc.Token token = 3;</code>
   * @return Whether the token field is set.
   */
  @Override
  public boolean hasToken() {
    // Message-side presence uses bit 0x1 for the token, while the Builder keeps the same field at
    // bit 0x4; buildPartial0 translates one to the other.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .rpc.Token token = 3;</code>
   * @return The token.
   */
  @Override
  public Token getToken() {
    // Never returns null: an unset token reads as the shared default Token, so use hasToken to
    // tell unset from set-to-default.
    return token_ == null ? Token.getDefaultInstance() : token_;
  }
  /**
   * <code>optional .rpc.Token token = 3;</code>
   */
  @Override
  public TokenOrBuilder getTokenOrBuilder() {
    return token_ == null ? Token.getDefaultInstance() : token_;
  }

  /**
   * Cached result of the initialization check: -1 not yet computed, 1 true, 0 false. With no
   * required fields the check always ends by storing 1.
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
    // Scalars are written only when they differ from their defaults (non-empty site, true flag),
    // while the token is written whenever its presence bit is set, even if it equals the default
    // Token. Unknown fields are appended last so that a parse-and-write round trip keeps them.
    if (!com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.isStringEmpty(site_)) {
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.writeString(output, 1, site_);
    }
    if (isThirdParty_ != false) {
      output.writeBool(2, isThirdParty_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(3, getToken());
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // Size is cached in memoizedSize, with -1 meaning not yet computed. The conditions here must
    // stay in step with writeTo, or length prefixes computed from this size would not match the
    // bytes written.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (!com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.isStringEmpty(site_)) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.computeStringSize(1, site_);
    }
    if (isThirdParty_ != false) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
        .computeBoolSize(2, isThirdParty_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, getToken());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Objects of other types fall through to the superclass comparison. Token presence is compared
    // before the token itself, so a key with an explicitly set default token is not equal to one
    // with no token.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof PartitionKey)) {
      return super.equals(obj);
    }
    PartitionKey other = (PartitionKey) obj;

    if (!getSite()
        .equals(other.getSite())) return false;
    if (getIsThirdParty()
        != other.getIsThirdParty()) return false;
    if (hasToken() != other.hasToken()) return false;
    if (hasToken()) {
      if (!getToken()
          .equals(other.getToken())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash is cached, with 0 meaning not yet computed, so a hash that happens to come out as 0
    // is recomputed on each call. The token takes part only when present, matching equals, so
    // equal messages get equal hashes.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SITE_FIELD_NUMBER;
    hash = (53 * hash) + getSite().hashCode();
    hash = (37 * hash) + IS_THIRD_PARTY_FIELD_NUMBER;
    hash = (53 * hash) + com.teamdev.jxbrowser.deps.com.google.protobuf.Internal
        .hashBoolean(getIsThirdParty());
    if (hasToken()) {
      hash = (37 * hash) + TOKEN_FIELD_NUMBER;
      hash = (53 * hash) + getToken().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER; buffer, ByteString and array variants throw
   * InvalidProtocolBufferException, while the stream variants go through parseWithIOException and
   * can throw a plain IOException.
   */
  public static PartitionKey parseFrom(
      java.nio.ByteBuffer data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PartitionKey parseFrom(
      java.nio.ByteBuffer data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PartitionKey parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PartitionKey parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PartitionKey parseFrom(byte[] data)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PartitionKey parseFrom(
      byte[] data,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PartitionKey parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static PartitionKey parseFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then parses exactly that many bytes, so several
   * messages can be read in sequence from one stream.
   */
  public static PartitionKey parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static PartitionKey parseDelimitedFrom(
      java.io.InputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static PartitionKey parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static PartitionKey parseFrom(
      com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty Builder without merging
    // anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(PartitionKey prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging is skipped for it; any other message is
    // merged into a fresh Builder, with merge rules that skip an empty site and a false flag.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // A Builder with a parent reports its changes to that parent, which lets it be edited as a
    // field inside another message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code rpc.PartitionKey}
   */
  public static final class Builder extends
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:rpc.PartitionKey)
      PartitionKeyOrBuilder {
    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.teamdev.jxbrowser.cookie.internal.rpc.CookieProto.internal_static_rpc_PartitionKey_descriptor;
    }

    @Override
    protected com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.teamdev.jxbrowser.cookie.internal.rpc.CookieProto.internal_static_rpc_PartitionKey_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PartitionKey.class, PartitionKey.Builder.class);
    }

    // Construct using PartitionKey.newBuilder()
    private Builder() {
      // The token field builder is created eagerly only when the protobuf alwaysUseFieldBuilders
      // flag is set; otherwise it is made lazily on first need.
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetTokenFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets every field and presence bit; the token field builder is disposed and dropped so it
      // no longer reports changes through this builder.
      super.clear();
      bitField0_ = 0;
      site_ = "";
      isThirdParty_ = false;
      token_ = null;
      if (tokenBuilder_ != null) {
        tokenBuilder_.dispose();
        tokenBuilder_ = null;
      }
      return this;
    }

    @Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.teamdev.jxbrowser.cookie.internal.rpc.CookieProto.internal_static_rpc_PartitionKey_descriptor;
    }

    @Override
    public PartitionKey getDefaultInstanceForType() {
      return PartitionKey.getDefaultInstance();
    }

    @Override
    public PartitionKey build() {
      // isInitialized on this message always yields true, so in practice build never throws and
      // returns the same result as buildPartial.
      PartitionKey result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public PartitionKey buildPartial() {
      // The message constructor takes unknown fields from the builder; field values are copied
      // only when at least one presence bit is set, so an untouched builder yields a message with
      // default values.
      PartitionKey result = new PartitionKey(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(PartitionKey result) {
      // Maps builder bits to message bits: builder 0x1 site, 0x2 flag, 0x4 token, while the
      // message keeps only token presence at 0x1. Example: builder bits 0x5 (site and token set)
      // copy the site and the token and leave result.bitField0_ at 0x1; the flag keeps its false
      // default.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.site_ = site_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.isThirdParty_ = isThirdParty_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // Once a token field builder exists, token_ has been nulled, so the value must be built
        // from the field builder instead.
        result.token_ = tokenBuilder_ == null
            ? token_
            : tokenBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.teamdev.jxbrowser.deps.com.google.protobuf.Message other) {
      // A message of this exact type takes the typed path below; any other Message is merged field
      // by field by the superclass.
      if (other instanceof PartitionKey) {
        return mergeFrom((PartitionKey)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(PartitionKey other) {
      // Merging the default instance changes nothing and returns at once. Only a non-empty site
      // and a true flag overwrite this builder, so merging a key with defaults never clears values
      // already here; the raw site object is copied as is, avoiding a string conversion.
      if (other == PartitionKey.getDefaultInstance()) return this;
      if (!other.getSite().isEmpty()) {
        site_ = other.site_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.getIsThirdParty() != false) {
        setIsThirdParty(other.getIsThirdParty());
      }
      // The incoming token is merged into any existing one field by field rather than replacing
      // it.
      if (other.hasToken()) {
        mergeToken(other.getToken());
      }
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
      // A null registry is rejected before reading starts. The loop reads tags until tag 0 (end of
      // input) or an end-group tag, and stores unknown tags through parseUnknownField so they
      // survive a rewrite.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Rejects bytes that are not valid UTF-8, so the site always holds decodable text.
              site_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              isThirdParty_ = input.readBool();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              // Reads into the token's field builder, so a token that appears more than once in
              // the input is merged rather than replaced.
              input.readMessage(
                  internalGetTokenFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        // When the protobuf exception wraps an underlying IOException, that original exception is
        // thrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so listeners are told about the fields read before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder presence bits: 0x1 site, 0x2 flag, 0x4 token, each set by its setter or by parsing
     * and cleared by its clear method.
     */
    private int bitField0_;

    private Object site_ = "";
    /**
     * <code>string site = 1;</code>
     * @return The site.
     */
    @Override
    public String getSite() {
      Object ref = site_;
      if (!(ref instanceof String)) {
        com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString bs =
            (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        site_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string site = 1;</code>
     * @return The bytes for site.
     */
    @Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString
        getSiteBytes() {
      Object ref = site_;
      if (ref instanceof String) {
        com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString b = 
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        site_ = b;
        return b;
      } else {
        return (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string site = 1;</code>
     * @param value The site to set.
     * @return This builder for chaining.
     */
    public Builder setSite(
        String value) {
      // Null is rejected here; clearSite is the way to reset the site to empty.
      if (value == null) { throw new NullPointerException(); }
      site_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string site = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearSite() {
      // Restores the empty site of the default instance and drops the presence bit, so
      // buildPartial0 leaves the message's site at its default.
      site_ = getDefaultInstance().getSite();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string site = 1;</code>
     * @param value The bytes for site to set.
     * @return This builder for chaining.
     */
    public Builder setSiteBytes(
        com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Throws when the bytes are not valid UTF-8, keeping the same rule as parsing.
      checkByteStringIsUtf8(value);
      site_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private boolean isThirdParty_ ;
    /**
     * <pre>
     * True if the partition key is cross-site.
     * </pre>
     *
     * <code>bool is_third_party = 2;</code>
     * @return The isThirdParty.
     */
    @Override
    public boolean getIsThirdParty() {
      return isThirdParty_;
    }
    /**
     * <pre>
     * True if the partition key is cross-site.
     * </pre>
     *
     * <code>bool is_third_party = 2;</code>
     * @param value The isThirdParty to set.
     * @return This builder for chaining.
     */
    public Builder setIsThirdParty(boolean value) {

      // The presence bit is set even for false; the built message still stores false, which it
      // treats the same as absent.
      isThirdParty_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * True if the partition key is cross-site.
     * </pre>
     *
     * <code>bool is_third_party = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsThirdParty() {
      bitField0_ = (bitField0_ & ~0x00000002);
      isThirdParty_ = false;
      onChanged();
      return this;
    }

    /**
     * At most one of these holds the token: once tokenBuilder_ is created it takes over the value
     * and token_ is set to null.
     */
    private Token token_;
    private com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder<
        Token, Token.Builder, TokenOrBuilder> tokenBuilder_;
    /**
     * <code>optional .rpc.Token token = 3;</code>
     * @return Whether the token field is set.
     */
    @Override
    public boolean hasToken() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     * @return The token.
     */
    @Override
    public Token getToken() {
      // In plain mode an unset token reads as the default Token; in field-builder mode the current
      // message is taken from the field builder.
      if (tokenBuilder_ == null) {
        return token_ == null ? Token.getDefaultInstance() : token_;
      } else {
        return tokenBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    public Builder setToken(Token value) {
      if (tokenBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        token_ = value;
      } else {
        tokenBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    public Builder setToken(
        Token.Builder builderForValue) {
      // The given builder is built right away, so later edits to builderForValue do not reach this
      // key.
      if (tokenBuilder_ == null) {
        token_ = builderForValue.build();
      } else {
        tokenBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    public Builder mergeToken(Token value) {
      if (tokenBuilder_ == null) {
        // When a non-default token is already set, the incoming one is merged into it through a
        // nested builder; otherwise it simply replaces the stored value.
        if (((bitField0_ & 0x00000004) != 0) &&
          token_ != null &&
          token_ != Token.getDefaultInstance()) {
          getTokenBuilder().mergeFrom(value);
        } else {
          token_ = value;
        }
      } else {
        tokenBuilder_.mergeFrom(value);
      }
      if (token_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    public Builder clearToken() {
      // Clears presence, drops the stored token and disposes any field builder so it stops
      // reporting to this builder.
      bitField0_ = (bitField0_ & ~0x00000004);
      token_ = null;
      if (tokenBuilder_ != null) {
        tokenBuilder_.dispose();
        tokenBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    public Token.Builder getTokenBuilder() {
      // Presence is marked before the nested builder is handed out, since the caller is expected
      // to edit it and the token must then be written.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetTokenFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    @Override
    public TokenOrBuilder getTokenOrBuilder() {
      // Returns the live field builder's view when one exists, so callers see edits that have not
      // been built yet.
      if (tokenBuilder_ != null) {
        return tokenBuilder_.getMessageOrBuilder();
      } else {
        return token_ == null ?
            Token.getDefaultInstance() : token_;
      }
    }
    /**
     * <code>optional .rpc.Token token = 3;</code>
     */
    private com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder<
        Token, Token.Builder, TokenOrBuilder>
        internalGetTokenFieldBuilder() {
      // Created on first need, seeded with the current token, linked to this builder's parent for
      // change notices and told whether this builder is clean; token_ is then nulled so the field
      // builder is the only holder of the value.
      if (tokenBuilder_ == null) {
        tokenBuilder_ = new com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder<
            Token, Token.Builder, TokenOrBuilder>(
                getToken(),
                getParentForChildren(),
                isClean());
        token_ = null;
      }
      return tokenBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:rpc.PartitionKey)
  }

  // @@protoc_insertion_point(class_scope:rpc.PartitionKey)
  private static final PartitionKey DEFAULT_INSTANCE;
  static {
    // One shared empty key used as the base for new builders and as the value returned by
    // getDefaultInstance.
    DEFAULT_INSTANCE = new PartitionKey();
  }

  public static PartitionKey cast(com.teamdev.jxbrowser.cookie.PartitionKey publicType) {
    // Null input throws NullPointerException, and a PartitionKey from any other implementation
    // throws IllegalArgumentException, because only this class carries the message data.
    Preconditions.checkNotNull(publicType);
    Preconditions.checkArgument(publicType instanceof PartitionKey);
    return (PartitionKey) publicType;
  }

  public static PartitionKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<PartitionKey>
      PARSER = new com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser<PartitionKey>() {
    @Override
    public PartitionKey parsePartialFrom(
        com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
      // On any failure the fields read so far are attached to the thrown exception as an
      // unfinished message, and a plain IOException is wrapped into
      // InvalidProtocolBufferException. A successful parse returns buildPartial without the
      // initialization check.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * Exposes the same shared parser that every parseFrom overload uses.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<PartitionKey> parser() {
    return PARSER;
  }

  @Override
  public com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<PartitionKey> getParserForType() {
    return PARSER;
  }

  @Override
  public PartitionKey getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
