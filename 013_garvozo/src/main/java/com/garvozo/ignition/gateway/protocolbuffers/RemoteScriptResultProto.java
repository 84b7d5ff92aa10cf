/*
 * Defines one protobuf message type, SendRequestResultPB, which carries an operation id and up to
 * three further sub-messages: a result, a Python result and an exception. A static initializer
 * builds the message's descriptor from serialized descriptor data and four dependency descriptors;
 * every reflective path goes through that descriptor. Each immutable message records which fields
 * are present in a bitmask and serializes, sizes, compares and hashes only those fields. A Builder
 * gathers field values, either as plain messages or through lazily created sub-builders, and
 * buildPartial copies them into a new message. PARSER and every parseFrom overload run
 * Builder.mergeFrom, which reads wire tags until the input ends.
 */
package com.garvozo.ignition.gateway.protocolbuffers;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto;
import com.garvozo.ignition.common.protocolbuffers.PyObjectProto;
import com.garvozo.metro.protocolbuffers.ExceptionProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for static descriptor state and the nested message types; the private constructor below
 * keeps it from being instantiated.
 */
public final class RemoteScriptResultProto {
    /**
     * Descriptor of SendRequestResultPB, assigned once in the static block; the message, its
     * Builder and the accessor table all read it from here.
     */
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_SendRequestResultPB_descriptor;
    /**
     * Reflection table that maps the field names to the typed accessors; it is bound to the
     * message and Builder classes on first use through ensureFieldAccessorsInitialized.
     */
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_SendRequestResultPB_fieldAccessorTable;
    /**
     * File-level descriptor, set once by the static block; it stays null until class
     * initialization finishes.
     */
    private static Descriptors.FileDescriptor descriptor;

    private RemoteScriptResultProto() {
    }

    /**
     * No extensions are declared for this message type, so registering them does nothing.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * The cast makes this call resolve to the ExtensionRegistryLite overload instead of calling
     * itself again.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor built during class initialization, so other descriptor files that
     * import this one can link against it.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        // Serialized descriptor in protobuf binary form, split into concatenated string pieces
        // whose octal escapes carry raw bytes; it is handed as is to the descriptor builder and
        // must not be edited by hand.
        String[] descriptorData = {
                "\n+gateway/protobuf/remote_script_result.proto\022\020gateway" +
                        ".protobuf\032 common/protobuf/any_object.proto\032\037common/protobuf/py_obj" +
                        "ect.proto\032#metro/protobuf/generic_object.proto\032\036metro/protobuf/ex" +
                        "ception.proto\"\376\001\n\023SendRequestResultPB\022%\n\004opId\030\001 \001(\013" +
                        "2\027.metro.protobuf.UUID_PB\0221\n\006result\030\002 \001(\0132\034.common.protobuf.AnyObjectPBH\000\210" +
                        "\001\001\0222\n\010pyResult\030\003 \001(\0132\033.common.protobuf.PyObjectPBH\001\210\001\001\0223\n" +
                        "\texception\030\004 \001(\0132\033.metro.protobuf.ExceptionPBH\002\210\001\001B\t\n\007_resultB\013" +
                        "\n\t_pyResultB\014\n\n_exceptionBG\n,com.garvozo.ignition.gatewa" +
                        "y.protocolbuffersB\027RemoteScriptResultProtob\006proto3"
        };
        // Parses descriptorData and resolves its type references against the four imported file
        // descriptors; if any dependency class fails to initialize, this class's static
        // initialization fails with it.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                AnyObjectProto.getDescriptor(),
                                PyObjectProto.getDescriptor(),
                                GenericObjectProto.getDescriptor(),
                                ExceptionProto.getDescriptor(),
                        });
        // Takes the first message type of the file as SendRequestResultPB's descriptor; the
        // accessor table below and every getDescriptor method depend on that position.
        internal_static_gateway_protobuf_SendRequestResultPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The four names follow the field order 1 to 4 and are turned into reflective calls such
        // as hasOpId, getOpId and setOpId on the message and the Builder.
        internal_static_gateway_protobuf_SendRequestResultPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_SendRequestResultPB_descriptor,
                new String[]{"OpId", "Result", "PyResult", "Exception",});
        // These calls run after the descriptor is built and their return values are discarded;
        // they only refer to the dependency classes again.
        AnyObjectProto.getDescriptor();
        PyObjectProto.getDescriptor();
        GenericObjectProto.getDescriptor();
        ExceptionProto.getDescriptor();
    }

    /**
     * Read-only view implemented by both the message and its Builder, so a caller can read opId,
     * result, pyResult and exception from either; each field offers a presence test, a value
     * getter and an OrBuilder getter.
     */
    public interface SendRequestResultPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:gateway.protobuf.SendRequestResultPB)
            MessageOrBuilder {

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        boolean hasOpId();

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        GenericObjectProto.UUID_PB getOpId();

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        GenericObjectProto.UUID_PBOrBuilder getOpIdOrBuilder();

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        boolean hasResult();

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        AnyObjectProto.AnyObjectPB getResult();

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        AnyObjectProto.AnyObjectPBOrBuilder getResultOrBuilder();

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        boolean hasPyResult();

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        PyObjectProto.PyObjectPB getPyResult();

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        PyObjectProto.PyObjectPBOrBuilder getPyResultOrBuilder();

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        boolean hasException();

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        ExceptionProto.ExceptionPB getException();

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        ExceptionProto.ExceptionPBOrBuilder getExceptionOrBuilder();
    }

    /**
     * Protobuf type {@code gateway.protobuf.SendRequestResultPB}
     */
    public static final class SendRequestResultPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:gateway.protobuf.SendRequestResultPB)
            SendRequestResultPBOrBuilder {
        /**
         * Fixed serialization version for Java serialization of the message.
         */
        private static final long serialVersionUID = 0L;
        /**
         * Field numbers also shape the wire tags read in Builder.mergeFrom: a length-delimited
         * field n has tag (n << 3) | 2, so field 1 is tag 10 and field 4 is tag 34; hashCode mixes
         * these numbers in as well.
         */
        public static final int OPID_FIELD_NUMBER = 1;
        public static final int RESULT_FIELD_NUMBER = 2;
        public static final int PYRESULT_FIELD_NUMBER = 3;
        public static final int EXCEPTION_FIELD_NUMBER = 4;
        /**
         * Shared empty message with no fields set and bitField0_ zero; the static block below
         * assigns it, and newBuilder, toBuilder and the merge short-cut compare against it by
         * identity.
         */
        private static final SendRequestResultPB DEFAULT_INSTANCE;
        /**
         * Single parser used by every parseFrom overload, by parser() and by getParserForType.
         */
        private static final Parser<SendRequestResultPB>
                PARSER =
                new AbstractParser<SendRequestResultPB>() {
                    @Override
                    public SendRequestResultPB parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        // Starts from an empty Builder, because newBuilder goes through the
                        // default instance's toBuilder shortcut.
                        Builder builder = newBuilder();
                        try {
                            // Reads tags until the end of the input and fills the builder field by
                            // field.
                            builder.mergeFrom(input, extensionRegistry);
                        } catch (InvalidProtocolBufferException e) {
                            // Attaches whatever was read before the failure, so a caller catching
                            // the exception can still inspect the partial message.
                            throw e.setUnfinishedMessage(builder.buildPartial());
                        } catch (UninitializedMessageException e) {
                            // Converts an initialization failure into
                            // InvalidProtocolBufferException, so callers only need to catch the
                            // one exception type declared here.
                            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                        } catch (IOException e) {
                            // Any other I/O failure is wrapped the same way and also carries the
                            // partial message.
                            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                        }
                        // buildPartial skips the initialization check; the public parse methods of
                        // AbstractParser run that check afterwards, and it always passes here
                        // because isInitialized returns true.
                        return builder.buildPartial();
                    }
                };

        static {
            // Static initializers run in text order, so DEFAULT_INSTANCE is assigned after PARSER
            // is created; both are ready before any static method can run.
            DEFAULT_INSTANCE = new SendRequestResultPB();
        }

        /**
         * Presence bits: 0x1 opId, 0x2 result, 0x4 pyResult, 0x8 exception. Only buildPartial0
         * sets them, so a value of 0b0101 means opId and pyResult are present.
         */
        private int bitField0_;
        /**
         * Null when opId is unset; the getters substitute the UUID_PB default instance so they
         * never return null.
         */
        private GenericObjectProto.UUID_PB opId_;
        private AnyObjectProto.AnyObjectPB result_;
        private PyObjectProto.PyObjectPB pyResult_;
        private ExceptionProto.ExceptionPB exception_;
        /**
         * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false.
         */
        private byte memoizedIsInitialized = -1;

        // Use SendRequestResultPB.newBuilder() to construct.
        private SendRequestResultPB(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes the builder's unknown fields; the typed fields and
            // presence bits are copied in afterwards by buildPartial0.
            super(builder);
        }

        // Prevent instantiation
        private SendRequestResultPB() {
        }

        /**
         * Empty message with every field unset; also the starting point for newBuilder.
         */
        public static SendRequestResultPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SendRequestResultPB> parser() {
            return PARSER;
        }

        /**
         * The byte-array, ByteString and ByteBuffer overloads hand the data straight to PARSER;
         * the data must hold exactly one message with no length prefix, and malformed input throws
         * InvalidProtocolBufferException.
         */
        public static SendRequestResultPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SendRequestResultPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SendRequestResultPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SendRequestResultPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SendRequestResultPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SendRequestResultPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * The stream overloads go through parseWithIOException, so a plain read failure reaches
         * the caller as IOException instead of being wrapped as a protocol error.
         */
        public static SendRequestResultPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SendRequestResultPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * be read back-to-back from one stream; it returns null when the stream is already at its
         * end.
         */
        public static SendRequestResultPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static SendRequestResultPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from a CodedInputStream the caller already holds; how much it consumes depends on
         * that stream's current limit.
         */
        public static SendRequestResultPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SendRequestResultPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Returns a fresh, empty Builder; toBuilder on the default instance skips merging.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Builder preloaded with the prototype's set fields; sub-messages are merged into an empty
         * builder, so the result matches the prototype.
         */
        public static Builder newBuilder(SendRequestResultPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return internal_static_gateway_protobuf_SendRequestResultPB_descriptor;
        }

        /**
         * Binds the shared accessor table to this class and Builder on first use; later calls
         * return the already bound table.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return internal_static_gateway_protobuf_SendRequestResultPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SendRequestResultPB.class, Builder.class);
        }

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        public boolean hasOpId() {
            // Presence comes from the bitmask, not from opId_ being non-null.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        public GenericObjectProto.UUID_PB getOpId() {
            // Falls back to the UUID_PB default instance when unset, so callers must use hasOpId
            // to tell unset from empty.
            return opId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : opId_;
        }

        /**
         * <code>.metro.protobuf.UUID_PB opId = 1;</code>
         */
        public GenericObjectProto.UUID_PBOrBuilder getOpIdOrBuilder() {
            return opId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : opId_;
        }

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        public boolean hasResult() {
            // Bit 0x2 marks result as present.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        public AnyObjectProto.AnyObjectPB getResult() {
            // Returns the AnyObjectPB default instance when result is unset.
            return result_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : result_;
        }

        /**
         * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
         */
        public AnyObjectProto.AnyObjectPBOrBuilder getResultOrBuilder() {
            return result_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : result_;
        }

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        public boolean hasPyResult() {
            // Bit 0x4 marks pyResult as present.
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        public PyObjectProto.PyObjectPB getPyResult() {
            return pyResult_ == null ? PyObjectProto.PyObjectPB.getDefaultInstance() : pyResult_;
        }

        /**
         * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
         */
        public PyObjectProto.PyObjectPBOrBuilder getPyResultOrBuilder() {
            return pyResult_ == null ? PyObjectProto.PyObjectPB.getDefaultInstance() : pyResult_;
        }

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        public boolean hasException() {
            // Bit 0x8 marks exception as present.
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        public ExceptionProto.ExceptionPB getException() {
            return exception_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : exception_;
        }

        /**
         * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
         */
        public ExceptionProto.ExceptionPBOrBuilder getExceptionOrBuilder() {
            return exception_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : exception_;
        }

        /**
         * Reflective library paths call this to get a blank message of this type.
         */
        @Override
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new SendRequestResultPB();
        }

        /**
         * No field is required, so the first call caches 1 and every call returns true.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fields are written in ascending field-number order and only when their presence bit
            // is set; a set field holding an empty sub-message is still written, as a tag and a
            // zero length.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getOpId());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getResult());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeMessage(3, getPyResult());
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeMessage(4, getException());
            }
            // Unknown fields kept from parsing are written after the known ones, so they survive a
            // parse and re-serialize round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first call; the message is immutable, so the stored
            // size stays valid.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                // Each set field costs its tag, a length varint and the sub-message body; for
                // example, an opId whose body is 18 bytes adds 1 + 1 + 18 = 20 bytes.
                size += CodedOutputStream
                        .computeMessageSize(1, getOpId());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(2, getResult());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(3, getPyResult());
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(4, getException());
            }
            // Unknown fields count toward the size because writeTo emits them too.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Objects of any other type are handed to the base class comparison.
            if (!(obj instanceof SendRequestResultPB)) {
                return super.equals(obj);
            }
            SendRequestResultPB other = (SendRequestResultPB) obj;

            // Presence must match before values are compared, so an unset field and a set field
            // holding the default value are not equal.
            if (hasOpId() != other.hasOpId()) {
                return false;
            }
            if (hasOpId()) {
                if (!getOpId()
                        .equals(other.getOpId())) {
                    return false;
                }
            }
            if (hasResult() != other.hasResult()) {
                return false;
            }
            if (hasResult()) {
                if (!getResult()
                        .equals(other.getResult())) {
                    return false;
                }
            }
            if (hasPyResult() != other.hasPyResult()) {
                return false;
            }
            if (hasPyResult()) {
                if (!getPyResult()
                        .equals(other.getPyResult())) {
                    return false;
                }
            }
            if (hasException() != other.hasException()) {
                return false;
            }
            if (hasException()) {
                if (!getException()
                        .equals(other.getException())) {
                    return false;
                }
            }
            // Unknown fields also take part, so two messages that differ only in unrecognized data
            // are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means the hash has not been computed yet; the immutable message lets the first
            // result be reused.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts at 41, mixes in the descriptor, and for each present field mixes in its field
            // number and then its value, so the same sub-message in two different fields gives
            // different hashes.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasOpId()) {
                hash = (37 * hash) + OPID_FIELD_NUMBER;
                hash = (53 * hash) + getOpId().hashCode();
            }
            if (hasResult()) {
                hash = (37 * hash) + RESULT_FIELD_NUMBER;
                hash = (53 * hash) + getResult().hashCode();
            }
            if (hasPyResult()) {
                hash = (37 * hash) + PYRESULT_FIELD_NUMBER;
                hash = (53 * hash) + getPyResult().hashCode();
            }
            if (hasException()) {
                hash = (37 * hash) + EXCEPTION_FIELD_NUMBER;
                hash = (53 * hash) + getException().hashCode();
            }
            // Unknown fields are mixed in last, which keeps hashCode consistent with equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so a bare Builder is returned; any other
            // message is merged into a new Builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * A Builder with a parent reports its changes to that parent; this is used when the
         * message is edited as a nested field of another builder.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        @Override
        public Parser<SendRequestResultPB> getParserForType() {
            return PARSER;
        }

        @Override
        public SendRequestResultPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Protobuf type {@code gateway.protobuf.SendRequestResultPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:gateway.protobuf.SendRequestResultPB)
                SendRequestResultPBOrBuilder {
            /**
             * Presence bits for the builder, using the same masks as the message. Each field lives
             * either in its plain slot such as opId_ or in its sub-builder such as opIdBuilder_,
             * never in both, because creating the sub-builder clears the plain slot.
             */
            private int bitField0_;
            private GenericObjectProto.UUID_PB opId_;
            private SingleFieldBuilderV3<
                    GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder> opIdBuilder_;
            private AnyObjectProto.AnyObjectPB result_;
            private SingleFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> resultBuilder_;
            private PyObjectProto.PyObjectPB pyResult_;
            private SingleFieldBuilderV3<
                    PyObjectProto.PyObjectPB, PyObjectProto.PyObjectPB.Builder, PyObjectProto.PyObjectPBOrBuilder> pyResultBuilder_;
            private ExceptionProto.ExceptionPB exception_;
            private SingleFieldBuilderV3<
                    ExceptionProto.ExceptionPB, ExceptionProto.ExceptionPB.Builder, ExceptionProto.ExceptionPBOrBuilder> exceptionBuilder_;

            // Construct using com.garvozo.ignition.gateway.protocolbuffers.RemoteScriptResultProto.SendRequestResultPB.newBuilder()
            private Builder() {
                // Sub-builders are normally created lazily, on the first getXBuilder call or the
                // first parse of that field.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // The parent is notified through onChanged whenever this builder changes.
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return internal_static_gateway_protobuf_SendRequestResultPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_gateway_protobuf_SendRequestResultPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SendRequestResultPB.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                // When the library flag alwaysUseFieldBuilders is on, all four sub-builders are
                // created up front instead of lazily.
                if (SendRequestResultPB.alwaysUseFieldBuilders) {
                    getOpIdFieldBuilder();
                    getResultFieldBuilder();
                    getPyResultFieldBuilder();
                    getExceptionFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets the base state, including unknown fields, before the typed fields are
                // cleared.
                super.clear();
                bitField0_ = (0);
                opId_ = null;
                if (opIdBuilder_ != null) {
                    // Disposing detaches the sub-builder from this parent before it is dropped, so
                    // it no longer forwards change notifications.
                    opIdBuilder_.dispose();
                    opIdBuilder_ = null;
                }
                result_ = null;
                if (resultBuilder_ != null) {
                    resultBuilder_.dispose();
                    resultBuilder_ = null;
                }
                pyResult_ = null;
                if (pyResultBuilder_ != null) {
                    pyResultBuilder_.dispose();
                    pyResultBuilder_ = null;
                }
                exception_ = null;
                if (exceptionBuilder_ != null) {
                    exceptionBuilder_.dispose();
                    exceptionBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return internal_static_gateway_protobuf_SendRequestResultPB_descriptor;
            }

            @Override
            public SendRequestResultPB getDefaultInstanceForType() {
                return SendRequestResultPB.getDefaultInstance();
            }

            @Override
            public SendRequestResultPB build() {
                // The check cannot fail here because isInitialized always returns true, so build
                // behaves like buildPartial.
                SendRequestResultPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SendRequestResultPB buildPartial() {
                SendRequestResultPB result = new SendRequestResultPB(this);
                // With no presence bits set there is nothing to copy, and the new message keeps
                // all fields null.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Tells the base builder that a message was built from it.
                onBuilt();
                return result;
            }

            private void buildPartial0(
                    SendRequestResultPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Each set field is copied from its sub-builder if one exists, otherwise from the
                // plain slot; a sub-builder's build produces a message the builder no longer
                // changes.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.opId_ = opIdBuilder_ == null
                            ? opId_
                            : opIdBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.result_ = resultBuilder_ == null
                            ? result_
                            : resultBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.pyResult_ = pyResultBuilder_ == null
                            ? pyResult_
                            : pyResultBuilder_.build();
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.exception_ = exceptionBuilder_ == null
                            ? exception_
                            : exceptionBuilder_.build();
                    to_bitField0_ |= 0x00000008;
                }
                // ORs the copied bits into the new message, whose own bitmask starts at zero.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                // Only narrows the return type to Builder; copying is done by the base class.
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                // This override and the ones below keep the base behaviour, which goes through the
                // accessor table, and only return Builder for chaining.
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
                // A message of this exact type takes the typed merge below; any other Message goes
                // through the reflective merge in the base class.
                if (other instanceof SendRequestResultPB) {
                    return mergeFrom((SendRequestResultPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SendRequestResultPB other) {
                // Merging the default instance changes nothing, so it returns early without
                // notifying the parent.
                if (other == SendRequestResultPB.getDefaultInstance()) {
                    return this;
                }
                // Only fields set in other are merged, so fields already set here and unset in
                // other stay as they are.
                if (other.hasOpId()) {
                    mergeOpId(other.getOpId());
                }
                if (other.hasResult()) {
                    mergeResult(other.getResult());
                }
                if (other.hasPyResult()) {
                    mergePyResult(other.getPyResult());
                }
                if (other.hasException()) {
                    mergeException(other.getException());
                }
                // Unknown fields from other are appended to this builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field is required, so a builder is always complete enough to build.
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
                        // readTag returns 0 at the end of the input or at the current limit, which
                        // ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // readMessage reads a length prefix and merges the body into the
                                // existing sub-builder, so a repeated tag 10 merges into the opId
                                // already read instead of replacing it.
                                input.readMessage(
                                        getOpIdFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // The bit is set only after the body has been read in full.
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // Tag 18 is field 2, result, as (2 << 3) | 2.
                                input.readMessage(
                                        getResultFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                // Tag 26 is field 3, pyResult.
                                input.readMessage(
                                        getPyResultFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 34: {
                                // Tag 34 is field 4, exception.
                                input.readMessage(
                                        getExceptionFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 34
                            default: {
                                // Unrecognized tags are stored as unknown fields;
                                // parseUnknownField returns false only for an end-group tag, which
                                // also ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the protocol exception wraps one,
                    // so plain read failures keep their original type.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so the parent learns about fields already
                    // merged before the error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public boolean hasOpId() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public GenericObjectProto.UUID_PB getOpId() {
                // Reads from the sub-builder when one exists; otherwise it falls back from the
                // plain slot to the default instance.
                if (opIdBuilder_ == null) {
                    return opId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : opId_;
                } else {
                    return opIdBuilder_.getMessage();
                }
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public Builder setOpId(GenericObjectProto.UUID_PB value) {
                if (opIdBuilder_ == null) {
                    // A null value is rejected here only when no sub-builder exists; otherwise the
                    // value goes straight to the sub-builder.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    opId_ = value;
                } else {
                    opIdBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public Builder setOpId(
                    GenericObjectProto.UUID_PB.Builder builderForValue) {
                // Stores a built snapshot, so later changes to builderForValue do not reach this
                // builder.
                if (opIdBuilder_ == null) {
                    opId_ = builderForValue.build();
                } else {
                    opIdBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public Builder mergeOpId(GenericObjectProto.UUID_PB value) {
                if (opIdBuilder_ == null) {
                    // Merges field by field only when opId is already set to a non-default value;
                    // otherwise the incoming value simply replaces it. For example, on a fresh
                    // builder the bit is clear, so value is stored as is.
                    if (((bitField0_ & 0x00000001) != 0)
                            && opId_ != null
                            && opId_ != GenericObjectProto.UUID_PB.getDefaultInstance()) {
                        // getOpIdBuilder sets the presence bit and moves opId_ into the
                        // sub-builder, leaving opId_ null; that is why the check below can be
                        // false here while the bit is already set.
                        getOpIdBuilder().mergeFrom(value);
                    } else {
                        opId_ = value;
                    }
                } else {
                    opIdBuilder_.mergeFrom(value);
                }
                // In the replace branch opId_ now holds the value, so this check sets the bit and
                // notifies the parent.
                if (opId_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public Builder clearOpId() {
                // Clears the presence bit as well as the stored value, so hasOpId turns false and
                // writeTo skips the field.
                bitField0_ = (bitField0_ & ~0x00000001);
                opId_ = null;
                if (opIdBuilder_ != null) {
                    opIdBuilder_.dispose();
                    opIdBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public GenericObjectProto.UUID_PB.Builder getOpIdBuilder() {
                // Marks opId as present even if the caller never changes the returned builder, so
                // calling this alone makes hasOpId true and writes an empty opId.
                bitField0_ |= 0x00000001;
                onChanged();
                return getOpIdFieldBuilder().getBuilder();
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            public GenericObjectProto.UUID_PBOrBuilder getOpIdOrBuilder() {
                // While a sub-builder exists, the live builder view is returned instead of a built
                // message.
                if (opIdBuilder_ != null) {
                    return opIdBuilder_.getMessageOrBuilder();
                } else {
                    return opId_ == null ?
                            GenericObjectProto.UUID_PB.getDefaultInstance() : opId_;
                }
            }

            /**
             * <code>.metro.protobuf.UUID_PB opId = 1;</code>
             */
            private SingleFieldBuilderV3<
                    GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder>
            getOpIdFieldBuilder() {
                // Creates the sub-builder once, seeded with the current value, and then clears
                // opId_ so the sub-builder is the only holder of the field.
                if (opIdBuilder_ == null) {
                    opIdBuilder_ = new SingleFieldBuilderV3<
                            GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder>(
                            getOpId(),
                            getParentForChildren(),
                            isClean());
                    opId_ = null;
                }
                return opIdBuilder_;
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public boolean hasResult() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public AnyObjectProto.AnyObjectPB getResult() {
                // Same lookup order as getOpId: sub-builder first, then the plain slot, then the
                // default instance.
                if (resultBuilder_ == null) {
                    return result_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : result_;
                } else {
                    return resultBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public Builder setResult(AnyObjectProto.AnyObjectPB value) {
                if (resultBuilder_ == null) {
                    // Null is rejected only on the path without a sub-builder.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    result_ = value;
                } else {
                    resultBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public Builder setResult(
                    AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (resultBuilder_ == null) {
                    // Stores a snapshot of builderForValue at call time.
                    result_ = builderForValue.build();
                } else {
                    resultBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public Builder mergeResult(AnyObjectProto.AnyObjectPB value) {
                if (resultBuilder_ == null) {
                    // Merges only into an existing non-default result; otherwise the incoming
                    // value replaces it.
                    if (((bitField0_ & 0x00000002) != 0)
                            && result_ != null
                            && result_ != AnyObjectProto.AnyObjectPB.getDefaultInstance()) {
                        // This path sets bit 0x2 inside getResultBuilder and leaves result_ null,
                        // so the check below is skipped.
                        getResultBuilder().mergeFrom(value);
                    } else {
                        result_ = value;
                    }
                } else {
                    resultBuilder_.mergeFrom(value);
                }
                if (result_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public Builder clearResult() {
                // Clears bit 0x2 and drops both holders of the value.
                bitField0_ = (bitField0_ & ~0x00000002);
                result_ = null;
                if (resultBuilder_ != null) {
                    resultBuilder_.dispose();
                    resultBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public AnyObjectProto.AnyObjectPB.Builder getResultBuilder() {
                // Marks result as present before handing out the mutable builder.
                bitField0_ |= 0x00000002;
                onChanged();
                return getResultFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            public AnyObjectProto.AnyObjectPBOrBuilder getResultOrBuilder() {
                if (resultBuilder_ != null) {
                    return resultBuilder_.getMessageOrBuilder();
                } else {
                    return result_ == null ?
                            AnyObjectProto.AnyObjectPB.getDefaultInstance() : result_;
                }
            }

            /**
             * <code>optional .common.protobuf.AnyObjectPB result = 2;</code>
             */
            private SingleFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>
            getResultFieldBuilder() {
                if (resultBuilder_ == null) {
                    // Lazily moves result into a sub-builder and clears result_ so there is a
                    // single holder.
                    resultBuilder_ = new SingleFieldBuilderV3<
                            AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>(
                            getResult(),
                            getParentForChildren(),
                            isClean());
                    result_ = null;
                }
                return resultBuilder_;
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public boolean hasPyResult() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public PyObjectProto.PyObjectPB getPyResult() {
                // Sub-builder first, then plain slot, then the PyObjectPB default instance.
                if (pyResultBuilder_ == null) {
                    return pyResult_ == null ? PyObjectProto.PyObjectPB.getDefaultInstance() : pyResult_;
                } else {
                    return pyResultBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public Builder setPyResult(PyObjectProto.PyObjectPB value) {
                if (pyResultBuilder_ == null) {
                    // Null is rejected only on the path without a sub-builder.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    pyResult_ = value;
                } else {
                    pyResultBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public Builder setPyResult(
                    PyObjectProto.PyObjectPB.Builder builderForValue) {
                if (pyResultBuilder_ == null) {
                    // Stores a snapshot of builderForValue at call time.
                    pyResult_ = builderForValue.build();
                } else {
                    pyResultBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public Builder mergePyResult(PyObjectProto.PyObjectPB value) {
                if (pyResultBuilder_ == null) {
                    // Merges only into an existing non-default pyResult; otherwise the incoming
                    // value replaces it.
                    if (((bitField0_ & 0x00000004) != 0)
                            && pyResult_ != null
                            && pyResult_ != PyObjectProto.PyObjectPB.getDefaultInstance()) {
                        // getPyResultBuilder sets bit 0x4 and clears pyResult_, so the check below
                        // is skipped on this path.
                        getPyResultBuilder().mergeFrom(value);
                    } else {
                        pyResult_ = value;
                    }
                } else {
                    pyResultBuilder_.mergeFrom(value);
                }
                if (pyResult_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public Builder clearPyResult() {
                // Clears bit 0x4 and drops both holders of the value.
                bitField0_ = (bitField0_ & ~0x00000004);
                pyResult_ = null;
                if (pyResultBuilder_ != null) {
                    pyResultBuilder_.dispose();
                    pyResultBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public PyObjectProto.PyObjectPB.Builder getPyResultBuilder() {
                // Marks pyResult as present even if the returned builder is never changed.
                bitField0_ |= 0x00000004;
                onChanged();
                return getPyResultFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            public PyObjectProto.PyObjectPBOrBuilder getPyResultOrBuilder() {
                if (pyResultBuilder_ != null) {
                    return pyResultBuilder_.getMessageOrBuilder();
                } else {
                    return pyResult_ == null ?
                            PyObjectProto.PyObjectPB.getDefaultInstance() : pyResult_;
                }
            }

            /**
             * <code>optional .common.protobuf.PyObjectPB pyResult = 3;</code>
             */
            private SingleFieldBuilderV3<
                    PyObjectProto.PyObjectPB, PyObjectProto.PyObjectPB.Builder, PyObjectProto.PyObjectPBOrBuilder>
            getPyResultFieldBuilder() {
                if (pyResultBuilder_ == null) {
                    // Lazily moves pyResult into a sub-builder and clears pyResult_ so there is a
                    // single holder.
                    pyResultBuilder_ = new SingleFieldBuilderV3<
                            PyObjectProto.PyObjectPB, PyObjectProto.PyObjectPB.Builder, PyObjectProto.PyObjectPBOrBuilder>(
                            getPyResult(),
                            getParentForChildren(),
                            isClean());
                    pyResult_ = null;
                }
                return pyResultBuilder_;
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public boolean hasException() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public ExceptionProto.ExceptionPB getException() {
                // Sub-builder first, then plain slot, then the ExceptionPB default instance.
                if (exceptionBuilder_ == null) {
                    return exception_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : exception_;
                } else {
                    return exceptionBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public Builder setException(ExceptionProto.ExceptionPB value) {
                if (exceptionBuilder_ == null) {
                    // Null is rejected only on the path without a sub-builder.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    exception_ = value;
                } else {
                    exceptionBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public Builder setException(
                    ExceptionProto.ExceptionPB.Builder builderForValue) {
                if (exceptionBuilder_ == null) {
                    // Stores a snapshot of builderForValue at call time.
                    exception_ = builderForValue.build();
                } else {
                    exceptionBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public Builder mergeException(ExceptionProto.ExceptionPB value) {
                if (exceptionBuilder_ == null) {
                    // Merges only into an existing non-default exception; otherwise the incoming
                    // value replaces it.
                    if (((bitField0_ & 0x00000008) != 0)
                            && exception_ != null
                            && exception_ != ExceptionProto.ExceptionPB.getDefaultInstance()) {
                        // getExceptionBuilder sets bit 0x8 and clears exception_, so the check
                        // below is skipped on this path.
                        getExceptionBuilder().mergeFrom(value);
                    } else {
                        exception_ = value;
                    }
                } else {
                    exceptionBuilder_.mergeFrom(value);
                }
                if (exception_ != null) {
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public Builder clearException() {
                // Clears bit 0x8 and drops both holders of the value.
                bitField0_ = (bitField0_ & ~0x00000008);
                exception_ = null;
                if (exceptionBuilder_ != null) {
                    exceptionBuilder_.dispose();
                    exceptionBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public ExceptionProto.ExceptionPB.Builder getExceptionBuilder() {
                // Marks exception as present even if the returned builder is never changed.
                bitField0_ |= 0x00000008;
                onChanged();
                return getExceptionFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            public ExceptionProto.ExceptionPBOrBuilder getExceptionOrBuilder() {
                if (exceptionBuilder_ != null) {
                    return exceptionBuilder_.getMessageOrBuilder();
                } else {
                    return exception_ == null ?
                            ExceptionProto.ExceptionPB.getDefaultInstance() : exception_;
                }
            }

            /**
             * <code>optional .metro.protobuf.ExceptionPB exception = 4;</code>
             */
            private SingleFieldBuilderV3<
                    ExceptionProto.ExceptionPB, ExceptionProto.ExceptionPB.Builder, ExceptionProto.ExceptionPBOrBuilder>
            getExceptionFieldBuilder() {
                if (exceptionBuilder_ == null) {
                    // Lazily moves exception into a sub-builder and clears exception_ so there is
                    // a single holder.
                    exceptionBuilder_ = new SingleFieldBuilderV3<
                            ExceptionProto.ExceptionPB, ExceptionProto.ExceptionPB.Builder, ExceptionProto.ExceptionPBOrBuilder>(
                            getException(),
                            getParentForChildren(),
                            isClean());
                    exception_ = null;
                }
                return exceptionBuilder_;
            }

            /**
             * Replaces all unknown fields; final, so subclasses cannot change how unknown data is
             * kept.
             */
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            /**
             * Adds to the existing unknown fields instead of replacing them, which is the
             * behaviour mergeFrom relies on when merging another message.
             */
            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
