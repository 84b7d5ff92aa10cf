/*
 * Serializes, parses, compares and builds one protocol-buffer message of eleven fields: three
 * scalars without a presence bit (name, tagObjectType, hasChildren), a repeated list of
 * NodeAttributePB, and seven optional fields whose presence is tracked in a bit mask. Data enters
 * through the Builder setters or through PARSER, which drives Builder.mergeFrom over a
 * CodedInputStream. buildPartial then copies the builder's state into an immutable
 * NodeDescriptionPB and translates the builder's presence bits into the message's own bit layout.
 * The message writes itself with writeTo, whose field conditions must match getSerializedSize, and
 * it caches its size, hash and initialization result. The static block at the end builds the
 * schema descriptor and the reflection accessor table that getDescriptor and
 * internalGetFieldAccessorTable return.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

/**
 * Static holder for the file-level descriptor and the NodeDescriptionPB message class; it is never
 * instantiated, and all state lives in static fields set up by the initializer block at the
 * bottom.
 */
public final class TagNodeDescriptionProto {
  /**
   * Private so the holder cannot be created; every member is reached statically.
   */
  private TagNodeDescriptionProto() {}
  /**
   * The body is empty because no extensions are declared here, so the registry passed in is left
   * as it was.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry type; it only casts and forwards to the lite overload, so it is
   * a no-op as well.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the immutable message and its Builder, so code that only reads fields
   * can accept either one without building first.
   */
  public interface NodeDescriptionPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.tags.NodeDescriptionPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>string name = 1;</code>
     * @return The name.
     */
    java.lang.String getName();
    /**
     * <code>string name = 1;</code>
     * @return The bytes for name.
     */
    com.google.protobuf.ByteString
        getNameBytes();

    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     * @return The enum numeric value on the wire for tagObjectType.
     */
    int getTagObjectTypeValue();
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     * @return The tagObjectType.
     */
    com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType();

    /**
     * <code>optional string subTypeId = 3;</code>
     * @return Whether the subTypeId field is set.
     */
    boolean hasSubTypeId();
    /**
     * <code>optional string subTypeId = 3;</code>
     * @return The subTypeId.
     */
    java.lang.String getSubTypeId();
    /**
     * <code>optional string subTypeId = 3;</code>
     * @return The bytes for subTypeId.
     */
    com.google.protobuf.ByteString
        getSubTypeIdBytes();

    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> 
        getAttributesList();
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB getAttributes(int index);
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    int getAttributesCount();
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder> 
        getAttributesOrBuilderList();
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder getAttributesOrBuilder(
        int index);

    /**
     * <code>bool hasChildren = 5;</code>
     * @return The hasChildren.
     */
    boolean getHasChildren();

    /**
     * <code>optional int32 dataType = 6;</code>
     * @return Whether the dataType field is set.
     */
    boolean hasDataType();
    /**
     * <code>optional int32 dataType = 6;</code>
     * @return The dataType.
     */
    int getDataType();

    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     * @return Whether the qualifiedValue field is set.
     */
    boolean hasQualifiedValue();
    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     * @return The qualifiedValue.
     */
    com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB getQualifiedValue();
    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder();

    /**
     * <code>optional string displayFormat = 8;</code>
     * @return Whether the displayFormat field is set.
     */
    boolean hasDisplayFormat();
    /**
     * <code>optional string displayFormat = 8;</code>
     * @return The displayFormat.
     */
    java.lang.String getDisplayFormat();
    /**
     * <code>optional string displayFormat = 8;</code>
     * @return The bytes for displayFormat.
     */
    com.google.protobuf.ByteString
        getDisplayFormatBytes();

    /**
     * <code>optional string tooltip = 9;</code>
     * @return Whether the tooltip field is set.
     */
    boolean hasTooltip();
    /**
     * <code>optional string tooltip = 9;</code>
     * @return The tooltip.
     */
    java.lang.String getTooltip();
    /**
     * <code>optional string tooltip = 9;</code>
     * @return The bytes for tooltip.
     */
    com.google.protobuf.ByteString
        getTooltipBytes();

    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     * @return Whether the fullPath field is set.
     */
    boolean hasFullPath();
    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     * @return The fullPath.
     */
    com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB getFullPath();
    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder getFullPathOrBuilder();

    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     * @return Whether the extendedInfo field is set.
     */
    boolean hasExtendedInfo();
    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     * @return The extendedInfo.
     */
    com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getExtendedInfo();
    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getExtendedInfoOrBuilder();
  }
  /**
   * Protobuf type {@code common.protobuf.tags.NodeDescriptionPB}
   */
  public static final class NodeDescriptionPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.tags.NodeDescriptionPB)
      NodeDescriptionPBOrBuilder {
  /**
   * Fixed serial version, so serialized instances stay compatible as long as the class layout is
   * unchanged.
   */
  private static final long serialVersionUID = 0L;
    // Use NodeDescriptionPB.newBuilder() to construct.
    private NodeDescriptionPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Sets the field defaults: empty strings, enum number 0 and a shared immutable empty attribute
     * list. DEFAULT_INSTANCE and newInstance both come from here, so an unset field reads as these
     * values.
     */
    private NodeDescriptionPB() {
      name_ = "";
      tagObjectType_ = 0;
      subTypeId_ = "";
      attributes_ = java.util.Collections.emptyList();
      displayFormat_ = "";
      tooltip_ = "";
    }

    /**
     * Reflective factory hook for the base class; it returns a fresh default-valued message and
     * does not touch DEFAULT_INSTANCE.
     */
    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new NodeDescriptionPB();
    }

    /**
     * Returns the message descriptor cached by the outer static block, so it is valid only after
     * that block has run, which class loading guarantees.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor;
    }

    /**
     * ensureFieldAccessorsInitialized binds the reflection getters and setters lazily on first
     * use, pairing the field names listed in the static block with methods on this class and on
     * Builder.
     */
    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.internal_static_common_protobuf_tags_NodeDescriptionPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.class, com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.Builder.class);
    }

    /**
     * Presence bits of the built message, one per optional field: 0x1 subTypeId, 0x2 dataType, 0x4
     * qualifiedValue, 0x8 displayFormat, 0x10 tooltip, 0x20 fullPath, 0x40 extendedInfo. The
     * Builder uses a different layout, and buildPartial0 maps one onto the other.
     */
    private int bitField0_;
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString. The getters swap it to whichever form was last
     * asked for, and it is volatile so the swapped reference is published across threads.
     */
    @SuppressWarnings("serial")
    private volatile java.lang.Object name_ = "";
    /**
     * <code>string name = 1;</code>
     * @return The name.
     */
    @java.lang.Override
    public java.lang.String getName() {
      // The first string read of a parsed value decodes the ByteString and caches the String, so
      // later calls skip decoding. The parser accepted only valid UTF-8, so the decoded text
      // matches the bytes.
      java.lang.Object ref = name_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        name_ = s;
        return s;
      }
    }
    /**
     * <code>string name = 1;</code>
     * @return The bytes for name.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      // Mirror of getName: a String is encoded once and cached as a ByteString, so repeated
      // serialization avoids re-encoding; the String form is then rebuilt on the next getName.
      java.lang.Object ref = name_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        name_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int TAGOBJECTTYPE_FIELD_NUMBER = 2;
    /**
     * Stored as the raw wire number rather than the enum constant, so a number with no matching
     * constant survives parsing and is written back unchanged.
     */
    private int tagObjectType_ = 0;
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     * @return The enum numeric value on the wire for tagObjectType.
     */
    @java.lang.Override public int getTagObjectTypeValue() {
      return tagObjectType_;
    }
    /**
     * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
     * @return The tagObjectType.
     */
    @java.lang.Override public com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType() {
      // forNumber yields null for a number with no constant. For example, a wire value that
      // TagObjectTypePB does not define gives UNRECOGNIZED here, while getTagObjectTypeValue still
      // returns the original number.
      com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB result = com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.forNumber(tagObjectType_);
      return result == null ? com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.UNRECOGNIZED : result;
    }

    public static final int SUBTYPEID_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private volatile java.lang.Object subTypeId_ = "";
    /**
     * <code>optional string subTypeId = 3;</code>
     * @return Whether the subTypeId field is set.
     */
    @java.lang.Override
    public boolean hasSubTypeId() {
      // Presence comes only from bit 0x1, not from the content, so a subTypeId set to the empty
      // string still reports true and is still serialized.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string subTypeId = 3;</code>
     * @return The subTypeId.
     */
    @java.lang.Override
    public java.lang.String getSubTypeId() {
      // Same lazy String/ByteString swap as getName, applied to subTypeId_; it returns "" when the
      // field was never set, so check hasSubTypeId to tell unset from empty.
      java.lang.Object ref = subTypeId_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        subTypeId_ = s;
        return s;
      }
    }
    /**
     * <code>optional string subTypeId = 3;</code>
     * @return The bytes for subTypeId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSubTypeIdBytes() {
      java.lang.Object ref = subTypeId_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        subTypeId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int ATTRIBUTES_FIELD_NUMBER = 4;
    /**
     * In a built message this is the list handed over by buildPartialRepeatedFields: an
     * unmodifiable wrapper, the shared empty list, or the list a repeated field builder produced.
     * It is never modified after construction.
     */
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> attributes_;
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    @java.lang.Override
    public java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> getAttributesList() {
      // Returns the stored list itself, without a copy; callers cannot modify it because every
      // list assigned here is unmodifiable.
      return attributes_;
    }
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    @java.lang.Override
    public java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder> 
        getAttributesOrBuilderList() {
      // The same list object, typed as the OrBuilder view; no wrapping is needed because each
      // element is already an immutable message.
      return attributes_;
    }
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    @java.lang.Override
    public int getAttributesCount() {
      // Count of entries; 0 for a message with no attributes, which is also when writeTo emits no
      // field 4 entries.
      return attributes_.size();
    }
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB getAttributes(int index) {
      // Plain List.get, so an index outside 0 to count-1 throws IndexOutOfBoundsException.
      return attributes_.get(index);
    }
    /**
     * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder getAttributesOrBuilder(
        int index) {
      return attributes_.get(index);
    }

    public static final int HASCHILDREN_FIELD_NUMBER = 5;
    /**
     * No presence bit: false is the default and is neither written nor hashed as present, so a
     * parsed message cannot distinguish an explicit false from an absent field.
     */
    private boolean hasChildren_ = false;
    /**
     * <code>bool hasChildren = 5;</code>
     * @return The hasChildren.
     */
    @java.lang.Override
    public boolean getHasChildren() {
      return hasChildren_;
    }

    public static final int DATATYPE_FIELD_NUMBER = 6;
    /**
     * Meaningful only when bit 0x2 is set; otherwise it stays 0, which getDataType returns for an
     * unset field.
     */
    private int dataType_ = 0;
    /**
     * <code>optional int32 dataType = 6;</code>
     * @return Whether the dataType field is set.
     */
    @java.lang.Override
    public boolean hasDataType() {
      // Presence is separate from the value, so an explicit 0 reports true here while getDataType
      // alone cannot tell 0 from unset.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional int32 dataType = 6;</code>
     * @return The dataType.
     */
    @java.lang.Override
    public int getDataType() {
      return dataType_;
    }

    public static final int QUALIFIEDVALUE_FIELD_NUMBER = 7;
    /**
     * Null when never set. The getters below substitute the default instance, so callers never see
     * null and must use hasQualifiedValue to detect absence.
     */
    private com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB qualifiedValue_;
    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     * @return Whether the qualifiedValue field is set.
     */
    @java.lang.Override
    public boolean hasQualifiedValue() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     * @return The qualifiedValue.
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB getQualifiedValue() {
      // Returns the shared default instance instead of null, so chained reads like
      // getQualifiedValue().getX() are safe on an unset field.
      return qualifiedValue_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
    }
    /**
     * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
      return qualifiedValue_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
    }

    public static final int DISPLAYFORMAT_FIELD_NUMBER = 8;
    @SuppressWarnings("serial")
    private volatile java.lang.Object displayFormat_ = "";
    /**
     * <code>optional string displayFormat = 8;</code>
     * @return Whether the displayFormat field is set.
     */
    @java.lang.Override
    public boolean hasDisplayFormat() {
      // Bit 0x8 in the message layout corresponds to builder bit 0x80; buildPartial0 performs that
      // translation.
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional string displayFormat = 8;</code>
     * @return The displayFormat.
     */
    @java.lang.Override
    public java.lang.String getDisplayFormat() {
      // Lazy decode and cache, as in getName, for the optional displayFormat field.
      java.lang.Object ref = displayFormat_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        displayFormat_ = s;
        return s;
      }
    }
    /**
     * <code>optional string displayFormat = 8;</code>
     * @return The bytes for displayFormat.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getDisplayFormatBytes() {
      java.lang.Object ref = displayFormat_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        displayFormat_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int TOOLTIP_FIELD_NUMBER = 9;
    @SuppressWarnings("serial")
    private volatile java.lang.Object tooltip_ = "";
    /**
     * <code>optional string tooltip = 9;</code>
     * @return Whether the tooltip field is set.
     */
    @java.lang.Override
    public boolean hasTooltip() {
      // Tooltip presence is message bit 0x10, which is builder bit 0x100.
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string tooltip = 9;</code>
     * @return The tooltip.
     */
    @java.lang.Override
    public java.lang.String getTooltip() {
      // Lazy decode and cache for tooltip; returns "" when unset.
      java.lang.Object ref = tooltip_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        tooltip_ = s;
        return s;
      }
    }
    /**
     * <code>optional string tooltip = 9;</code>
     * @return The bytes for tooltip.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getTooltipBytes() {
      java.lang.Object ref = tooltip_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        tooltip_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int FULLPATH_FIELD_NUMBER = 10;
    private com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB fullPath_;
    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     * @return Whether the fullPath field is set.
     */
    @java.lang.Override
    public boolean hasFullPath() {
      // fullPath presence is bit 0x20; getFullPath alone returns a default path whether or not the
      // field was sent.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     * @return The fullPath.
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB getFullPath() {
      // Null-safe read that falls back to TagPathPB's default instance, the same pattern as
      // getQualifiedValue.
      return fullPath_ == null ? com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.getDefaultInstance() : fullPath_;
    }
    /**
     * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder getFullPathOrBuilder() {
      return fullPath_ == null ? com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.getDefaultInstance() : fullPath_;
    }

    public static final int EXTENDEDINFO_FIELD_NUMBER = 11;
    private com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB extendedInfo_;
    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     * @return Whether the extendedInfo field is set.
     */
    @java.lang.Override
    public boolean hasExtendedInfo() {
      // extendedInfo presence is the highest message bit in use, 0x40.
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     * @return The extendedInfo.
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getExtendedInfo() {
      // Falls back to PropertySetPB's default instance when the field is null.
      return extendedInfo_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : extendedInfo_;
    }
    /**
     * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getExtendedInfoOrBuilder() {
      return extendedInfo_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : extendedInfo_;
    }

    /**
     * Tri-state cache: -1 means not yet checked, 1 means initialized, 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      // Reads the cached state once into a local so the two checks below see the same value.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // There is nothing to validate, so the first call records 1 and every later call returns
      // true from the cache.
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending field-number order. name, tagObjectType and hasChildren are
     * skipped when they hold their defaults, optional fields are written only when their presence
     * bit is set, and unknown fields kept from parsing are appended last.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // isStringEmpty handles both the String and the ByteString form, so the check needs no
      // conversion first.
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(name_)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 1, name_);
      }
      // A value equal to the TagObjectType_Unknown number is omitted, so a reader receives the
      // field's default instead of an explicit entry.
      if (tagObjectType_ != com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
        output.writeEnum(2, tagObjectType_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        // An optional string is written whenever its bit is set, even if it is empty, which keeps
        // presence across a round trip.
        com.google.protobuf.GeneratedMessageV3.writeString(output, 3, subTypeId_);
      }
      // Each attribute becomes its own length-delimited field 4 entry, in list order; an empty
      // list writes nothing.
      for (int i = 0; i < attributes_.size(); i++) {
        output.writeMessage(4, attributes_.get(i));
      }
      if (hasChildren_ != false) {
        output.writeBool(5, hasChildren_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(6, dataType_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        // Written through getQualifiedValue, so a set bit with a null field would emit an empty
        // nested message rather than fail.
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
      // Unknown fields captured during parsing are written back, so data from newer schemas passes
      // through untouched.
      getUnknownFields().writeTo(output);
    }

    /**
     * Computes the exact byte count writeTo will produce; each condition here must match writeTo,
     * or length-prefixed framing of this message inside others breaks.
     */
    @java.lang.Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first computation; the message is immutable, so the cached
      // value stays correct.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(name_)) {
        // Worked example: name "ab" costs 1 tag byte (field 1, length-delimited, tag value 10), 1
        // length byte and 2 data bytes, for 4 in total.
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, name_);
      }
      if (tagObjectType_ != com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, tagObjectType_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, subTypeId_);
      }
      for (int i = 0; i < attributes_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, attributes_.get(i));
      }
      if (hasChildren_ != false) {
        // A true hasChildren costs 2 bytes: the one-byte tag 40 and the one-byte value 1.
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(5, hasChildren_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // int32 sizes depend on the value; a negative dataType is encoded as a 10-byte varint, so
        // the field then costs 11 bytes with its tag.
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, dataType_);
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
      // Unknown fields add their own serialized size, matching the final write in writeTo.
      size += getUnknownFields().getSerializedSize();
      // Caches the result so later calls, including those from enclosing messages, return
      // immediately.
      memoizedSize = size;
      return size;
    }

    /**
     * Compares field by field. For optional fields presence is compared before value, so an unset
     * subTypeId and one set to "" are not equal, while name compares by content whether held as
     * String or ByteString.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      // Identity shortcut that skips all field comparisons.
      if (obj == this) {
       return true;
      }
      // A different message type falls back to the base equality, which compares by descriptor and
      // field values.
      if (!(obj instanceof com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB)) {
        return super.equals(obj);
      }
      com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB other = (com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB) obj;

      if (!getName()
          .equals(other.getName())) return false;
      // Raw wire numbers are compared, so two messages holding the same unrecognized enum number
      // are still equal.
      if (tagObjectType_ != other.tagObjectType_) return false;
      if (hasSubTypeId() != other.hasSubTypeId()) return false;
      if (hasSubTypeId()) {
        if (!getSubTypeId()
            .equals(other.getSubTypeId())) return false;
      }
      // List equality is order-sensitive: the same attributes in a different order make the
      // messages unequal.
      if (!getAttributesList()
          .equals(other.getAttributesList())) return false;
      if (getHasChildren()
          != other.getHasChildren()) return false;
      if (hasDataType() != other.hasDataType()) return false;
      if (hasDataType()) {
        if (getDataType()
            != other.getDataType()) return false;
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
      // Unknown fields take part too, so two messages parsed from inputs with different
      // unrecognized data are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Combines each present field's number and value with fixed multipliers, starting from 41 and
     * the descriptor hash. Optional fields join only when present and attributes only when
     * non-empty, matching what equals compares.
     */
    @java.lang.Override
    public int hashCode() {
      // 0 marks "not computed", so a message whose hash really is 0 recomputes on every call; the
      // result is still correct.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
      hash = (37 * hash) + TAGOBJECTTYPE_FIELD_NUMBER;
      // The raw enum number is mixed in directly, consistent with equals comparing raw numbers.
      hash = (53 * hash) + tagObjectType_;
      if (hasSubTypeId()) {
        hash = (37 * hash) + SUBTYPEID_FIELD_NUMBER;
        hash = (53 * hash) + getSubTypeId().hashCode();
      }
      // Skipping an empty list keeps equal messages with empty attributes hashing alike.
      if (getAttributesCount() > 0) {
        hash = (37 * hash) + ATTRIBUTES_FIELD_NUMBER;
        hash = (53 * hash) + getAttributesList().hashCode();
      }
      hash = (37 * hash) + HASCHILDREN_FIELD_NUMBER;
      // hashBoolean maps the flag to a fixed int, so false and true contribute different
      // constants.
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getHasChildren());
      if (hasDataType()) {
        hash = (37 * hash) + DATATYPE_FIELD_NUMBER;
        hash = (53 * hash) + getDataType();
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
      hash = (29 * hash) + getUnknownFields().hashCode();
      // Safe to cache because every field is final in practice once the message is built.
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER; the in-memory forms throw
     * InvalidProtocolBufferException on malformed or truncated input.
     */
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream variants go through parseWithIOException, so plain I/O failures surface as
     * IOException instead of being wrapped as a protocol error.
     */
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from the same stream.
     */
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from an existing CodedInputStream; without a length limit the parse runs until the
     * stream's end or an end-group tag.
     */
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Instance-side factory used by the generic message API; it ignores this instance's field
     * values.
     */
    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starting from DEFAULT_INSTANCE makes toBuilder take its cheap branch and return an empty
     * Builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Merge rather than copy: only fields set or non-default in prototype are taken, following the
     * rules of Builder.mergeFrom.
     */
    public static Builder newBuilder(com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance yields a fresh Builder directly, since merging an all-default message
     * would change nothing; any other instance is merged into a new Builder.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A builder with a parent reports each change to that parent, so editing a nested builder
     * marks the enclosing builder dirty.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.tags.NodeDescriptionPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.tags.NodeDescriptionPB)
        com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPBOrBuilder {
      /**
       * Same cached descriptor as the message class, so reflection on a builder and on a built
       * message agree.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.internal_static_common_protobuf_tags_NodeDescriptionPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.class, com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.newBuilder()
      private Builder() {
        // In normal use nothing is created here; field builders appear only when a caller asks for
        // a nested builder.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        // The parent is stored by the base class and notified through onChanged when this builder
        // is edited.
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library's alwaysUseFieldBuilders flag is set, all four nested field builders are
       * created up front instead of on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
          getAttributesFieldBuilder();
          getQualifiedValueFieldBuilder();
          getFullPathFieldBuilder();
          getExtendedInfoFieldBuilder();
        }
      }
      /**
       * Resets every field to its default. Singular field builders are disposed and dropped, while
       * the repeated attribute builder, if present, is kept and emptied, so the builder stays
       * usable afterward.
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        name_ = "";
        tagObjectType_ = 0;
        subTypeId_ = "";
        // Without a field builder the list is replaced by the shared empty list rather than
        // cleared in place, because the current list may be shared with a message built earlier.
        if (attributesBuilder_ == null) {
          attributes_ = java.util.Collections.emptyList();
        } else {
          attributes_ = null;
          attributesBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000008);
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
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor;
      }

      @java.lang.Override
      public com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB getDefaultInstanceForType() {
        return com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.getDefaultInstance();
      }

      /**
       * Because isInitialized always yields true for this message, the check never throws and
       * build returns the same result as buildPartial.
       */
      @java.lang.Override
      public com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB build() {
        com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Repeated fields are transferred first. The per-field copy is skipped when no builder bit
       * is set, which is safe because every bit is then clear and the message keeps its defaults;
       * onBuilt lets field builders know a snapshot was taken.
       */
      @java.lang.Override
      public com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB buildPartial() {
        com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB result = new com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Hands the attribute list to the message. A privately owned list is frozen as unmodifiable
       * and its ownership bit cleared, so the next edit on this builder copies the list instead of
       * changing the built message.
       */
      private void buildPartialRepeatedFields(com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB result) {
        if (attributesBuilder_ == null) {
          if (((bitField0_ & 0x00000008) != 0)) {
            attributes_ = java.util.Collections.unmodifiableList(attributes_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          // When the list was never copied it is the shared empty list or one adopted from another
          // message, both already safe to share.
          result.attributes_ = attributes_;
        } else {
          result.attributes_ = attributesBuilder_.build();
        }
      }

      /**
       * Copies set fields and translates presence bits. For example, a builder with subTypeId and
       * tooltip set has bits 0x4 and 0x100, and the message receives 0x1 and 0x10. name,
       * tagObjectType and hasChildren are copied without a message bit.
       */
      private void buildPartial0(com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB result) {
        // Snapshot of the builder bits, so the checks below all test the same state.
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.name_ = name_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.tagObjectType_ = tagObjectType_;
        }
        // Message-side bits are gathered here and ORed in once at the end.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.subTypeId_ = subTypeId_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.hasChildren_ = hasChildren_;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.dataType_ = dataType_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          // Uses the nested builder's current content when one exists; otherwise the plain field,
          // which is non-null whenever the bit was set through a setter or merge.
          result.qualifiedValue_ = qualifiedValueBuilder_ == null
              ? qualifiedValue_
              : qualifiedValueBuilder_.build();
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
              ? fullPath_
              : fullPathBuilder_.build();
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.extendedInfo_ = extendedInfoBuilder_ == null
              ? extendedInfo_
              : extendedInfoBuilder_.build();
          to_bitField0_ |= 0x00000040;
        }
        // OR keeps any bit already present on the result, though a freshly constructed message
        // starts with none.
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder clone() {
        // Returns a copy through the base class; its nested field builders are rebuilt from this
        // builder's messages rather than shared.
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        // The reflective setters only delegate; field validation happens in the base class through
        // the accessor table.
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, java.lang.Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      /**
       * A NodeDescriptionPB takes the typed merge below; any other message type goes through the
       * base class's reflective merge.
       */
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB) {
          return mergeFrom((com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merges another message into this builder. Scalar fields without presence overwrite only
       * when the other's value is non-default, optional fields overwrite when set, nested messages
       * merge recursively, and attributes are appended.
       */
      public Builder mergeFrom(com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB other) {
        // Merging the default instance changes nothing, so it returns at once without firing
        // onChanged.
        if (other == com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB.getDefaultInstance()) return this;
        // An empty name in other is treated as unset, so it never clears a name already in this
        // builder.
        if (!other.getName().isEmpty()) {
          // Takes other's stored object directly, String or ByteString, avoiding a conversion.
          name_ = other.name_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        // The raw number goes through setTagObjectTypeValue, so an unrecognized number from other
        // is kept unchanged.
        if (other.tagObjectType_ != 0) {
          setTagObjectTypeValue(other.getTagObjectTypeValue());
        }
        if (other.hasSubTypeId()) {
          subTypeId_ = other.subTypeId_;
          bitField0_ |= 0x00000004;
          onChanged();
        }
        // Plain list mode: if this builder's list is empty, other's immutable list is adopted
        // as-is and the ownership bit cleared, so a later edit copies it; otherwise the list is
        // made private and other's entries are appended.
        if (attributesBuilder_ == null) {
          if (!other.attributes_.isEmpty()) {
            if (attributes_.isEmpty()) {
              attributes_ = other.attributes_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureAttributesIsMutable();
              attributes_.addAll(other.attributes_);
            }
            onChanged();
          }
        } else {
          // Field builder mode: an empty builder is discarded and other's list adopted directly,
          // and a new field builder is created only when the global flag requires it; a non-empty
          // builder appends other's messages.
          if (!other.attributes_.isEmpty()) {
            if (attributesBuilder_.isEmpty()) {
              attributesBuilder_.dispose();
              attributesBuilder_ = null;
              attributes_ = other.attributes_;
              bitField0_ = (bitField0_ & ~0x00000008);
              attributesBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getAttributesFieldBuilder() : null;
            } else {
              attributesBuilder_.addAllMessages(other.attributes_);
            }
          }
        }
        // false is the default and cannot be told apart from unset, so only a true value is
        // merged.
        if (other.getHasChildren() != false) {
          setHasChildren(other.getHasChildren());
        }
        if (other.hasDataType()) {
          setDataType(other.getDataType());
        }
        if (other.hasQualifiedValue()) {
          // Nested messages merge field by field instead of replacing, through
          // mergeQualifiedValue.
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
        // Unknown fields from other are combined with those already held.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * Builder side of the initialization check; it always returns true, matching the message.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses fields one tag at a time into this builder. Each tag packs field number and wire
       * type: 10 is field 1 length-delimited, 16 is field 2 varint, 34 is field 4
       * length-delimited. A later copy of a scalar field overwrites, and a later nested message
       * merges.
       */
      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // A tag of 0 means the end of the input or of the enclosing length limit, which ends
              // the loop normally.
              case 0:
                done = true;
                break;
              case 10: {
                // Invalid UTF-8 makes this throw InvalidProtocolBufferException, which is why the
                // getters can decode cached bytes without further checks.
                name_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 16: {
                // Stores the number without checking it against the enum, so unknown values
                // survive.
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
                // Each occurrence is parsed as a complete attribute and appended, so the list
                // order equals the order on the wire.
                com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB m =
                    input.readMessage(
                        com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.parser(),
                        extensionRegistry);
                if (attributesBuilder_ == null) {
                  ensureAttributesIsMutable();
                  attributes_.add(m);
                } else {
                  attributesBuilder_.addMessage(m);
                }
                break;
              } // case 34
              case 40: {
                hasChildren_ = input.readBool();
                bitField0_ |= 0x00000010;
                break;
              } // case 40
              case 48: {
                dataType_ = input.readInt32();
                bitField0_ |= 0x00000020;
                break;
              } // case 48
              case 58: {
                // Parses straight into the nested builder, so a second occurrence of field 7
                // merges into the first rather than replacing it.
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
              default: {
                // Unrecognized tags are kept in the unknown-field set; parseUnknownField returns
                // false only for an end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the exception only wraps an underlying IOException, that original exception is
          // rethrown instead.
          throw e.unwrapIOException();
        } finally {
          // Runs even on failure, so a parent builder still learns that this one changed after a
          // partial parse.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder presence bits: 0x1 name, 0x2 tagObjectType, 0x4 subTypeId, 0x8 attribute list
       * privately owned and mutable, 0x10 hasChildren, 0x20 dataType, 0x40 qualifiedValue, 0x80
       * displayFormat, 0x100 tooltip, 0x200 fullPath, 0x400 extendedInfo.
       */
      private int bitField0_;

      /**
       * Holds either a String from a setter or a ByteString from parsing; the getters convert and
       * cache on demand.
       */
      private java.lang.Object name_ = "";
      /**
       * <code>string name = 1;</code>
       * @return The name.
       */
      public java.lang.String getName() {
        // Same caching as the message getter with the test inverted; no volatile is needed because
        // a builder is not meant to be shared across threads.
        java.lang.Object ref = name_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>string name = 1;</code>
       * @return The bytes for name.
       */
      public com.google.protobuf.ByteString
          getNameBytes() {
        java.lang.Object ref = name_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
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
          java.lang.String value) {
        // Null is rejected; the empty string is the way to express "no name", and writeTo then
        // omits the field.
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
        // Restores the default instance's value, the empty string, and clears bit 0x1 so
        // buildPartial0 skips copying the name.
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
        // Bytes that are not valid UTF-8 are rejected here, before they can reach the string
        // getters.
        checkByteStringIsUtf8(value);
        name_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Raw enum number, 0 until set.
       */
      private int tagObjectType_ = 0;
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @return The enum numeric value on the wire for tagObjectType.
       */
      @java.lang.Override public int getTagObjectTypeValue() {
        return tagObjectType_;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @param value The enum numeric value on the wire for tagObjectType to set.
       * @return This builder for chaining.
       */
      public Builder setTagObjectTypeValue(int value) {
        // Any int is accepted, including numbers with no enum constant; getTagObjectType then
        // returns UNRECOGNIZED while the number itself is kept.
        tagObjectType_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @return The tagObjectType.
       */
      @java.lang.Override
      public com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType() {
        com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB result = com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.forNumber(tagObjectType_);
        return result == null ? com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.UNRECOGNIZED : result;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 2;</code>
       * @param value The tagObjectType to set.
       * @return This builder for chaining.
       */
      public Builder setTagObjectType(com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB value) {
        // Null is rejected; the constant's wire number is what gets stored.
        if (value == null) {
          throw new NullPointerException();
        }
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
        // Returns the field to number 0 and drops its bit, so buildPartial0 leaves the message
        // default in place.
        bitField0_ = (bitField0_ & ~0x00000002);
        tagObjectType_ = 0;
        onChanged();
        return this;
      }

      private java.lang.Object subTypeId_ = "";
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return Whether the subTypeId field is set.
       */
      public boolean hasSubTypeId() {
        // Builder bit 0x4 becomes message bit 0x1 in buildPartial0.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return The subTypeId.
       */
      public java.lang.String getSubTypeId() {
        // Lazy decode and cache, as in the other string getters.
        java.lang.Object ref = subTypeId_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          subTypeId_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string subTypeId = 3;</code>
       * @return The bytes for subTypeId.
       */
      public com.google.protobuf.ByteString
          getSubTypeIdBytes() {
        java.lang.Object ref = subTypeId_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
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
          java.lang.String value) {
        // Null is rejected; an empty string is allowed and still marks the field present.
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
        // Resets to "" and clears presence, so the built message reports hasSubTypeId false.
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
        // Rejects invalid UTF-8 before storing the raw bytes.
        checkByteStringIsUtf8(value);
        subTypeId_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared immutable empty list; a private ArrayList is made only when an edit
       * needs one.
       */
      private java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> attributes_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write guard: without bit 0x8 the list may be the shared empty list or a list
       * shared with a message, so it is copied into a new ArrayList before any change.
       */
      private void ensureAttributesIsMutable() {
        if (!((bitField0_ & 0x00000008) != 0)) {
          attributes_ = new java.util.ArrayList<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB>(attributes_);
          bitField0_ |= 0x00000008;
         }
      }

      /**
       * Null until a nested-builder method is first called; from then on it owns the elements and
       * attributes_ is null.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder> attributesBuilder_;

      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> getAttributesList() {
        // In plain mode this is a read-only view, not a snapshot, so later edits through this
        // builder show through it.
        if (attributesBuilder_ == null) {
          return java.util.Collections.unmodifiableList(attributes_);
        } else {
          return attributesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public int getAttributesCount() {
        // Reads the count from whichever store is active, so the result does not depend on which
        // mode the builder is in.
        if (attributesBuilder_ == null) {
          return attributes_.size();
        } else {
          return attributesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB getAttributes(int index) {
        if (attributesBuilder_ == null) {
          return attributes_.get(index);
        } else {
          return attributesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder setAttributes(
          int index, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB value) {
        // Null is checked only in plain mode; in builder mode the field builder's setMessage
        // receives the value directly.
        if (attributesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttributesIsMutable();
          attributes_.set(index, value);
          onChanged();
        } else {
          attributesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder setAttributes(
          int index, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder builderForValue) {
        // The given builder is built at call time, so later changes to it do not reach this list.
        if (attributesBuilder_ == null) {
          ensureAttributesIsMutable();
          attributes_.set(index, builderForValue.build());
          onChanged();
        } else {
          attributesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder addAttributes(com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB value) {
        if (attributesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttributesIsMutable();
          // Appends at the end; the copy-on-write guard just before ensures no built message sees
          // the new element.
          attributes_.add(value);
          onChanged();
        } else {
          attributesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder addAttributes(
          int index, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB value) {
        if (attributesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttributesIsMutable();
          // Inserts before index, shifting later elements; an index above the current count throws
          // IndexOutOfBoundsException.
          attributes_.add(index, value);
          onChanged();
        } else {
          attributesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder addAttributes(
          com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder builderForValue) {
        if (attributesBuilder_ == null) {
          ensureAttributesIsMutable();
          attributes_.add(builderForValue.build());
          onChanged();
        } else {
          attributesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder addAttributes(
          int index, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder builderForValue) {
        if (attributesBuilder_ == null) {
          ensureAttributesIsMutable();
          attributes_.add(index, builderForValue.build());
          onChanged();
        } else {
          attributesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder addAllAttributes(
          java.lang.Iterable<? extends com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB> values) {
        if (attributesBuilder_ == null) {
          ensureAttributesIsMutable();
          // Appends every element of values, in iteration order, to the privately owned list.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, attributes_);
          onChanged();
        } else {
          attributesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder clearAttributes() {
        // Replaces the list instead of clearing it in place, since the current list may still back
        // a built message.
        if (attributesBuilder_ == null) {
          attributes_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
        } else {
          attributesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public Builder removeAttributes(int index) {
        if (attributesBuilder_ == null) {
          ensureAttributesIsMutable();
          // Removes the element at index and shifts later elements down; an index out of range
          // throws.
          attributes_.remove(index);
          onChanged();
        } else {
          attributesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder getAttributesBuilder(
          int index) {
        // Switches the builder permanently into field builder mode for attributes; the returned
        // builder edits the element in place.
        return getAttributesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder getAttributesOrBuilder(
          int index) {
        if (attributesBuilder_ == null) {
          return attributes_.get(index);
        } else {
          return attributesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public java.util.List<? extends com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder> 
           getAttributesOrBuilderList() {
        if (attributesBuilder_ != null) {
          return attributesBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(attributes_);
        }
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder addAttributesBuilder() {
        // Appends a new element that starts as the default attribute and returns its builder;
        // edits to it appear in the next build.
        return getAttributesFieldBuilder().addBuilder(
            com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder addAttributesBuilder(
          int index) {
        return getAttributesFieldBuilder().addBuilder(
            index, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.getDefaultInstance());
      }
      /**
       * <code>repeated .common.protobuf.tags.NodeAttributePB attributes = 4;</code>
       */
      public java.util.List<com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder> 
           getAttributesBuilderList() {
        return getAttributesFieldBuilder().getBuilderList();
      }
      /**
       * On first call the current list and its ownership flag move into a new field builder, which
       * copies the list before changing it if it is not owned. attributes_ is then nulled so only
       * one store stays live.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder> 
          getAttributesFieldBuilder() {
        if (attributesBuilder_ == null) {
          attributesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.NodeAttributePBOrBuilder>(
                  attributes_,
                  ((bitField0_ & 0x00000008) != 0),
                  getParentForChildren(),
                  isClean());
          attributes_ = null;
        }
        return attributesBuilder_;
      }

      /**
       * Builder copy of the flag; it defaults to false like the message field.
       */
      private boolean hasChildren_ ;
      /**
       * <code>bool hasChildren = 5;</code>
       * @return The hasChildren.
       */
      @java.lang.Override
      public boolean getHasChildren() {
        return hasChildren_;
      }
      /**
       * <code>bool hasChildren = 5;</code>
       * @param value The hasChildren to set.
       * @return This builder for chaining.
       */
      public Builder setHasChildren(boolean value) {

        // Even a false value sets bit 0x10, but that has no effect on output because writeTo omits
        // a false hasChildren anyway.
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
        // Clears presence and value; the message then keeps its default false.
        bitField0_ = (bitField0_ & ~0x00000010);
        hasChildren_ = false;
        onChanged();
        return this;
      }

      /**
       * Meaningful only while bit 0x20 is set.
       */
      private int dataType_ ;
      /**
       * <code>optional int32 dataType = 6;</code>
       * @return Whether the dataType field is set.
       */
      @java.lang.Override
      public boolean hasDataType() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional int32 dataType = 6;</code>
       * @return The dataType.
       */
      @java.lang.Override
      public int getDataType() {
        return dataType_;
      }
      /**
       * <code>optional int32 dataType = 6;</code>
       * @param value The dataType to set.
       * @return This builder for chaining.
       */
      public Builder setDataType(int value) {

        // Setting 0 still marks the field present. For example, setDataType(0) gives a message
        // with hasDataType true whose output includes field 6 as 2 bytes, tag 48 and value 0.
        dataType_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 dataType = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearDataType() {
        // Drops presence and resets the value, so the built message omits field 6.
        bitField0_ = (bitField0_ & ~0x00000020);
        dataType_ = 0;
        onChanged();
        return this;
      }

      /**
       * Plain holder for the nested value; it is null after getQualifiedValueFieldBuilder moves
       * the value into the field builder below.
       */
      private com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB qualifiedValue_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder> qualifiedValueBuilder_;
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       * @return Whether the qualifiedValue field is set.
       */
      public boolean hasQualifiedValue() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       * @return The qualifiedValue.
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB getQualifiedValue() {
        // Reads from the nested builder when one exists, otherwise the plain field, with the
        // default instance standing in for null.
        if (qualifiedValueBuilder_ == null) {
          return qualifiedValue_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        } else {
          return qualifiedValueBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder setQualifiedValue(com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB value) {
        // Replaces the whole nested value and marks it present; null is rejected in plain mode
        // only.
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
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder setQualifiedValue(
          com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.Builder builderForValue) {
        // Builds the given builder immediately and stores the result; later changes to that
        // builder are not seen.
        if (qualifiedValueBuilder_ == null) {
          qualifiedValue_ = builderForValue.build();
        } else {
          qualifiedValueBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder mergeQualifiedValue(com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB value) {
        // Merges field by field when a non-default value is already set. Otherwise the incoming
        // value simply replaces the field: for example, merging into an unset field stores value
        // as it is, with no copy.
        if (qualifiedValueBuilder_ == null) {
          if (((bitField0_ & 0x00000040) != 0) &&
            qualifiedValue_ != null &&
            qualifiedValue_ != com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.getDefaultInstance()) {
            // Merging goes through getQualifiedValueBuilder, which moves this builder into
            // nested-builder mode for the field.
            getQualifiedValueBuilder().mergeFrom(value);
          } else {
            qualifiedValue_ = value;
          }
        } else {
          qualifiedValueBuilder_.mergeFrom(value);
        }
        // The presence bit and change notice are applied here only when the plain field holds a
        // value; when the nested builder is in use that field is null and this step is skipped.
        if (qualifiedValue_ != null) {
          bitField0_ |= 0x00000040;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public Builder clearQualifiedValue() {
        // Clears the bit and both stores; the disposed nested builder no longer reports changes to
        // this one.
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
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.Builder getQualifiedValueBuilder() {
        // Presence is set before returning the builder, so even an untouched nested builder makes
        // the field appear as an empty message.
        bitField0_ |= 0x00000040;
        onChanged();
        return getQualifiedValueFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
        // Returns a live view from the nested builder, or the plain value with the default as
        // fallback, without creating a builder.
        if (qualifiedValueBuilder_ != null) {
          return qualifiedValueBuilder_.getMessageOrBuilder();
        } else {
          return qualifiedValue_ == null ?
              com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }
      }
      /**
       * <code>optional .common.protobuf.tags.QualifiedValuePB qualifiedValue = 7;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder> 
          getQualifiedValueFieldBuilder() {
        // On first use the current value, or the default when unset, seeds the nested builder, and
        // the plain field is nulled so only one store stays live.
        if (qualifiedValueBuilder_ == null) {
          qualifiedValueBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder>(
                  getQualifiedValue(),
                  getParentForChildren(),
                  isClean());
          qualifiedValue_ = null;
        }
        return qualifiedValueBuilder_;
      }

      /**
       * String or ByteString, converted on demand like the other string fields.
       */
      private java.lang.Object displayFormat_ = "";
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return Whether the displayFormat field is set.
       */
      public boolean hasDisplayFormat() {
        // Builder bit 0x80 becomes message bit 0x8.
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return The displayFormat.
       */
      public java.lang.String getDisplayFormat() {
        // Lazy decode and cache for displayFormat.
        java.lang.Object ref = displayFormat_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          displayFormat_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string displayFormat = 8;</code>
       * @return The bytes for displayFormat.
       */
      public com.google.protobuf.ByteString
          getDisplayFormatBytes() {
        java.lang.Object ref = displayFormat_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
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
          java.lang.String value) {
        // Null is rejected; setting marks the field present even for an empty string.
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
        // Restores "" and clears presence.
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
        // Invalid UTF-8 is rejected before storing.
        checkByteStringIsUtf8(value);
        displayFormat_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      private java.lang.Object tooltip_ = "";
      /**
       * <code>optional string tooltip = 9;</code>
       * @return Whether the tooltip field is set.
       */
      public boolean hasTooltip() {
        // Builder bit 0x100 becomes message bit 0x10.
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @return The tooltip.
       */
      public java.lang.String getTooltip() {
        // Lazy decode and cache for tooltip.
        java.lang.Object ref = tooltip_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          tooltip_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string tooltip = 9;</code>
       * @return The bytes for tooltip.
       */
      public com.google.protobuf.ByteString
          getTooltipBytes() {
        java.lang.Object ref = tooltip_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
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
          java.lang.String value) {
        // Null is rejected; empty strings still count as set.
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
        // Restores "" and clears the tooltip presence bit.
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
        // UTF-8 validation before the raw bytes are kept.
        checkByteStringIsUtf8(value);
        tooltip_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      /**
       * Plain holder for the path; it is nulled once getFullPathFieldBuilder hands the value to a
       * nested builder.
       */
      private com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB fullPath_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder> fullPathBuilder_;
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       * @return Whether the fullPath field is set.
       */
      public boolean hasFullPath() {
        // Builder bit 0x200 becomes message bit 0x20.
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       * @return The fullPath.
       */
      public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB getFullPath() {
        // Reads the nested builder's message when present, falling back to the plain field or the
        // default path.
        if (fullPathBuilder_ == null) {
          return fullPath_ == null ? com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.getDefaultInstance() : fullPath_;
        } else {
          return fullPathBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public Builder setFullPath(com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB value) {
        // Replaces the whole path and marks it present.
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
          com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder builderForValue) {
        // Snapshot of builderForValue taken at call time.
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
      public Builder mergeFullPath(com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB value) {
        // Nested merge when a non-default path is already stored, otherwise plain replacement, the
        // same rules as mergeQualifiedValue.
        if (fullPathBuilder_ == null) {
          if (((bitField0_ & 0x00000200) != 0) &&
            fullPath_ != null &&
            fullPath_ != com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.getDefaultInstance()) {
            getFullPathBuilder().mergeFrom(value);
          } else {
            fullPath_ = value;
          }
        } else {
          fullPathBuilder_.mergeFrom(value);
        }
        // Applied only when the plain field holds a value; in nested-builder mode the field is
        // null and this step is skipped.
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
        // Clears presence and both stores, disposing any nested builder.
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
      public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder getFullPathBuilder() {
        // Marks the path present before any edit is made through the returned builder.
        bitField0_ |= 0x00000200;
        onChanged();
        return getFullPathFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder getFullPathOrBuilder() {
        // Live view without forcing nested-builder mode.
        if (fullPathBuilder_ != null) {
          return fullPathBuilder_.getMessageOrBuilder();
        } else {
          return fullPath_ == null ?
              com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.getDefaultInstance() : fullPath_;
        }
      }
      /**
       * <code>optional .common.protobuf.TagPathPB fullPath = 10;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder> 
          getFullPathFieldBuilder() {
        // Seeds the nested builder with the current path, or the default when unset, and drops the
        // plain reference.
        if (fullPathBuilder_ == null) {
          fullPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder>(
                  getFullPath(),
                  getParentForChildren(),
                  isClean());
          fullPath_ = null;
        }
        return fullPathBuilder_;
      }

      /**
       * Plain holder for the property set; it is nulled once a nested builder takes over.
       */
      private com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB extendedInfo_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder> extendedInfoBuilder_;
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       * @return Whether the extendedInfo field is set.
       */
      public boolean hasExtendedInfo() {
        // Builder bit 0x400 becomes message bit 0x40.
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       * @return The extendedInfo.
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getExtendedInfo() {
        // Nested builder first, then the plain field, then the default property set.
        if (extendedInfoBuilder_ == null) {
          return extendedInfo_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : extendedInfo_;
        } else {
          return extendedInfoBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public Builder setExtendedInfo(com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB value) {
        // Replaces the whole property set and marks it present.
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
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public Builder setExtendedInfo(
          com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder builderForValue) {
        // Builds builderForValue immediately and stores the result.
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
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public Builder mergeExtendedInfo(com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB value) {
        // Merges into a stored non-default value through the nested builder; otherwise replaces it
        // outright.
        if (extendedInfoBuilder_ == null) {
          if (((bitField0_ & 0x00000400) != 0) &&
            extendedInfo_ != null &&
            extendedInfo_ != com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance()) {
            getExtendedInfoBuilder().mergeFrom(value);
          } else {
            extendedInfo_ = value;
          }
        } else {
          extendedInfoBuilder_.mergeFrom(value);
        }
        // Applied only in plain mode, where extendedInfo_ is non-null after the assignment above.
        if (extendedInfo_ != null) {
          bitField0_ |= 0x00000400;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public Builder clearExtendedInfo() {
        // Drops presence and both stores for extendedInfo.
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
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder getExtendedInfoBuilder() {
        // Presence is set as soon as the builder is requested, so the field is written even if the
        // caller never edits it.
        bitField0_ |= 0x00000400;
        onChanged();
        return getExtendedInfoFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getExtendedInfoOrBuilder() {
        // Returns whichever store is active without creating a nested builder.
        if (extendedInfoBuilder_ != null) {
          return extendedInfoBuilder_.getMessageOrBuilder();
        } else {
          return extendedInfo_ == null ?
              com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : extendedInfo_;
        }
      }
      /**
       * <code>optional .common.protobuf.tags.PropertySetPB extendedInfo = 11;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder> 
          getExtendedInfoFieldBuilder() {
        // Moves the current value into a new nested builder on first call and nulls the plain
        // field.
        if (extendedInfoBuilder_ == null) {
          extendedInfoBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder>(
                  getExtendedInfo(),
                  getParentForChildren(),
                  isClean());
          extendedInfo_ = null;
        }
        return extendedInfoBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:common.protobuf.tags.NodeDescriptionPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.tags.NodeDescriptionPB)
    private static final com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB DEFAULT_INSTANCE;
    static {
      // Built once at class initialization with all fields at their defaults; newBuilder,
      // toBuilder and the null-safe getters rely on this single shared instance.
      DEFAULT_INSTANCE = new com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB();
    }

    /**
     * Shared immutable instance; the typed mergeFrom compares against it by identity to skip no-op
     * merges.
     */
    public static com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses by filling a fresh Builder through mergeFrom. On failure the exception carries
     * whatever was read so far as a partial message, and every failure is reported as
     * InvalidProtocolBufferException.
     */
    private static final com.google.protobuf.Parser<NodeDescriptionPB>
        PARSER = new com.google.protobuf.AbstractParser<NodeDescriptionPB>() {
      @java.lang.Override
      public NodeDescriptionPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // The partial message lets a caller inspect the fields that were read before the error.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // A missing-field error from a nested parse is converted into the protocol-error type
          // the parser contract uses.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Other I/O errors are wrapped the same way, so callers handle a single exception type.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the initialization check; the public parse methods of the base parser
        // run that check themselves.
        return builder.buildPartial();
      }
    };

    /**
     * Exposes the shared parser so enclosing messages can parse this type as a nested field, as
     * the attribute case in mergeFrom does for NodeAttributePB.
     */
    public static com.google.protobuf.Parser<NodeDescriptionPB> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<NodeDescriptionPB> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Message descriptor, assigned once in the static block below.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor;
  /**
   * Reflection accessor table built from the descriptor and the field name list; its accessors are
   * bound lazily on first use.
   */
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_tags_NodeDescriptionPB_fieldAccessorTable;

  /**
   * File-level descriptor; it is non-null once the static block has finished.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema for this message. The field names and numbers it declares must agree with
    // the tag cases in mergeFrom and the accessor names below, so it is not meant to be edited by
    // hand.
    java.lang.String[] descriptorData = {
      "\n+common/protobuf/tags/node_description." +
      "proto\022\024common.protobuf.tags\032\037common/prot" +
      "obuf/tag_enums.proto\032)common/protobuf/ta" +
      "gs/node_attribute.proto\032\'common/protobuf" +
      "/tags/property_set.proto\032*common/protobu" +
      "f/tags/qualified_value.proto\032\036common/pro" +
      "tobuf/tag_path.proto\"\255\004\n\021NodeDescriptio" +
      "nPB\022\014\n\004name\030\001 \001(\t\0227\n\rtagObjectType\030\002 \001(" +
      "\0162 .common.protobuf.TagObjectTypePB\022\026\n\t" +
      "subTypeId\030\003 \001(\tH\000\210\001\001\0229\n\nattributes\030\004 \003(\013" +
      "2%.common.protobuf.tags.NodeAttributePB\022" +
      "\023\n\013hasChildren\030\005 \001(\010\022\025\n\010dataType\030\006 \001(\005H\001" +
      "\210\001\001\022C\n\016qualifiedValue\030\007 \001(\0132&.common.pro" +
      "tobuf.tags.QualifiedValuePBH\002\210\001\001\022\032\n\rdisp" +
      "layFormat\030\010 \001(\tH\003\210\001\001\022\024\n\007tooltip\030\t \001(\tH\004" +
      "\210\001\001\0221\n\010fullPath\030\n \001(\0132\032.common.protobuf." +
      "TagPathPBH\005\210\001\001\022>\n\014extendedInfo\030\013 \001(\0132#.c" +
      "ommon.protobuf.tags.PropertySetPBH\006\210\001\001B\014" +
      "\n\n_subTypeIdB\013\n\t_dataTypeB\021\n\017_qualifiedVa" +
      "lueB\020\n\016_displayFormatB\n\n\010_tooltipB\013\n\t_ful" +
      "lPathB\017\n\r_extendedInfoBW\n<com.inductivea" +
      "utomation.ignition.common.protocolbuffers" +
      ".tagsB\027TagNodeDescriptionProtob\006proto3"
    };
    // Builds the descriptor from the serialized data and links it to the descriptors of the five
    // schema holders whose types the fields use, so their classes initialize first.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.getDescriptor(),
          com.garvozo.ignition.common.protocolbuffers.TagPathProto.getDescriptor(),
        });
    // Index 0 selects the first message type in this schema, the one NodeDescriptionPB represents.
    internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names must appear in field-number order and match the accessor method names, such as
    // getName and setName, or reflective access fails.
    internal_static_common_protobuf_tags_NodeDescriptionPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_tags_NodeDescriptionPB_descriptor,
        new java.lang.String[] { "Name", "TagObjectType", "SubTypeId", "Attributes", "HasChildren", "DataType", "QualifiedValue", "DisplayFormat", "Tooltip", "FullPath", "ExtendedInfo", });
    // The returned descriptors are discarded; these calls only ensure each dependency holder class
    // is loaded and initialized.
    com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.getDescriptor();
    com.garvozo.ignition.common.protocolbuffers.TagPathProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
