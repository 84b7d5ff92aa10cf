/*
 * Defines the NodeDescriptionPB protobuf message, its mutable Builder, and the static descriptor
 * state the protobuf runtime uses to serialize, parse and reflect over it. Data enters through the
 * Builder, either from setters or from mergeFrom on a CodedInputStream. buildPartial then copies
 * it into an immutable message, whose writeTo and getSerializedSize emit the fields in
 * field-number order under the same conditions. The Builder and the message track presence with
 * bit masks laid out differently, and buildPartial0 translates one layout into the other. The
 * static block at the end builds the descriptor and accessor table that the descriptor and
 * reflection methods of both nested classes read.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.NodeAttributeProto.NodeAttributePB;
import com.garvozo.ignition.common.protocolbuffers.NodeAttributeProto.NodeAttributePBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.QualifiedValueProto.QualifiedValuePB;
import com.garvozo.ignition.common.protocolbuffers.QualifiedValueProto.QualifiedValuePBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.SqlTagEnumsProto.DataTypePB;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder;

/**
 * Holder class with a private constructor; it only groups the message types and the file-level
 * descriptor state built in the static block.
 */
public final class NodeDescriptionProto {

  private NodeDescriptionProto() {}

  /**
   * The message file declares no extensions, so there is nothing to add to the registry and this
   * method does nothing.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

  /**
   * ExtensionRegistry is a subtype of ExtensionRegistryLite, so this cast cannot fail; it funnels
   * into the no-op lite overload above.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Read-only view implemented by both the message and its Builder, so code that only reads fields
   * can accept either without forcing a build. Fields with a has method track presence explicitly.
   * Name, tagObjectType, attributes, hasChildren and nodeAttributes have no presence, so their
   * defaults (empty, zero, false, empty list) cannot be told apart from never having been set.
   */
  public interface NodeDescriptionPBOrBuilder
      extends com.google.protobuf.MessageOrBuilder {

    String getName();
    com.google.protobuf.ByteString getNameBytes();

    /**
     * The Value form returns the raw wire number, which may be one the enum does not define; the
     * typed getter maps such numbers to UNRECOGNIZED instead of returning null.
     */
    int getTagObjectTypeValue();
    TagObjectTypePB getTagObjectType();

    boolean hasSubTypeId();
    String getSubTypeId();
    com.google.protobuf.ByteString getSubTypeIdBytes();

    java.util.List<String> getAttributesList();
    int getAttributesCount();
    String getAttributes(int index);
    com.google.protobuf.ByteString getAttributesBytes(int index);

    /**
     * Named getHasChildren rather than hasChildren because has-prefixed methods are reserved for
     * presence checks on optional fields.
     */
    boolean getHasChildren();

    boolean hasDataType();
    int getDataTypeValue();
    DataTypePB getDataType();

    boolean hasQualifiedValue();
    QualifiedValuePB getQualifiedValue();
    /**
     * The OrBuilder variants let a Builder expose a nested value without building it; on a built
     * message they return the same object as the plain getter.
     */
    QualifiedValuePBOrBuilder getQualifiedValueOrBuilder();

    boolean hasDisplayFormat();
    String getDisplayFormat();
    com.google.protobuf.ByteString getDisplayFormatBytes();

    boolean hasTooltip();
    String getTooltip();
    com.google.protobuf.ByteString getTooltipBytes();

    boolean hasFullPath();
    TagPathPB getFullPath();
    TagPathPBOrBuilder getFullPathOrBuilder();

    boolean hasExtendedInfo();
    BasicPropertySetPB getExtendedInfo();
    BasicPropertySetPBOrBuilder getExtendedInfoOrBuilder();

    java.util.List<NodeAttributePB>
        getNodeAttributesList();
    NodeAttributePB getNodeAttributes(int index);
    int getNodeAttributesCount();
    /**
     * Wildcard list type so a Builder can return its nested builders and a message its plain
     * messages through the same signature.
     */
    java.util.List<? extends NodeAttributePBOrBuilder>
        getNodeAttributesOrBuilderList();
    NodeAttributePBOrBuilder getNodeAttributesOrBuilder(
        int index);
  }

  /**
   * Immutable once built: its fields are written only by the Builder during buildPartial, apart
   * from the String/ByteString caching done inside the getters. Instances come from the Builder,
   * from PARSER, or as DEFAULT_INSTANCE.
   */
  public static final class NodeDescriptionPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      NodeDescriptionPBOrBuilder {

    private static final long serialVersionUID = 0L;
    /**
     * Presence bits for the seven optional fields in this class's compact layout: 0x01 subTypeId,
     * 0x02 dataType, 0x04 qualifiedValue, 0x08 displayFormat, 0x10 tooltip, 0x20 fullPath, 0x40
     * extendedInfo. The Builder uses different positions for the same fields; buildPartial0 does
     * the mapping.
     */
    private int bitField0_;
    /**
     * Used by buildPartial; every field starts at its initializer default, and buildPartial0 then
     * overwrites only the ones the Builder marked as touched.
     */
    private NodeDescriptionPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super((com.google.protobuf.GeneratedMessageV3.Builder) builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance. The assignments repeat the field initializers so
     * each field holds its empty value, while the three message-typed fields stay null so their
     * getters fall back to each type's default instance.
     */
    private NodeDescriptionPB() {
      name_ = "";
      tagObjectType_ = 0;
      subTypeId_ = "";
      attributes_ = com.google.protobuf.LazyStringArrayList.emptyList();
      dataType_ = 0;
      displayFormat_ = "";
      tooltip_ = "";
      nodeAttributes_ = java.util.Collections.emptyList();
    }

    /**
     * Runtime hook that creates a blank instance with every field at its default, the same state
     * as DEFAULT_INSTANCE.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new NodeDescriptionPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return NodeDescriptionProto.internal_static_common_protobuf_NodeDescriptionPB_descriptor;
    }

    /**
     * Reflective calls such as getField and setField go through this table;
     * ensureFieldAccessorsInitialized binds the names listed in the static block to this class's
     * and the Builder's accessor methods the first time it is needed.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return NodeDescriptionProto.internal_static_common_protobuf_NodeDescriptionPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              NodeDescriptionPB.class, Builder.class);
    }

    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. Parsing stores decoded text, while getNameBytes swaps
     * in the UTF-8 bytes. volatile makes a swapped reference visible to other threads reading the
     * same message.
     */
    @SuppressWarnings("serial")
    private volatile Object name_ = "";
    @Override
    public String getName() {
      // A String is returned as is; a ByteString is decoded once and the String stored back, so
      // later getName calls skip decoding. A following getNameBytes call re-encodes and swaps the
      // form again.
      Object ref = name_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        name_ = s;
        return s;
      }
    }
    @Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      // Mirror of getName: a String is encoded to UTF-8 and the ByteString cached in its place, so
      // the field flips between forms depending on which getter ran last. Both forms always carry
      // the same text.
      Object ref = name_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        name_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int TAGOBJECTTYPE_FIELD_NUMBER = 2;
    private int tagObjectType_ = 0;
    @Override
    public int getTagObjectTypeValue() {
      return tagObjectType_;
    }
    @Override public TagObjectTypePB getTagObjectType() {
      // forNumber returns null for a number the enum does not define. Mapping that case to
      // UNRECOGNIZED keeps this getter from returning null, while getTagObjectTypeValue still
      // exposes the raw number.
      TagObjectTypePB result = TagObjectTypePB.forNumber(tagObjectType_);
      return result == null ? TagObjectTypePB.UNRECOGNIZED : result;
    }

    public static final int SUBTYPEID_FIELD_NUMBER = 3;
    /**
     * Optional string with the same lazy String/ByteString caching as name_; whether it was set is
     * read from bit 0x01, not from the value.
     */
    @SuppressWarnings("serial")
    private volatile Object subTypeId_ = "";
    @Override
    public boolean hasSubTypeId() {
      // Can be true while the string is empty, which is why writeTo, equals and hashCode test this
      // bit instead of the value.
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public String getSubTypeId() {
      Object ref = subTypeId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        subTypeId_ = s;
        return s;
      }
    }
    @Override
    public com.google.protobuf.ByteString
        getSubTypeIdBytes() {
      Object ref = subTypeId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        subTypeId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int ATTRIBUTES_FIELD_NUMBER = 4;
    /**
     * Repeated strings kept as a LazyStringArrayList, so elements can be stored as bytes and
     * turned into String on demand. The built message receives the Builder's list after
     * makeImmutable, so the list is never modified through the message.
     */
    @SuppressWarnings("serial")
    private com.google.protobuf.LazyStringArrayList attributes_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    @Override
    public com.google.protobuf.ProtocolStringList
        getAttributesList() {
      // Returns the stored list directly, without copying; it is already frozen or the shared
      // empty list.
      return attributes_;
    }
    @Override
    public int getAttributesCount() {
      return attributes_.size();
    }
    @Override
    public String getAttributes(int index) {
      return attributes_.get(index);
    }
    @Override
    public com.google.protobuf.ByteString
        getAttributesBytes(int index) {
      return attributes_.getByteString(index);
    }

    public static final int HASCHILDREN_FIELD_NUMBER = 5;
    /**
     * No presence bit: false is the default and is never written to the wire, so a false value and
     * an unset field serialize identically.
     */
    private boolean hasChildren_ = false;
    @Override
    public boolean getHasChildren() {
      return hasChildren_;
    }

    public static final int DATATYPE_FIELD_NUMBER = 6;
    private int dataType_ = 0;
    @Override
    public boolean hasDataType() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public int getDataTypeValue() {
      return dataType_;
    }
    @Override public DataTypePB getDataType() {
      // Same UNRECOGNIZED mapping as getTagObjectType; hasDataType, not the returned constant,
      // tells whether the field was set.
      DataTypePB result = DataTypePB.forNumber(dataType_);
      return result == null ? DataTypePB.UNRECOGNIZED : result;
    }

    public static final int QUALIFIEDVALUE_FIELD_NUMBER = 7;
    private QualifiedValuePB qualifiedValue_;
    @Override
    public boolean hasQualifiedValue() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @Override
    public QualifiedValuePB getQualifiedValue() {
      // A null field means not set; the default instance is returned instead, so callers can chain
      // getters without null checks. hasQualifiedValue is the only way to tell an unset field from
      // one set to an empty value.
      return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
    }
    @Override
    public QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
      return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
    }

    public static final int DISPLAYFORMAT_FIELD_NUMBER = 8;
    /**
     * Optional string with the same caching as name_; presence is bit 0x08.
     */
    @SuppressWarnings("serial")
    private volatile Object displayFormat_ = "";
    @Override
    public boolean hasDisplayFormat() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    @Override
    public String getDisplayFormat() {
      Object ref = displayFormat_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        displayFormat_ = s;
        return s;
      }
    }
    @Override
    public com.google.protobuf.ByteString
        getDisplayFormatBytes() {
      Object ref = displayFormat_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        displayFormat_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int TOOLTIP_FIELD_NUMBER = 9;
    /**
     * Optional string with the same caching as name_; presence is bit 0x10.
     */
    @SuppressWarnings("serial")
    private volatile Object tooltip_ = "";
    @Override
    public boolean hasTooltip() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    @Override
    public String getTooltip() {
      Object ref = tooltip_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        tooltip_ = s;
        return s;
      }
    }
    @Override
    public com.google.protobuf.ByteString
        getTooltipBytes() {
      Object ref = tooltip_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        tooltip_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int FULLPATH_FIELD_NUMBER = 10;
    private TagPathPB fullPath_;
    @Override
    public boolean hasFullPath() {
      // Presence for fullPath is bit 0x20; getFullPath below returns the TagPathPB default
      // instance when the field is null.
      return ((bitField0_ & 0x00000020) != 0);
    }
    @Override
    public TagPathPB getFullPath() {
      return fullPath_ == null ? TagPathPB.getDefaultInstance() : fullPath_;
    }
    @Override
    public TagPathPBOrBuilder getFullPathOrBuilder() {
      return fullPath_ == null ? TagPathPB.getDefaultInstance() : fullPath_;
    }

    public static final int EXTENDEDINFO_FIELD_NUMBER = 11;
    private BasicPropertySetPB extendedInfo_;
    @Override
    public boolean hasExtendedInfo() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    @Override
    public BasicPropertySetPB getExtendedInfo() {
      return extendedInfo_ == null ? BasicPropertySetPB.getDefaultInstance() : extendedInfo_;
    }
    @Override
    public BasicPropertySetPBOrBuilder getExtendedInfoOrBuilder() {
      return extendedInfo_ == null ? BasicPropertySetPB.getDefaultInstance() : extendedInfo_;
    }

    public static final int NODEATTRIBUTES_FIELD_NUMBER = 12;
    /**
     * Repeated nested messages. The Builder hands over a list it will no longer change: either its
     * own ArrayList wrapped unmodifiable, a list shared from another message, or the result of its
     * repeated field builder.
     */
    @SuppressWarnings("serial")
    private java.util.List<NodeAttributePB>
      nodeAttributes_;
    @Override
    public java.util.List<NodeAttributePB>
        getNodeAttributesList() {
      // Returns the stored list without copying, so it reflects exactly what the Builder handed
      // over.
      return nodeAttributes_;
    }
    @Override
    public java.util.List<? extends NodeAttributePBOrBuilder>
        getNodeAttributesOrBuilderList() {
      return nodeAttributes_;
    }
    @Override
    public int getNodeAttributesCount() {
      return nodeAttributes_.size();
    }
    @Override
    public NodeAttributePB getNodeAttributes(int index) {
      return nodeAttributes_.get(index);
    }
    @Override
    public NodeAttributePBOrBuilder getNodeAttributesOrBuilder(
        int index) {
      return nodeAttributes_.get(index);
    }

    /**
     * Cache for isInitialized: -1 unknown, 0 false, 1 true. No check for missing fields follows,
     * so the first call stores 1 and every call returns true.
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
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields go out in field-number order. Name, tagObjectType and hasChildren are skipped at
      // their default value; optional fields are written whenever their presence bit is set, even
      // if the value is empty or zero. getSerializedSize must apply the same conditions, or length
      // prefixes computed from it will not match the bytes written.
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(name_)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 1, name_);
      }
      // Compared against TagObjectType_Unknown's number rather than a literal, so a message
      // holding that value sends nothing for field 2.
      if (tagObjectType_ != TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
        output.writeEnum(2, tagObjectType_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 3, subTypeId_);
      }
      // Each element is written with its own field-4 tag, since strings cannot be packed. getRaw
      // passes the stored String or ByteString, so no conversion to String happens here.
      for (int i = 0; i < attributes_.size(); i++) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 4, attributes_.getRaw(i));
      }
      if (hasChildren_ != false) {
        output.writeBool(5, hasChildren_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeEnum(6, dataType_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        // Nested messages are written as tag, length prefix, then bytes; the length comes from the
        // nested message's own getSerializedSize.
        output.writeMessage(7, getQualifiedValue());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 8, displayFormat_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 9, tooltip_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeMessage(10, getFullPath());
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        output.writeMessage(11, getExtendedInfo());
      }
      for (int i = 0; i < nodeAttributes_.size(); i++) {
        output.writeMessage(12, nodeAttributes_.get(i));
      }
      // Fields this class does not recognize, retained while parsing, are re-emitted last so a
      // parse-and-write round trip keeps them.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1 and then caches the result, which stays valid because the
      // message never changes after it is built.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(name_)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, name_);
      }
      if (tagObjectType_ != TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, tagObjectType_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, subTypeId_);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < attributes_.size(); i++) {
          // Each string adds its length varint plus its UTF-8 bytes; tags are counted separately
          // below. Example: attributes "a" and "bc" give 1+1 and 1+2, so dataSize is 5.
          dataSize += computeStringSizeNoTag(attributes_.getRaw(i));
        }
        size += dataSize;
        // Field 4 with wire type 2 has tag (4 << 3) | 2 = 34, which fits in one varint byte, hence
        // one byte per element. For the two-element example this adds 2, making the field's total
        // 7 bytes.
        size += 1 * getAttributesList().size();
      }
      if (hasChildren_ != false) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(5, hasChildren_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(6, dataType_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(7, getQualifiedValue());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(8, displayFormat_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(9, tooltip_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(10, getFullPath());
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(11, getExtendedInfo());
      }
      for (int i = 0; i < nodeAttributes_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(12, nodeAttributes_.get(i));
      }
      // Adds the encoded size of the retained unknown fields, matching their write at the end of
      // writeTo, and stores the total in the cache.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Returns false at the first difference. Optional fields compare presence bits before values,
     * so an explicitly set empty tooltip differs from an unset one. Unknown fields also take part,
     * so two messages that differ only in unrecognized data are not equal. An argument of another
     * type falls back to the superclass comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof NodeDescriptionPB)) {
        return super.equals(obj);
      }
      NodeDescriptionPB other = (NodeDescriptionPB) obj;

      if (!getName()
          .equals(other.getName())) return false;
      // Compared as raw numbers, not enum constants, so two different unrecognized values are not
      // treated as equal.
      if (tagObjectType_ != other.tagObjectType_) return false;
      // Presence must match first; only when both have the field are the values compared, so stale
      // values behind a cleared bit never matter.
      if (hasSubTypeId() != other.hasSubTypeId()) return false;
      if (hasSubTypeId()) {
        if (!getSubTypeId()
            .equals(other.getSubTypeId())) return false;
      }
      if (!getAttributesList()
          .equals(other.getAttributesList())) return false;
      if (getHasChildren()
          != other.getHasChildren()) return false;
      if (hasDataType() != other.hasDataType()) return false;
      if (hasDataType()) {
        if (dataType_ != other.dataType_) return false;
      }
      if (hasQualifiedValue() != other.hasQualifiedValue()) return false;
      if (hasQualifiedValue()) {
        if (!getQualifiedValue()
            .equals(other.getQualifiedValue())) return false;
      }
      if (hasDisplayFormat() != other.hasDisplayFormat()) return false;
      if (hasDisplayFormat()) {
        if (!getDisplayFormat()
            .equals(other.getDisplayFormat())) return false;
      }
      if (hasTooltip() != other.hasTooltip()) return false;
      if (hasTooltip()) {
        if (!getTooltip()
            .equals(other.getTooltip())) return false;
      }
      if (hasFullPath() != other.hasFullPath()) return false;
      if (hasFullPath()) {
        if (!getFullPath()
            .equals(other.getFullPath())) return false;
      }
      if (hasExtendedInfo() != other.hasExtendedInfo()) return false;
      if (hasExtendedInfo()) {
        if (!getExtendedInfo()
            .equals(other.getExtendedInfo())) return false;
      }
      if (!getNodeAttributesList()
          .equals(other.getNodeAttributesList())) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Follows the same field choice as equals so equal messages hash alike: fields without
     * presence are always mixed in, optional ones only when set, repeated ones only when
     * non-empty. Each included field adds its number times 37, then its value times 53.
     */
    @Override
    public int hashCode() {
      // Zero means not yet computed. A message whose hash happens to be 0 is recomputed on every
      // call but still returns the same value.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Starting from the descriptor's hash keeps messages of different types with similar field
      // values apart.
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
      hash = (37 * hash) + TAGOBJECTTYPE_FIELD_NUMBER;
      hash = (53 * hash) + tagObjectType_;
      if (hasSubTypeId()) {
        hash = (37 * hash) + SUBTYPEID_FIELD_NUMBER;
        hash = (53 * hash) + getSubTypeId().hashCode();
      }
      if (getAttributesCount() > 0) {
        hash = (37 * hash) + ATTRIBUTES_FIELD_NUMBER;
        hash = (53 * hash) + getAttributesList().hashCode();
      }
      hash = (37 * hash) + HASCHILDREN_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getHasChildren());
      if (hasDataType()) {
        hash = (37 * hash) + DATATYPE_FIELD_NUMBER;
        hash = (53 * hash) + dataType_;
      }
      if (hasQualifiedValue()) {
        hash = (37 * hash) + QUALIFIEDVALUE_FIELD_NUMBER;
        hash = (53 * hash) + getQualifiedValue().hashCode();
      }
      if (hasDisplayFormat()) {
        hash = (37 * hash) + DISPLAYFORMAT_FIELD_NUMBER;
        hash = (53 * hash) + getDisplayFormat().hashCode();
      }
      if (hasTooltip()) {
        hash = (37 * hash) + TOOLTIP_FIELD_NUMBER;
        hash = (53 * hash) + getTooltip().hashCode();
      }
      if (hasFullPath()) {
        hash = (37 * hash) + FULLPATH_FIELD_NUMBER;
        hash = (53 * hash) + getFullPath().hashCode();
      }
      if (hasExtendedInfo()) {
        hash = (37 * hash) + EXTENDEDINFO_FIELD_NUMBER;
        hash = (53 * hash) + getExtendedInfo().hashCode();
      }
      if (getNodeAttributesCount() > 0) {
        hash = (37 * hash) + NODEATTRIBUTES_FIELD_NUMBER;
        hash = (53 * hash) + getNodeAttributesList().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom overload reads exactly one whole message from its source. Malformed input
     * throws InvalidProtocolBufferException, carrying whatever PARSER had read so far as the
     * unfinished message.
     */
    public static NodeDescriptionPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeDescriptionPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeDescriptionPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeDescriptionPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeDescriptionPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeDescriptionPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The InputStream and CodedInputStream overloads go through parseWithIOException, so an I/O
     * failure of the stream reaches the caller as its own IOException rather than wrapped as bad
     * data.
     */
    public static NodeDescriptionPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeDescriptionPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then exactly that many bytes, so several messages written one
     * after another can be read back one at a time from the same stream.
     */
    public static NodeDescriptionPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static NodeDescriptionPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static NodeDescriptionPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeDescriptionPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance, which toBuilder turns into a fresh empty Builder without
     * merging anything.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies prototype into a new Builder through mergeFrom, so only fields that are set,
     * non-default or non-empty in prototype are carried over.
     */
    public static Builder newBuilder(NodeDescriptionPB prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance has nothing to copy, so the merge is skipped for it; any other message
     * is merged into a new Builder.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is nested inside another builder: the parent is notified of changes
     * here so its own cached state is invalidated.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart that collects field values until buildPartial copies them into a
     * message. Its bitField0_ has one touched bit per field 1 to 11, from 0x001 for name to 0x400
     * for extendedInfo, plus 0x800 meaning nodeAttributes_ is an ArrayList this Builder created
     * and may edit in place.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        NodeDescriptionPBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return NodeDescriptionProto.internal_static_common_protobuf_NodeDescriptionPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return NodeDescriptionProto.internal_static_common_protobuf_NodeDescriptionPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                NodeDescriptionPB.class, Builder.class);
      }

      /**
       * maybeForceBuilderInitialization creates the nested field builders eagerly only when
       * alwaysUseFieldBuilders is on; otherwise they are created lazily the first time a nested
       * builder is requested.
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
       * The four calls matter only for their side effect of creating each field builder and moving
       * the current value into it.
       */
      private void maybeForceBuilderInitialization() {
        if (NodeDescriptionPB.alwaysUseFieldBuilders) {
          getQualifiedValueFieldBuilder();
          getFullPathFieldBuilder();
          getExtendedInfoFieldBuilder();
          getNodeAttributesFieldBuilder();
        }
      }
      /**
       * Puts every field and bit back to the state of a new Builder. Nested single-field builders
       * are disposed and dropped, which detaches them from this parent.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        name_ = "";
        tagObjectType_ = 0;
        subTypeId_ = "";
        attributes_ =
            com.google.protobuf.LazyStringArrayList.emptyList();
        hasChildren_ = false;
        dataType_ = 0;
        qualifiedValue_ = null;
        if (qualifiedValueBuilder_ != null) {
          qualifiedValueBuilder_.dispose();
          qualifiedValueBuilder_ = null;
        }
        displayFormat_ = "";
        tooltip_ = "";
        fullPath_ = null;
        if (fullPathBuilder_ != null) {
          fullPathBuilder_.dispose();
          fullPathBuilder_ = null;
        }
        extendedInfo_ = null;
        if (extendedInfoBuilder_ != null) {
          extendedInfoBuilder_.dispose();
          extendedInfoBuilder_ = null;
        }
        // The repeated field builder, if present, is kept and emptied while nodeAttributes_ stays
        // null, because that list is read only when no such builder exists.
        if (nodeAttributesBuilder_ == null) {
          nodeAttributes_ = java.util.Collections.emptyList();
        } else {
          nodeAttributes_ = null;
          nodeAttributesBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000800);
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return NodeDescriptionProto.internal_static_common_protobuf_NodeDescriptionPB_descriptor;
      }

      @Override
      public NodeDescriptionPB getDefaultInstanceForType() {
        return NodeDescriptionPB.getDefaultInstance();
      }

      /**
       * isInitialized on the result always returns true here, so build never throws and behaves
       * exactly like buildPartial.
       */
      @Override
      public NodeDescriptionPB build() {
        NodeDescriptionPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Repeated fields are handed over first, then the other fields only if any touched bit is
       * set, so an untouched Builder skips buildPartial0. onBuilt marks the Builder clean so its
       * next change notifies a parent builder again.
       */
      @Override
      public NodeDescriptionPB buildPartial() {
        NodeDescriptionPB result = new NodeDescriptionPB(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Without a field builder, an owned ArrayList (bit 0x800) is wrapped unmodifiable and the
       * bit cleared; message and Builder then share that list, and the next Builder edit copies it
       * through ensureNodeAttributesIsMutable instead of altering the built message.
       */
      private void buildPartialRepeatedFields(NodeDescriptionPB result) {
        if (nodeAttributesBuilder_ == null) {
          if (((bitField0_ & 0x00000800) != 0)) {
            nodeAttributes_ = java.util.Collections.unmodifiableList(nodeAttributes_);
            bitField0_ = (bitField0_ & ~0x00000800);
          }
          result.nodeAttributes_ = nodeAttributes_;
        } else {
          result.nodeAttributes_ = nodeAttributesBuilder_.build();
        }
      }

      /**
       * Copies each touched field and translates the bits: Builder 0x004 becomes 0x01, 0x020 0x02,
       * 0x040 0x04, 0x080 0x08, 0x100 0x10, 0x200 0x20, 0x400 0x40. Name, tagObjectType,
       * attributes and hasChildren get no message bit. Example: a Builder with name and tooltip
       * set (0x101) yields a message bitField0_ of 0x10.
       */
      private void buildPartial0(NodeDescriptionPB result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.name_ = name_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.tagObjectType_ = tagObjectType_;
        }
        // Message presence bits are collected separately because their positions differ from the
        // Builder's and are ORed in once at the end.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.subTypeId_ = subTypeId_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          // The list is frozen before being shared, so a later Builder edit copies it through
          // ensureAttributesIsMutable instead of changing the built message.
          attributes_.makeImmutable();
          result.attributes_ = attributes_;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.hasChildren_ = hasChildren_;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.dataType_ = dataType_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.qualifiedValue_ = qualifiedValueBuilder_ == null
              ? qualifiedValue_ : qualifiedValueBuilder_.build();
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.displayFormat_ = displayFormat_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.tooltip_ = tooltip_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.fullPath_ = fullPathBuilder_ == null
              ? fullPath_ : fullPathBuilder_.build();
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.extendedInfo_ = extendedInfoBuilder_ == null
              ? extendedInfo_ : extendedInfoBuilder_.build();
          to_bitField0_ |= 0x00000040;
        }
        // ORed into the result, whose bits are still zero from construction at this point.
        result.bitField0_ |= to_bitField0_;
      }

      /**
       * These overrides only narrow the return type to Builder so calls can be chained; behavior
       * is the superclass's.
       */
      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      /**
       * Uses the typed merge for this class; any other message goes to the superclass's reflective
       * field-by-field merge.
       */
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof NodeDescriptionPB) {
          return mergeFrom((NodeDescriptionPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Standard merge rules: scalar values present in other overwrite, repeated fields append,
       * message fields merge recursively. Fields without presence that are at their default in
       * other (empty name, zero type, false hasChildren, empty lists) are skipped, so they can
       * never clear a value here. Merging the default instance returns immediately.
       */
      public Builder mergeFrom(NodeDescriptionPB other) {
        if (other == NodeDescriptionPB.getDefaultInstance()) return this;
        if (!other.getName().isEmpty()) {
          // The raw field is copied rather than getName(), so whichever String or ByteString form
          // other holds is shared without conversion.
          name_ = other.name_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        // Goes through setTagObjectTypeValue so a number the enum does not define is carried over
        // unchanged.
        if (other.tagObjectType_ != 0) {
          setTagObjectTypeValue(other.getTagObjectTypeValue());
        }
        if (other.hasSubTypeId()) {
          subTypeId_ = other.subTypeId_;
          bitField0_ |= 0x00000004;
          onChanged();
        }
        // When this Builder has no attributes yet, other's frozen list is shared instead of
        // copied; the touched bit is set, and ensureAttributesIsMutable will copy it before the
        // next edit. Otherwise other's elements are appended to a mutable copy.
        if (!other.attributes_.isEmpty()) {
          if (attributes_.isEmpty()) {
            attributes_ = other.attributes_;
            bitField0_ |= 0x00000008;
          } else {
            ensureAttributesIsMutable();
            attributes_.addAll(other.attributes_);
          }
          onChanged();
        }
        // Only true is merged, since false is indistinguishable from unset in other; a true here
        // cannot be reset by merging.
        if (other.getHasChildren() != false) {
          setHasChildren(other.getHasChildren());
        }
        if (other.hasDataType()) {
          setDataType(other.getDataType());
        }
        // Merges field by field into any existing value instead of replacing it; see
        // mergeQualifiedValue.
        if (other.hasQualifiedValue()) {
          mergeQualifiedValue(other.getQualifiedValue());
        }
        if (other.hasDisplayFormat()) {
          displayFormat_ = other.displayFormat_;
          bitField0_ |= 0x00000080;
          onChanged();
        }
        if (other.hasTooltip()) {
          tooltip_ = other.tooltip_;
          bitField0_ |= 0x00000100;
          onChanged();
        }
        if (other.hasFullPath()) {
          mergeFullPath(other.getFullPath());
        }
        if (other.hasExtendedInfo()) {
          mergeExtendedInfo(other.getExtendedInfo());
        }
        // Same share-then-copy scheme as attributes; bit 0x800 is cleared when adopting other's
        // list, marking it as not owned so it is copied before any edit.
        if (nodeAttributesBuilder_ == null) {
          if (!other.nodeAttributes_.isEmpty()) {
            if (nodeAttributes_.isEmpty()) {
              nodeAttributes_ = other.nodeAttributes_;
              bitField0_ = (bitField0_ & ~0x00000800);
            } else {
              ensureNodeAttributesIsMutable();
              nodeAttributes_.addAll(other.nodeAttributes_);
            }
            onChanged();
          }
        } else {
          // A field builder that is present but empty is discarded and other's list adopted
          // directly, avoiding a nested builder per element; it is recreated only when
          // alwaysUseFieldBuilders requires it. A non-empty field builder appends other's
          // messages.
          if (!other.nodeAttributes_.isEmpty()) {
            if (nodeAttributesBuilder_.isEmpty()) {
              nodeAttributesBuilder_.dispose();
              nodeAttributesBuilder_ = null;
              nodeAttributes_ = other.nodeAttributes_;
              bitField0_ = (bitField0_ & ~0x00000800);
              nodeAttributesBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getNodeAttributesFieldBuilder() : null;
            } else {
              nodeAttributesBuilder_.addAllMessages(other.nodeAttributes_);
            }
          }
        }
        // Unknown fields from other are merged in too, so unrecognized data survives a merge.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until end of input (tag 0) or an end-group tag. Each tag is field number
       * shifted left three bits ORed with the wire type: name is (1 << 3) | 2 = 10, hasChildren (5
       * << 3) | 0 = 40. A repeated scalar field overwrites its earlier value, while repeated
       * occurrences of fields 7, 10 and 11 merge into the existing nested builder.
       */
      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any byte is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at the end of the input, which ends the loop through case 0.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // readStringRequireUtf8 throws InvalidProtocolBufferException for invalid UTF-8,
                // so malformed text never reaches the field.
                name_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 16: {
                // Any number is stored, including one the enum does not define; getTagObjectType
                // reports such values as UNRECOGNIZED while the raw number is kept for writing
                // back.
                tagObjectType_ = input.readEnum();
                bitField0_ |= 0x00000002;
                break;
              } // case 16
              case 26: {
                subTypeId_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 34: {
                // Each occurrence appends one element; ensureAttributesIsMutable copies a frozen
                // or empty list first and marks the field touched.
                String s = input.readStringRequireUtf8();
                ensureAttributesIsMutable();
                attributes_.add(s);
                break;
              } // case 34
              case 40: {
                hasChildren_ = input.readBool();
                bitField0_ |= 0x00000010;
                break;
              } // case 40
              case 48: {
                dataType_ = input.readEnum();
                bitField0_ |= 0x00000020;
                break;
              } // case 48
              case 58: {
                // readMessage merges into the nested builder, so a second occurrence of field 7
                // merges with the first instead of replacing it; getQualifiedValueFieldBuilder
                // creates that builder from the current value on first use.
                input.readMessage(
                    getQualifiedValueFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000040;
                break;
              } // case 58
              case 66: {
                displayFormat_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000080;
                break;
              } // case 66
              case 74: {
                tooltip_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000100;
                break;
              } // case 74
              case 82: {
                input.readMessage(
                    getFullPathFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000200;
                break;
              } // case 82
              case 90: {
                input.readMessage(
                    getExtendedInfoFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000400;
                break;
              } // case 90
              case 98: {
                // Each element is parsed into a standalone message and then appended to whichever
                // holder currently owns the elements: the list or the repeated field builder.
                NodeAttributePB m =
                    input.readMessage(
                        NodeAttributePB.parser(),
                        extensionRegistry);
                if (nodeAttributesBuilder_ == null) {
                  ensureNodeAttributesIsMutable();
                  nodeAttributes_.add(m);
                } else {
                  nodeAttributesBuilder_.addMessage(m);
                }
                break;
              } // case 98
              default: {
                // Unrecognized tags are kept in the unknown field set; a false return means an
                // end-group tag closed this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // unwrapIOException rethrows an underlying stream IOException as itself, so I/O failures
          // stay distinct from malformed data.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder is told about fields applied before
          // the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Touched bits in the Builder layout described on the class; buildPartial0 reads them to
       * decide which fields to copy into the message.
       */
      private int bitField0_;

      private Object name_ = "";
      /**
       * <code>string name = 1;</code>
       * @return The name.
       */
      public String getName() {
        // Same String/ByteString caching as the message getter; testing for ByteString first
        // yields the same result.
        Object ref = name_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string name = 1;</code>
       * @return The bytes for name.
       */
      public com.google.protobuf.ByteString
          getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          name_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string name = 1;</code>
       * @param value The name to set.
       * @return This builder for chaining.
       */
      public Builder setName(
          String value) {
        // Null is rejected, so the field always holds a value. The bit only tells buildPartial0 to
        // copy name_; name itself has no presence on the wire.
        if (value == null) { throw new NullPointerException(); }
        name_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>string name = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearName() {
        // Resets to the default instance's value and drops the touched bit, so buildPartial0
        // leaves the message field at its initializer default.
        name_ = getDefaultInstance().getName();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      /**
       * <code>string name = 1;</code>
       * @param value The bytes for name to set.
       * @return This builder for chaining.
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // checkByteStringIsUtf8 throws IllegalArgumentException for invalid UTF-8 before the field
        // changes, keeping the stored bytes decodable by getName.
        checkByteStringIsUtf8(value);
        name_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      private int tagObjectType_ = 0;
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @return The enum numeric value on the wire for tagObjectType.
       */
      @Override
      public int getTagObjectTypeValue() {
        return tagObjectType_;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @param value The enum numeric value on the wire for tagObjectType to set.
       * @return This builder for chaining.
       */
      public Builder setTagObjectTypeValue(int value) {
        // Accepts any int without validation, including numbers the enum does not define; this is
        // the path merging uses, so such values pass through a merge unchanged.
        tagObjectType_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @return The tagObjectType.
       */
      @Override
      public TagObjectTypePB getTagObjectType() {
        TagObjectTypePB result = TagObjectTypePB.forNumber(tagObjectType_);
        return result == null ? TagObjectTypePB.UNRECOGNIZED : result;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @param value The tagObjectType to set.
       * @return This builder for chaining.
       */
      public Builder setTagObjectType(TagObjectTypePB value) {
        // Stores the constant's wire number, so the field always holds an int and the typed getter
        // recomputes the constant on each read.
        if (value == null) { throw new NullPointerException(); }
        bitField0_ |= 0x00000002;
        tagObjectType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearTagObjectType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        tagObjectType_ = 0;
        onChanged();
        return this;
      }

      private Object subTypeId_ = "";
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return Whether the subTypeId field is set.
       */
      public boolean hasSubTypeId() {
        // Builder bit 0x004 for subTypeId, which buildPartial0 maps to message bit 0x01.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return The subTypeId.
       */
      public String getSubTypeId() {
        Object ref = subTypeId_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          subTypeId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return The bytes for subTypeId.
       */
      public com.google.protobuf.ByteString
          getSubTypeIdBytes() {
        Object ref = subTypeId_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          subTypeId_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @param value The subTypeId to set.
       * @return This builder for chaining.
       */
      public Builder setSubTypeId(
          String value) {
        if (value == null) { throw new NullPointerException(); }
        subTypeId_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearSubTypeId() {
        subTypeId_ = getDefaultInstance().getSubTypeId();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
        return this;
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @param value The bytes for subTypeId to set.
       * @return This builder for chaining.
       */
      public Builder setSubTypeIdBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        subTypeId_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      private com.google.protobuf.LazyStringArrayList attributes_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      /**
       * Copy-on-write guard: a list that is frozen (after getAttributesList or buildPartial) or
       * shared from another message is copied into a fresh LazyStringArrayList before any edit. It
       * also sets touched bit 0x008.
       */
      private void ensureAttributesIsMutable() {
        if (!attributes_.isModifiable()) {
          attributes_ = new com.google.protobuf.LazyStringArrayList(attributes_);
        }
        bitField0_ |= 0x00000008;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @return A list containing the attributes.
       */
      public com.google.protobuf.ProtocolStringList
          getAttributesList() {
        // Freezes the list before returning it, so the caller cannot change Builder state through
        // it; the next Builder edit copies the list first.
        attributes_.makeImmutable();
        return attributes_;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @return The count of attributes.
       */
      public int getAttributesCount() {
        return attributes_.size();
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param index The index of the element to return.
       * @return The attributes at the given index.
       */
      public String getAttributes(int index) {
        return attributes_.get(index);
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param index The index of the value to return.
       * @return The bytes of the attributes at the given index.
       */
      public com.google.protobuf.ByteString
          getAttributesBytes(int index) {
        return attributes_.getByteString(index);
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param index The index to set the value at.
       * @param value The attributes to set.
       * @return This builder for chaining.
       */
      public Builder setAttributes(
          int index, String value) {
        if (value == null) { throw new NullPointerException(); }
        ensureAttributesIsMutable();
        // index must be within the current size, or List.set throws IndexOutOfBoundsException; by
        // then ensureAttributesIsMutable may already have copied the list.
        attributes_.set(index, value);
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param value The attributes to add.
       * @return This builder for chaining.
       */
      public Builder addAttributes(
          String value) {
        if (value == null) { throw new NullPointerException(); }
        ensureAttributesIsMutable();
        attributes_.add(value);
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param values The attributes to add.
       * @return This builder for chaining.
       */
      public Builder addAllAttributes(
          Iterable<String> values) {
        // The library addAll throws NullPointerException for a null element; the list is made
        // mutable and touched before that check.
        ensureAttributesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, attributes_);
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearAttributes() {
        // Replaces the list rather than clearing it, since the current one may be frozen or shared
        // with a built message.
        attributes_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);;
        onChanged();
        return this;
      }
      /**
       * <code>repeated string attributes = 4;</code>
       * @param value The bytes of the attributes to add.
       * @return This builder for chaining.
       */
      public Builder addAttributesBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        ensureAttributesIsMutable();
        attributes_.add(value);
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }

      private boolean hasChildren_ ;
      /**
       * <code>bool hasChildren = 5;</code>
       * @return The hasChildren.
       */
      @Override
      public boolean getHasChildren() {
        return hasChildren_;
      }
      /**
       * <code>bool hasChildren = 5;</code>
       * @param value The hasChildren to set.
       * @return This builder for chaining.
       */
      public Builder setHasChildren(boolean value) {

        // Setting false still marks the field touched, so buildPartial0 copies false; on the wire
        // false is not written either way.
        hasChildren_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>bool hasChildren = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearHasChildren() {
        bitField0_ = (bitField0_ & ~0x00000010);
        hasChildren_ = false;
        onChanged();
        return this;
      }

      private int dataType_ = 0;
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @return Whether the dataType field is set.
       */
      @Override public boolean hasDataType() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @return The enum numeric value on the wire for dataType.
       */
      @Override
      public int getDataTypeValue() {
        return dataType_;
      }
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @param value The enum numeric value on the wire for dataType to set.
       * @return This builder for chaining.
       */
      public Builder setDataTypeValue(int value) {
        // Accepts any number, as setTagObjectTypeValue does; the touched bit 0x020 becomes message
        // bit 0x02, so even zero is written to the wire.
        dataType_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @return The dataType.
       */
      @Override
      public DataTypePB getDataType() {
        DataTypePB result = DataTypePB.forNumber(dataType_);
        return result == null ? DataTypePB.UNRECOGNIZED : result;
      }
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @param value The dataType to set.
       * @return This builder for chaining.
       */
      public Builder setDataType(DataTypePB value) {
        if (value == null) { throw new NullPointerException(); }
        bitField0_ |= 0x00000020;
        dataType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.DataTypePB dataType = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearDataType() {
        bitField0_ = (bitField0_ & ~0x00000020);
        dataType_ = 0;
        onChanged();
        return this;
      }

      /**
       * The value lives in one place at a time: qualifiedValue_ until
       * getQualifiedValueFieldBuilder creates qualifiedValueBuilder_, which then owns it while
       * qualifiedValue_ is nulled. Every accessor below branches on which of the two exists.
       */
      private QualifiedValuePB qualifiedValue_;
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder> qualifiedValueBuilder_;
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       * @return Whether the qualifiedValue field is set.
       */
      @Override public boolean hasQualifiedValue() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       * @return The qualifiedValue.
       */
      @Override public QualifiedValuePB getQualifiedValue() {
        // With a field builder, getMessage builds the nested builder's current state, so the
        // result reflects edits made through getQualifiedValueBuilder.
        if (qualifiedValueBuilder_ == null) {
          return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        } else {
          return qualifiedValueBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder setQualifiedValue(QualifiedValuePB value) {
        if (qualifiedValueBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          qualifiedValue_ = value;
        } else {
          qualifiedValueBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder setQualifiedValue(
          QualifiedValuePB.Builder builderForValue) {
        if (qualifiedValueBuilder_ == null) {
          // builderForValue is built immediately, so later edits to that builder do not reach this
          // field.
          qualifiedValue_ = builderForValue.build();
        } else {
          qualifiedValueBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder mergeQualifiedValue(QualifiedValuePB value) {
        // If a non-default value is already set, value is merged into it field by field through a
        // nested builder; otherwise value simply replaces it. Example: an existing value with one
        // field set, merged with a value setting another field, keeps both; merging into an unset
        // field just stores value.
        if (qualifiedValueBuilder_ == null) {
          if (((bitField0_ & 0x00000040) != 0) &&
            qualifiedValue_ != null &&
            qualifiedValue_ != QualifiedValuePB.getDefaultInstance()) {
            getQualifiedValueBuilder().mergeFrom(value);
          } else {
            qualifiedValue_ = value;
          }
        } else {
          qualifiedValueBuilder_.mergeFrom(value);
        }
        // The bit is set here only when the plain field holds a value; in the first branch
        // getQualifiedValueBuilder has already set it.
        if (qualifiedValue_ != null) {
          bitField0_ |= 0x00000040;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder clearQualifiedValue() {
        // Disposing detaches the nested builder from this parent, so edits through an old
        // reference no longer mark this Builder changed.
        bitField0_ = (bitField0_ & ~0x00000040);
        qualifiedValue_ = null;
        if (qualifiedValueBuilder_ != null) {
          qualifiedValueBuilder_.dispose();
          qualifiedValueBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public QualifiedValuePB.Builder getQualifiedValueBuilder() {
        // Marks the field present even if the caller never edits the returned builder, so the
        // built message will carry a default QualifiedValuePB for field 7.
        bitField0_ |= 0x00000040;
        onChanged();
        return getQualifiedValueFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      @Override
      public QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
        // With a field builder this returns a live view that reflects later edits, avoiding a
        // build.
        if (qualifiedValueBuilder_ != null) {
          return qualifiedValueBuilder_.getMessageOrBuilder();
        } else {
          return qualifiedValue_ == null ?
              QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }
      }
      /**
       * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 7;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder>
          getQualifiedValueFieldBuilder() {
        // Creates the nested builder seeded with the current value, passes this Builder as parent
        // plus its clean flag, then nulls qualifiedValue_ so the nested builder is the sole
        // holder.
        if (qualifiedValueBuilder_ == null) {
          qualifiedValueBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder>(
                  getQualifiedValue(),
                  getParentForChildren(),
                  isClean());
          qualifiedValue_ = null;
        }
        return qualifiedValueBuilder_;
      }

      /**
       * Optional string with the same caching as name_; touched bit 0x080, mapped to message bit
       * 0x08.
       */
      private Object displayFormat_ = "";
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return Whether the displayFormat field is set.
       */
      public boolean hasDisplayFormat() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return The displayFormat.
       */
      public String getDisplayFormat() {
        Object ref = displayFormat_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          displayFormat_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return The bytes for displayFormat.
       */
      public com.google.protobuf.ByteString
          getDisplayFormatBytes() {
        Object ref = displayFormat_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          displayFormat_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @param value The displayFormat to set.
       * @return This builder for chaining.
       */
      public Builder setDisplayFormat(
          String value) {
        if (value == null) { throw new NullPointerException(); }
        displayFormat_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearDisplayFormat() {
        displayFormat_ = getDefaultInstance().getDisplayFormat();
        bitField0_ = (bitField0_ & ~0x00000080);
        onChanged();
        return this;
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @param value The bytes for displayFormat to set.
       * @return This builder for chaining.
       */
      public Builder setDisplayFormatBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        displayFormat_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      private Object tooltip_ = "";
      /**
       * <code>optional string tooltip = 9;</code>
       * @return Whether the tooltip field is set.
       */
      public boolean hasTooltip() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @return The tooltip.
       */
      public String getTooltip() {
        Object ref = tooltip_;
        if (!(ref instanceof String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          tooltip_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @return The bytes for tooltip.
       */
      public com.google.protobuf.ByteString
          getTooltipBytes() {
        Object ref = tooltip_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (String) ref);
          tooltip_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @param value The tooltip to set.
       * @return This builder for chaining.
       */
      public Builder setTooltip(
          String value) {
        if (value == null) { throw new NullPointerException(); }
        tooltip_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearTooltip() {
        tooltip_ = getDefaultInstance().getTooltip();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @param value The bytes for tooltip to set.
       * @return This builder for chaining.
       */
      public Builder setTooltipBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        tooltip_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      /**
       * Uses the same one-holder scheme as qualifiedValue, with fullPathBuilder_ taking over once
       * created; Builder bit 0x200 maps to message bit 0x20.
       */
      private TagPathPB fullPath_;
      private com.google.protobuf.SingleFieldBuilderV3<
          TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder> fullPathBuilder_;
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       * @return Whether the fullPath field is set.
       */
      public boolean hasFullPath() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       * @return The fullPath.
       */
      public TagPathPB getFullPath() {
        if (fullPathBuilder_ == null) {
          return fullPath_ == null ? TagPathPB.getDefaultInstance() : fullPath_;
        } else {
          return fullPathBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public Builder setFullPath(TagPathPB value) {
        if (fullPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          fullPath_ = value;
        } else {
          fullPathBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public Builder setFullPath(
          TagPathPB.Builder builderForValue) {
        if (fullPathBuilder_ == null) {
          fullPath_ = builderForValue.build();
        } else {
          fullPathBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public Builder mergeFullPath(TagPathPB value) {
        // Merges into a non-default existing path field by field, otherwise replaces it;
        // getFullPathBuilder sets the bit in the merging branch.
        if (fullPathBuilder_ == null) {
          if (((bitField0_ & 0x00000200) != 0) &&
            fullPath_ != null &&
            fullPath_ != TagPathPB.getDefaultInstance()) {
            getFullPathBuilder().mergeFrom(value);
          } else {
            fullPath_ = value;
          }
        } else {
          fullPathBuilder_.mergeFrom(value);
        }
        if (fullPath_ != null) {
          bitField0_ |= 0x00000200;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public Builder clearFullPath() {
        bitField0_ = (bitField0_ & ~0x00000200);
        fullPath_ = null;
        if (fullPathBuilder_ != null) {
          fullPathBuilder_.dispose();
          fullPathBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public TagPathPB.Builder getFullPathBuilder() {
        bitField0_ |= 0x00000200;
        onChanged();
        return getFullPathFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public TagPathPBOrBuilder getFullPathOrBuilder() {
        if (fullPathBuilder_ != null) {
          return fullPathBuilder_.getMessageOrBuilder();
        } else {
          return fullPath_ == null ?
              TagPathPB.getDefaultInstance() : fullPath_;
        }
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder>
          getFullPathFieldBuilder() {
        if (fullPathBuilder_ == null) {
          fullPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder>(
                  getFullPath(),
                  getParentForChildren(),
                  isClean());
          fullPath_ = null;
        }
        return fullPathBuilder_;
      }

      /**
       * Same one-holder scheme as qualifiedValue; Builder bit 0x400 maps to message bit 0x40.
       */
      private BasicPropertySetPB extendedInfo_;
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> extendedInfoBuilder_;
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       * @return Whether the extendedInfo field is set.
       */
      public boolean hasExtendedInfo() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       * @return The extendedInfo.
       */
      public BasicPropertySetPB getExtendedInfo() {
        if (extendedInfoBuilder_ == null) {
          return extendedInfo_ == null ? BasicPropertySetPB.getDefaultInstance() : extendedInfo_;
        } else {
          return extendedInfoBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public Builder setExtendedInfo(BasicPropertySetPB value) {
        if (extendedInfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          extendedInfo_ = value;
        } else {
          extendedInfoBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public Builder setExtendedInfo(
          BasicPropertySetPB.Builder builderForValue) {
        if (extendedInfoBuilder_ == null) {
          extendedInfo_ = builderForValue.build();
        } else {
          extendedInfoBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public Builder mergeExtendedInfo(BasicPropertySetPB value) {
        if (extendedInfoBuilder_ == null) {
          if (((bitField0_ & 0x00000400) != 0) &&
            extendedInfo_ != null &&
            extendedInfo_ != BasicPropertySetPB.getDefaultInstance()) {
            getExtendedInfoBuilder().mergeFrom(value);
          } else {
            extendedInfo_ = value;
          }
        } else {
          extendedInfoBuilder_.mergeFrom(value);
        }
        if (extendedInfo_ != null) {
          bitField0_ |= 0x00000400;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public Builder clearExtendedInfo() {
        bitField0_ = (bitField0_ & ~0x00000400);
        extendedInfo_ = null;
        if (extendedInfoBuilder_ != null) {
          extendedInfoBuilder_.dispose();
          extendedInfoBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public BasicPropertySetPB.Builder getExtendedInfoBuilder() {
        bitField0_ |= 0x00000400;
        onChanged();
        return getExtendedInfoFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      public BasicPropertySetPBOrBuilder getExtendedInfoOrBuilder() {
        if (extendedInfoBuilder_ != null) {
          return extendedInfoBuilder_.getMessageOrBuilder();
        } else {
          return extendedInfo_ == null ?
              BasicPropertySetPB.getDefaultInstance() : extendedInfo_;
        }
      }
      /**
       * <code>optional .common.protobuf.BasicPropertySetPB extendedInfo = 11;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder>
          getExtendedInfoFieldBuilder() {
        if (extendedInfoBuilder_ == null) {
          extendedInfoBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder>(
                  getExtendedInfo(),
                  getParentForChildren(),
                  isClean());
          extendedInfo_ = null;
        }
        return extendedInfoBuilder_;
      }

      private java.util.List<NodeAttributePB> nodeAttributes_ =
        java.util.Collections.emptyList();
      /**
       * Bit 0x800 means nodeAttributes_ is an ArrayList this Builder created; without it the list
       * is the shared empty list or one adopted from another message, and it is copied before any
       * edit.
       */
      private void ensureNodeAttributesIsMutable() {
        if (!((bitField0_ & 0x00000800) != 0)) {
          nodeAttributes_ = new java.util.ArrayList<NodeAttributePB>(nodeAttributes_);
          bitField0_ |= 0x00000800;
         }
      }

      /**
       * Once created it owns the elements and nodeAttributes_ is null; each method below branches
       * on which of the two holds them.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          NodeAttributePB, NodeAttributePB.Builder, NodeAttributePBOrBuilder> nodeAttributesBuilder_;

      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public java.util.List<NodeAttributePB> getNodeAttributesList() {
        if (nodeAttributesBuilder_ == null) {
          // Wrapped so callers cannot edit the Builder's list behind its bookkeeping; the wrapper
          // is a view and reflects later edits.
          return java.util.Collections.unmodifiableList(nodeAttributes_);
        } else {
          return nodeAttributesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      @Override
      public int getNodeAttributesCount() {
        if (nodeAttributesBuilder_ == null) {
          return nodeAttributes_.size();
        } else {
          return nodeAttributesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      @Override
      public NodeAttributePB getNodeAttributes(int index) {
        if (nodeAttributesBuilder_ == null) {
          return nodeAttributes_.get(index);
        } else {
          return nodeAttributesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder setNodeAttributes(
          int index, NodeAttributePB value) {
        if (nodeAttributesBuilder_ == null) {
          // Null is rejected here only on the plain-list path; the field builder applies its own
          // handling.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNodeAttributesIsMutable();
          nodeAttributes_.set(index, value);
          onChanged();
        } else {
          nodeAttributesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder setNodeAttributes(
          int index, NodeAttributePB.Builder builderForValue) {
        if (nodeAttributesBuilder_ == null) {
          ensureNodeAttributesIsMutable();
          nodeAttributes_.set(index, builderForValue.build());
          onChanged();
        } else {
          nodeAttributesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder addNodeAttributes(NodeAttributePB value) {
        if (nodeAttributesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNodeAttributesIsMutable();
          nodeAttributes_.add(value);
          onChanged();
        } else {
          nodeAttributesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder addNodeAttributes(
          int index, NodeAttributePB value) {
        if (nodeAttributesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNodeAttributesIsMutable();
          nodeAttributes_.add(index, value);
          onChanged();
        } else {
          nodeAttributesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder addNodeAttributes(
          NodeAttributePB.Builder builderForValue) {
        if (nodeAttributesBuilder_ == null) {
          ensureNodeAttributesIsMutable();
          nodeAttributes_.add(builderForValue.build());
          onChanged();
        } else {
          nodeAttributesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder addNodeAttributes(
          int index, NodeAttributePB.Builder builderForValue) {
        if (nodeAttributesBuilder_ == null) {
          ensureNodeAttributesIsMutable();
          nodeAttributes_.add(index, builderForValue.build());
          onChanged();
        } else {
          nodeAttributesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder addAllNodeAttributes(
          Iterable<? extends NodeAttributePB> values) {
        // The library addAll throws NullPointerException for null elements; the plain-list path
        // makes the list owned before adding.
        if (nodeAttributesBuilder_ == null) {
          ensureNodeAttributesIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, nodeAttributes_);
          onChanged();
        } else {
          nodeAttributesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder clearNodeAttributes() {
        if (nodeAttributesBuilder_ == null) {
          // Replaces the list with the shared empty list and clears 0x800, since that list must
          // not be edited in place.
          nodeAttributes_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000800);
          onChanged();
        } else {
          nodeAttributesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public Builder removeNodeAttributes(int index) {
        // List.remove throws IndexOutOfBoundsException for an index outside the current size,
        // after the list may have been copied.
        if (nodeAttributesBuilder_ == null) {
          ensureNodeAttributesIsMutable();
          nodeAttributes_.remove(index);
          onChanged();
        } else {
          nodeAttributesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public NodeAttributePB.Builder getNodeAttributesBuilder(
          int index) {
        // Switches permanently to the field builder; from then on all access goes through
        // nodeAttributesBuilder_.
        return getNodeAttributesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      @Override
      public NodeAttributePBOrBuilder getNodeAttributesOrBuilder(
          int index) {
        if (nodeAttributesBuilder_ == null) {
          return nodeAttributes_.get(index);
        } else {
          return nodeAttributesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      @Override
      public java.util.List<? extends NodeAttributePBOrBuilder>
        getNodeAttributesOrBuilderList() {
        if (nodeAttributesBuilder_ != null) {
          return nodeAttributesBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(nodeAttributes_);
        }
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public NodeAttributePB.Builder addNodeAttributesBuilder() {
        // Appends a default element and returns its builder; edits made to it show up in the list
        // when this Builder is built.
        return getNodeAttributesFieldBuilder().addBuilder(
            NodeAttributePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public NodeAttributePB.Builder addNodeAttributesBuilder(
          int index) {
        return getNodeAttributesFieldBuilder().addBuilder(
            index, NodeAttributePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.NodeAttributePB nodeAttributes = 12;</code>
       */
      public java.util.List<NodeAttributePB.Builder>
           getNodeAttributesBuilderList() {
        return getNodeAttributesFieldBuilder().getBuilderList();
      }
      /**
       * Seeds the repeated builder with the current list and tells it whether that list is owned
       * (0x800), so it knows whether it may edit the list directly or must copy it first;
       * nodeAttributes_ is then nulled.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          NodeAttributePB, NodeAttributePB.Builder, NodeAttributePBOrBuilder>
          getNodeAttributesFieldBuilder() {
        if (nodeAttributesBuilder_ == null) {
          nodeAttributesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              NodeAttributePB, NodeAttributePB.Builder, NodeAttributePBOrBuilder>(
                  nodeAttributes_,
                  ((bitField0_ & 0x00000800) != 0),
                  getParentForChildren(),
                  isClean());
          nodeAttributes_ = null;
        }
        return nodeAttributesBuilder_;
      }
      /**
       * Overridden only to return Builder for chaining; behavior is the superclass's.
       */
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared empty message returned by getDefaultInstance; mergeFrom and toBuilder compare against
     * it by identity to skip work.
     */
    private static final NodeDescriptionPB DEFAULT_INSTANCE =
          new NodeDescriptionPB();

    public static NodeDescriptionPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse goes through a fresh Builder. On failure the thrown exception carries
     * buildPartial of whatever was read so far, and an IOException that is not already a protobuf
     * exception is wrapped into one.
     */
    private static final com.google.protobuf.Parser<NodeDescriptionPB>
          PARSER = new com.google.protobuf.AbstractParser<NodeDescriptionPB>() {
        @Override
        public NodeDescriptionPB parsePartialFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // setUnfinishedMessage lets callers inspect the fields decoded before the error.
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (com.google.protobuf.UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (java.io.IOException e) {
            throw new com.google.protobuf.InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          // buildPartial rather than build, since isInitialized cannot be false for this message.
          return builder.buildPartial();
        }
      };

    public static com.google.protobuf.Parser<NodeDescriptionPB> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<NodeDescriptionPB> getParserForType() {
      return PARSER;
    }

    @Override
    public NodeDescriptionPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    }

    /**
     * File-level descriptor used for reflection; assigned once in the static block below.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
        getDescriptor() {
      return descriptor;
    }
    private static final com.google.protobuf.Descriptors.Descriptor
        internal_static_common_protobuf_NodeDescriptionPB_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_NodeDescriptionPB_fieldAccessorTable;
    private static  com.google.protobuf.Descriptors.FileDescriptor
        descriptor;
    static {
      // The serialized definition of the message file, held as string fragments and passed as is
      // to the descriptor builder.
      String[] descriptorData = {
        "\n&common/protobuf/node_description.pro" +
        "to\022\017common.protobuf\032$common/protobuf/no" +
        "de_attribute.proto\032\037common/protobuf/tag_" +
        "enums.proto\032\"common/protobuf/sqltag_enum" +
        "s.proto\032%common/protobuf/qualified_value" +
        ".proto\032\036common/protobuf/tag_path.proto\032(" +
        "common/protobuf/basic_property_set.proto" +
        "\"\306\004\n\021NodeDescriptionPB\022\014\n\004name\030\001 \001(\t\0227\n\r" +
        "tagObjectType\030\002 \001(\0162 .common.protobuf.Ta" +
        "gObjectTypePB\022\026\n\tsubTypeId\030\003 \001(\tH\000\210\001\001\022\022\n" +
        "\nattributes\030\004 \003(\t\022\023\n\013hasChildren\030\005 \001(\010\0222" +
        "\n\010dataType\030\006 \001(\0162\033.common.protobuf.DataT" +
        "ypePBH\001\210\001\001\022>\n\016qualifiedValue\030\007 \001(\0132!.com" +
        "mon.protobuf.QualifiedValuePBH\002\210\001\001\022\032\n\rdi" +
        "splayFormat\030\010 \001(\tH\003\210\001\001\022\024\n\007tooltip\030\t \001(\tH" +
        "\004\210\001\001\022,\n\010fullPath\030\n \001(\0132\032.common.protobuf." +
        "TagPathPB\022>\n\014extendedInfo\030\013 \001(\0132#.common" +
        ".protobuf.BasicPropertySetPBH\005\210\001\001\0228\n\016node" +
        "Attributes\030\014 \003(\0132 .common.protobuf.NodeA" +
        "ttributePBB\014\n\n_subTypeIdB\013\n\t_dataTypeB\021\n" +
        "\017_qualifiedValueB\020\n\016_displayFormatB\n\n\010_t" +
        "ooltipB\017\n\r_extendedInfoBO\n7com.inductiv" +
        "eautomation.ignition.common.protocolbuff" +
        "ersB\024NodeDescriptionProtob\006proto3"
      };
      // Builds the file descriptor from that definition, resolving references against the
      // descriptors of the files it imports, which must already be available.
      descriptor = com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
          new com.google.protobuf.Descriptors.FileDescriptor[] {
            NodeAttributeProto.getDescriptor(),
            TagEnumsProto.getDescriptor(),
            SqlTagEnumsProto.getDescriptor(),
            QualifiedValueProto.getDescriptor(),
            TagPathProto.getDescriptor(),
            BasicPropertySetProto.getDescriptor(),
          });
      // The message descriptor is taken at index 0 of the file's message types; both getDescriptor
      // methods of the nested classes return it.
      internal_static_common_protobuf_NodeDescriptionPB_descriptor =
        getDescriptor().getMessageTypes().get(0);
      // The names are matched to accessor methods such as getName and setName on the message and
      // Builder, so they must stay in field-number order and match those method names.
      internal_static_common_protobuf_NodeDescriptionPB_fieldAccessorTable = new
        com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
          internal_static_common_protobuf_NodeDescriptionPB_descriptor,
          new String[] { "Name", "TagObjectType", "SubTypeId", "Attributes", "HasChildren", "DataType", "QualifiedValue", "DisplayFormat", "Tooltip", "FullPath", "ExtendedInfo", "NodeAttributes", });
      NodeAttributeProto.getDescriptor();
      TagEnumsProto.getDescriptor();
      SqlTagEnumsProto.getDescriptor();
      QualifiedValueProto.getDescriptor();
      TagPathProto.getDescriptor();
      BasicPropertySetProto.getDescriptor();
    }

    }
