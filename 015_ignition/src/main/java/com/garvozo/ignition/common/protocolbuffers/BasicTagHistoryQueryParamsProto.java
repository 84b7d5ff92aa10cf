/*
 * Holds an immutable protocol buffer message with nine fields (paths, aliases, columnAggregations,
 * startDate, endDate, returnSize, an optional aggregationMode, returnFormat, flags), along with
 * its mutable Builder, its PARSER and the descriptor state used for reflection. Data enters
 * through Builder setters or through Builder.mergeFrom(CodedInputStream), which PARSER drives for
 * raw bytes. buildPartial copies Builder state into a new message, and writeTo with
 * getSerializedSize turns that message back into bytes. Repeated lists pass between Builder and
 * message frozen rather than copied, and the Builder's bitField0_ records which lists it owns and
 * which scalars were set. Descriptor lookups use state that the static initializer at the bottom
 * builds from the path, enum and aggregate descriptors.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.HistoryAggregateProto.AggregatePB;
import com.garvozo.ignition.common.protocolbuffers.HistoryAggregateProto.AggregatePBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.PathProto.PathPB;
import com.garvozo.ignition.common.protocolbuffers.PathProto.PathPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.SqlTagEnumsProto.ReturnFormatPB;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Outer holder for the message type and its descriptor. The private constructor keeps it from
 * being instantiated, so everything is reached through static members.
 */
public final class BasicTagHistoryQueryParamsProto {
    private BasicTagHistoryQueryParamsProto() {
    }

    /**
     * Does nothing with the registry it receives, so registering through either overload adds no
     * extensions.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Casts the full registry to its lite supertype and delegates, so both overloads behave the
     * same.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only accessor contract shared by the message and its Builder, so code that only reads
     * can accept either one. A Builder answers from its live, still-changing state.
     */
    public interface BasicTagHistoryQueryParamsPBOrBuilder
            extends
            MessageOrBuilder {

        
        /**
         * Each repeated message field has list, indexed and count accessors. The indexed forms
         * throw from the underlying list when the index falls outside 0 to count minus one.
         */
        List<PathPB> 
                getPathsList();
        
        PathPB getPaths(int index);
        
        int getPathsCount();
        
        List<? extends PathPBOrBuilder> 
                getPathsOrBuilderList();
        
        PathPBOrBuilder getPathsOrBuilder(
                int index);

        
        /**
         * Aliases are exposed both as Java strings and, through getAliasesBytes, as the UTF-8
         * bytes that go on the wire.
         */
        List<String>
                getAliasesList();
        
        int getAliasesCount();
        
        String getAliases(int index);
        
        ByteString
                getAliasesBytes(int index);

        
        List<AggregatePB> 
                getColumnAggregationsList();
        
        AggregatePB getColumnAggregations(int index);
        
        int getColumnAggregationsCount();
        
        List<? extends AggregatePBOrBuilder>
                getColumnAggregationsOrBuilderList();
        
        AggregatePBOrBuilder getColumnAggregationsOrBuilder(
                int index);

        
        long getStartDate();

        
        long getEndDate();

        
        int getReturnSize();

        
        /**
         * aggregationMode is the only field here with explicit presence. Every other scalar reads
         * as zero when unset, so zero and absent can't be told apart.
         */
        boolean hasAggregationMode();
        
        AggregatePB getAggregationMode();
        
        AggregatePBOrBuilder getAggregationModeOrBuilder();

        
        /**
         * The int form returns the stored number even when no ReturnFormatPB constant matches it.
         * The enum form maps such numbers to UNRECOGNIZED.
         */
        int getReturnFormatValue();
        
        ReturnFormatPB getReturnFormat();

        
        int getFlags();
    }
    
    /**
     * Immutable message whose private fields are set only during construction, by the no-argument
     * constructor or by the Builder's buildPartial helpers. List accessors hand out the stored
     * lists rather than copies.
     */
    public  static final class BasicTagHistoryQueryParamsPB extends
            GeneratedMessageV3 implements
            BasicTagHistoryQueryParamsPBOrBuilder {
        private static final long serialVersionUID = 0L;
        
        /**
         * paths_ and columnAggregations_ stay null until buildPartialRepeatedFields assigns them,
         * so buildPartial runs that step right after this constructor. The other fields start at
         * their declared initializers.
         */
        private BasicTagHistoryQueryParamsPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        /**
         * Builds the empty state used for DEFAULT_INSTANCE and newInstance: empty immutable lists,
         * a returnFormat of 0, and every scalar at its zero initializer.
         */
        private BasicTagHistoryQueryParamsPB() {
            paths_ = java.util.Collections.emptyList();
            aliases_ =  LazyStringArrayList.emptyList();
            columnAggregations_ = java.util.Collections.emptyList();
            returnFormat_ = 0;
        }

        /**
         * Base-class hook for creating a fresh instance. It returns a new empty message, not the
         * shared default.
         */
        @SuppressWarnings({"unused"})
        @Override
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new BasicTagHistoryQueryParamsPB();
        }

        
        /**
         * Returns the message descriptor taken from the file descriptor in the static initializer
         * at the bottom.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return BasicTagHistoryQueryParamsProto.internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor;
        }

        /**
         * Binds the reflective accessor table to this class and its Builder on first use. The
         * getters and setters are found from the camel-case names listed at the bottom.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BasicTagHistoryQueryParamsProto.internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BasicTagHistoryQueryParamsPB.class, Builder.class);
        }

        /**
         * Bit 0x1 records that aggregationMode was set; the Builder's buildPartial0 translates its
         * own bit 0x40 into it. No other bit is used on the message.
         */
        private int bitField0_;
        public static final int PATHS_FIELD_NUMBER = 1;
        /**
         * Holds either an empty list or the list the Builder handed over in
         * buildPartialRepeatedFields. The accessors below return it directly without copying.
         */
        private List<PathPB> paths_;
        /** <code>repeated .common.protobuf.PathPB paths = 1;</code> */
        @Override
        public List<PathPB> getPathsList() {
            return paths_;
        }
        /** <code>repeated .common.protobuf.PathPB paths = 1;</code> */
        @Override
        public List<? extends PathPBOrBuilder> 
        getPathsOrBuilderList() {
            return paths_;
        }
        /** <code>repeated .common.protobuf.PathPB paths = 1;</code> */
        @Override
        public int getPathsCount() {
            return paths_.size();
        }
        /** <code>repeated .common.protobuf.PathPB paths = 1;</code> */
        @Override
        public PathPB getPaths(int index) {
            return paths_.get(index);
        }
        /** <code>repeated .common.protobuf.PathPB paths = 1;</code> */
        @Override
        public PathPBOrBuilder getPathsOrBuilder(
                int index) {
            return paths_.get(index);
        }

        public static final int ALIASES_FIELD_NUMBER = 2;
        /**
         * Each element may be held as a String or a ByteString. getRaw returns whichever form is
         * held so serialization can skip conversion, while get and getByteString convert on
         * demand.
         */
        private LazyStringArrayList aliases_ = LazyStringArrayList.emptyList();
        /** <code>repeated string aliases = 2;</code> */
        @Override
        public ProtocolStringList
        getAliasesList() {
            // Returned as is. It is either the shared empty list or a list that buildPartial0
            // froze before handing it over.
            return aliases_;
        }
        /** <code>repeated string aliases = 2;</code> */
        @Override
        public int getAliasesCount() {
            return aliases_.size();
        }
        /** <code>repeated string aliases = 2;</code> */
        @Override
        public String getAliases(int index) {
            return aliases_.get(index);
        }
        /** <code>repeated string aliases = 2;</code> */
        @Override
        public ByteString
        getAliasesBytes(int index) {
            // A String element is converted to its UTF-8 bytes here when asked for.
            return aliases_.getByteString(index);
        }

        public static final int COLUMNAGGREGATIONS_FIELD_NUMBER = 3;
        private List<AggregatePB> columnAggregations_;
        /**
         * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
         */
        @Override
        public List<AggregatePB> getColumnAggregationsList() {
            return columnAggregations_;
        }
        /**
         * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
         */
        @Override
        public List<? extends AggregatePBOrBuilder>
        getColumnAggregationsOrBuilderList() {
            return columnAggregations_;
        }
        /**
         * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
         */
        @Override
        public int getColumnAggregationsCount() {
            return columnAggregations_.size();
        }
        /**
         * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
         */
        @Override
        public AggregatePB getColumnAggregations(int index) {
            return columnAggregations_.get(index);
        }
        /**
         * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
         */
        @Override
        public AggregatePBOrBuilder getColumnAggregationsOrBuilder(
                int index) {
            return columnAggregations_.get(index);
        }

        public static final int STARTDATE_FIELD_NUMBER = 4;
        /**
         * Scalar with no presence bit: an unset value and an explicit 0 are the same, and writeTo
         * skips it in both cases.
         */
        private long startDate_ = 0L;
        /**
         * <pre>
         * Time interval to return
         * </pre>
         * <code>int64 startDate = 4;</code>
         */
        @Override
        public long getStartDate() {
            return startDate_;
        }

        public static final int ENDDATE_FIELD_NUMBER = 5;
        private long endDate_ = 0L;
        /**
         * <code>int64 endDate = 5;</code>
         */
        @Override
        public long getEndDate() {
            return endDate_;
        }

        public static final int RETURNSIZE_FIELD_NUMBER = 6;
        private int returnSize_ = 0;
        /**
         * <code>int32 returnSize = 6;</code>
         */
        @Override
        public int getReturnSize() {
            return returnSize_;
        }

        public static final int AGGREGATIONMODE_FIELD_NUMBER = 7;
        /**
         * Null when the field is absent. The getters below substitute AggregatePB's default
         * instance, so callers never see null.
         */
        private AggregatePB aggregationMode_;
        /**
         * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
         */
        @Override
        public boolean hasAggregationMode() {
            // Presence comes from the bit rather than a null test, so equals, hashCode and writeTo
            // all get the same answer.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
         */
        @Override
        public AggregatePB getAggregationMode() {
            return aggregationMode_ == null ? AggregatePB.getDefaultInstance() : aggregationMode_;
        }
        /**
         * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
         */
        @Override
        public AggregatePBOrBuilder getAggregationModeOrBuilder() {
            return aggregationMode_ == null ? AggregatePB.getDefaultInstance() : aggregationMode_;
        }

        public static final int RETURNFORMAT_FIELD_NUMBER = 8;
        /**
         * Raw enum number as read from the wire or set on the Builder. Numbers without a matching
         * constant are kept unchanged.
         */
        private int returnFormat_ = 0;
        /**
         * <pre>
         * Return format
         * </pre>
         * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
         */
        @Override
        public int getReturnFormatValue() {
            return returnFormat_;
        }
        /**
         * <pre>
         * Return format
         * </pre>
         * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
         */
        @Override
        public ReturnFormatPB getReturnFormat() {
            // forNumber returns null for numbers with no constant. For example, a stored 99 that
            // matches no constant yields UNRECOGNIZED here, while getReturnFormatValue still
            // returns 99 and writeTo still emits it.
            ReturnFormatPB result = ReturnFormatPB.forNumber(returnFormat_);
            return result == null ? ReturnFormatPB.UNRECOGNIZED : result;
        }

        public static final int FLAGS_FIELD_NUMBER = 9;
        private int flags_ = 0;
        /**
         * <code>int32 flags = 9;</code>
         */
        @Override
        public int getFlags() {
            return flags_;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No field is required, so the check always succeeds and the cache is set to 1 on the
            // first call.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in ascending field-number order and then the unknown fields.
         * getSerializedSize must count exactly the same items, or the length prefixes of enclosing
         * messages would not match the bytes.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Each element becomes its own record with tag 10 (field 1, length-delimited), so
            // element order is kept on the wire.
            for (int i = 0; i < paths_.size(); i++) {
                output.writeMessage(1, paths_.get(i));
            }
            // getRaw passes the stored form straight through, avoiding a String-to-bytes
            // conversion when the element is already a ByteString.
            for (int i = 0; i < aliases_.size(); i++) {
                GeneratedMessageV3.writeString(output, 2, aliases_.getRaw(i));
            }
            for (int i = 0; i < columnAggregations_.size(); i++) {
                output.writeMessage(3, columnAggregations_.get(i));
            }
            // Zero values are omitted, so a reader gets the same zero default without any bytes
            // being spent.
            if (startDate_ != 0L) {
                output.writeInt64(4, startDate_);
            }
            if (endDate_ != 0L) {
                output.writeInt64(5, endDate_);
            }
            if (returnSize_ != 0) {
                output.writeInt32(6, returnSize_);
            }
            // Written whenever the presence bit is set, even if the value equals AggregatePB's
            // default instance, which encodes as tag 58 followed by a zero length.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(7, getAggregationMode());
            }
            // Field 8 is left out whenever returnFormat_ equals the number of ReturnFormat_Wide.
            // getSerializedSize applies the same test, so the size stays in step.
            if (returnFormat_ != ReturnFormatPB.ReturnFormat_Wide.getNumber()) {
                output.writeEnum(8, returnFormat_);
            }
            if (flags_ != 0) {
                output.writeInt32(9, flags_);
            }
            // Unknown fields kept from parsing go last, so data from fields this message doesn't
            // know is passed through unchanged.
            getUnknownFields().writeTo(output);
        }

        /**
         * Computes and caches the encoded length. Caching holds because the message can't change
         * after it is built.
         */
        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first computation.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < paths_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(1, paths_.get(i));
            }
            {
                // Sums, for each alias, its length prefix plus its UTF-8 bytes, without the tag.
                // The tags are added separately just below.
                int dataSize = 0;
                for (int i = 0; i < aliases_.size(); i++) {
                    dataSize += computeStringSizeNoTag(aliases_.getRaw(i));
                }
                size += dataSize;
                // Every alias tag is one byte, because (2 << 3) | 2 = 18 fits in one varint byte.
                // For aliases "ab" and "xyz": 1+2 and 1+3 give dataSize 7, plus 2 tag bytes gives
                // 9.
                size += 1 * getAliasesList().size();
            }
            for (int i = 0; i < columnAggregations_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(3, columnAggregations_.get(i));
            }
            if (startDate_ != 0L) {
                size += CodedOutputStream.computeInt64Size(4, startDate_);
            }
            if (endDate_ != 0L) {
                size += CodedOutputStream.computeInt64Size(5, endDate_);
            }
            if (returnSize_ != 0) {
                size += CodedOutputStream.computeInt32Size(6, returnSize_);
            }
            // Uses the same presence bit as writeTo, so an absent aggregationMode adds nothing.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(7, getAggregationMode());
            }
            // Mirrors the ReturnFormat_Wide test in writeTo exactly.
            if (returnFormat_ != ReturnFormatPB.ReturnFormat_Wide.getNumber()) {
                size += CodedOutputStream.computeEnumSize(8, returnFormat_);
            }
            if (flags_ != 0) {
                size += CodedOutputStream.computeInt32Size(9, flags_);
            }
            size += getUnknownFields().getSerializedSize();
            // Stored so that later calls return at once, including calls made while an enclosing
            // message computes its length prefix.
            memoizedSize = size;
            return size;
        }

        /**
         * Compares field by field in field-number order, then the unknown fields. The order only
         * affects how soon a mismatch is found.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BasicTagHistoryQueryParamsPB)) {
                // For objects of another class, the base class comparison decides the result.
                return super.equals(obj);
            }
            BasicTagHistoryQueryParamsPB other = (BasicTagHistoryQueryParamsPB) obj;

            if (!getPathsList()
                    .equals(other.getPathsList())) return false;
            if (!getAliasesList()
                    .equals(other.getAliasesList())) return false;
            if (!getColumnAggregationsList()
                    .equals(other.getColumnAggregationsList())) return false;
            if (getStartDate()
                    != other.getStartDate()) return false;
            if (getEndDate()
                    != other.getEndDate()) return false;
            if (getReturnSize()
                    != other.getReturnSize()) return false;
            // Presence must match first. Nested messages are compared only when both sides have
            // aggregationMode, so a set default instance differs from an absent one.
            if (hasAggregationMode() != other.hasAggregationMode()) return false;
            if (hasAggregationMode()) {
                if (!getAggregationMode()
                        .equals(other.getAggregationMode())) return false;
            }
            // Compares the raw numbers, so two unrecognized values are equal only when their
            // numbers match.
            if (returnFormat_ != other.returnFormat_) return false;
            if (getFlags()
                    != other.getFlags()) return false;
            // Unknown fields take part, so two messages parsed from bytes carrying different
            // unknown data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        /**
         * Seeds with 41 and the descriptor, then mixes each field with its field number using
         * primes 37 and 53. It uses the same fields and presence tests as equals, so equal
         * messages get equal hashes.
         */
        @Override
        public int hashCode() {
            // 0 means not computed yet. A result that happens to be 0 is simply recomputed on each
            // call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Empty repeated fields are skipped, which matches equals treating two empty lists as
            // equal.
            if (getPathsCount() > 0) {
                hash = (37 * hash) + PATHS_FIELD_NUMBER;
                hash = (53 * hash) + getPathsList().hashCode();
            }
            if (getAliasesCount() > 0) {
                hash = (37 * hash) + ALIASES_FIELD_NUMBER;
                hash = (53 * hash) + getAliasesList().hashCode();
            }
            if (getColumnAggregationsCount() > 0) {
                hash = (37 * hash) + COLUMNAGGREGATIONS_FIELD_NUMBER;
                hash = (53 * hash) + getColumnAggregationsList().hashCode();
            }
            // Scalars are always mixed in, even at zero, since they have no presence to test.
            hash = (37 * hash) + STARTDATE_FIELD_NUMBER;
            // Internal.hashLong folds the 64-bit value into an int.
            hash = (53 * hash) + Internal.hashLong(
                    getStartDate());
            hash = (37 * hash) + ENDDATE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getEndDate());
            hash = (37 * hash) + RETURNSIZE_FIELD_NUMBER;
            hash = (53 * hash) + getReturnSize();
            if (hasAggregationMode()) {
                hash = (37 * hash) + AGGREGATIONMODE_FIELD_NUMBER;
                hash = (53 * hash) + getAggregationMode().hashCode();
            }
            hash = (37 * hash) + RETURNFORMAT_FIELD_NUMBER;
            // Uses the raw number, matching the raw comparison in equals.
            hash = (53 * hash) + returnFormat_;
            hash = (37 * hash) + FLAGS_FIELD_NUMBER;
            hash = (53 * hash) + getFlags();
            // Unknown fields enter last with multiplier 29, matching their role in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each parseFrom overload hands its input to PARSER. The ByteBuffer, ByteString and byte
         * array forms report malformed data as InvalidProtocolBufferException.
         */
        public static BasicTagHistoryQueryParamsPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream forms go through parseWithIOException, which rethrows an underlying IOException
         * as itself rather than wrapped.
         */
        public static BasicTagHistoryQueryParamsPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then that many bytes, so several messages can follow
         * one another on one stream. Returns null when the stream is already at its end.
         */
        public static BasicTagHistoryQueryParamsPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static BasicTagHistoryQueryParamsPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicTagHistoryQueryParamsPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starts from DEFAULT_INSTANCE.toBuilder, which for the default instance skips merging and
         * returns a fresh empty Builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Copies the prototype through mergeFrom. Its repeated lists are shared until the new
         * Builder first changes them.
         */
        public static Builder newBuilder(BasicTagHistoryQueryParamsPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        /**
         * Merging from the default instance would add nothing, so that case gets a plain new
         * Builder.
         */
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Creates a Builder attached to a parent builder, which the base class notifies when this
         * nested Builder changes.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        
        /**
         * Mutable counterpart of the message. Each repeated message field works in one of two
         * modes: a plain list, or a RepeatedFieldBuilderV3 created on first need, after which the
         * list field is null and every accessor goes through the field builder. aggregationMode
         * works the same way with SingleFieldBuilderV3.
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                BasicTagHistoryQueryParamsPBOrBuilder {
            
            public static final Descriptors.Descriptor
            getDescriptor() {
                return BasicTagHistoryQueryParamsProto.internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return BasicTagHistoryQueryParamsProto.internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BasicTagHistoryQueryParamsPB.class, Builder.class);
            }

            
            /**
             * Builder without a parent, so no change notices go upward.
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * When the library's alwaysUseFieldBuilders flag is set, all three field builders are
             * created at once, putting those fields in field-builder mode from the start.
             */
            private void maybeForceBuilderInitialization() {
                if (BasicTagHistoryQueryParamsPB.alwaysUseFieldBuilders) {
                    getPathsFieldBuilder();
                    getColumnAggregationsFieldBuilder();
                    getAggregationModeFieldBuilder();
                }
            }
            /**
             * Resets every field to its default and drops the field builder for aggregationMode.
             * The repeated field builders are kept but emptied.
             */
            @Override
            public Builder clear() {
                super.clear();
                // Clearing all bits also marks both repeated lists as not owned, so the empty
                // lists assigned next are never written to directly.
                bitField0_ = 0;
                // In list mode the shared empty list is enough. In field-builder mode paths_ stays
                // null and the field builder itself is cleared.
                if (pathsBuilder_ == null) {
                    paths_ = java.util.Collections.emptyList();
                } else {
                    paths_ = null;
                    pathsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                aliases_ =  LazyStringArrayList.emptyList();
                if (columnAggregationsBuilder_ == null) {
                    columnAggregations_ = java.util.Collections.emptyList();
                } else {
                    columnAggregations_ = null;
                    columnAggregationsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                startDate_ = 0L;
                endDate_ = 0L;
                returnSize_ = 0;
                // The single field builder is disposed and dropped, so a later access starts a new
                // one from the default value.
                aggregationMode_ = null;
                if (aggregationModeBuilder_ != null) {
                    aggregationModeBuilder_.dispose();
                    aggregationModeBuilder_ = null;
                }
                returnFormat_ = 0;
                flags_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicTagHistoryQueryParamsProto.internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor;
            }

            @Override
            public BasicTagHistoryQueryParamsPB getDefaultInstanceForType() {
                return BasicTagHistoryQueryParamsPB.getDefaultInstance();
            }

            /**
             * isInitialized on the message always returns true, so build returns the same result
             * as buildPartial.
             */
            @Override
            public BasicTagHistoryQueryParamsPB build() {
                BasicTagHistoryQueryParamsPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * The new message takes the repeated fields first, then the other fields only if any
             * bit is set. onBuilt then reports the build to the base class.
             */
            @Override
            public BasicTagHistoryQueryParamsPB buildPartial() {
                BasicTagHistoryQueryParamsPB result = new BasicTagHistoryQueryParamsPB(this);
                buildPartialRepeatedFields(result);
                // With no bits set, every remaining field is still at its default, so the
                // message's own initializers already match.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            /**
             * Hands the lists to the message. In list mode an owned list is wrapped unmodifiable
             * and its bit cleared, so the next change on this Builder copies it instead of
             * altering the built message. In field-builder mode the field builder produces the
             * list.
             */
            private void buildPartialRepeatedFields(BasicTagHistoryQueryParamsPB result) {
                if (pathsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        paths_ = java.util.Collections.unmodifiableList(paths_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.paths_ = paths_;
                } else {
                    result.paths_ = pathsBuilder_.build();
                }
                if (columnAggregationsBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        columnAggregations_ = java.util.Collections.unmodifiableList(columnAggregations_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.columnAggregations_ = columnAggregations_;
                } else {
                    result.columnAggregations_ = columnAggregationsBuilder_.build();
                }
            }

            /**
             * Copies each scalar whose bit is set. Example: with bitField0_ 0x48, startDate (0x08)
             * and aggregationMode (0x40) are copied, to_bitField0_ becomes 0x1, and endDate stays
             * 0 in the message.
             */
            private void buildPartial0(BasicTagHistoryQueryParamsPB result) {
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // Freezing before sharing means ensureAliasesIsMutable copies on the next
                    // change, leaving the message's list fixed.
                    aliases_.makeImmutable();
                    result.aliases_ = aliases_;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.startDate_ = startDate_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.endDate_ = endDate_;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.returnSize_ = returnSize_;
                }
                // The Builder's bit 0x40 for aggregationMode maps to bit 0x1 in the message.
                int to_bitField0_ = 0;
                // In field-builder mode the value comes from building it, so edits made through
                // getAggregationModeBuilder are included.
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.aggregationMode_ = aggregationModeBuilder_ == null
                            ? aggregationMode_
                            : aggregationModeBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.returnFormat_ = returnFormat_;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    result.flags_ = flags_;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
            /**
             * These overrides only call the base class, narrowing the return type to this Builder
             * for chaining.
             */
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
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
            /**
             * A message of this exact type takes the typed merge. Anything else goes to the base
             * class's reflective merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof BasicTagHistoryQueryParamsPB) {
                    return mergeFrom((BasicTagHistoryQueryParamsPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merge rules: repeated fields are appended, nonzero scalars overwrite,
             * aggregationMode merges field by field, and unknown fields are merged.
             */
            public Builder mergeFrom(BasicTagHistoryQueryParamsPB other) {
                // Merging the default instance would change nothing, so it returns at once without
                // notifying listeners.
                if (other == BasicTagHistoryQueryParamsPB.getDefaultInstance()) return this;
                if (pathsBuilder_ == null) {
                    if (!other.paths_.isEmpty()) {
                        // With nothing local, the other message's list is adopted without copying
                        // and the ownership bit is cleared. ensurePathsIsMutable then copies it
                        // before any later write.
                        if (paths_.isEmpty()) {
                            paths_ = other.paths_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensurePathsIsMutable();
                            paths_.addAll(other.paths_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.paths_.isEmpty()) {
                        // An empty field builder is discarded so the other list can be adopted as
                        // in list mode. A new field builder is made only if the library flag
                        // demands one.
                        if (pathsBuilder_.isEmpty()) {
                            pathsBuilder_.dispose();
                            pathsBuilder_ = null;
                            paths_ = other.paths_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            pathsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getPathsFieldBuilder() : null;
                        } else {
                            pathsBuilder_.addAllMessages(other.paths_);
                        }
                    }
                }
                if (!other.aliases_.isEmpty()) {
                    // Adopts the other aliases list when the local one is empty. That list is
                    // frozen, and ensureAliasesIsMutable tests modifiability rather than the bit,
                    // so it is still copied before any change.
                    if (aliases_.isEmpty()) {
                        aliases_ = other.aliases_;
                        bitField0_ |= 0x00000002;
                    } else {
                        ensureAliasesIsMutable();
                        aliases_.addAll(other.aliases_);
                    }
                    onChanged();
                }
                if (columnAggregationsBuilder_ == null) {
                    if (!other.columnAggregations_.isEmpty()) {
                        if (columnAggregations_.isEmpty()) {
                            columnAggregations_ = other.columnAggregations_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureColumnAggregationsIsMutable();
                            columnAggregations_.addAll(other.columnAggregations_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.columnAggregations_.isEmpty()) {
                        if (columnAggregationsBuilder_.isEmpty()) {
                            columnAggregationsBuilder_.dispose();
                            columnAggregationsBuilder_ = null;
                            columnAggregations_ = other.columnAggregations_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            columnAggregationsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getColumnAggregationsFieldBuilder() : null;
                        } else {
                            columnAggregationsBuilder_.addAllMessages(other.columnAggregations_);
                        }
                    }
                }
                // Zero is treated as unset and never overwrites. Example: a local endDate of 500
                // merged with another endDate of 0 stays 500; merged with 700 it becomes 700. The
                // same holds for each scalar below.
                if (other.getStartDate() != 0L) {
                    setStartDate(other.getStartDate());
                }
                if (other.getEndDate() != 0L) {
                    setEndDate(other.getEndDate());
                }
                if (other.getReturnSize() != 0) {
                    setReturnSize(other.getReturnSize());
                }
                // Merged rather than replaced, so fields set only on the local aggregationMode
                // survive.
                if (other.hasAggregationMode()) {
                    mergeAggregationMode(other.getAggregationMode());
                }
                // Tested on the raw number, so unrecognized values are carried over too.
                if (other.returnFormat_ != 0) {
                    setReturnFormatValue(other.getReturnFormatValue());
                }
                if (other.getFlags() != 0) {
                    setFlags(other.getFlags());
                }
                // The final onChanged notifies the parent once the whole merge is complete.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * No field is required, so the Builder always reports itself complete.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tags until end of input or an end-group tag, dispatching on the tag value.
             * Each tag is (field number << 3) | wire type, so field 7 length-delimited is (7 << 3)
             * | 2 = 58.
             */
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
                        int tag = input.readTag();
                        switch (tag) {
                            // readTag returns 0 at end of input, which ends the loop.
                            case 0:
                                done = true;
                                break;
                            // Each occurrence appends one element, so repeated records concatenate
                            // in wire order.
                            case 10: {
                                PathPB m =
                                        input.readMessage(
                                                PathPB.parser(),
                                                extensionRegistry);
                                if (pathsBuilder_ == null) {
                                    ensurePathsIsMutable();
                                    paths_.add(m);
                                } else {
                                    pathsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 10
                            // readStringRequireUtf8 rejects invalid UTF-8 with an
                            // InvalidProtocolBufferException.
                            case 18: {
                                String s = input.readStringRequireUtf8();
                                ensureAliasesIsMutable();
                                aliases_.add(s);
                                break;
                            } // case 18
                            case 26: {
                                AggregatePB m =
                                        input.readMessage(
                                                AggregatePB.parser(),
                                                extensionRegistry);
                                if (columnAggregationsBuilder_ == null) {
                                    ensureColumnAggregationsIsMutable();
                                    columnAggregations_.add(m);
                                } else {
                                    columnAggregationsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 26
                            // Varint scalars set their bits so that buildPartial0 copies them. A
                            // later occurrence of the same tag overwrites the earlier value.
                            case 32: {
                                startDate_ = input.readInt64();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 40: {
                                endDate_ = input.readInt64();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            case 48: {
                                returnSize_ = input.readInt32();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 48
                            // Reads straight into the field builder, so several occurrences of
                            // field 7 merge into one value rather than replacing each other.
                            case 58: {
                                input.readMessage(
                                        getAggregationModeFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 58
                            // readEnum keeps any number, known or not. getReturnFormat maps
                            // unknown ones to UNRECOGNIZED.
                            case 64: {
                                returnFormat_ = input.readEnum();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 64
                            case 72: {
                                flags_ = input.readInt32();
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 72
                            // Unknown tags are kept in the unknown field set. parseUnknownField
                            // returns false only for an end-group tag, which ends this message.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Unwraps an IOException carried inside the protobuf exception, so callers see
                    // the original I/O failure.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and failure alike, so a parent hears about fields merged
                    // before an error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder bits: 0x1 paths list owned, 0x2 aliases touched, 0x4 columnAggregations list
             * owned, 0x08 startDate, 0x10 endDate, 0x20 returnSize, 0x40 aggregationMode, 0x80
             * returnFormat, 0x100 flags.
             */
            private int bitField0_;

            /**
             * Starts as the shared immutable empty list. Bit 0x1 stays clear until a private copy
             * is made.
             */
            private List<PathPB> paths_ =
                    java.util.Collections.emptyList();
            /**
             * Copy-on-write: copies into a new ArrayList only when the bit shows the list isn't
             * owned. Example: after buildPartial shared two paths, the next addPaths copies both
             * first, so the built message keeps exactly two.
             */
            private void ensurePathsIsMutable() {
                if (!((bitField0_ & 0x00000001) != 0)) {
                    paths_ = new ArrayList<PathPB>(paths_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null in list mode. Once created it owns the elements, and paths_ is set to null.
             */
            private RepeatedFieldBuilderV3<
                    PathPB, PathPB.Builder, PathPBOrBuilder> pathsBuilder_;

            /**
             * The read-only wrapper shows the current list. A later copy-on-write replaces paths_,
             * after which this wrapper keeps showing the old list.
             */
            @Override
            public List<PathPB> getPathsList() {
                if (pathsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(paths_);
                } else {
                    return pathsBuilder_.getMessageList();
                }
            }
            @Override
            public int getPathsCount() {
                if (pathsBuilder_ == null) {
                    return paths_.size();
                } else {
                    return pathsBuilder_.getCount();
                }
            }
            @Override
            public PathPB getPaths(int index) {
                if (pathsBuilder_ == null) {
                    return paths_.get(index);
                } else {
                    return pathsBuilder_.getMessage(index);
                }
            }
            /**
             * Replaces the element at an index that must already exist. In list mode null is
             * rejected before the list is touched.
             */
            public Builder setPaths(
                    int index, PathPB value) {
                if (pathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePathsIsMutable();
                    paths_.set(index, value);
                    onChanged();
                } else {
                    pathsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * The builder argument is built immediately, so later edits to builderForValue don't
             * reach this field.
             */
            public Builder setPaths(
                    int index, PathPB.Builder builderForValue) {
                if (pathsBuilder_ == null) {
                    ensurePathsIsMutable();
                    paths_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    pathsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * Appends at the end, copying the list first if it isn't owned yet.
             */
            public Builder addPaths(PathPB value) {
                if (pathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePathsIsMutable();
                    paths_.add(value);
                    onChanged();
                } else {
                    pathsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * Inserts at index and shifts later elements up. index may equal the count, which
             * appends.
             */
            public Builder addPaths(
                    int index, PathPB value) {
                if (pathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePathsIsMutable();
                    paths_.add(index, value);
                    onChanged();
                } else {
                    pathsBuilder_.addMessage(index, value);
                }
                return this;
            }
            public Builder addPaths(
                    PathPB.Builder builderForValue) {
                if (pathsBuilder_ == null) {
                    ensurePathsIsMutable();
                    paths_.add(builderForValue.build());
                    onChanged();
                } else {
                    pathsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            public Builder addPaths(
                    int index, PathPB.Builder builderForValue) {
                if (pathsBuilder_ == null) {
                    ensurePathsIsMutable();
                    paths_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    pathsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * The library helper adds every element to the owned list and rejects null elements.
             */
            public Builder addAllPaths(
                    Iterable<? extends PathPB> values) {
                if (pathsBuilder_ == null) {
                    ensurePathsIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, paths_);
                    onChanged();
                } else {
                    pathsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * Resets to the shared empty list and drops ownership, so nothing is copied until the
             * next add.
             */
            public Builder clearPaths() {
                if (pathsBuilder_ == null) {
                    paths_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    pathsBuilder_.clear();
                }
                return this;
            }
            /**
             * Removes one element and shifts the rest down. The list throws for an index out of
             * range.
             */
            public Builder removePaths(int index) {
                if (pathsBuilder_ == null) {
                    ensurePathsIsMutable();
                    paths_.remove(index);
                    onChanged();
                } else {
                    pathsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * Switches the field into field-builder mode for good and returns a live builder for
             * the element. Its edits appear in the next build.
             */
            public PathPB.Builder getPathsBuilder(
                    int index) {
                return getPathsFieldBuilder().getBuilder(index);
            }
            /**
             * In field-builder mode this may return an element builder rather than a message,
             * reflecting edits not yet built.
             */
            @Override
            public PathPBOrBuilder getPathsOrBuilder(
                    int index) {
                if (pathsBuilder_ == null) {
                    return paths_.get(index);  } else {
                    return pathsBuilder_.getMessageOrBuilder(index);
                }
            }
            @Override
            public List<? extends PathPBOrBuilder>
            getPathsOrBuilderList() {
                if (pathsBuilder_ != null) {
                    return pathsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(paths_);
                }
            }
            /**
             * Appends a default PathPB and returns its builder. The element's final value is taken
             * at build time.
             */
            public PathPB.Builder addPathsBuilder() {
                return getPathsFieldBuilder().addBuilder(
                        PathPB.getDefaultInstance());
            }
            public PathPB.Builder addPathsBuilder(
                    int index) {
                return getPathsFieldBuilder().addBuilder(
                        index, PathPB.getDefaultInstance());
            }
            public List<PathPB.Builder>
            getPathsBuilderList() {
                return getPathsFieldBuilder().getBuilderList();
            }
            /**
             * Creates the field builder on first call, passing the current list and whether this
             * Builder owns it. The field builder then knows whether it may write to that list or
             * must copy it first.
             */
            private RepeatedFieldBuilderV3<
                    PathPB, PathPB.Builder, PathPBOrBuilder>
            getPathsFieldBuilder() {
                if (pathsBuilder_ == null) {
                    pathsBuilder_ = new RepeatedFieldBuilderV3<
                            PathPB, PathPB.Builder, PathPBOrBuilder>(
                            paths_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    // The field builder now owns the elements. paths_ is nulled so no accessor
                    // reads a stale list.
                    paths_ = null;
                }
                return pathsBuilder_;
            }

            /**
             * Starts as the shared frozen empty list. ensureAliasesIsMutable replaces it before
             * the first write.
             */
            private LazyStringArrayList aliases_ = LazyStringArrayList.emptyList();
            /**
             * Copies when the current list is frozen, whether it came from another message, from
             * getAliasesList or from the initial empty list. It always marks the field as touched.
             */
            private void ensureAliasesIsMutable() {
                if (!aliases_.isModifiable()) {
                    aliases_ = new LazyStringArrayList(aliases_);
                }
                bitField0_ |= 0x00000002;
            }
            /** <code>repeated string aliases = 2;</code> */
            @Override
            public ProtocolStringList
            getAliasesList() {
                // Freezes the list before returning it, so the caller can't change it and the next
                // add on this Builder makes a fresh copy.
                aliases_.makeImmutable();
                return aliases_;
            }
            /** <code>repeated string aliases = 2;</code> */
            @Override
            public int getAliasesCount() {
                return aliases_.size();
            }
            /** <code>repeated string aliases = 2;</code> */
            @Override
            public String getAliases(int index) {
                return aliases_.get(index);
            }
            /** <code>repeated string aliases = 2;</code> */
            @Override
            public ByteString
            getAliasesBytes(int index) {
                return aliases_.getByteString(index);
            }
            /**
             * Null is rejected before any copy is made. The index must already exist.
             */
            public Builder setAliases(
                    int index, String value) {
                if (value == null) { throw new NullPointerException(); }
                ensureAliasesIsMutable();
                aliases_.set(index, value);
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            public Builder addAliases(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                ensureAliasesIsMutable();
                aliases_.add(value);
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * The library helper adds each element and rejects null elements.
             */
            public Builder addAllAliases(
                    Iterable<String> values) {
                ensureAliasesIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, aliases_);
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            
            /**
             * Restores the shared frozen empty list and clears bit 0x2, so buildPartial0 leaves
             * the message with its own empty aliases.
             */
            public Builder clearAliases() {
                aliases_ =  LazyStringArrayList.emptyList();;
                bitField0_ = (bitField0_ & ~0x00000002);;
                onChanged();
                return this;
            }
            /**
             * Bytes are checked for valid UTF-8 before being stored, matching the check applied
             * when aliases are parsed.
             */
            public Builder addAliasesBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                checkByteStringIsUtf8(value);
                ensureAliasesIsMutable();
                aliases_.add(value);
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * columnAggregations follows the same two-mode, copy-on-write scheme as paths, with
             * bit 0x4 marking an owned list.
             */
            private List<AggregatePB> columnAggregations_ =
                    java.util.Collections.emptyList();
            /**
             * Same copy-on-write rule as ensurePathsIsMutable, keyed on bit 0x4.
             */
            private void ensureColumnAggregationsIsMutable() {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    columnAggregations_ = new ArrayList<AggregatePB>(columnAggregations_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Null in list mode. Once created it owns the aggregation elements, and
             * columnAggregations_ is nulled.
             */
            private RepeatedFieldBuilderV3<
                    AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder> columnAggregationsBuilder_;
            
            /**
             * Read-only view in list mode. In field-builder mode the field builder supplies the
             * message list.
             */
            @Override
            public List<AggregatePB> getColumnAggregationsList() {
                if (columnAggregationsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(columnAggregations_);
                } else {
                    return columnAggregationsBuilder_.getMessageList();
                }
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            @Override
            public int getColumnAggregationsCount() {
                // Counts whichever store is active, so the count stays right across the switch to
                // field-builder mode.
                if (columnAggregationsBuilder_ == null) {
                    return columnAggregations_.size();
                } else {
                    return columnAggregationsBuilder_.getCount();
                }
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            @Override
            public AggregatePB getColumnAggregations(int index) {
                if (columnAggregationsBuilder_ == null) {
                    return columnAggregations_.get(index);
                } else {
                    return columnAggregationsBuilder_.getMessage(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder setColumnAggregations(
                    int index, AggregatePB value) {
                // Null is rejected only on the list path, before the list is touched. The index
                // must already exist.
                if (columnAggregationsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.set(index, value);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder setColumnAggregations(
                    int index, AggregatePB.Builder builderForValue) {
                if (columnAggregationsBuilder_ == null) {
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    columnAggregationsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder addColumnAggregations(AggregatePB value) {
                if (columnAggregationsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.add(value);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder addColumnAggregations(
                    int index, AggregatePB value) {
                if (columnAggregationsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.add(index, value);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder addColumnAggregations(
                    AggregatePB.Builder builderForValue) {
                if (columnAggregationsBuilder_ == null) {
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.add(builderForValue.build());
                    onChanged();
                } else {
                    columnAggregationsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder addColumnAggregations(
                    int index, AggregatePB.Builder builderForValue) {
                if (columnAggregationsBuilder_ == null) {
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    columnAggregationsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder addAllColumnAggregations(
                    Iterable<? extends AggregatePB> values) {
                // Copies the list first if it isn't owned, then adds each element through the
                // library helper, which rejects null elements.
                if (columnAggregationsBuilder_ == null) {
                    ensureColumnAggregationsIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, columnAggregations_);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder clearColumnAggregations() {
                // In list mode the shared empty list returns and ownership is cleared. In
                // field-builder mode the field builder is emptied and kept.
                if (columnAggregationsBuilder_ == null) {
                    columnAggregations_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public Builder removeColumnAggregations(int index) {
                if (columnAggregationsBuilder_ == null) {
                    ensureColumnAggregationsIsMutable();
                    columnAggregations_.remove(index);
                    onChanged();
                } else {
                    columnAggregationsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public AggregatePB.Builder getColumnAggregationsBuilder(
                    int index) {
                // Forces field-builder mode and returns a live builder for the element at index.
                return getColumnAggregationsFieldBuilder().getBuilder(index);
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            @Override
            public AggregatePBOrBuilder getColumnAggregationsOrBuilder(
                    int index) {
                if (columnAggregationsBuilder_ == null) {
                    return columnAggregations_.get(index);  } else {
                    return columnAggregationsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            @Override
            public List<? extends AggregatePBOrBuilder>
            getColumnAggregationsOrBuilderList() {
                if (columnAggregationsBuilder_ != null) {
                    return columnAggregationsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(columnAggregations_);
                }
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public AggregatePB.Builder addColumnAggregationsBuilder() {
                // Appends a default AggregatePB and returns its builder, so its contents can be
                // filled in afterwards.
                return getColumnAggregationsFieldBuilder().addBuilder(
                        AggregatePB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public AggregatePB.Builder addColumnAggregationsBuilder(
                    int index) {
                return getColumnAggregationsFieldBuilder().addBuilder(
                        index, AggregatePB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.AggregatePB columnAggregations = 3;</code>
             */
            public List<AggregatePB.Builder>
            getColumnAggregationsBuilderList() {
                return getColumnAggregationsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder>
            getColumnAggregationsFieldBuilder() {
                // Same handover as getPathsFieldBuilder: the current list and its ownership bit go
                // to the new field builder.
                if (columnAggregationsBuilder_ == null) {
                    columnAggregationsBuilder_ = new RepeatedFieldBuilderV3<
                            AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder>(
                            columnAggregations_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    // columnAggregations_ stays null for as long as the field builder is in use.
                    columnAggregations_ = null;
                }
                return columnAggregationsBuilder_;
            }

            /**
             * Builder copy of startDate. Bit 0x08 says whether buildPartial0 copies it.
             */
            private long startDate_;
            /**
             * <pre>
             * Time interval to return
             * </pre>
             *
             * <code>int64 startDate = 4;</code>
             */
            @Override
            public long getStartDate() {
                return startDate_;
            }
            /**
             * <pre>
             * Time interval to return
             * </pre>
             *
             * <code>int64 startDate = 4;</code>
             */
            public Builder setStartDate(long value) {

                // Any value, zero included, is stored and marks the field set. writeTo still omits
                // a zero.
                startDate_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <pre>
             * Time interval to return
             * </pre>
             *
             * <code>int64 startDate = 4;</code>
             */
            public Builder clearStartDate() {
                // Clears the bit and the value together, so buildPartial0 leaves the message's
                // startDate at 0.
                bitField0_ = (bitField0_ & ~0x00000008);
                startDate_ = 0L;
                onChanged();
                return this;
            }

            private long endDate_ ;
            /**
             * <code>int64 endDate = 5;</code>
             */
            @Override
            public long getEndDate() {
                return endDate_;
            }
            /**
             * <code>int64 endDate = 5;</code>
             */
            public Builder setEndDate(long value) {

                // Same rule as setStartDate, using bit 0x10.
                endDate_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }
            /**
             * <code>int64 endDate = 5;</code>
             */
            public Builder clearEndDate() {
                bitField0_ = (bitField0_ & ~0x00000010);
                endDate_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Builder copy of returnSize. setReturnSize stores any int, negatives included, and
             * bit 0x20 marks it set.
             */
            private int returnSize_;
            /**
             * <code>int32 returnSize = 6;</code>
             */
            @Override
            public int getReturnSize() {
                return returnSize_;
            }
            /**
             * <code>int32 returnSize = 6;</code>
             */
            public Builder setReturnSize(int value) {

                returnSize_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }
            /**
             * <code>int32 returnSize = 6;</code>
             */
            public Builder clearReturnSize() {
                bitField0_ = (bitField0_ & ~0x00000020);
                returnSize_ = 0;
                onChanged();
                return this;
            }

            /**
             * At most one of these two holds the value. Once aggregationModeBuilder_ exists,
             * aggregationMode_ is null and the getters read the field builder.
             */
            private AggregatePB aggregationMode_;
            private SingleFieldBuilderV3<
                    AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder> aggregationModeBuilder_;
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            @Override
            public boolean hasAggregationMode() {
                // Reports the Builder's bit 0x40, which getAggregationModeBuilder sets even before
                // any field is edited.
                return ((bitField0_ & 0x00000040) != 0);
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            @Override
            public AggregatePB getAggregationMode() {
                // Never returns null: the default instance stands in when nothing has been set.
                if (aggregationModeBuilder_ == null) {
                    return aggregationMode_ == null ? AggregatePB.getDefaultInstance() : aggregationMode_;
                } else {
                    return aggregationModeBuilder_.getMessage();
                }
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            public Builder setAggregationMode(AggregatePB value) {
                // Replaces any earlier value outright. In plain mode null is rejected.
                if (aggregationModeBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    aggregationMode_ = value;
                } else {
                    aggregationModeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            public Builder setAggregationMode(
                    AggregatePB.Builder builderForValue) {
                // Builds the argument now, so later edits to builderForValue don't reach this
                // field.
                if (aggregationModeBuilder_ == null) {
                    aggregationMode_ = builderForValue.build();
                } else {
                    aggregationModeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            public Builder mergeAggregationMode(AggregatePB value) {
                // A field-by-field merge happens only when a non-default value is already present;
                // otherwise the argument replaces it. Example: an absent value merged with X
                // leaves exactly X.
                if (aggregationModeBuilder_ == null) {
                    if (((bitField0_ & 0x00000040) != 0) &&
                            aggregationMode_ != null &&
                            aggregationMode_ != AggregatePB.getDefaultInstance()) {
                        getAggregationModeBuilder().mergeFrom(value);
                    } else {
                        aggregationMode_ = value;
                    }
                } else {
                    aggregationModeBuilder_.mergeFrom(value);
                }
                // Sets the bit and notifies only when aggregationMode_ is non-null, that is, when
                // a plain value is held.
                if (aggregationMode_ != null) {
                    bitField0_ |= 0x00000040;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            public Builder clearAggregationMode() {
                // Clears the bit, the plain value and the field builder, so the next access starts
                // again from the default instance.
                bitField0_ = (bitField0_ & ~0x00000040);
                aggregationMode_ = null;
                if (aggregationModeBuilder_ != null) {
                    aggregationModeBuilder_.dispose();
                    aggregationModeBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            public AggregatePB.Builder getAggregationModeBuilder() {
                // Marks the field present before returning the builder. Calling this alone makes
                // hasAggregationMode true and makes writeTo emit the field.
                bitField0_ |= 0x00000040;
                onChanged();
                return getAggregationModeFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            @Override
            public AggregatePBOrBuilder getAggregationModeOrBuilder() {
                // In field-builder mode returns the live view, which may reflect edits not yet
                // built.
                if (aggregationModeBuilder_ != null) {
                    return aggregationModeBuilder_.getMessageOrBuilder();
                } else {
                    return aggregationMode_ == null ?
                            AggregatePB.getDefaultInstance() : aggregationMode_;
                }
            }
            /**
             * <code>optional .common.protobuf.AggregatePB aggregationMode = 7;</code>
             */
            private SingleFieldBuilderV3<
                    AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder>
            getAggregationModeFieldBuilder() {
                // Seeds the field builder with the current value, or the default instance if none,
                // and hands it ownership by nulling aggregationMode_.
                if (aggregationModeBuilder_ == null) {
                    aggregationModeBuilder_ = new SingleFieldBuilderV3<
                            AggregatePB, AggregatePB.Builder, AggregatePBOrBuilder>(
                            getAggregationMode(),
                            getParentForChildren(),
                            isClean());
                    aggregationMode_ = null;
                }
                return aggregationModeBuilder_;
            }

            /**
             * Builder copy of the raw enum number. Bit 0x80 marks it set.
             */
            private int returnFormat_ = 0;
            /**
             * <pre>
             * Return format
             * </pre>
             *
             * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
             */
            @Override
            public int getReturnFormatValue() {
                return returnFormat_;
            }
            /**
             * <pre>
             * Return format
             * </pre>
             *
             * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
             */
            public Builder setReturnFormatValue(int value) {
                // Accepts any int without checking it against ReturnFormatPB, so unknown numbers
                // round-trip.
                returnFormat_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }
            /**
             * <pre>
             * Return format
             * </pre>
             *
             * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
             */
            @Override
            public ReturnFormatPB getReturnFormat() {
                // Maps unknown numbers to UNRECOGNIZED, the same as the message's getter.
                ReturnFormatPB result = ReturnFormatPB.forNumber(returnFormat_);
                return result == null ? ReturnFormatPB.UNRECOGNIZED : result;
            }
            /**
             * <pre>
             * Return format
             * </pre>
             *
             * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
             */
            public Builder setReturnFormat(ReturnFormatPB value) {
                // Null is rejected before the bit is set, leaving the Builder unchanged on
                // failure.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000080;
                returnFormat_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <pre>
             * Return format
             * </pre>
             *
             * <code>.common.protobuf.ReturnFormatPB returnFormat = 8;</code>
             */
            public Builder clearReturnFormat() {
                // Resets to number 0 and clears the bit.
                bitField0_ = (bitField0_ & ~0x00000080);
                returnFormat_ = 0;
                onChanged();
                return this;
            }

            /**
             * Builder copy of flags. Bit 0x100 marks it set.
             */
            private int flags_ ;
            /**
             * <code>int32 flags = 9;</code>
             */
            @Override
            public int getFlags() {
                return flags_;
            }
            /**
             * <code>int32 flags = 9;</code>
             */
            public Builder setFlags(int value) {

                // Stores any int, zero included. writeTo omits a zero.
                flags_ = value;
                bitField0_ |= 0x00000100;
                onChanged();
                return this;
            }
            /**
             * <code>int32 flags = 9;</code>
             */
            public Builder clearFlags() {
                bitField0_ = (bitField0_ & ~0x00000100);
                flags_ = 0;
                onChanged();
                return this;
            }
            /**
             * Both unknown-field overrides only delegate, narrowing the return type for chaining.
             */
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.BasicTagHistoryQueryParamsPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.BasicTagHistoryQueryParamsPB)
        private static final BasicTagHistoryQueryParamsPB DEFAULT_INSTANCE;
        static {
            // Built once when the class is initialized. Every newBuilder call starts from it, and
            // mergeFrom and toBuilder compare against it by identity.
            DEFAULT_INSTANCE = new BasicTagHistoryQueryParamsPB();
        }

        public static BasicTagHistoryQueryParamsPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses into a new Builder and returns the partially built message, skipping the
         * initialization check that build would make.
         */
        private static final Parser<BasicTagHistoryQueryParamsPB>
                PARSER = new AbstractParser<BasicTagHistoryQueryParamsPB>() {
            @Override
            public BasicTagHistoryQueryParamsPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    // Merges the whole input. On failure, the catch blocks below attach whatever
                    // was read so far to the exception.
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The unfinished message lets callers inspect the fields read before the
                    // error.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other IOException is wrapped as an InvalidProtocolBufferException, so
                    // parsing reports one exception type.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the shared PARSER used by every parseFrom method above.
         */
        public static Parser<BasicTagHistoryQueryParamsPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<BasicTagHistoryQueryParamsPB> getParserForType() {
            return PARSER;
        }

        @Override
        public BasicTagHistoryQueryParamsPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once in the static initializer below. The message and Builder read them through their
     * getDescriptor and accessor-table methods.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_fieldAccessorTable;

    /**
     * Returns the file descriptor built in the static initializer below.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private  static Descriptors.FileDescriptor descriptor;
    static {
        // The string pieces are joined and passed to the library as this file's descriptor data.
        // Their content must stay in step with the field numbers and tags used above.
        String[] descriptorData = {
                "\n4common/protobuf/basic_tag_history_query_params.proto\022\017common.protob"
                        + "uf\032\032common/protobuf/path.proto\032\"common/protobuf/sqltag_enums.proto\032"
                        + "\'common/protobuf/history_aggregate.proto\"\337\002\n\034BasicTagHistoryQuery"
                        + "ParamsPB\022&\n\005paths\030\001 \003(\0132\027.common.protobuf.PathPB\022\017\n\007a"
                        + "liases\030\002 \003(\t\0228\n\022columnAggregations\030\003 \003(\0132\034."
                        + "common.protobuf.AggregatePB\022\021\n\tstartDate\030\004 \001(\003"
                        + "\022\017\n\007endDate\030\005 \001(\003\022\022\n\nreturnSize\030\006 \001(\005\022:\n\017agg"
                        + "regationMode\030\007 \001(\0132\034.common.protobuf.Aggr"
                        + "egatePBH\000\210\001\001\0225\n\014returnFormat\030\010 \001(\0162\037.commo"
                        + "n.protobuf.ReturnFormatPB\022\r\n\005flags\030\t \001(\005"
                        + "B\022\n\020_aggregationModeBZ\n7com.inductiveauto"
                        + "mation.ignition.common.protocolbuffersB\037B"
                        + "asicTagHistoryQueryParamsProtob\006proto3"
        };

        // The dependency array supplies the path, enum and aggregate file descriptors that this
        // file refers to. Their classes are initialized as part of building this array.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                PathProto.getDescriptor(),
                                SqlTagEnumsProto.getDescriptor(),
                                HistoryAggregateProto.getDescriptor(),
                        });
        // The message type is taken from the file descriptor at index 0.
        internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The nine names are camel-case field names. The accessor table finds the matching get,
        // set, has and clear methods by reflection, so renaming one of those methods breaks
        // reflective access.
        internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_BasicTagHistoryQueryParamsPB_descriptor,
                new String[] { "Paths", "Aliases", "ColumnAggregations", "StartDate", "EndDate",
                        "ReturnSize", "AggregationMode", "ReturnFormat", "Flags", });
        // Calls each dependency's getDescriptor once more, making sure their static initialization
        // has run.
        PathProto.getDescriptor();
        SqlTagEnumsProto.getDescriptor();
        HistoryAggregateProto.getDescriptor();
    }


}
