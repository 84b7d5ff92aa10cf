/*
 * Defines a PathPB message that holds at most one of three path payloads (a TagPathPB,
 * StringPathPB or QualifiedPathPB), along with the Builder and parser that produce it. Both PathPB
 * and its Builder keep the choice as a pair: pathCase_ holds the field number of the set member,
 * and path_ holds that member's message. The Builder can also hand the payload over to a lazily
 * created SingleFieldBuilderV3 while it is being edited. Parsing goes through PARSER, which fills
 * a fresh Builder with mergeFrom(CodedInputStream) and then calls buildPartial. Descriptor and
 * reflection calls read static fields that are set by the static block at the bottom, which also
 * builds the file descriptor from the three path files it depends on.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPB;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPB;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Outer holder for the PathPB types and the file-level descriptor state; all of its members are
 * static or nested.
 */
public final class PathProto {
    /**
     * Private constructor, so the class is reached only through its static members and nested
     * types.
     */
    private PathProto() {
    }

    /**
     * Leaves the registry unchanged, because the body adds nothing to it.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Casts to the lite registry type so that both overloads end in the same method.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both PathPB and PathPB.Builder, so code can read the path
     * choice from either one without building a message first.
     */
    public interface PathPBOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        boolean hasTagPath();

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        TagPathPB getTagPath();

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         */
        TagPathPBOrBuilder getTagPathOrBuilder();

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         *
         * @return Whether the stringPath field is set.
         */
        boolean hasStringPath();

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         *
         * @return The stringPath.
         */
        StringPathPB getStringPath();

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         */
        StringPathPBOrBuilder getStringPathOrBuilder();

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         *
         * @return Whether the qualifiedPath field is set.
         */
        boolean hasQualifiedPath();

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         *
         * @return The qualifiedPath.
         */
        QualifiedPathPB getQualifiedPath();

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         */
        QualifiedPathPBOrBuilder getQualifiedPathOrBuilder();

        /**
         * Reports which member of the path oneof is set, or PATH_NOT_SET when none is.
         */
        public PathPB.PathCase getPathCase();
    }

    /**
     * Protobuf type {@code common.protobuf.PathPB}
     */
    public static final class PathPB extends
            GeneratedMessageV3 implements
            PathPBOrBuilder {
        /**
         * Fixed serial version for Java serialization of the message class.
         */
        private static final long serialVersionUID = 0L;

        // Use PathPB.newBuilder() to construct.
        private PathPB(GeneratedMessageV3. Builder<?> builder) {
            // The base constructor takes over state from the builder; the oneof pair is copied
            // afterwards by Builder.buildPartialOneofs, not here.
            super(builder);
        }

        /**
         * Leaves pathCase_ at 0 and path_ at null, which is the empty state that DEFAULT_INSTANCE
         * relies on.
         */
        private PathPB() {
        }

        /**
         * Hook used by the protobuf runtime to create a fresh empty PathPB; the marker parameter
         * only selects this overload.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new PathPB();
        }

        /**
         * Returns the message descriptor, which is only available after the outer class's static
         * block has run.
         */
        public static final Descriptor getDescriptor() {
            return PathProto.internal_static_common_protobuf_PathPB_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            // The accessor table binds the names listed in the static block to methods of PathPB
            // and PathPB.Builder, and does so on first use only.
            return PathProto.internal_static_common_protobuf_PathPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PathPB.class, PathPB.Builder.class);
        }

        /**
         * Field number of the set oneof member: 1 for tagPath, 2 for stringPath, 3 for
         * qualifiedPath, 0 for none. The runtime type of path_ must always match this value.
         */
        private int pathCase_ = 0;
        /**
         * Typed as Object because it can hold any of the three payload message types, or null when
         * pathCase_ is 0.
         */
        private Object path_;
        /**
         * Enumerates the oneof members with their field numbers, so callers can switch on the
         * active member instead of testing each hasX method.
         */
        public enum PathCase implements
                Internal.EnumLite,
                AbstractMessageLite.InternalOneOfEnum {
            TAGPATH(1),
            STRINGPATH(2),
            QUALIFIEDPATH(3),
            /**
             * Value 0 means no member is set; it matches the initial value of pathCase_.
             */
            PATH_NOT_SET(0);
            private final int value;
            private PathCase(int value) {
                this.value = value;
            }
            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static PathCase valueOf(int value) {
                // Kept only as an alias that forwards to forNumber.
                return forNumber(value);
            }

            /**
             * Maps a field number to its case, and returns null for any number outside 0 to 3. For
             * example, forNumber(2) gives STRINGPATH and forNumber(7) gives null.
             */
            public static PathCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return TAGPATH;
                    case 2:
                        return STRINGPATH;
                    case 3:
                        return QUALIFIEDPATH;
                    case 0:
                        return PATH_NOT_SET;
                    default:
                        return null;
                }
            }

            /**
             * Returns the field number given to the constant, for example 3 for QUALIFIEDPATH.
             */
            public int getNumber() {
                return this.value;
            }
        };

        @Override
        public PathCase getPathCase() {
            // Within this class pathCase_ is only ever assigned 0, 1, 2 or 3, so this lookup never
            // yields null.
            return PathCase.forNumber(
                    pathCase_);
        }

        /**
         * Field numbers of the three members; hashCode mixes them in so that the same payload
         * under different members hashes differently.
         */
        public static final int TAGPATH_FIELD_NUMBER = 1;

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        @Override
        public boolean hasTagPath() {
            // True only when tagPath is the active member. A tagPath holding an empty TagPathPB
            // still counts as set.
            return pathCase_ == 1;
        }

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        @Override
        public TagPathPB getTagPath() {
            // The cast is safe only because path_ is guaranteed to hold a TagPathPB whenever
            // pathCase_ is 1.
            if (pathCase_ == 1) {
                return (TagPathPB) path_;
            }
            // Callers get the empty default message, never null, when another member or no member
            // is set.
            return TagPathPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         */
        @Override
        public TagPathPBOrBuilder getTagPathOrBuilder() {
            // An immutable message acts as its own OrBuilder, so the stored payload is returned
            // directly.
            if (pathCase_ == 1) {
                return (TagPathPB) path_;
            }
            return TagPathPB.getDefaultInstance();
        }

        public static final int STRINGPATH_FIELD_NUMBER = 2;

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         *
         * @return Whether the stringPath field is set.
         */
        @Override
        public boolean hasStringPath() {
            // True only when stringPath is the active member; setting any other member turns this
            // false.
            return pathCase_ == 2;
        }

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         *
         * @return The stringPath.
         */
        @Override
        public StringPathPB getStringPath() {
            // Returns the stored StringPathPB for case 2, and otherwise the shared empty default.
            if (pathCase_ == 2) {
                return (StringPathPB) path_;
            }
            return StringPathPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
         */
        @Override
        public StringPathPBOrBuilder getStringPathOrBuilder() {
            // Same lookup as getStringPath, exposed through the read-only interface type.
            if (pathCase_ == 2) {
                return (StringPathPB) path_;
            }
            return StringPathPB.getDefaultInstance();
        }

        public static final int QUALIFIEDPATH_FIELD_NUMBER = 3;

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         *
         * @return Whether the qualifiedPath field is set.
         */
        @Override
        public boolean hasQualifiedPath() {
            // True only when qualifiedPath, field 3, is the active member.
            return pathCase_ == 3;
        }

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         *
         * @return The qualifiedPath.
         */
        @Override
        public QualifiedPathPB getQualifiedPath() {
            // Returns the stored QualifiedPathPB for case 3, and otherwise the shared empty
            // default.
            if (pathCase_ == 3) {
                return (QualifiedPathPB) path_;
            }
            return QualifiedPathPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
         */
        @Override
        public QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
            // Same lookup as getQualifiedPath, exposed through the read-only interface type.
            if (pathCase_ == 3) {
                return (QualifiedPathPB) path_;
            }
            return QualifiedPathPB.getDefaultInstance();
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            // Returns the cached answer when one exists. Only -1 and 1 are ever stored here,
            // because nothing below stores 0.
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No check is made on the payload, so the first call stores 1 and every later call
            // returns true from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes only the active member under its own field number. At most one of the three
            // branches can match, since pathCase_ holds a single value.
            if (pathCase_ == 1) {
                output.writeMessage(1, (TagPathPB) path_);
            }
            if (pathCase_ == 2) {
                output.writeMessage(2, (StringPathPB) path_);
            }
            if (pathCase_ == 3) {
                output.writeMessage(3, (QualifiedPathPB) path_);
            }
            // Unknown fields kept from parsing are written last, so a parse-then-write round trip
            // keeps data this message does not declare.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until first computed. Caching it is valid because a built message
            // never changes.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // computeMessageSize counts the tag, the length prefix and the encoded payload, which
            // matches what writeTo emits for the same member.
            if (pathCase_ == 1) {
                size += CodedOutputStream
                        .computeMessageSize(1, (TagPathPB) path_);
            }
            if (pathCase_ == 2) {
                size += CodedOutputStream
                        .computeMessageSize(2, (StringPathPB) path_);
            }
            if (pathCase_ == 3) {
                size += CodedOutputStream
                        .computeMessageSize(3, (QualifiedPathPB) path_);
            }
            // Unknown fields are included so that the cached size agrees with the bytes writeTo
            // actually produces.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut that also covers comparing DEFAULT_INSTANCE with itself.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PathPB)) {
                // Objects that are not PathPB fall back to the superclass comparison.
                return super.equals(obj);
            }
            PathPB other = (PathPB) obj;

            // The active member must match before payloads are compared. For example, an empty
            // tagPath and an empty stringPath are not equal even though both payloads are
            // defaults.
            if (!getPathCase().equals(other.getPathCase())) return false;
            // After the case check only one payload needs comparing, and which one is chosen by
            // pathCase_.
            switch (pathCase_) {
                case 1:
                    if (!getTagPath()
                            .equals(other.getTagPath())) return false;
                    break;
                case 2:
                    if (!getStringPath()
                            .equals(other.getStringPath())) return false;
                    break;
                case 3:
                    if (!getQualifiedPath()
                            .equals(other.getQualifiedPath())) return false;
                    break;
                // With no member set there is no payload to compare, so only the unknown fields
                // decide equality.
                case 0:
                default:
            }
            // Unknown fields take part in equality, so two messages with the same path but
            // different unrecognized data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A stored value of 0 means not computed yet. A hash that really comes out as 0 is
            // therefore recomputed on every call, but it gives the same result each time.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor's hash separates this message type from others that have
            // the same contents.
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (pathCase_) {
                case 1:
                    // Adds the field number before the payload hash. For case 1 the running value
                    // becomes 37 * hash + 1, and then 53 times that plus the TagPathPB hash.
                    hash = (37 * hash) + TAGPATH_FIELD_NUMBER;
                    hash = (53 * hash) + getTagPath().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + STRINGPATH_FIELD_NUMBER;
                    hash = (53 * hash) + getStringPath().hashCode();
                    break;
                case 3:
                    hash = (37 * hash) + QUALIFIEDPATH_FIELD_NUMBER;
                    hash = (53 * hash) + getQualifiedPath().hashCode();
                    break;
                case 0:
                default:
            }
            // Unknown fields are mixed in last, which keeps hashCode consistent with equals, since
            // equals also compares them.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The buffer, ByteString and byte-array overloads all delegate to PARSER. They report
         * malformed or truncated input as InvalidProtocolBufferException.
         */
        public static PathPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PathPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PathPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PathPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Parses a complete byte array as one PathPB. Reading stops at the end of the array.
         */
        public static PathPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PathPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * The stream overloads go through parseWithIOException, so a real I/O failure surfaces as
         * the original IOException rather than a wrapped one.
         */
        public static PathPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PathPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Delimited parsing first reads a varint length prefix and then exactly that many bytes,
         * so several messages can be read one after another from one stream.
         */
        public static PathPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PathPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Parses from an already positioned CodedInputStream. The message runs until the stream's
         * end or limit.
         */
        public static PathPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PathPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Instance-side route to a fresh builder, used by the protobuf runtime.
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Goes through toBuilder on the empty default, which yields a plain new Builder with
            // nothing merged.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PathPB prototype) {
            // The prototype's active member and unknown fields are merged into an empty builder,
            // so the builder starts as a copy of it.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Skips the merge for the default instance, because there is nothing to copy.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A builder created with a parent reports its changes to that parent, which is how
            // nested editing of an enclosing message stays in sync.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.PathPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                PathPBOrBuilder {
            /**
             * The Builder keeps its own pathCase_ and path_ pair. Once a member's field builder
             * exists, that builder owns the payload and path_ is left null.
             */
            public static final Descriptor getDescriptor() {
                return PathProto.internal_static_common_protobuf_PathPB_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                // Same accessor table as the message, but bound to Builder so that reflective
                // setters land on this class.
                return PathProto.internal_static_common_protobuf_PathPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PathPB.class, Builder.class);
            }

            // Construct using PathProto.PathPB.newBuilder()
            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent, which buildPartial and onChanged later use for change
                // notification.
                super(parent);

            }
            @Override
            public Builder clear() {
                // The base class clears the unknown fields. The steps below reset the oneof pair
                // and the lazily created field builders.
                super.clear();
                bitField0_ = 0;
                // Existing field builders are emptied but kept, so a later getTagPathBuilder
                // reuses the same object.
                if (tagPathBuilder_ != null) {
                    tagPathBuilder_.clear();
                }
                if (stringPathBuilder_ != null) {
                    stringPathBuilder_.clear();
                }
                if (qualifiedPathBuilder_ != null) {
                    qualifiedPathBuilder_.clear();
                }
                // Reset last, so the builder reports PATH_NOT_SET no matter which member was
                // active.
                pathCase_ = 0;
                path_ = null;
                return this;
            }

            @Override
            public Descriptor getDescriptorForType() {
                return PathProto.internal_static_common_protobuf_PathPB_descriptor;
            }

            @Override
            public PathPB getDefaultInstanceForType() {
                return PathPB.getDefaultInstance();
            }

            @Override
            public PathPB build() {
                // build adds a check on top of buildPartial. Since PathPB.isInitialized always
                // returns true, it never throws for this type.
                PathPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PathPB buildPartial() {
                // The new message takes the builder's unknown fields through its constructor. The
                // oneof pair is filled in below.
                PathPB result = new PathPB(this);
                // bitField0_ is only set to 0 in the code shown, so this call is skipped in
                // practice.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Copies the oneof on every build, including when no member is set, in which case
                // pathCase_ 0 and a null payload are copied.
                buildPartialOneofs(result);
                // Lets the base class record that this builder's contents were built, which
                // affects how later changes are reported to a parent.
                onBuilt();
                return result;
            }

            private void buildPartial0(PathPB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(PathPB result) {
                // Copies the raw pair first; this alone is correct when no field builder exists
                // for the active member.
                result.pathCase_ = pathCase_;
                result.path_ = this.path_;
                // When a field builder exists it owns the payload and path_ is null, so the
                // payload must come from building that field builder instead.
                if (pathCase_ == 1 &&
                        tagPathBuilder_ != null) {
                    result.path_ = tagPathBuilder_.build();
                }
                if (pathCase_ == 2 &&
                        stringPathBuilder_ != null) {
                    result.path_ = stringPathBuilder_.build();
                }
                if (pathCase_ == 3 &&
                        qualifiedPathBuilder_ != null) {
                    result.path_ = qualifiedPathBuilder_.build();
                }
            }

            @Override
            public Builder clone() {
                // The reflective overrides below only narrow the return type to Builder, so
                // chained calls keep the concrete type.
                return super.clone();
            }

            @Override
            public Builder setField(
                    FieldDescriptor field,
                    Object value) {
                // Reflective set by descriptor. It is routed through the accessor table to the
                // matching typed setter.
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    OneofDescriptor oneof) {
                // Clearing the path oneof by descriptor resets pathCase_ and path_ through the
                // accessor table.
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    FieldDescriptor field,
                    int index,
                    Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                // A PathPB takes the typed merge below. Any other message goes through
                // descriptor-based merging in the base class.
                if (other instanceof PathPB) {
                    return mergeFrom((PathPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PathPB other) {
                // Merging the default instance changes nothing, so it returns early and skips the
                // change notification.
                if (other == PathPB.getDefaultInstance()) return this;
                // Merges only the member that the other message has set. If this builder holds a
                // different member, the merge helpers replace it. For example, a builder holding
                // stringPath merged with a message holding tagPath ends with only tagPath.
                switch (other.getPathCase()) {
                    case TAGPATH: {
                        mergeTagPath(other.getTagPath());
                        break;
                    }
                    case STRINGPATH: {
                        mergeStringPath(other.getStringPath());
                        break;
                    }
                    case QUALIFIEDPATH: {
                        mergeQualifiedPath(other.getQualifiedPath());
                        break;
                    }
                    case PATH_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from the other message are combined with this builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                // Notifies any parent builder that this builder's content changed.
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields exist in this message, so the builder always reports itself
                // as initialized.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // An explicit null check, so a missing registry fails at once instead of partway
                // through reading.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of the input. The other expected tags are
                        // (field number << 3) | 2, the length-delimited wire type: field 1 gives
                        // 10, field 2 gives 18, field 3 gives 26.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Getting the field builder makes tagPath the active member. The
                                // bytes are then merged into it, so two tagPath entries in one
                                // input combine instead of the second replacing the first.
                                input.readMessage(
                                        getTagPathFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                pathCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                // Same pattern for stringPath: the field builder is created or
                                // reused, and the nested message is read straight into it.
                                input.readMessage(
                                        getStringPathFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                pathCase_ = 2;
                                break;
                            } // case 18
                            case 26: {
                                // Same pattern for qualifiedPath under tag 26, which is field
                                // number 3 with the length-delimited wire type.
                                input.readMessage(
                                        getQualifiedPathFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                pathCase_ = 3;
                                break;
                            } // case 26
                            default: {
                                // Tags that are not recognized are stored as unknown fields. A
                                // false return means an end-group tag was read, which ends this
                                // message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the protobuf exception wraps an IOException, the original IOException is
                    // rethrown.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder still learns that this
                    // builder was partly modified.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * The Builder's own copy of the oneof pair, separate from the fields of the same name
             * on the message. It is copied into the message by buildPartialOneofs.
             */
            private int pathCase_ = 0;
            private Object path_;

            public PathCase getPathCase() {
                return PathCase.forNumber(
                        pathCase_);
            }

            /**
             * Resets only the case and the raw payload. Field builders are kept, and
             * buildPartialOneofs ignores them until their member is active again.
             */
            public Builder clearPath() {
                pathCase_ = 0;
                path_ = null;
                onChanged();
                return this;
            }

            /**
             * Only ever reset to 0 in clear and tested in buildPartial; the oneof state is tracked
             * by pathCase_ instead.
             */
            private int bitField0_;

            /**
             * Created lazily by getTagPathFieldBuilder. From then on it, not path_, holds the
             * tagPath payload.
             */
            private SingleFieldBuilderV3<
                    TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder> tagPathBuilder_;

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return Whether the tagPath field is set.
             */
            @Override
            public boolean hasTagPath() {
                return pathCase_ == 1;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return The tagPath.
             */
            @Override
            public TagPathPB getTagPath() {
                // Storage has two modes: without a field builder the payload sits in path_, and
                // with one it is read from the builder's current message.
                if (tagPathBuilder_ == null) {
                    if (pathCase_ == 1) {
                        return (TagPathPB) path_;
                    }
                    return TagPathPB.getDefaultInstance();
                } else {
                    if (pathCase_ == 1) {
                        return tagPathBuilder_.getMessage();
                    }
                    return TagPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder setTagPath(TagPathPB value) {
                // In direct mode a null value is rejected here, before path_ is touched.
                if (tagPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    path_ = value;
                    onChanged();
                } else {
                    tagPathBuilder_.setMessage(value);
                }
                // The case is set after either branch, so this call replaces any other active
                // member.
                pathCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder setTagPath(
                    TagPathPB.Builder builderForValue) {
                if (tagPathBuilder_ == null) {
                    // Builds a snapshot right away, so later changes to builderForValue do not
                    // reach this builder.
                    path_ = builderForValue.build();
                    onChanged();
                } else {
                    tagPathBuilder_.setMessage(builderForValue.build());
                }
                pathCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder mergeTagPath(TagPathPB value) {
                // When tagPath is already active and not the empty default, the fields are merged
                // through a temporary builder. Otherwise the value replaces whatever was there,
                // including a different member.
                if (tagPathBuilder_ == null) {
                    if (pathCase_ == 1 &&
                            path_ != TagPathPB.getDefaultInstance()) {
                        // buildPartial avoids an initialization check on the merged result; the
                        // merged message replaces the old one in path_.
                        path_ = TagPathPB.newBuilder((TagPathPB) path_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        path_ = value;
                    }
                    onChanged();
                } else {
                    // When a field builder exists, the value merges into it only if tagPath is
                    // already active; otherwise it overwrites the builder's stale content.
                    if (pathCase_ == 1) {
                        tagPathBuilder_.mergeFrom(value);
                    } else {
                        tagPathBuilder_.setMessage(value);
                    }
                }
                pathCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder clearTagPath() {
                // Acts only when tagPath is the active member, so clearing tagPath never disturbs
                // a stringPath or qualifiedPath that is set.
                if (tagPathBuilder_ == null) {
                    if (pathCase_ == 1) {
                        pathCase_ = 0;
                        path_ = null;
                        onChanged();
                    }
                } else {
                    // With a field builder, the case is reset only if tagPath was active, but the
                    // builder itself is emptied every time.
                    if (pathCase_ == 1) {
                        pathCase_ = 0;
                        path_ = null;
                    }
                    tagPathBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public TagPathPB.Builder getTagPathBuilder() {
                // Makes tagPath the active member and returns its mutable builder. Even a caller
                // that only reads from it has switched the oneof to case 1.
                return getTagPathFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            @Override
            public TagPathPBOrBuilder getTagPathOrBuilder() {
                // Prefers the live field builder's view when one exists and tagPath is active;
                // otherwise falls back to the stored or default message.
                if ((pathCase_ == 1) && (tagPathBuilder_ != null)) {
                    return tagPathBuilder_.getMessageOrBuilder();
                } else {
                    if (pathCase_ == 1) {
                        return (TagPathPB) path_;
                    }
                    return TagPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            private SingleFieldBuilderV3<
                    TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder>
            getTagPathFieldBuilder() {
                // On first use, seeds the field builder with the current tagPath payload, or with
                // the default message if another member was active.
                if (tagPathBuilder_ == null) {
                    if (!(pathCase_ == 1)) {
                        path_ = TagPathPB.getDefaultInstance();
                    }
                    tagPathBuilder_ = new SingleFieldBuilderV3<
                            TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder>(
                            (TagPathPB) path_,
                            getParentForChildren(),
                            isClean());
                    // The field builder now owns the payload, so path_ is nulled;
                    // buildPartialOneofs then reads from the builder.
                    path_ = null;
                }
                // Selecting the field builder always makes tagPath active, which is why
                // mergeFrom(CodedInputStream) can read straight into it.
                pathCase_ = 1;
                onChanged();
                return tagPathBuilder_;
            }

            /**
             * Created lazily by getStringPathFieldBuilder. Once it exists it owns the stringPath
             * payload instead of path_.
             */
            private SingleFieldBuilderV3<
                    StringPathPB, StringPathPB.Builder, StringPathPBOrBuilder> stringPathBuilder_;

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             *
             * @return Whether the stringPath field is set.
             */
            @Override
            public boolean hasStringPath() {
                // True only while case 2 is active; selecting another member makes it false.
                return pathCase_ == 2;
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             *
             * @return The stringPath.
             */
            @Override
            public StringPathPB getStringPath() {
                // Reads from path_ in direct mode or from the field builder's message in builder
                // mode, and falls back to the default for other cases.
                if (stringPathBuilder_ == null) {
                    if (pathCase_ == 2) {
                        return (StringPathPB) path_;
                    }
                    return StringPathPB.getDefaultInstance();
                } else {
                    if (pathCase_ == 2) {
                        return stringPathBuilder_.getMessage();
                    }
                    return StringPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            public Builder setStringPath(StringPathPB value) {
                // Direct mode stores the value as is after the null check; builder mode hands it
                // to the field builder.
                if (stringPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    path_ = value;
                    onChanged();
                } else {
                    stringPathBuilder_.setMessage(value);
                }
                // Set after storing, so a previously active tagPath or qualifiedPath is dropped
                // from the result.
                pathCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            public Builder setStringPath(
                    StringPathPB.Builder builderForValue) {
                if (stringPathBuilder_ == null) {
                    // Stores a built snapshot of the given builder, so the caller's builder can be
                    // reused or changed afterwards.
                    path_ = builderForValue.build();
                    onChanged();
                } else {
                    stringPathBuilder_.setMessage(builderForValue.build());
                }
                pathCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            public Builder mergeStringPath(StringPathPB value) {
                // For example, merging into an active non-default stringPath combines the two
                // messages, while merging when tagPath was active simply switches the member and
                // keeps only the new value.
                if (stringPathBuilder_ == null) {
                    if (pathCase_ == 2 &&
                            path_ != StringPathPB.getDefaultInstance()) {
                        path_ = StringPathPB.newBuilder((StringPathPB) path_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        path_ = value;
                    }
                    onChanged();
                } else {
                    // In builder mode a merge into an inactive member overwrites the builder, so
                    // leftover content from an earlier stringPath does not leak in.
                    if (pathCase_ == 2) {
                        stringPathBuilder_.mergeFrom(value);
                    } else {
                        stringPathBuilder_.setMessage(value);
                    }
                }
                pathCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            public Builder clearStringPath() {
                // A no-op when stringPath is not the active member and no field builder exists.
                if (stringPathBuilder_ == null) {
                    if (pathCase_ == 2) {
                        pathCase_ = 0;
                        path_ = null;
                        onChanged();
                    }
                } else {
                    if (pathCase_ == 2) {
                        pathCase_ = 0;
                        path_ = null;
                    }
                    // The field builder is emptied even when another member is active.
                    stringPathBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            public StringPathPB.Builder getStringPathBuilder() {
                // Returns a live builder whose edits show up in the next build; calling it makes
                // stringPath the active member.
                return getStringPathFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            @Override
            public StringPathPBOrBuilder getStringPathOrBuilder() {
                // Uses the field builder's live view only when stringPath is active; a builder
                // left over from before is ignored otherwise.
                if ((pathCase_ == 2) && (stringPathBuilder_ != null)) {
                    return stringPathBuilder_.getMessageOrBuilder();
                } else {
                    if (pathCase_ == 2) {
                        return (StringPathPB) path_;
                    }
                    return StringPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
             */
            private SingleFieldBuilderV3<
                    StringPathPB, StringPathPB.Builder, StringPathPBOrBuilder>
            getStringPathFieldBuilder() {
                // Seeds the new field builder with the current payload when case 2 is active, and
                // otherwise with the default StringPathPB.
                if (stringPathBuilder_ == null) {
                    if (!(pathCase_ == 2)) {
                        path_ = StringPathPB.getDefaultInstance();
                    }
                    stringPathBuilder_ = new SingleFieldBuilderV3<
                            StringPathPB, StringPathPB.Builder, StringPathPBOrBuilder>(
                            (StringPathPB) path_,
                            getParentForChildren(),
                            isClean());
                    // Ownership of the payload moves to the field builder, so path_ must not be
                    // read for this member afterwards.
                    path_ = null;
                }
                // Switching to case 2 here means any previous member stops appearing in built
                // messages.
                pathCase_ = 2;
                onChanged();
                return stringPathBuilder_;
            }

            /**
             * Created lazily by getQualifiedPathFieldBuilder; it holds the qualifiedPath payload
             * once it exists.
             */
            private SingleFieldBuilderV3<
                    QualifiedPathPB, QualifiedPathPB.Builder, QualifiedPathPBOrBuilder> qualifiedPathBuilder_;

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             *
             * @return Whether the qualifiedPath field is set.
             */
            @Override
            public boolean hasQualifiedPath() {
                // True only while case 3 is active.
                return pathCase_ == 3;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             *
             * @return The qualifiedPath.
             */
            @Override
            public QualifiedPathPB getQualifiedPath() {
                // Same two-mode read as the other members, keyed on case 3.
                if (qualifiedPathBuilder_ == null) {
                    if (pathCase_ == 3) {
                        return (QualifiedPathPB) path_;
                    }
                    return QualifiedPathPB.getDefaultInstance();
                } else {
                    if (pathCase_ == 3) {
                        return qualifiedPathBuilder_.getMessage();
                    }
                    return QualifiedPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            public Builder setQualifiedPath(QualifiedPathPB value) {
                // Direct-mode null check, done before path_ is replaced.
                if (qualifiedPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    path_ = value;
                    onChanged();
                } else {
                    qualifiedPathBuilder_.setMessage(value);
                }
                // Making case 3 active drops whichever member was set before.
                pathCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            public Builder setQualifiedPath(
                    QualifiedPathPB.Builder builderForValue) {
                if (qualifiedPathBuilder_ == null) {
                    // Builds the given builder right away and stores the resulting message.
                    path_ = builderForValue.build();
                    onChanged();
                } else {
                    qualifiedPathBuilder_.setMessage(builderForValue.build());
                }
                pathCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            public Builder mergeQualifiedPath(QualifiedPathPB value) {
                // Merges into an existing non-default qualifiedPath; otherwise the value becomes
                // the new payload as is.
                if (qualifiedPathBuilder_ == null) {
                    if (pathCase_ == 3 &&
                            path_ != QualifiedPathPB.getDefaultInstance()) {
                        path_ = QualifiedPathPB.newBuilder((QualifiedPathPB) path_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        path_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, merges only into an active qualifiedPath and otherwise
                    // overwrites the builder's content.
                    if (pathCase_ == 3) {
                        qualifiedPathBuilder_.mergeFrom(value);
                    } else {
                        qualifiedPathBuilder_.setMessage(value);
                    }
                }
                pathCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            public Builder clearQualifiedPath() {
                // Changes state only when qualifiedPath is active; with a field builder, that
                // builder is emptied regardless.
                if (qualifiedPathBuilder_ == null) {
                    if (pathCase_ == 3) {
                        pathCase_ = 0;
                        path_ = null;
                        onChanged();
                    }
                } else {
                    if (pathCase_ == 3) {
                        pathCase_ = 0;
                        path_ = null;
                    }
                    qualifiedPathBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            public QualifiedPathPB.Builder getQualifiedPathBuilder() {
                // Returns the mutable nested builder and makes qualifiedPath the active member as
                // a side effect.
                return getQualifiedPathFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            @Override
            public QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
                // Falls back to the stored or default message when no field builder exists or
                // another member is active.
                if ((pathCase_ == 3) && (qualifiedPathBuilder_ != null)) {
                    return qualifiedPathBuilder_.getMessageOrBuilder();
                } else {
                    if (pathCase_ == 3) {
                        return (QualifiedPathPB) path_;
                    }
                    return QualifiedPathPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 3;</code>
             */
            private SingleFieldBuilderV3<
                    QualifiedPathPB, QualifiedPathPB.Builder, QualifiedPathPBOrBuilder>
            getQualifiedPathFieldBuilder() {
                // Seeds from the current qualifiedPath when case 3 is active, and otherwise from
                // the default, then hands ownership to the field builder.
                if (qualifiedPathBuilder_ == null) {
                    if (!(pathCase_ == 3)) {
                        path_ = QualifiedPathPB.getDefaultInstance();
                    }
                    qualifiedPathBuilder_ = new SingleFieldBuilderV3<
                            QualifiedPathPB, QualifiedPathPB.Builder, QualifiedPathPBOrBuilder>(
                            (QualifiedPathPB) path_,
                            getParentForChildren(),
                            isClean());
                    // Cleared because the field builder now holds the payload; buildPartialOneofs
                    // builds it from there.
                    path_ = null;
                }
                // Always leaves case 3 active and notifies the parent, even when the field builder
                // already existed.
                pathCase_ = 3;
                onChanged();
                return qualifiedPathBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces all unknown fields, unlike mergeUnknownFields, which combines them with
                // the existing ones.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Combines the given unknown fields with the ones already held; mergeFrom(PathPB)
                // uses this for the other message's unknown fields.
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty message with no member set. It serves as the starting point for newBuilder,
         * and the identity checks in toBuilder and mergeFrom depend on it.
         */
        private static final PathPB DEFAULT_INSTANCE;

        static {
            // Created once when the class loads, so every caller sees the same instance.
            DEFAULT_INSTANCE = new PathPB();
        }

        public static PathPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses into a fresh builder. On any failure it attaches whatever was read so far to the
         * thrown exception, so callers can inspect the partial message.
         */
        private static final Parser<PathPB>
                PARSER = new AbstractParser<>() {
                    @Override
                    public PathPB parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        Builder builder = newBuilder();
                        try {
                            builder.mergeFrom(input, extensionRegistry);
                        } catch (InvalidProtocolBufferException e) {
                            // The partial result is built before rethrowing, so the exception
                            // carries the fields parsed up to the error.
                            throw e.setUnfinishedMessage(builder.buildPartial());
                        } catch (UninitializedMessageException e) {
                            // An uninitialized-message error is turned into the protocol exception
                            // type that this method declares.
                            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                        } catch (IOException e) {
                            // Any other I/O failure is wrapped, because parsePartialFrom may only
                            // throw InvalidProtocolBufferException.
                            throw new InvalidProtocolBufferException(e)
                                    .setUnfinishedMessage(builder.buildPartial());
                        }
                        // buildPartial skips the initialization check; for this message build
                        // would give the same result, since isInitialized is always true.
                        return builder.buildPartial();
                    }
                };

        /**
         * Exposes the shared parser, for example for reading repeated PathPB values in other
         * messages.
         */
        public static Parser<PathPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<PathPB> getParserForType() {
            return PARSER;
        }

        @Override
        public PathPB getDefaultInstanceForType() {
            // Same shared empty instance as getDefaultInstance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once in the static block; the message and builder read it for getDescriptor and
     * reflection.
     */
    private static final Descriptor
            internal_static_common_protobuf_PathPB_descriptor;
    /**
     * Pairs the message descriptor with the accessor names listed in the static block.
     */
    private static final
    FieldAccessorTable internal_static_common_protobuf_PathPB_fieldAccessorTable;

    public static FileDescriptor
    getDescriptor() {
        // Valid only after the static block has run, which class loading guarantees before any
        // call from outside.
        return descriptor;
    }

    private static FileDescriptor
            descriptor;

    static {
        // Serialized form of the .proto file's descriptor, split into string pieces and decoded by
        // the protobuf runtime.
        String[] descriptorData = {
                "\n\032common/protobuf/path.proto\022\017common.pro"
                + "tobuf\032$common/protobuf/qualified_path.pr"
                + "oto\032!common/protobuf/string_path.proto\032"
                + "\036common/protobuf/tag_path.proto\"\257\001\n\006Pat"
                + "hPB\022-\n\007tagPath\030\001 \001(\0132\032.common.protobuf.T"
                + "agPathPBH\000\0223\n\nstringPath\030\002 \001(\0132\035.common"
                + ".protobuf.StringPathPBH\000\0229\n\rqualifiedPa"
                + "th\030\003 \001(\0132 .common.protobuf.QualifiedPath"
                + "PBH\000B\006\n\004pathB8\n+com.garvozo."
                + "ignition.common.protocolbuffersB\tPathProt"
                + "ob\006proto3"
        };
        // The three dependency file descriptors are passed in so that the field types of the path
        // members can be resolved while this file descriptor is built.
        descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new FileDescriptor[]{
                        QualifiedPathProto.getDescriptor(),
                        StringPathProto.getDescriptor(),
                        TagPathProto.getDescriptor(),
                });
        // Index 0 is the first message type in the file, which the accessor table and
        // getDescriptor methods treat as PathPB.
        internal_static_common_protobuf_PathPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names map to accessor methods by prefix: TagPath, StringPath and QualifiedPath give
        // getTagPath, setTagPath and so on, and the trailing Path names the oneof, giving
        // getPathCase and clearPath.
        internal_static_common_protobuf_PathPB_fieldAccessorTable = new
                FieldAccessorTable(
                internal_static_common_protobuf_PathPB_descriptor,
                new String[]{"TagPath", "StringPath", "QualifiedPath", "Path",});
        // Touches each dependency's descriptor so that its class initialization has finished
        // before this class is used.
        QualifiedPathProto.getDescriptor();
        StringPathProto.getDescriptor();
        TagPathProto.getDescriptor();
    }
}
