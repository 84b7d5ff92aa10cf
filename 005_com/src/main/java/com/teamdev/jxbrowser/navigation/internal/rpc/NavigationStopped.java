/*
 * Holds the wire message for a stopped navigation in one browser. The message carries a single
 * optional nested BrowserId, whose presence is tracked by one bit. Builder stores that field
 * either as a plain value or through a nested field builder that is created lazily, and
 * buildPartial copies the set field and its bit into a new message. PARSER decodes bytes into a
 * fresh Builder and attaches the partial result to any parse error. The class also implements the
 * public NavigationStopped event interface, and cast turns such an interface reference back into
 * this type.
 */
package com.teamdev.jxbrowser.navigation.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage;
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
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code rpc.NavigationStopped}
 */
public final class NavigationStopped extends
        GeneratedMessage implements com.teamdev.jxbrowser.navigation.event.NavigationStopped, NavigationStoppedOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs at class load to check that the protobuf runtime matches the generated code, so that a
    // mismatch shows up before any message is used.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "NavigationStopped");
  }
  // Use NavigationStopped.newBuilder() to construct.
private NavigationStopped(GeneratedMessage.Builder<?> builder) {
// The Builder hands over field values afterwards in buildPartial0, not through this constructor.
super(builder);
}
/**
 * Used only for DEFAULT_INSTANCE, which leaves browserId_ null and bitField0_ zero.
 */
private NavigationStopped() {
}

public static final Descriptors.Descriptor
getDescriptor() {
return NavigationProto.internal_static_rpc_NavigationStopped_descriptor;
}
@Override
protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
return NavigationProto.internal_static_rpc_NavigationStopped_fieldAccessorTable
    .ensureFieldAccessorsInitialized(
        NavigationStopped.class, NavigationStopped.Builder.class);
}

/**
 * Bit 0x1 records whether browser_id was set, so presence is read from this bit rather than from a
 * null check.
 */
private int bitField0_;
public static final int BROWSER_ID_FIELD_NUMBER = 1;
private BrowserId browserId_;
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 * @return Whether the browserId field is set.
 */
@Override
public boolean hasBrowserId() {
return ((bitField0_ & 0x00000001) != 0);
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 * @return The browserId.
 */
@Override
public BrowserId getBrowserId() {
// A null field means unset, and callers then get the shared default BrowserId instead of null, so
// only hasBrowserId tells set from unset.
return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
@Override
public BrowserIdOrBuilder getBrowserIdOrBuilder() {
return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
}

/**
 * -1 means not computed, 0 means false and 1 means true; this type has no required fields, so the
 * check always settles on 1.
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
// Field 1 is written as a length-delimited message with tag byte 10 ((1 << 3) | 2), the same tag
// the Builder's parser looks for.
if (((bitField0_ & 0x00000001) != 0)) {
output.writeMessage(1, getBrowserId());
}
// Unknown fields kept from parsing are written back, so bytes this version doesn't know still
// survive a round trip.
getUnknownFields().writeTo(output);
}

@Override
public int getSerializedSize() {
// -1 marks the size as not yet computed; caching it is sound only because a built message has no
// setters.
int size = memoizedSize;
if (size != -1) return size;

size = 0;
if (((bitField0_ & 0x00000001) != 0)) {
size += CodedOutputStream.computeMessageSize(1, getBrowserId());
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
// Objects of other types are passed to the base class's generic, descriptor-based comparison.
if (!(obj instanceof NavigationStopped)) {
return super.equals(obj);
}
NavigationStopped other = (NavigationStopped) obj;

// Presence has to match first, so an unset field and a set default BrowserId count as different.
if (hasBrowserId() != other.hasBrowserId()) return false;
if (hasBrowserId()) {
if (!getBrowserId()
        .equals(other.getBrowserId())) return false;
}
if (!getUnknownFields().equals(other.getUnknownFields())) return false;
return true;
}

@Override
public int hashCode() {
// Zero stands for "not yet computed", so a hash that really comes out as 0 is recomputed on every
// call.
if (memoizedHashCode != 0) {
return memoizedHashCode;
}
// The descriptor, field number and field value are mixed in with different primes, and only
// present fields count, which keeps the hash consistent with equals.
int hash = 41;
hash = (19 * hash) + getDescriptor().hashCode();
if (hasBrowserId()) {
hash = (37 * hash) + BROWSER_ID_FIELD_NUMBER;
hash = (53 * hash) + getBrowserId().hashCode();
}
hash = (29 * hash) + getUnknownFields().hashCode();
memoizedHashCode = hash;
return hash;
}

public static NavigationStopped parseFrom(
    ByteBuffer data)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data);
}
public static NavigationStopped parseFrom(
    ByteBuffer data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}
public static NavigationStopped parseFrom(
    ByteString data)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data);
}
public static NavigationStopped parseFrom(
    ByteString data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}
public static NavigationStopped parseFrom(byte[] data)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data);
}
public static NavigationStopped parseFrom(
    byte[] data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
return PARSER.parseFrom(data, extensionRegistry);
}
/**
 * The stream overloads go through GeneratedMessage helpers that rethrow I/O failures from the
 * stream as IOException instead of a parse exception.
 */
public static NavigationStopped parseFrom(InputStream input)
    throws IOException {
return GeneratedMessage
    .parseWithIOException(PARSER, input);
}
public static NavigationStopped parseFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
return GeneratedMessage
    .parseWithIOException(PARSER, input, extensionRegistry);
}

/**
 * The delimited form first reads a varint length prefix, so several messages can be read one after
 * another from the same stream.
 */
public static NavigationStopped parseDelimitedFrom(InputStream input)
    throws IOException {
return GeneratedMessage
    .parseDelimitedWithIOException(PARSER, input);
}

public static NavigationStopped parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
return GeneratedMessage
    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
}
public static NavigationStopped parseFrom(
    CodedInputStream input)
    throws IOException {
return GeneratedMessage
    .parseWithIOException(PARSER, input);
}
public static NavigationStopped parseFrom(
    CodedInputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
return GeneratedMessage
    .parseWithIOException(PARSER, input, extensionRegistry);
}

@Override
public Builder newBuilderForType() { return newBuilder(); }
public static Builder newBuilder() {
// Both factory methods start from the empty default instance; with a prototype, its set fields are
// then merged in.
return DEFAULT_INSTANCE.toBuilder();
}
public static Builder newBuilder(NavigationStopped prototype) {
return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
}
@Override
public Builder toBuilder() {
// For the default instance there is nothing to copy, so the merge is skipped.
return this == DEFAULT_INSTANCE
    ? new Builder() : new Builder().mergeFrom(this);
}

@Override
protected Builder newBuilderForType(
    AbstractMessage.BuilderParent parent) {
// A builder with a parent reports its changes to that parent when it is nested inside another
// message's builder.
Builder builder = new Builder(parent);
return builder;
}
/**
 * Protobuf type {@code rpc.NavigationStopped}
 */
public static final class Builder extends
    GeneratedMessage.Builder<Builder> implements
    NavigationStoppedOrBuilder {
public static final Descriptors.Descriptor
getDescriptor() {
return NavigationProto.internal_static_rpc_NavigationStopped_descriptor;
}

@Override
protected GeneratedMessage.FieldAccessorTable
internalGetFieldAccessorTable() {
return NavigationProto.internal_static_rpc_NavigationStopped_fieldAccessorTable
    .ensureFieldAccessorsInitialized(
        NavigationStopped.class, NavigationStopped.Builder.class);
}

// Construct using com.teamdev.jxbrowser.navigation.internal.rpc.NavigationStopped.newBuilder()
private Builder() {
maybeForceBuilderInitialization();
}

private Builder(
    AbstractMessage.BuilderParent parent) {
super(parent);
maybeForceBuilderInitialization();
}
private void maybeForceBuilderInitialization() {
// When the base class flag alwaysUseFieldBuilders is set, the nested BrowserId builder is created
// right away instead of on first access.
if (NavigationStopped.alwaysUseFieldBuilders) {
internalGetBrowserIdFieldBuilder();
}
}
@Override
public Builder clear() {
// Both storage forms of the field and the presence bit are reset, and the nested builder is
// disposed so it is detached from this builder.
super.clear();
bitField0_ = 0;
browserId_ = null;
if (browserIdBuilder_ != null) {
browserIdBuilder_.dispose();
browserIdBuilder_ = null;
}
return this;
}

@Override
public Descriptors.Descriptor
getDescriptorForType() {
return NavigationProto.internal_static_rpc_NavigationStopped_descriptor;
}

@Override
public NavigationStopped getDefaultInstanceForType() {
return NavigationStopped.getDefaultInstance();
}

@Override
public NavigationStopped build() {
NavigationStopped result = buildPartial();
// isInitialized always returns true for this type, so in practice build behaves like buildPartial.
if (!result.isInitialized()) {
throw newUninitializedMessageException(result);
}
return result;
}

@Override
public NavigationStopped buildPartial() {
NavigationStopped result = new NavigationStopped(this);
// When no bit is set, the copy is skipped and the result keeps a null field and a zero bit set.
if (bitField0_ != 0) { buildPartial0(result); }
onBuilt();
return result;
}

private void buildPartial0(NavigationStopped result) {
int from_bitField0_ = bitField0_;
int to_bitField0_ = 0;
if (((from_bitField0_ & 0x00000001) != 0)) {
// Once the nested builder exists it holds the value, and browserId_ has been nulled, so the value
// has to come from the builder.
result.browserId_ = browserIdBuilder_ == null
    ? browserId_
    : browserIdBuilder_.build();
to_bitField0_ |= 0x00000001;
}
// The bit is OR-ed in, so any bits already on the result are kept.
result.bitField0_ |= to_bitField0_;
}

@Override
public Builder mergeFrom(Message other) {
if (other instanceof NavigationStopped) {
return mergeFrom((NavigationStopped)other);
} else {
super.mergeFrom(other);
return this;
}
}

public Builder mergeFrom(NavigationStopped other) {
// The default instance has nothing set, so an identity check is enough to return early.
if (other == NavigationStopped.getDefaultInstance()) return this;
if (other.hasBrowserId()) {
// The nested message is merged rather than replaced: when both sides hold a BrowserId, their
// fields are combined.
mergeBrowserId(other.getBrowserId());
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
    CodedInputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
// A null registry is rejected before any bytes are read.
if (extensionRegistry == null) {
throw new NullPointerException();
}
try {
boolean done = false;
while (!done) {
// readTag returns 0 at the end of input, which ends the loop; tag 10 is field 1 with the
// length-delimited wire type.
int tag = input.readTag();
switch (tag) {
case 0:
done = true;
break;
case 10: {
// Reading straight into the nested builder merges repeated occurrences of field 1 into one value
// instead of keeping only the last one.
input.readMessage(
    internalGetBrowserIdFieldBuilder().getBuilder(),
    extensionRegistry);
bitField0_ |= 0x00000001;
break;
} // case 10
default: {
// Unrecognized tags go into the unknown-field set; false means an end-group tag was read, which
// also stops parsing.
if (!super.parseUnknownField(input, extensionRegistry, tag)) {
done = true; // was an endgroup tag
}
break;
} // default:
} // switch (tag)
} // while (!done)
} catch (InvalidProtocolBufferException e) {
// Unwrapping lets an underlying I/O failure surface as itself instead of as a protocol error.
throw e.unwrapIOException();
} finally {
// Runs in finally, so listeners are told about the partly merged data even when parsing fails.
onChanged();
} // finally
return this;
}
private int bitField0_;

private BrowserId browserId_;
private SingleFieldBuilder<
    BrowserId, BrowserId.Builder, BrowserIdOrBuilder> browserIdBuilder_;
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 * @return Whether the browserId field is set.
 */
public boolean hasBrowserId() {
return ((bitField0_ & 0x00000001) != 0);
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 * @return The browserId.
 */
public BrowserId getBrowserId() {
if (browserIdBuilder_ == null) {
return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
} else {
return browserIdBuilder_.getMessage();
}
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public Builder setBrowserId(BrowserId value) {
// Null is rejected here only while no nested builder exists; otherwise the value goes to that
// builder.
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
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public Builder setBrowserId(
    BrowserId.Builder builderForValue) {
if (browserIdBuilder_ == null) {
// The given builder is built at once, so later edits to it don't reach this field.
browserId_ = builderForValue.build();
} else {
browserIdBuilder_.setMessage(builderForValue.build());
}
bitField0_ |= 0x00000001;
onChanged();
return this;
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public Builder mergeBrowserId(BrowserId value) {
if (browserIdBuilder_ == null) {
// Merging is done only into an existing non-default value; otherwise the value is simply stored.
// Example: field unset, then merge X, gives browserId_ = X with bit 0x1 set.
if (((bitField0_ & 0x00000001) != 0) &&
  browserId_ != null &&
  browserId_ != BrowserId.getDefaultInstance()) {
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
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public Builder clearBrowserId() {
// Clearing resets the presence bit and both storage forms, and disposes any nested builder, so the
// next access starts fresh from the default.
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
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public BrowserId.Builder getBrowserIdBuilder() {
// Fetching the builder marks the field as present even if nothing is then changed, so the field
// will be serialized.
bitField0_ |= 0x00000001;
onChanged();
return internalGetBrowserIdFieldBuilder().getBuilder();
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
public BrowserIdOrBuilder getBrowserIdOrBuilder() {
// Returns a view that follows later edits while the nested builder exists, and the stored value
// otherwise.
if (browserIdBuilder_ != null) {
return browserIdBuilder_.getMessageOrBuilder();
} else {
return browserId_ == null ?
    BrowserId.getDefaultInstance() : browserId_;
}
}
/**
 * Identifier of the {@code Browser} for which the navigation is stopped.
 *
 * <code>.rpc.BrowserId browser_id = 1;</code>
 */
private SingleFieldBuilder<
    BrowserId, BrowserId.Builder, BrowserIdOrBuilder>
internalGetBrowserIdFieldBuilder() {
if (browserIdBuilder_ == null) {
// Created lazily from the current value; browserId_ is then nulled, so from then on the builder is
// the only holder of the value.
browserIdBuilder_ = new SingleFieldBuilder<>(
    getBrowserId(),
    getParentForChildren(),
    isClean());
browserId_ = null;
}
return browserIdBuilder_;
}
}

  public static NavigationStopped cast(
      com.teamdev.jxbrowser.navigation.event.NavigationStopped publicType) {
    Preconditions.checkNotNull(publicType);
    // Only instances of this class are accepted; null fails with NullPointerException and any
    // other implementation of the interface with IllegalArgumentException.
    Preconditions.checkArgument(publicType instanceof NavigationStopped);
    return (NavigationStopped) publicType;
  }

private static final NavigationStopped DEFAULT_INSTANCE;
static {
// Shared empty message with the field unset, used for getDefaultInstance and as the starting point
// of newBuilder.
DEFAULT_INSTANCE = new NavigationStopped();
}

public static NavigationStopped getDefaultInstance() {
return DEFAULT_INSTANCE;
}

private static final Parser<NavigationStopped>
    PARSER = new AbstractParser<NavigationStopped>() {
@Override
public NavigationStopped parsePartialFrom(
    CodedInputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
// Each failure path attaches whatever was parsed so far, so callers can inspect the partial
// message on the exception.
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
// buildPartial skips the initialization check, which can't fail for this type anyway.
return builder.buildPartial();
}
};

public static Parser<NavigationStopped> parser() {
return PARSER;
}

@Override
public Parser<NavigationStopped> getParserForType() {
return PARSER;
}

@Override
public NavigationStopped getDefaultInstanceForType() {
return DEFAULT_INSTANCE;
}

}
