/*
 * Holds one protobuf message that pairs a browser identifier with a requested bounds rectangle and
 * a scale factor, and it also implements the public UpdateBoundsRequested event interface. Built
 * instances do not change after creation. They come from the nested Builder, which is filled field
 * by field or by parsing wire bytes. Parsing goes through the shared PARSER, which drives
 * Builder.mergeFrom over a CodedInputStream and then calls buildPartial. Presence of the two
 * nested message fields is tracked in a bit mask, while the scale factor counts as present on the
 * wire only when its raw bits are nonzero. cast turns a reference of the public event interface
 * back into this concrete class.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Message;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Parser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;
import com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder;
import com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.BrowserIdOrBuilder;
import com.teamdev.jxbrowser.ui.internal.rpc.Rect;
import com.teamdev.jxbrowser.ui.internal.rpc.RectOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Event carrying the new bounds and the scale factor requested for a browser.
 *
 * <p>Protobuf type {@code rpc.UpdateBoundsRequested}
 */
public final class UpdateBoundsRequested extends GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:rpc.UpdateBoundsRequested)
        UpdateBoundsRequestedOrBuilder, com.teamdev.jxbrowser.browser.event.UpdateBoundsRequested {
    private static final long serialVersionUID = 0L;

    static {
        // Runs once at class load and checks that the protobuf runtime on the classpath accepts
        // this message code. An incompatible runtime makes class initialization fail here rather
        // than during a later parse.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "UpdateBoundsRequested");
    }

    // Use UpdateBoundsRequested.newBuilder() to construct.
    private UpdateBoundsRequested(GeneratedMessage.Builder<?> builder) {
        // Used by Builder.buildPartial. The base class takes the builder's unknown fields, and
        // buildPartial0 copies the field values in afterwards.
        super(builder);
    }

    /**
     * Only used to create DEFAULT_INSTANCE, so every field starts unset, the bit mask is zero and
     * the scale factor is 0.0.
     */
    private UpdateBoundsRequested() {
    }

    public static final Descriptors.Descriptor getDescriptor() {
        // The descriptor lives in BrowserProto, and the message and its Builder return the same
        // object, so reflection sees one type.
        return BrowserProto.internal_static_rpc_UpdateBoundsRequested_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective accessors for this class and its Builder on first use; later calls
        // get the already initialized table.
        return BrowserProto.internal_static_rpc_UpdateBoundsRequested_fieldAccessorTable
                .ensureFieldAccessorsInitialized(UpdateBoundsRequested.class,
                        UpdateBoundsRequested.Builder.class);
    }

    /**
     * Presence bits for the message: 0x1 marks browser_id and 0x2 marks new_bounds. The scale
     * factor has no bit here.
     */
    private int bitField0_;
    public static final int BROWSER_ID_FIELD_NUMBER = 1;
    /**
     * Null when browser_id was never set; the getters then return BrowserId.getDefaultInstance(),
     * so callers never see null.
     */
    private BrowserId browserId_;
    /**
     * <code>optional .rpc.BrowserId browser_id = 1;</code>
     */
    @Override
    public boolean hasBrowserId() {
        // Tests the presence bit rather than the field, because getBrowserId returns a default
        // instance even when nothing was set.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional .rpc.BrowserId browser_id = 1;</code>
     */
    @Override
    public BrowserId getBrowserId() {
        return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
    }

    /**
     * <code>optional .rpc.BrowserId browser_id = 1;</code>
     */
    @Override
    public BrowserIdOrBuilder getBrowserIdOrBuilder() {
        return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
    }

    public static final int NEW_BOUNDS_FIELD_NUMBER = 2;
    /**
     * Follows the same null-means-unset rule as browserId_, with Rect.getDefaultInstance() as the
     * fallback.
     */
    private Rect newBounds_;
    /**
     * <code>optional .rpc.Rect new_bounds = 2;</code>
     */
    @Override
    public boolean hasNewBounds() {
        // Bit 0x2 is set by Builder.buildPartial0 only when the builder had new_bounds marked
        // present.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>optional .rpc.Rect new_bounds = 2;</code>
     */
    @Override
    public Rect getNewBounds() {
        return newBounds_ == null ? Rect.getDefaultInstance() : newBounds_;
    }

    /**
     * <code>optional .rpc.Rect new_bounds = 2;</code>
     */
    @Override
    public RectOrBuilder getNewBoundsOrBuilder() {
        return newBounds_ == null ? Rect.getDefaultInstance() : newBounds_;
    }

    public static final int SCALE_FACTOR_FIELD_NUMBER = 3;
    /**
     * A plain double without presence tracking, so a value of 0.0 here cannot be told apart from a
     * value that was never sent.
     */
    private double scaleFactor_ = 0D;
    /**
     * <code>double scale_factor = 3;</code>
     *
     * @return The scaleFactor.
     */
    @Override
    public double getScaleFactor() {
        return scaleFactor_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // The message has no required fields, so this check can only succeed; the cached byte just
        // cuts short repeated calls.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in field number order. An unset message field is skipped entirely
        // rather than written as an empty message.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getBrowserId());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getNewBounds());
        }
        // Compares raw bits, so +0.0 is left out but -0.0 (sign bit set) is written. A scale
        // factor of 2.0, for example, is written as a 9-byte entry: one tag byte plus eight value
        // bytes.
        if (Double.doubleToRawLongBits(scaleFactor_) != 0) {
            output.writeDouble(3, scaleFactor_);
        }
        // Unknown fields kept from parsing are written after the known ones, so a parse and write
        // round trip keeps them.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1. Caching the size is sound because the message cannot change
        // after it is built.
        int size = memoizedSize;
        if (size != -1) return size;

        // With only scale factor 1.5 set and no unknown fields, the total is 9: one byte for tag
        // 25 and eight for the double.
        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // computeMessageSize adds the tag byte and the varint length prefix to the nested
            // message's own size.
            size += CodedOutputStream.computeMessageSize(1, getBrowserId());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeMessageSize(2, getNewBounds());
        }
        if (Double.doubleToRawLongBits(scaleFactor_) != 0) {
            size += CodedOutputStream.computeDoubleSize(3, scaleFactor_);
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
        if (!(obj instanceof UpdateBoundsRequested)) {
            // An object of another type is passed to the base class comparison instead of
            // returning false at once.
            return super.equals(obj);
        }
        UpdateBoundsRequested other = (UpdateBoundsRequested) obj;

        // Presence is compared first, so an unset field and a field explicitly set to its default
        // value are not equal.
        if (hasBrowserId() != other.hasBrowserId()) return false;
        if (hasBrowserId()) {
            if (!getBrowserId()
                    .equals(other.getBrowserId())) return false;
        }
        if (hasNewBounds() != other.hasNewBounds()) return false;
        if (hasNewBounds()) {
            if (!getNewBounds()
                    .equals(other.getNewBounds())) return false;
        }
        // doubleToLongBits maps every NaN to one bit pattern, so NaN equals NaN here, while 0.0
        // and -0.0 are not equal.
        if (Double.doubleToLongBits(getScaleFactor())
                != Double.doubleToLongBits(
                other.getScaleFactor())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks a hash not yet computed. A hash that really comes out as zero is recomputed
        // on each call but is still correct.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Folds in the descriptor and then each present field's number and value, in the same
        // order that equals compares them. The scale factor is always included, just as equals
        // always compares it.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasBrowserId()) {
            hash = (37 * hash) + BROWSER_ID_FIELD_NUMBER;
            hash = (53 * hash) + getBrowserId().hashCode();
        }
        if (hasNewBounds()) {
            hash = (37 * hash) + NEW_BOUNDS_FIELD_NUMBER;
            hash = (53 * hash) + getNewBounds().hashCode();
        }
        hash = (37 * hash) + SCALE_FACTOR_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                Double.doubleToLongBits(getScaleFactor()));
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload delegates to the shared PARSER. The byte-based forms throw
     * InvalidProtocolBufferException on malformed input.
     */
    public static UpdateBoundsRequested parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static UpdateBoundsRequested parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static UpdateBoundsRequested parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static UpdateBoundsRequested parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static UpdateBoundsRequested parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static UpdateBoundsRequested parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream forms go through parseWithIOException, so a read failure reaches the caller as an
     * IOException instead of being wrapped.
     */
    public static UpdateBoundsRequested parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static UpdateBoundsRequested parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * follow one another on the same stream.
     */
    public static UpdateBoundsRequested parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }
    public static UpdateBoundsRequested parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static UpdateBoundsRequested parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static UpdateBoundsRequested parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }

    public static Builder newBuilder() {
        // Starts from the default instance, which toBuilder turns into an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(UpdateBoundsRequested prototype) {
        // Copies only the fields that are present in prototype into a fresh builder.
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
        // A builder created with a parent notifies that parent when it changes, so edits to a
        // nested builder reach the enclosing one.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Builder for the event carrying the new bounds and the scale factor requested for a browser.
     *
     * <p>Protobuf type {@code rpc.UpdateBoundsRequested}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:rpc.UpdateBoundsRequested)
            UpdateBoundsRequestedOrBuilder {
        public static final Descriptors.Descriptor getDescriptor() {
            return BrowserProto.internal_static_rpc_UpdateBoundsRequested_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return BrowserProto.internal_static_rpc_UpdateBoundsRequested_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(UpdateBoundsRequested.class,
                            Builder.class);
        }

        // Construct using UpdateBoundsRequested.newBuilder()
        private Builder() {
            // Called from both constructors, so the eager field-builder setup applies whichever
            // way the builder is made.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When GeneratedMessage.alwaysUseFieldBuilders is on, both nested field builders are
            // created at once instead of on first access. From then on browserId_ and newBounds_
            // stay null.
            if (UpdateBoundsRequested.alwaysUseFieldBuilders) {
                internalGetBrowserIdFieldBuilder();
                internalGetNewBoundsFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets every field. Disposing the nested field builders detaches them, so later
            // edits made through them no longer reach this builder.
            super.clear();
            bitField0_ = 0;
            browserId_ = null;
            if (browserIdBuilder_ != null) {
                browserIdBuilder_.dispose();
                browserIdBuilder_ = null;
            }
            newBounds_ = null;
            if (newBoundsBuilder_ != null) {
                newBoundsBuilder_.dispose();
                newBoundsBuilder_ = null;
            }
            scaleFactor_ = 0D;
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return BrowserProto.internal_static_rpc_UpdateBoundsRequested_descriptor;
        }

        @Override
        public UpdateBoundsRequested getDefaultInstanceForType() {
            return UpdateBoundsRequested.getDefaultInstance();
        }

        @Override
        public UpdateBoundsRequested build() {
            // isInitialized on a built message always returns true here, so build never throws and
            // returns the same result as buildPartial.
            UpdateBoundsRequested result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public UpdateBoundsRequested buildPartial() {
            // The new message gets its unknown fields through the constructor. Field values are
            // copied only when some builder bit is set; otherwise the result keeps all defaults.
            UpdateBoundsRequested result = new UpdateBoundsRequested(this);
            if (bitField0_ != 0) { buildPartial0(result); }
            onBuilt();
            return result;
        }

        private void buildPartial0(UpdateBoundsRequested result) {
            // Builder bits 0x1 and 0x2 map to the same message bits. Bit 0x4 for the scale factor
            // only decides whether the value is copied, since the message keeps no bit for it.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // If a nested field builder exists it owns the value, so its build() result is
                // used; otherwise the plain field is copied.
                result.browserId_ = browserIdBuilder_ == null
                        ? browserId_
                        : browserIdBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.newBounds_ = newBoundsBuilder_ == null
                        ? newBounds_
                        : newBoundsBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.scaleFactor_ = scaleFactor_;
            }
            // ORed into the result's mask, which starts at zero because the message was just
            // created.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Messages of this type use the typed merge; any other message goes to the
            // descriptor-based merge in the base class.
            if (other instanceof UpdateBoundsRequested) {
                return mergeFrom((UpdateBoundsRequested)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(UpdateBoundsRequested other) {
            // An identity check against the default instance, which has no fields to merge.
            if (other == UpdateBoundsRequested.getDefaultInstance()) return this;
            if (other.hasBrowserId()) {
                // Nested message fields are merged recursively rather than replaced, so subfields
                // already set on this builder survive unless the source sets them.
                mergeBrowserId(other.getBrowserId());
            }
            if (other.hasNewBounds()) {
                mergeNewBounds(other.getNewBounds());
            }
            // Uses the same raw-bits test as writeTo. Merging a source with +0.0 keeps this
            // builder's value, while -0.0 or any nonzero value overwrites it.
            if (Double.doubleToRawLongBits(other.getScaleFactor()) != 0) {
                setScaleFactor(other.getScaleFactor());
            }
            this.mergeUnknownFields(other.getUnknownFields());
            // Notifies a parent builder, if there is one, that this builder changed.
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
                    // readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with the length-delimited wire type. The nested
                        // message is parsed straight into the field builder, so repeated
                        // occurrences merge together.
                        case 10: {
                            input.readMessage(
                                    internalGetBrowserIdFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // Tag 18 is field 2 with the length-delimited wire type and is handled the
                        // same way, into the Rect field builder.
                        case 18: {
                            input.readMessage(
                                    internalGetNewBoundsFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        // Tag 25 is field 3 with the fixed 64-bit wire type. A later occurrence
                        // replaces an earlier one, and the bit is set even when the value read is
                        // 0.0.
                        case 25: {
                            scaleFactor_ = input.readDouble();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 25
                        default: {
                            // Unrecognized fields are kept in the unknown field set. A false
                            // return means an end-group tag, which also ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // unwrapIOException rethrows the underlying IOException when the protobuf
                // exception was only wrapping one.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent still learns about fields merged
                // before the error.
                onChanged();
            } // finally
            return this;
        }
        /**
         * Builder presence bits: 0x1 for browser_id, 0x2 for new_bounds and 0x4 for a scale factor
         * set through this builder.
         */
        private int bitField0_;

        private BrowserId browserId_;
        /**
         * Created lazily. Once it exists it holds the browser id and browserId_ stays null, so
         * each accessor checks which of the two holders is active.
         */
        private SingleFieldBuilder<
                BrowserId, BrowserId.Builder, BrowserIdOrBuilder> browserIdBuilder_;
        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        @Override
        public boolean hasBrowserId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        @Override
        public BrowserId getBrowserId() {
            // Reads from whichever holder is active, and falls back to the default instance when
            // the plain field is null.
            if (browserIdBuilder_ == null) {
                return browserId_ == null ? BrowserId.getDefaultInstance() : browserId_;
            } else {
                return browserIdBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        public Builder setBrowserId(BrowserId value) {
            // Null is rejected here only on the plain path; when a field builder exists, the value
            // goes straight to setMessage.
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
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        public Builder setBrowserId(
                BrowserId.Builder builderForValue) {
            if (browserIdBuilder_ == null) {
                // The passed builder is built at this point, so later changes to it do not affect
                // this field.
                browserId_ = builderForValue.build();
            } else {
                browserIdBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        public Builder mergeBrowserId(BrowserId value) {
            // An existing non-default value is merged into. Otherwise the incoming value simply
            // replaces it, which avoids merging into an empty message.
            if (browserIdBuilder_ == null) {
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
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        public Builder clearBrowserId() {
            // Clears the bit and drops both holders, so the next getter returns the default
            // instance.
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
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        public BrowserId.Builder getBrowserIdBuilder() {
            // Handing out a mutable nested builder marks the field present even if the caller
            // never changes it.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetBrowserIdFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        @Override
        public BrowserIdOrBuilder getBrowserIdOrBuilder() {
            // With a field builder present, this returns its live view, which may be a builder
            // rather than a built message.
            if (browserIdBuilder_ != null) {
                return browserIdBuilder_.getMessageOrBuilder();
            } else {
                return browserId_ == null ?
                        BrowserId.getDefaultInstance() : browserId_;
            }
        }

        /**
         * <code>optional .rpc.BrowserId browser_id = 1;</code>
         */
        private SingleFieldBuilder<
                BrowserId, BrowserId.Builder, BrowserIdOrBuilder>
        internalGetBrowserIdFieldBuilder() {
            // Seeds the new field builder with the current value, the parent and the clean flag.
            // browserId_ is then set to null because the field builder now owns the value.
            if (browserIdBuilder_ == null) {
                browserIdBuilder_ = new SingleFieldBuilder<>(
                        getBrowserId(), getParentForChildren(), isClean());
                browserId_ = null;
            }
            return browserIdBuilder_;
        }

        /**
         * Uses the same lazy ownership scheme as browserId_ and browserIdBuilder_.
         */
        private Rect newBounds_;
        private SingleFieldBuilder<
                Rect, Rect.Builder, RectOrBuilder> newBoundsBuilder_;
        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        @Override
        public boolean hasNewBounds() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        @Override
        public Rect getNewBounds() {
            // Reads from the field builder if one exists, otherwise from the plain field, with
            // Rect.getDefaultInstance() as the fallback.
            if (newBoundsBuilder_ == null) {
                return newBounds_ == null ? Rect.getDefaultInstance() : newBounds_;
            } else {
                return newBoundsBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        public Builder setNewBounds(Rect value) {
            // Same rule as setBrowserId: null is rejected only when no field builder exists, and
            // the presence bit is set either way.
            if (newBoundsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                newBounds_ = value;
            } else {
                newBoundsBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        public Builder setNewBounds(
                Rect.Builder builderForValue) {
            if (newBoundsBuilder_ == null) {
                // The passed Rect builder is built at this point, so later edits to it are not
                // seen by this field.
                newBounds_ = builderForValue.build();
            } else {
                newBoundsBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        public Builder mergeNewBounds(Rect value) {
            // Follows the same rule as mergeBrowserId: a present, non-default Rect is merged into,
            // otherwise it is replaced.
            if (newBoundsBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0) &&
                        newBounds_ != null &&
                        newBounds_ != Rect.getDefaultInstance()) {
                    getNewBoundsBuilder().mergeFrom(value);
                } else {
                    newBounds_ = value;
                }
            } else {
                newBoundsBuilder_.mergeFrom(value);
            }
            if (newBounds_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        public Builder clearNewBounds() {
            // Clears bit 0x2 and disposes any field builder, so getNewBounds falls back to the
            // default Rect.
            bitField0_ = (bitField0_ & ~0x00000002);
            newBounds_ = null;
            if (newBoundsBuilder_ != null) {
                newBoundsBuilder_.dispose();
                newBoundsBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        public Rect.Builder getNewBoundsBuilder() {
            // Marks new_bounds present before the mutable Rect builder is returned, even if the
            // caller never edits it.
            bitField0_ |= 0x00000002;
            onChanged();
            return internalGetNewBoundsFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        @Override
        public RectOrBuilder getNewBoundsOrBuilder() {
            if (newBoundsBuilder_ != null) {
                return newBoundsBuilder_.getMessageOrBuilder();
            } else {
                return newBounds_ == null ?
                        Rect.getDefaultInstance() : newBounds_;
            }
        }

        /**
         * <code>optional .rpc.Rect new_bounds = 2;</code>
         */
        private SingleFieldBuilder<
                Rect, Rect.Builder, RectOrBuilder>
        internalGetNewBoundsFieldBuilder() {
            // Seeds the field builder with the current Rect and sets newBounds_ to null, because
            // ownership moves to the field builder.
            if (newBoundsBuilder_ == null) {
                newBoundsBuilder_ = new SingleFieldBuilder<>(
                        getNewBounds(), getParentForChildren(), isClean());
                newBounds_ = null;
            }
            return newBoundsBuilder_;
        }

        private double scaleFactor_;
        /**
         * <code>double scale_factor = 3;</code>
         *
         * @return The scaleFactor.
         */
        @Override
        public double getScaleFactor() {
            return scaleFactor_;
        }

        /**
         * <code>double scale_factor = 3;</code>
         *
         * @param value The scaleFactor to set.
         * @return This builder for chaining.
         */
        public Builder setScaleFactor(double value) {

            // Any value is accepted, including NaN and 0.0. The bit is set in every case, yet a
            // value of +0.0 is still not written when the message is serialized.
            scaleFactor_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>double scale_factor = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearScaleFactor() {
            // Resets the value to 0.0 and clears the bit, so buildPartial0 leaves the message's
            // default 0.0 in place.
            bitField0_ = (bitField0_ & ~0x00000004);
            scaleFactor_ = 0D;
            onChanged();
            return this;
        }

    }

    public static UpdateBoundsRequested cast(
            com.teamdev.jxbrowser.browser.event.UpdateBoundsRequested publicType) {
        // checkNotNull throws NullPointerException for null. checkArgument throws
        // IllegalArgumentException for any other implementation of the public event interface.
        Preconditions.checkNotNull(publicType);
        Preconditions.checkArgument(publicType instanceof UpdateBoundsRequested);
        return (UpdateBoundsRequested) publicType;
    }

    // @@protoc_insertion_point(class_scope:rpc.UpdateBoundsRequested)
    private static final UpdateBoundsRequested DEFAULT_INSTANCE;
    static {
        // Built once when the class loads; newBuilder, toBuilder and the merge shortcut all
        // compare against this one instance.
        DEFAULT_INSTANCE = new UpdateBoundsRequested();
    }

    public static UpdateBoundsRequested getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<UpdateBoundsRequested>
            PARSER = new AbstractParser<>() {
        @Override
        public UpdateBoundsRequested parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing goes through a fresh builder, so a failure can still report what had been
            // read.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message to the exception, so callers can see the
                // fields read before the error.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Other I/O failures are wrapped, so this method only throws
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // Returns buildPartial rather than build; with no required fields, the two give the
            // same result.
            return builder.buildPartial();
        }
    };

    public static Parser<UpdateBoundsRequested> parser() {
        return PARSER;
    }

    @Override
    public Parser<UpdateBoundsRequested> getParserForType() {
        // Returns the same shared PARSER that the static parseFrom methods use.
        return PARSER;
    }

    @Override
    public UpdateBoundsRequested getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
