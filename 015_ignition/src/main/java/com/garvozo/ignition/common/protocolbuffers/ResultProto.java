/*
 * Represents a result that holds at most one of two nested messages, a basic result or a tag
 * result, and converts it to and from the protocol buffer wire format. Incoming bytes go through
 * PARSER into a Builder's stream-reading mergeFrom, which fills a case number and value pair and
 * then produces an immutable ResultPB through buildPartial; writeTo and getSerializedSize emit
 * whichever member is set, followed by unknown fields. Both the message and its Builder keep that
 * same pair, and the Builder may instead keep the active value inside a lazily created nested
 * field builder. The static initializer at the bottom builds the schema descriptor and reflective
 * accessor table, which the descriptor and reflection methods rely on.
 */
package com.garvozo.ignition.common.protocolbuffers;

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
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the message, its read-only view and the static descriptor state; the private
 * constructor below keeps it from being instantiated.
 */
public final class ResultProto {
  private ResultProto() {
  }

  /**
   * No extensions are declared for this schema, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast picks the lite overload, so registering through a full registry also adds nothing.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Read-only view shared by the immutable message and its Builder, so a caller can inspect either
   * without building first.
   */
  public interface ResultPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.ResultPB)
      MessageOrBuilder {

    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     * @return Whether the basicResult field is set.
     */
    boolean hasBasicResult();
    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     * @return The basicResult.
     */
    BasicResultProto.BasicResultPB getBasicResult();
    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     */
    BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder();

    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     * @return Whether the tagResult field is set.
     */
    boolean hasTagResult();
    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     * @return The tagResult.
     */
    TagResultProto.TagResultPB getTagResult();
    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     */
    TagResultProto.TagResultPBOrBuilder getTagResultOrBuilder();

    /**
     * Reports which member is set, or THERESULT_NOT_SET when neither is.
     */
    public ResultPB.TheResultCase getTheResultCase();
  }

  /**
   * Protobuf type {@code common.protobuf.ResultPB}
   */
  public static final class ResultPB extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.ResultPB)
      ResultPBOrBuilder {

    private static final long serialVersionUID = 0L;   // Use ResultPB.newBuilder() to construct.

    /**
     * Used only by Builder.buildPartial; the base constructor takes the builder's unknown fields,
     * and the oneof pair is copied afterwards by buildPartialOneofs.
     */
    private ResultPB(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    /**
     * Leaves the case at 0 and the value null, which is the state of DEFAULT_INSTANCE.
     */
    private ResultPB() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Hook the base class calls when it needs a fresh empty instance.
      return new ResultPB();
    }

    public static final Descriptors.Descriptor getDescriptor() {
      // Filled in by the outer class's static initializer, which runs before any ResultPB is used.
      return ResultProto.internal_static_common_protobuf_ResultPB_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      // Binds the reflective accessors to this class and its Builder on first use; later calls
      // reuse the binding.
      return ResultProto.internal_static_common_protobuf_ResultPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ResultPB.class,
              Builder.class);
    }

    /**
     * Field number of the member currently held: 1 for basic, 2 for tag, 0 for none; theResult_
     * holds a BasicResultPB when this is 1, a TagResultPB when it is 2, and null when it is 0.
     */
    private int theResultCase_ = 0;
    private Object theResult_;

    /**
     * Maps the stored case number to a named constant; each constant's number equals the field
     * number it stands for.
     */
    public enum TheResultCase
        implements Internal.EnumLite,
        InternalOneOfEnum {
      BASICRESULT(1),
      TAGRESULT(2),
      THERESULT_NOT_SET(0);
      private final int value;

      TheResultCase(int value) {
        this.value = value;
      }

      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @ deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static TheResultCase valueOf(int value) {
        return forNumber(value);
      }

      /**
       * Numbers outside 0 to 2 give null, so for example forNumber(3) returns null rather than
       * throwing.
       */
      public static TheResultCase forNumber(int value) {
        switch (value) {
          case 1:
            return BASICRESULT;
          case 2:
            return TAGRESULT;
          case 0:
            return THERESULT_NOT_SET;
          default:
            return null;
        }
      }

      public int getNumber() {
        return this.value;
      }
    };

    public TheResultCase
        getTheResultCase() {
      // The message itself only ever stores 0, 1 or 2 here, so this never returns null for a built
      // message.
      return TheResultCase.forNumber(
          theResultCase_);
    }

    public static final int BASICRESULT_FIELD_NUMBER = 1;
    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     * @return Whether the basicResult field is set.
     */
    public boolean hasBasicResult() {
      // True whenever case 1 is chosen, even if the held message is an empty default instance.
      return theResultCase_ == 1;
    }

    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     * @return The basicResult.
     */
    public BasicResultProto.BasicResultPB getBasicResult() {
      // When the other member is set or none is, this returns the empty default instead of null,
      // so only hasBasicResult tells "set to empty" apart from "not set".
      if (theResultCase_ == 1) {
        return (BasicResultProto.BasicResultPB) theResult_;
      }
      return BasicResultProto.BasicResultPB.getDefaultInstance();
    }

    /**
     * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
     */
    public BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder() {
      // Same selection as getBasicResult; a built message holds only immutable values, so no
      // builder view is involved.
      if (theResultCase_ == 1) {
        return (BasicResultProto.BasicResultPB) theResult_;
      }
      return BasicResultProto.BasicResultPB.getDefaultInstance();
    }

    public static final int TAGRESULT_FIELD_NUMBER = 2;
    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     * @return Whether the tagResult field is set.
     */
    public boolean hasTagResult() {
      // True only when case 2 is chosen.
      return theResultCase_ == 2;
    }

    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     * @return The tagResult.
     */
    public TagResultProto.TagResultPB getTagResult() {
      // Falls back to the empty default when case 2 is not chosen, as getBasicResult does for case
      // 1.
      if (theResultCase_ == 2) {
        return (TagResultProto.TagResultPB) theResult_;
      }
      return TagResultProto.TagResultPB.getDefaultInstance();
    }

    /**
     * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
     */
    public TagResultProto.TagResultPBOrBuilder getTagResultOrBuilder() {
      // Same selection as getTagResult.
      if (theResultCase_ == 2) {
        return (TagResultProto.TagResultPB) theResult_;
      }
      return TagResultProto.TagResultPB.getDefaultInstance();
    }

    /**
     * Cached result of isInitialized: -1 means not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      // No member has required sub-fields to check, so the first call caches true and later calls
      // return it at once.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
      // At most one of these two writes happens because the case holds a single value; unknown
      // fields go last so bytes this class doesn't know still come out when it is written again.
      if (theResultCase_ == 1) {
        output.writeMessage(1, (BasicResultProto.BasicResultPB) theResult_);
      }
      if (theResultCase_ == 2) {
        output.writeMessage(2, (TagResultProto.TagResultPB) theResult_);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize comes from the base class and is -1 until computed; caching holds because a
      // built message's fields are not reassigned.
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      // Each message size counts its tag, length prefix and body, so a 5-byte BasicResultPB adds 1
      // + 1 + 5 = 7 bytes.
      size = 0;
      if (theResultCase_ == 1) {
        size += CodedOutputStream
            .computeMessageSize(1, (BasicResultProto.BasicResultPB) theResult_);
      }
      if (theResultCase_ == 2) {
        size += CodedOutputStream
            .computeMessageSize(2, (TagResultProto.TagResultPB) theResult_);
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
      // Anything that is not a ResultPB is handed to the base class's comparison.
      if (!(obj instanceof ResultPB)) {
        return super.equals(obj);
      }
      ResultPB other = (ResultPB) obj;

      // Comparing cases first means an unset message and one holding an empty basic result are not
      // equal.
      if (!getTheResultCase().equals(other.getTheResultCase())) {
        return false;
      }
      // Only the active member is compared; with case 0 nothing more is compared before the
      // unknown fields.
      switch (theResultCase_) {
        case 1:
          if (!getBasicResult()
              .equals(other.getBasicResult())) {
            return false;
          }
          break;
        case 2:
          if (!getTagResult()
              .equals(other.getTagResult())) {
            return false;
          }
          break;
        case 0:
        default:
      }
      // Unknown fields take part in equality, so two messages that differ only in bytes this class
      // doesn't know are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // A stored 0 means not yet computed, so a hash that itself works out to 0 is recomputed on
      // every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // The descriptor, the active field number and that member's hash are mixed in turn, so equal
      // messages, which have the same case and member, get the same hash.
      hash = (19 * hash) + getDescriptor().hashCode();
      switch (theResultCase_) {
        case 1:
          hash = (37 * hash) + BASICRESULT_FIELD_NUMBER;
          hash = (53 * hash) + getBasicResult().hashCode();
          break;
        case 2:
          hash = (37 * hash) + TAGRESULT_FIELD_NUMBER;
          hash = (53 * hash) + getTagResult().hashCode();
          break;
        case 0:
        default:
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static ResultPB parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Every byte-based overload hands the data to PARSER; malformed input raises
      // InvalidProtocolBufferException carrying whatever had been read.
      return PARSER.parseFrom(data);
    }
    public static ResultPB parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ResultPB parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ResultPB parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ResultPB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ResultPB parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ResultPB parseFrom(InputStream input)
        throws IOException {
      // Stream variants go through parseWithIOException so a read failure on the stream surfaces
      // as a plain IOException.
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ResultPB parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ResultPB parseDelimitedFrom(InputStream input)
        throws IOException {
      // Reads a varint length prefix first and then exactly that many bytes, so several messages
      // can be read in turn from one stream.
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static ResultPB parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static ResultPB parseFrom(
        CodedInputStream input)
        throws IOException {
      // Reads tags until the end of input or an end-group tag, as Builder.mergeFrom does.
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ResultPB parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      // Any instance's builder starts empty, just like the static newBuilder.
      return newBuilder();
    }
    public static Builder newBuilder() {
      // The default instance's toBuilder returns a fresh, empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ResultPB prototype) {
      // Copies the prototype's active member and unknown fields into a new builder through the
      // typed mergeFrom.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge step is skipped for it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent is told of changes made through this builder, which lets an enclosing builder
      // see edits to a nested ResultPB.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.ResultPB}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.ResultPB)
        ResultPBOrBuilder {
      /**
       * Same descriptor object as the message's, so reflection sees one schema for both.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return ResultProto.internal_static_common_protobuf_ResultPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ResultProto.internal_static_common_protobuf_ResultPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ResultPB.class,
                Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.ResultProto.ResultPB.newBuilder()
      private Builder() {
      }

      private Builder(
          BuilderParent parent) {
        // Changes made later are reported to this parent through onChanged.
        super(parent);
      }

      @Override
      public Builder clear() {
        // Resets the base state, including unknown fields, before the oneof pair is reset.
        super.clear();
        bitField0_ = 0;
        // Nested builders are emptied but kept, so a later getBasicResultBuilder or
        // getTagResultBuilder reuses them.
        if (basicResultBuilder_ != null) {
          basicResultBuilder_.clear();
        }
        if (tagResultBuilder_ != null) {
          tagResultBuilder_.clear();
        }
        theResultCase_ = 0;
        theResult_ = null;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return ResultProto.internal_static_common_protobuf_ResultPB_descriptor;
      }

      @Override
      public ResultPB getDefaultInstanceForType() {
        return ResultPB.getDefaultInstance();
      }

      @Override
      public ResultPB build() {
        // buildPartial does the work; the check below cannot fail for this message because
        // isInitialized always reports true.
        ResultPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ResultPB buildPartial() {
        // Unknown fields pass through the constructor; the oneof is copied separately below.
        ResultPB result = new ResultPB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        // Must run for every build, because the active member lives only in the oneof pair.
        buildPartialOneofs(result);
        // Tells the base builder that the current state has been built.
        onBuilt();
        return result;
      }

      private void buildPartial0(ResultPB result) {
        int from_bitField0_ = bitField0_;
      }

      private void buildPartialOneofs(ResultPB result) {
        // First copies the raw value, which is null when the active member sits in a nested
        // builder.
        result.theResultCase_ = theResultCase_;
        result.theResult_ = this.theResult_;
        // When a nested builder exists for the active case, its built message replaces the null
        // copied above.
        if (theResultCase_ == 1
            && basicResultBuilder_ != null) {
          result.theResult_ = basicResultBuilder_.build();
        }
        if (theResultCase_ == 2
            && tagResultBuilder_ != null) {
          result.theResult_ = tagResultBuilder_.build();
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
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
      @Override
      public Builder mergeFrom(Message other) {
        // A ResultPB goes to the typed merge below; any other message falls back to the base
        // class's reflective merge.
        if (other instanceof ResultPB) {
          return mergeFrom((ResultPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ResultPB other) {
        // Identity check only: merging the shared default instance changes nothing and skips
        // onChanged.
        if (other == ResultPB.getDefaultInstance()) return this;
        // The other message's member is merged into this one; if this builder held the other
        // member, it is replaced, so merging a basic result into a builder holding a tag result
        // leaves only the basic result.
        switch (other.getTheResultCase()) {
          case BASICRESULT: {
            mergeBasicResult(other.getBasicResult());
            break;
          }
          case TAGRESULT: {
            mergeTagResult(other.getTagResult());
            break;
          }
          case THERESULT_NOT_SET: {
            break;
          }
        }
        // Unknown fields are combined, not replaced.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // With no required fields to check, a builder is always ready to build.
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
            // A tag is field number times 8 plus wire type, so 10 is field 1 and 18 is field 2,
            // both length-delimited; 0 means the input has ended.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Fetching the field builder switches the case to 1 and keeps any basic result
                // already held, so repeated field-1 entries are merged together while a held tag
                // result is dropped.
                input.readMessage(
                    getBasicResultFieldBuilder().getBuilder(),
                    extensionRegistry);
                // The case ends at the last member read: input with field 1 and then field 2
                // leaves only the tag result.
                theResultCase_ = 1;
                break;
              } // case 10
              case 18: {
                input.readMessage(
                    getTagResultFieldBuilder().getBuilder(),
                    extensionRegistry);
                theResultCase_ = 2;
                break;
              } // case 18
              default: {
                // Tags not handled above are kept as unknown fields; false comes back only for an
                // end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // Parse errors that wrap an I/O failure are rethrown as that IOException.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder still learns of a partly read
          // message.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Same meaning as the message's pair, except that theResult_ is null while the active member
       * lives in its nested field builder.
       */
      private int theResultCase_ = 0;
      private Object theResult_;
      public TheResultCase
          getTheResultCase() {
        return TheResultCase.forNumber(
            theResultCase_);
      }

      public Builder clearTheResult() {
        // Nested builders are left as they are; with case 0 the getters return defaults whatever
        // those builders hold.
        theResultCase_ = 0;
        theResult_ = null;
        onChanged();
        return this;
      }

      private int bitField0_;

      /**
       * Created on first call to getBasicResultFieldBuilder; until then the basic result, if set,
       * sits in theResult_.
       */
      private SingleFieldBuilderV3<
          BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder> basicResultBuilder_;
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       * @return Whether the basicResult field is set.
       */
      @Override
      public boolean hasBasicResult() {
        return theResultCase_ == 1;
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       * @return The basicResult.
       */
      @Override
      public BasicResultProto.BasicResultPB getBasicResult() {
        // With no nested builder the value is in theResult_, otherwise in the builder; either way
        // a non-active case gives the empty default.
        if (basicResultBuilder_ == null) {
          if (theResultCase_ == 1) {
            return (BasicResultProto.BasicResultPB) theResult_;
          }
          return BasicResultProto.BasicResultPB.getDefaultInstance();
        } else {
          if (theResultCase_ == 1) {
            return basicResultBuilder_.getMessage();
          }
          return BasicResultProto.BasicResultPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      public Builder setBasicResult(BasicResultProto.BasicResultPB value) {
        // The null check here covers only the direct-storage path; with a nested builder the value
        // goes straight to setMessage.
        if (basicResultBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theResult_ = value;
          onChanged();
        } else {
          basicResultBuilder_.setMessage(value);
        }
        // Setting the case last also switches away from a tag result, which is no longer returned.
        theResultCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      public Builder setBasicResult(
          BasicResultProto.BasicResultPB.Builder builderForValue) {
        if (basicResultBuilder_ == null) {
          // Built once here, so later changes to builderForValue are not seen by this builder.
          theResult_ = builderForValue.build();
          onChanged();
        } else {
          basicResultBuilder_.setMessage(builderForValue.build());
        }
        theResultCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      public Builder mergeBasicResult(BasicResultProto.BasicResultPB value) {
        // An existing basic result is merged field by field into a copy; if the case is not 1 or
        // the held value is the shared default, the given value simply replaces it.
        if (basicResultBuilder_ == null) {
          if (theResultCase_ == 1 &&
              theResult_ != BasicResultProto.BasicResultPB.getDefaultInstance()) {
            theResult_ = BasicResultProto.BasicResultPB.newBuilder((BasicResultProto.BasicResultPB) theResult_)
                .mergeFrom(value).buildPartial();
          } else {
            theResult_ = value;
          }
          onChanged();
        } else {
          // Through the nested builder, merging happens only when basic is active; otherwise
          // setMessage overwrites whatever that builder held from earlier.
          if (theResultCase_ == 1) {
            basicResultBuilder_.mergeFrom(value);
          } else {
            basicResultBuilder_.setMessage(value);
          }
        }
        theResultCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      public Builder clearBasicResult() {
        // Does nothing unless basic is active; with a nested builder its content is emptied either
        // way.
        if (basicResultBuilder_ == null) {
          if (theResultCase_ == 1) {
            theResultCase_ = 0;
            theResult_ = null;
            onChanged();
          }
        } else {
          if (theResultCase_ == 1) {
            theResultCase_ = 0;
            theResult_ = null;
          }
          basicResultBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      public BasicResultProto.BasicResultPB.Builder getBasicResultBuilder() {
        // Calling this selects basic as the active member, so hasBasicResult turns true and any
        // tag result is dropped even if the returned builder is never touched.
        return getBasicResultFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      @Override
      public BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder() {
        // Returns the live builder view when one exists for the active case, so the result
        // reflects edits still in progress.
        if ((theResultCase_ == 1) && (basicResultBuilder_ != null)) {
          return basicResultBuilder_.getMessageOrBuilder();
        } else {
          if (theResultCase_ == 1) {
            return (BasicResultProto.BasicResultPB) theResult_;
          }
          return BasicResultProto.BasicResultPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.BasicResultPB basicResult = 1;</code>
       */
      private SingleFieldBuilderV3<
          BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder>
      getBasicResultFieldBuilder() {
        // On creation the nested builder is seeded with the held basic result, or the empty
        // default when basic is not active, and theResult_ is then nulled so the value lives in
        // one place only.
        if (basicResultBuilder_ == null) {
          if (!(theResultCase_ == 1)) {
            theResult_ = BasicResultProto.BasicResultPB.getDefaultInstance();
          }
          basicResultBuilder_ = new SingleFieldBuilderV3<
              BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder>(
              (BasicResultProto.BasicResultPB) theResult_,
              getParentForChildren(),
              isClean());
          theResult_ = null;
        }
        // Runs on every call, not only on creation, so fetching the field builder always makes
        // basic the active member.
        theResultCase_ = 1;
        onChanged();
        return basicResultBuilder_;
      }

      /**
       * Created on first call to getTagResultFieldBuilder; until then a set tag result sits in
       * theResult_.
       */
      private SingleFieldBuilderV3<
          TagResultProto.TagResultPB, TagResultProto.TagResultPB.Builder, TagResultProto.TagResultPBOrBuilder> tagResultBuilder_;
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       * @return Whether the tagResult field is set.
       */
      @Override
      public boolean hasTagResult() {
        return theResultCase_ == 2;
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       * @return The tagResult.
       */
      @Override
      public TagResultProto.TagResultPB getTagResult() {
        // Reads from theResult_ or the nested builder, with the empty default when tag is not
        // active.
        if (tagResultBuilder_ == null) {
          if (theResultCase_ == 2) {
            return (TagResultProto.TagResultPB) theResult_;
          }
          return TagResultProto.TagResultPB.getDefaultInstance();
        } else {
          if (theResultCase_ == 2) {
            return tagResultBuilder_.getMessage();
          }
          return TagResultProto.TagResultPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      public Builder setTagResult(TagResultProto.TagResultPB value) {
        // The null check covers only the direct-storage path.
        if (tagResultBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          theResult_ = value;
          onChanged();
        } else {
          tagResultBuilder_.setMessage(value);
        }
        // Makes tag the active member, replacing any basic result.
        theResultCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      public Builder setTagResult(
          TagResultProto.TagResultPB.Builder builderForValue) {
        if (tagResultBuilder_ == null) {
          // Snapshot taken now; later edits to builderForValue are not seen.
          theResult_ = builderForValue.build();
          onChanged();
        } else {
          tagResultBuilder_.setMessage(builderForValue.build());
        }
        theResultCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      public Builder mergeTagResult(TagResultProto.TagResultPB value) {
        // Merges into an existing non-default tag result, otherwise replaces, mirroring
        // mergeBasicResult.
        if (tagResultBuilder_ == null) {
          if (theResultCase_ == 2 &&
              theResult_ != TagResultProto.TagResultPB.getDefaultInstance()) {
            theResult_ = TagResultProto.TagResultPB.newBuilder((TagResultProto.TagResultPB) theResult_)
                .mergeFrom(value).buildPartial();
          } else {
            theResult_ = value;
          }
          onChanged();
        } else {
          // Via the nested builder, merge only when tag is active, else overwrite its content.
          if (theResultCase_ == 2) {
            tagResultBuilder_.mergeFrom(value);
          } else {
            tagResultBuilder_.setMessage(value);
          }
        }
        theResultCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      public Builder clearTagResult() {
        // Does nothing unless tag is active; a nested builder is emptied either way.
        if (tagResultBuilder_ == null) {
          if (theResultCase_ == 2) {
            theResultCase_ = 0;
            theResult_ = null;
            onChanged();
          }
        } else {
          if (theResultCase_ == 2) {
            theResultCase_ = 0;
            theResult_ = null;
          }
          tagResultBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      public TagResultProto.TagResultPB.Builder getTagResultBuilder() {
        // Selects tag as the active member as a side effect, dropping any basic result.
        return getTagResultFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      @Override
      public TagResultProto.TagResultPBOrBuilder getTagResultOrBuilder() {
        // Prefers the live builder view when tag is active and a nested builder exists.
        if ((theResultCase_ == 2) && (tagResultBuilder_ != null)) {
          return tagResultBuilder_.getMessageOrBuilder();
        } else {
          if (theResultCase_ == 2) {
            return (TagResultProto.TagResultPB) theResult_;
          }
          return TagResultProto.TagResultPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.TagResultPB tagResult = 2;</code>
       */
      private SingleFieldBuilderV3<
          TagResultProto.TagResultPB, TagResultProto.TagResultPB.Builder, TagResultProto.TagResultPBOrBuilder>
      getTagResultFieldBuilder() {
        // Seeds the new nested builder from the held tag result or the empty default, then nulls
        // theResult_.
        if (tagResultBuilder_ == null) {
          if (!(theResultCase_ == 2)) {
            theResult_ = TagResultProto.TagResultPB.getDefaultInstance();
          }
          tagResultBuilder_ = new SingleFieldBuilderV3<
              TagResultProto.TagResultPB, TagResultProto.TagResultPB.Builder, TagResultProto.TagResultPBOrBuilder>(
              (TagResultProto.TagResultPB) theResult_,
              getParentForChildren(),
              isClean());
          theResult_ = null;
        }
        // Runs on every call, so fetching the field builder always makes tag active.
        theResultCase_ = 2;
        onChanged();
        return tagResultBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Delegates to the base class; final so the unknown-field handling cannot be changed here.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.ResultPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.ResultPB)
    private static final ResultPB DEFAULT_INSTANCE;
    static {
      // Shared empty instance with case 0; toBuilder, newBuilder and the typed mergeFrom compare
      // against it by identity.
      DEFAULT_INSTANCE = new ResultPB();
    }

    public static ResultPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Reads into a fresh builder and returns buildPartial without an initialization check.
     */
    private static final Parser<ResultPB>
        PARSER = new AbstractParser<ResultPB>() {
      @Override
      public ResultPB parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Every failure path attaches the message read so far, letting callers inspect partial
          // input.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // Turned into the checked parse exception so callers deal with a single exception type.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Any other read failure is wrapped the same way, with the partial message attached.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static Parser<ResultPB> parser() {
      // The single shared parser used by every parseFrom and parseDelimitedFrom.
      return PARSER;
    }

    @Override
    public Parser<ResultPB> getParserForType() {
      return PARSER;
    }

    @Override
    public ResultPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Both are assigned once in the static block below, before any message method can use them.
   */
  private static final Descriptors.Descriptor
      internal_static_common_protobuf_ResultPB_descriptor;
  private static final
      GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_ResultPB_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once in the static block below and only read afterwards.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema for this message, read back by internalBuildGeneratedFileFrom; it must
    // stay byte-for-byte in line with the accessors in this class.
    String[] descriptorData = {
        "\n\034common/protobuf/result.proto\022\017common.pr"
        + "otobuf\032\"common/protobuf/basic_result.pro"
        + "to\032 common/protobuf/tag_result.proto\"\201\001\n"
        + "\010ResultPB\0225\n\013basicResult\030\001 \001(\0132\036.common"
        + ".protobuf.BasicResultPBH\000\0221\n\ttagResult\030"
        + "\002 \001(\0132\034.common.protobuf.TagResultPBH\000B\013\n"
        + "\ttheResultB:\n+com.garvozo.ig"
        + "nition.common.protocolbuffersB\013ResultPro"
        + "tob\006proto3"
    };
    // Resolves the schema against the descriptors of the two files it depends on; asking for those
    // descriptors initializes their outer classes first.
    descriptor = Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[] {
              BasicResultProto.getDescriptor(),
              TagResultProto.getDescriptor(),
            });
    // The message descriptor is the first message type in the built file.
    internal_static_common_protobuf_ResultPB_descriptor =
        getDescriptor().getMessageTypes().get(0);
    // Each name becomes reflective accessor names such as getBasicResult and hasBasicResult, with
    // TheResult naming the oneof, so renaming those methods breaks reflective access.
    internal_static_common_protobuf_ResultPB_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_ResultPB_descriptor,
        new String[] { "BasicResult", "TagResult", "TheResult", });
    // Called only for the side effect of making sure both dependency classes are initialized; the
    // results are discarded.
    BasicResultProto.getDescriptor();
    TagResultProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
