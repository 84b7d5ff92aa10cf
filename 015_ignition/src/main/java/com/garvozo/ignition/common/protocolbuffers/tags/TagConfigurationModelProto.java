/*
 * Defines a protocol buffer message for a tree of tag configuration nodes. Each node holds three
 * boolean flags, an enum object type, an optional local TagConfigurationPB, an optional inherited
 * PropertySetPB, a nullChildren flag and a repeated list of child nodes of its own type. Immutable
 * BasicTagConfigurationModelPB instances come from its Builder, which fills fields from setters or
 * wire data, records which fields were touched in a private bit field, and copies them into a new
 * message in buildPartial. The outer class's static block builds the file descriptor and accessor
 * table that both classes read for reflection. Serialization, size, equality and hashing skip
 * default scalars and unset sub-messages, and the message caches its size and hash.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

/**
 * Holder for the static file descriptor and for the message descriptor and accessor table, which
 * BasicTagConfigurationModelPB and its Builder look up through the internal_static fields below.
 */
public final class TagConfigurationModelProto {
   /**
    * The private constructor keeps the holder from being instantiated; every member is static.
    */
   private TagConfigurationModelProto() {}
   /**
    * The body is empty because this schema declares no extensions, so calling it leaves the
    * registry unchanged.
    */
   public static void registerAllExtensions(
         com.google.protobuf.ExtensionRegistryLite registry) {
   }

   /**
    * Upcasts the full registry to the lite type and forwards to the overload above, so both
    * overloads do the same nothing.
    */
   public static void registerAllExtensions(
         com.google.protobuf.ExtensionRegistry registry) {
      registerAllExtensions(
            (com.google.protobuf.ExtensionRegistryLite) registry);
   }
   /**
    * Read-only view shared by the immutable message and its Builder, so code can read fields from
    * either one without building first. The has-methods exist only for the two sub-message fields.
    * The scalar and list getters cannot tell an unset field from one set to its default.
    */
   public interface BasicTagConfigurationModelPBOrBuilder extends
         com.google.protobuf.MessageOrBuilder {

      /**
       * <code>bool editable = 1;</code>
       * @return The editable.
       */
      boolean getEditable();

      /**
       * <code>bool inherited = 2;</code>
       * @return The inherited.
       */
      boolean getInherited();

      /**
       * <code>bool udtMember = 3;</code>
       * @return The udtMember.
       */
      boolean getUdtMember();

      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
       * @return The enum numeric value on the wire for tagObjectType.
       */
      int getTagObjectTypeValue();
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
       * @return The tagObjectType.
       */
      com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType();

      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       * @return Whether the localProperties field is set.
       */
      boolean hasLocalProperties();
      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       * @return The localProperties.
       */
      com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB getLocalProperties();
      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       */
      com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder getLocalPropertiesOrBuilder();

      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       * @return Whether the inheritedProperties field is set.
       */
      boolean hasInheritedProperties();
      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       * @return The inheritedProperties.
       */
      com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getInheritedProperties();
      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       */
      com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getInheritedPropertiesOrBuilder();

      /**
       * <code>bool nullChildren = 7;</code>
       * @return The nullChildren.
       */
      boolean getNullChildren();

      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      java.util.List<BasicTagConfigurationModelPB> 
          getChildrenList();
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      BasicTagConfigurationModelPB getChildren(int index);
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      int getChildrenCount();
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      java.util.List<? extends BasicTagConfigurationModelPBOrBuilder> 
          getChildrenOrBuilderList();
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      BasicTagConfigurationModelPBOrBuilder getChildrenOrBuilder(
          int index);
   }
   /**
    * Protobuf type {@code common.protobuf.tags.BasicTagConfigurationModelPB}
    */
   public static final class BasicTagConfigurationModelPB extends
         com.google.protobuf.GeneratedMessageV3 implements
         BasicTagConfigurationModelPBOrBuilder {
   private static final long serialVersionUID = 0L;
      // Use BasicTagConfigurationModelPB.newBuilder() to construct.
      private BasicTagConfigurationModelPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
         // buildPartial calls this constructor with the finished builder. The superclass
         // constructor receives the builder, and buildPartialRepeatedFields and buildPartial0 then
         // copy the field values into the new instance.
         super(builder);
      }
      /**
       * Used for DEFAULT_INSTANCE and newInstance. The enum gets its zero number and children_
       * gets the shared empty list, so getChildrenList, getChildrenCount and writeTo never see a
       * null list.
       */
      private BasicTagConfigurationModelPB() {
         tagObjectType_ = 0;
         children_ = java.util.Collections.emptyList();
      }

      /**
       * The protobuf runtime calls this hook when it needs a fresh empty instance. The parameter
       * is ignored.
       */
      @SuppressWarnings({"unused"})
      protected Object newInstance(
            UnusedPrivateParameter unused) {
         return new BasicTagConfigurationModelPB();
      }

      /**
       * Returns the message descriptor that the outer class's static block assigns. Reading that
       * static field initializes the outer class first, so the value is ready on first use.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
         return com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor;
      }

      /**
       * Supports reflection. On first call it binds the shared accessor table to this class and
       * its Builder, so descriptor-based getField and setField can find the typed methods by the
       * names listed in the static block.
       */
      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
         return com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_fieldAccessorTable
               .ensureFieldAccessorsInitialized(
                     BasicTagConfigurationModelPB.class, BasicTagConfigurationModelPB.Builder.class);
      }

      /**
       * Presence bits for the message's two sub-message fields only. 0x1 means localProperties is
       * set and 0x2 means inheritedProperties is set. The Builder uses a different layout, and
       * buildPartial0 remaps it into this one.
       */
      private int bitField0_;
      public static final int EDITABLE_FIELD_NUMBER = 1;
      /**
       * This scalar has no presence bit. It reads false both when it was never set and when it was
       * set to false, and writeTo omits it in both cases.
       */
      private boolean editable_ = false;
      /**
       * <code>bool editable = 1;</code>
       * @return The editable.
       */
      @Override
      public boolean getEditable() {
         return editable_;
      }

      public static final int INHERITED_FIELD_NUMBER = 2;
      private boolean inherited_ = false;
      /**
       * <code>bool inherited = 2;</code>
       * @return The inherited.
       */
      @Override
      public boolean getInherited() {
         return inherited_;
      }

      public static final int UDTMEMBER_FIELD_NUMBER = 3;
      private boolean udtMember_ = false;
      /**
       * <code>bool udtMember = 3;</code>
       * @return The udtMember.
       */
      @Override
      public boolean getUdtMember() {
         return udtMember_;
      }

      public static final int TAGOBJECTTYPE_FIELD_NUMBER = 4;
      /**
       * Stores the raw wire number rather than the enum constant. A number that TagObjectTypePB
       * lacks therefore survives a parse and is written back out unchanged.
       */
      private int tagObjectType_ = 0;
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
       * @return The enum numeric value on the wire for tagObjectType.
       */
      @Override public int getTagObjectTypeValue() {
         return tagObjectType_;
      }
      /**
       * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
       * @return The tagObjectType.
       */
      @Override public com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType() {
         // forNumber returns null for a number with no constant. That case is reported as
         // UNRECOGNIZED, while getTagObjectTypeValue still returns the raw number.
         com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB result = com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.forNumber(tagObjectType_);
         return result == null ? com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.UNRECOGNIZED : result;
      }

      public static final int LOCALPROPERTIES_FIELD_NUMBER = 5;
      /**
       * Null until set. Presence is read from bit 0x1 of bitField0_, not from whether this
       * reference is null.
       */
      private com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB localProperties_;
      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       * @return Whether the localProperties field is set.
       */
      @Override
      public boolean hasLocalProperties() {
         // This is the only way to tell an unset field from one set to an empty
         // TagConfigurationPB, because getLocalProperties returns an empty message in both cases.
         return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       * @return The localProperties.
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB getLocalProperties() {
         // Never returns null. An unset field yields TagConfigurationPB's shared default instance,
         // so callers can chain reads without null checks but must use hasLocalProperties to test
         // presence.
         return localProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.getDefaultInstance() : localProperties_;
      }
      /**
       * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder getLocalPropertiesOrBuilder() {
         // On an immutable message the stored message itself serves as the OrBuilder view, so this
         // returns the same object as getLocalProperties.
         return localProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.getDefaultInstance() : localProperties_;
      }

      public static final int INHERITEDPROPERTIES_FIELD_NUMBER = 6;
      /**
       * Null until set. Presence is tracked by bit 0x2 of bitField0_.
       */
      private com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB inheritedProperties_;
      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       * @return Whether the inheritedProperties field is set.
       */
      @Override
      public boolean hasInheritedProperties() {
         // Bit 0x2 is set only when buildPartial0 copies a builder whose bit 0x20 was set.
         return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       * @return The inheritedProperties.
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getInheritedProperties() {
         // Falls back to PropertySetPB's default instance when unset, exactly as
         // getLocalProperties does for its field.
         return inheritedProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : inheritedProperties_;
      }
      /**
       * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
       */
      @Override
      public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getInheritedPropertiesOrBuilder() {
         return inheritedProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : inheritedProperties_;
      }

      public static final int NULLCHILDREN_FIELD_NUMBER = 7;
      /**
       * Stored independently of children_. Nothing in this class ties the flag to the list's
       * contents, so a message can carry nullChildren true while children is non-empty, or false
       * while it is empty.
       */
      private boolean nullChildren_ = false;
      /**
       * <code>bool nullChildren = 7;</code>
       * @return The nullChildren.
       */
      @Override
      public boolean getNullChildren() {
         return nullChildren_;
      }

      public static final int CHILDREN_FIELD_NUMBER = 8;
      /**
       * The Builder fills this with an unmodifiable list, another message's list or the shared
       * empty list. That lets getChildrenList and getChildrenOrBuilderList return it directly
       * without copying.
       */
      @SuppressWarnings("serial")
      private java.util.List<BasicTagConfigurationModelPB> children_;
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      @Override
      public java.util.List<BasicTagConfigurationModelPB> getChildrenList() {
         return children_;
      }
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      @Override
      public java.util.List<? extends BasicTagConfigurationModelPBOrBuilder> 
            getChildrenOrBuilderList() {
         return children_;
      }
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      @Override
      public int getChildrenCount() {
         // Each element is a complete child node that may hold its own children, so the count
         // covers direct children only, not the whole subtree.
         return children_.size();
      }
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      @Override
      public BasicTagConfigurationModelPB getChildren(int index) {
         // Throws IndexOutOfBoundsException unless 0 <= index < getChildrenCount().
         return children_.get(index);
      }
      /**
       * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
       */
      @Override
      public BasicTagConfigurationModelPBOrBuilder getChildrenOrBuilder(
            int index) {
         return children_.get(index);
      }

      /**
       * Caches the initialization check: -1 means unknown, 0 means false and 1 means true.
       */
      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
         // The cached value is read into a local once, so the checks below see a single consistent
         // value.
         byte isInitialized = memoizedIsInitialized;
         if (isInitialized == 1) return true;
         if (isInitialized == 0) return false;

         // No field here needs validation, so the first call stores 1 and every call returns true.
         memoizedIsInitialized = 1;
         return true;
      }

      @Override
      public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
         // Writes fields in ascending field-number order and skips false booleans and the zero
         // enum, so a default message encodes to its unknown fields alone. getSerializedSize must
         // skip exactly the same fields, or the length prefixes computed from it will not match
         // the bytes written.
         if (editable_ != false) {
            output.writeBool(1, editable_);
         }
         if (inherited_ != false) {
            output.writeBool(2, inherited_);
         }
         if (udtMember_ != false) {
            output.writeBool(3, udtMember_);
         }
         // The enum is left out only when it equals TagObjectType_Unknown's number. Any other
         // number, recognized or not, is written as a varint.
         if (tagObjectType_ != com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
            output.writeEnum(4, tagObjectType_);
         }
         // The presence bit decides this, not the content. An explicitly set but empty
         // localProperties is still written as field 5 with a zero length.
         if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(5, getLocalProperties());
         }
         if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(6, getInheritedProperties());
         }
         if (nullChildren_ != false) {
            output.writeBool(7, nullChildren_);
         }
         // Each child is written as its own length-delimited field 8 entry, in list order. Writing
         // a child runs that child's writeTo, so a deep tree recurses once per level.
         for (int i = 0; i < children_.size(); i++) {
            output.writeMessage(8, children_.get(i));
         }
         // Unknown fields go last, so data this schema doesn't recognize survives a parse and
         // re-serialize round trip.
         getUnknownFields().writeTo(output);
      }

      @Override
      public int getSerializedSize() {
         // -1 means not yet computed. The cache stays valid because the message's fields don't
         // change after build. When the message is nested, writeMessage reads this size for the
         // length prefix instead of recomputing it.
         int size = memoizedSize;
         if (size != -1) return size;

         size = 0;
         // Example: editable true adds 2 bytes, one for the tag (field 1, varint wire type, value
         // 8) and one for the value.
         if (editable_ != false) {
            size += com.google.protobuf.CodedOutputStream
                  .computeBoolSize(1, editable_);
         }
         if (inherited_ != false) {
            size += com.google.protobuf.CodedOutputStream
                  .computeBoolSize(2, inherited_);
         }
         if (udtMember_ != false) {
            size += com.google.protobuf.CodedOutputStream
                  .computeBoolSize(3, udtMember_);
         }
         // This must use the same Unknown comparison as writeTo, so that a skipped enum adds no
         // bytes here either.
         if (tagObjectType_ != com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.TagObjectType_Unknown.getNumber()) {
            size += com.google.protobuf.CodedOutputStream
                  .computeEnumSize(4, tagObjectType_);
         }
         // computeMessageSize counts the tag, the length varint and the nested size. For example,
         // a set but empty localProperties costs 2 bytes: tag 42 and a zero length.
         if (((bitField0_ & 0x00000001) != 0)) {
            size += com.google.protobuf.CodedOutputStream
                  .computeMessageSize(5, getLocalProperties());
         }
         if (((bitField0_ & 0x00000002) != 0)) {
            size += com.google.protobuf.CodedOutputStream
                  .computeMessageSize(6, getInheritedProperties());
         }
         if (nullChildren_ != false) {
            size += com.google.protobuf.CodedOutputStream
                  .computeBoolSize(7, nullChildren_);
         }
         // Each child costs one tag byte plus a length varint plus its own getSerializedSize,
         // which that child caches in turn.
         for (int i = 0; i < children_.size(); i++) {
            size += com.google.protobuf.CodedOutputStream
                  .computeMessageSize(8, children_.get(i));
         }
         // The total is stored before returning, so later calls, including the nested sizing done
         // by a parent's writeTo, return immediately.
         size += getUnknownFields().getSerializedSize();
         memoizedSize = size;
         return size;
      }

      @Override
      public boolean equals(final Object obj) {
         // Identity short-cuts the comparison. After that, fields are compared in schema order and
         // the method stops at the first difference.
         if (obj == this) {
            return true;
         }
         // Any other Message type falls back to the superclass comparison.
         if (!(obj instanceof BasicTagConfigurationModelPB)) {
            return super.equals(obj);
         }
         BasicTagConfigurationModelPB other = (BasicTagConfigurationModelPB) obj;

         if (getEditable()
               != other.getEditable()) return false;
         if (getInherited()
               != other.getInherited()) return false;
         if (getUdtMember()
               != other.getUdtMember()) return false;
         // Compares the raw numbers. Two different numbers that TagObjectTypePB lacks are unequal
         // even though both read back as UNRECOGNIZED.
         if (tagObjectType_ != other.tagObjectType_) return false;
         // Presence is compared before content. A set but empty sub-message is therefore unequal
         // to an unset one, even though both getters return the same default instance.
         if (hasLocalProperties() != other.hasLocalProperties()) return false;
         if (hasLocalProperties()) {
            if (!getLocalProperties()
                  .equals(other.getLocalProperties())) return false;
         }
         if (hasInheritedProperties() != other.hasInheritedProperties()) return false;
         if (hasInheritedProperties()) {
            if (!getInheritedProperties()
                  .equals(other.getInheritedProperties())) return false;
         }
         if (getNullChildren()
               != other.getNullChildren()) return false;
         // List equality is element by element in order, and each child comparison recurses into
         // that child's equals.
         if (!getChildrenList()
               .equals(other.getChildrenList())) return false;
         // Unknown fields take part as well, so messages that differ only in unrecognized data are
         // unequal.
         if (!getUnknownFields().equals(other.getUnknownFields())) return false;
         return true;
      }

      @Override
      public int hashCode() {
         // Zero doubles as "not computed". A hash that happens to come out as 0 is recomputed on
         // every call but is still correct.
         if (memoizedHashCode != 0) {
            return memoizedHashCode;
         }
         // Mixes in the descriptor and then, for each field, its number and its value, multiplying
         // the running hash by a fixed constant at each step. Booleans and the enum always
         // contribute. Sub-messages contribute only when present and children only when non-empty,
         // which keeps equal messages hashing equal.
         int hash = 41;
         hash = (19 * hash) + getDescriptor().hashCode();
         hash = (37 * hash) + EDITABLE_FIELD_NUMBER;
         hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
               getEditable());
         hash = (37 * hash) + INHERITED_FIELD_NUMBER;
         hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
               getInherited());
         hash = (37 * hash) + UDTMEMBER_FIELD_NUMBER;
         hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
               getUdtMember());
         hash = (37 * hash) + TAGOBJECTTYPE_FIELD_NUMBER;
         // The raw enum number is added directly, matching equals, which also compares raw
         // numbers.
         hash = (53 * hash) + tagObjectType_;
         if (hasLocalProperties()) {
            hash = (37 * hash) + LOCALPROPERTIES_FIELD_NUMBER;
            hash = (53 * hash) + getLocalProperties().hashCode();
         }
         if (hasInheritedProperties()) {
            hash = (37 * hash) + INHERITEDPROPERTIES_FIELD_NUMBER;
            hash = (53 * hash) + getInheritedProperties().hashCode();
         }
         hash = (37 * hash) + NULLCHILDREN_FIELD_NUMBER;
         hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
               getNullChildren());
         // An empty list contributes nothing, so a message with no children hashes the same
         // whether or not a list was ever assigned.
         if (getChildrenCount() > 0) {
            hash = (37 * hash) + CHILDREN_FIELD_NUMBER;
            hash = (53 * hash) + getChildrenList().hashCode();
         }
         // Unknown fields are folded in last, which matches their part in equals.
         hash = (29 * hash) + getUnknownFields().hashCode();
         memoizedHashCode = hash;
         return hash;
      }

      /**
       * Every byte-source overload delegates to PARSER. Malformed input throws
       * InvalidProtocolBufferException carrying whatever was parsed before the error.
       */
      public static BasicTagConfigurationModelPB parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data, extensionRegistry);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data, extensionRegistry);
      }
      public static BasicTagConfigurationModelPB parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
         return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Stream and CodedInputStream variants go through parseWithIOException, so a plain read
       * failure reaches the caller as an IOException rather than as a protocol error.
       */
      public static BasicTagConfigurationModelPB parseFrom(java.io.InputStream input)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseWithIOException(PARSER, input);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseWithIOException(PARSER, input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix first and then exactly that many bytes, so several messages
       * can sit back to back on one stream. At a clean end of stream it returns null instead of
       * throwing.
       */
      public static BasicTagConfigurationModelPB parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseDelimitedWithIOException(PARSER, input);
      }
      public static BasicTagConfigurationModelPB parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseWithIOException(PARSER, input);
      }
      public static BasicTagConfigurationModelPB parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
         return com.google.protobuf.GeneratedMessageV3
               .parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * DEFAULT_INSTANCE.toBuilder() takes the identity branch, so this returns an empty Builder
       * without running a merge.
       */
      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }
      /**
       * Copies the prototype through mergeFrom. Its false booleans and zero enum are skipped, but
       * the resulting content is the same because those are the defaults anyway.
       */
      public static Builder newBuilder(BasicTagConfigurationModelPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      @Override
      public Builder toBuilder() {
         // The default instance gets a fresh empty builder. Any other message is copied in through
         // mergeFrom(this), which reuses its immutable children list instead of copying it.
         return this == DEFAULT_INSTANCE
               ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
            BuilderParent parent) {
         // Creates a builder attached to a parent builder, so edits made here reach the parent
         // through onChanged.
         Builder builder = new Builder(parent);
         return builder;
      }
      /**
       * Protobuf type {@code common.protobuf.tags.BasicTagConfigurationModelPB}
       */
      public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            BasicTagConfigurationModelPBOrBuilder {
         /**
          * Same descriptor as the message's getDescriptor, exposed on the Builder for reflection
          * callers.
          */
         public static final com.google.protobuf.Descriptors.Descriptor
         getDescriptor() {
            return com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor;
         }

         @Override
         protected FieldAccessorTable
         internalGetFieldAccessorTable() {
            return com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_fieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                        BasicTagConfigurationModelPB.class, Builder.class);
         }

         // Construct using com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.BasicTagConfigurationModelPB.newBuilder()
         private Builder() {
            // A standalone builder has no parent. maybeForceBuilderInitialization decides whether
            // the nested field builders are created now or on first use.
            maybeForceBuilderInitialization();
         }

         private Builder(
               BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
         }
         /**
          * Only when the runtime's alwaysUseFieldBuilders flag is on are all three field builders
          * created up front. Otherwise they are created on first nested access, and plain set and
          * build calls avoid those allocations.
          */
         private void maybeForceBuilderInitialization() {
            if (BasicTagConfigurationModelPB.alwaysUseFieldBuilders) {
               getLocalPropertiesFieldBuilder();
               getInheritedPropertiesFieldBuilder();
               getChildrenFieldBuilder();
            }
         }
         @Override
         public Builder clear() {
            // Resets every field and presence bit. Disposed nested builders stop forwarding
            // changes to this builder, so a caller still holding one can no longer affect it.
            super.clear();
            bitField0_ = 0;
            editable_ = false;
            inherited_ = false;
            udtMember_ = false;
            tagObjectType_ = 0;
            localProperties_ = null;
            if (localPropertiesBuilder_ != null) {
               localPropertiesBuilder_.dispose();
               localPropertiesBuilder_ = null;
            }
            inheritedProperties_ = null;
            if (inheritedPropertiesBuilder_ != null) {
               inheritedPropertiesBuilder_.dispose();
               inheritedPropertiesBuilder_ = null;
            }
            nullChildren_ = false;
            // A live childrenBuilder_ is cleared but kept, and children_ stays null, because the
            // list then lives inside the field builder.
            if (childrenBuilder_ == null) {
               children_ = java.util.Collections.emptyList();
            } else {
               children_ = null;
               childrenBuilder_.clear();
            }
            // Dropping bit 0x80 marks the list as not owned, so the next in-place change copies it
            // first.
            bitField0_ = (bitField0_ & ~0x00000080);
            return this;
         }

         @Override
         public com.google.protobuf.Descriptors.Descriptor
         getDescriptorForType() {
            return com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor;
         }

         @Override
         public BasicTagConfigurationModelPB getDefaultInstanceForType() {
            return BasicTagConfigurationModelPB.getDefaultInstance();
         }

         @Override
         public BasicTagConfigurationModelPB build() {
            // Throws when isInitialized is false. That check always passes for this message, so
            // build and buildPartial give the same result here.
            BasicTagConfigurationModelPB result = buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            }
            return result;
         }

         @Override
         public BasicTagConfigurationModelPB buildPartial() {
            // The message is constructed first, then the children and the flagged fields are
            // copied in. onBuilt afterwards marks the builder clean, so a later edit knows to
            // notify its parent again.
            BasicTagConfigurationModelPB result = new BasicTagConfigurationModelPB(this);
            buildPartialRepeatedFields(result);
            // When no bit is set, nothing was touched and the result keeps its initial defaults,
            // so the per-field copy is skipped entirely.
            if (bitField0_ != 0) { buildPartial0(result); }
            onBuilt();
            return result;
         }

         /**
          * Hands the children list to the new message. A private mutable list (bit 0x80) is
          * wrapped as unmodifiable and the bit cleared, so the builder's next change copies it
          * instead of altering the built message. A list that is not owned is already shared and
          * immutable and is passed on as is.
          */
         private void buildPartialRepeatedFields(BasicTagConfigurationModelPB result) {
            if (childrenBuilder_ == null) {
               if (((bitField0_ & 0x00000080) != 0)) {
                  children_ = java.util.Collections.unmodifiableList(children_);
                  bitField0_ = (bitField0_ & ~0x00000080);
               }
               result.children_ = children_;
            } else {
               // In field-builder mode the children come from building every nested child builder.
               result.children_ = childrenBuilder_.build();
            }
         }

         /**
          * Copies only fields whose builder bits are set and remaps presence: builder bit 0x10
          * becomes message bit 0x1 and builder bit 0x20 becomes message bit 0x2. Example: builder
          * bits 0x31 copy editable and give the message bitField0_ 0x3.
          */
         private void buildPartial0(BasicTagConfigurationModelPB result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
               result.editable_ = editable_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
               result.inherited_ = inherited_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
               result.udtMember_ = udtMember_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
               result.tagObjectType_ = tagObjectType_;
            }
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000010) != 0)) {
               // A live field builder is the source of the value, because localProperties_ is null
               // once that builder exists.
               result.localProperties_ = localPropertiesBuilder_ == null
                     ? localProperties_
                     : localPropertiesBuilder_.build();
               to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
               result.inheritedProperties_ = inheritedPropertiesBuilder_ == null
                     ? inheritedProperties_
                     : inheritedPropertiesBuilder_.build();
               to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
               result.nullChildren_ = nullChildren_;
            }
            // The bits are ORed into the result rather than assigned. The result's bits start at
            // zero, so this simply installs the two remapped bits.
            result.bitField0_ |= to_bitField0_;
         }

         @Override
         public Builder clone() {
            // This and the reflective overrides below do no work of their own. They only narrow
            // the return type to Builder so calls can be chained, and the superclass does the
            // rest.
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
         @Override
         public Builder mergeFrom(com.google.protobuf.Message other) {
            // Takes the typed merge when other is this message type. Any other Message goes
            // through the superclass's descriptor-based merge.
            if (other instanceof BasicTagConfigurationModelPB) {
               return mergeFrom((BasicTagConfigurationModelPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         /**
          * Applies proto3 merge rules. A scalar is overwritten only when other holds a non-default
          * value, a sub-message merges recursively when it is set in other, and children are
          * appended. Example: merging other with editable false into a builder holding true leaves
          * true.
          */
         public Builder mergeFrom(BasicTagConfigurationModelPB other) {
            // Merging the default instance changes nothing, so the method returns early without
            // even calling onChanged.
            if (other == BasicTagConfigurationModelPB.getDefaultInstance()) return this;
            if (other.getEditable() != false) {
               setEditable(other.getEditable());
            }
            if (other.getInherited() != false) {
               setInherited(other.getInherited());
            }
            if (other.getUdtMember() != false) {
               setUdtMember(other.getUdtMember());
            }
            // A raw number of 0 counts as unset and is not copied. Any other number is copied as
            // is, even one TagObjectTypePB lacks.
            if (other.tagObjectType_ != 0) {
               setTagObjectTypeValue(other.getTagObjectTypeValue());
            }
            if (other.hasLocalProperties()) {
               mergeLocalProperties(other.getLocalProperties());
            }
            if (other.hasInheritedProperties()) {
               mergeInheritedProperties(other.getInheritedProperties());
            }
            if (other.getNullChildren() != false) {
               setNullChildren(other.getNullChildren());
            }
            // Without a field builder, an empty local list adopts other's immutable list without
            // copying and drops the ownership bit, so the first later add copies it. A non-empty
            // local list is made private and extended.
            if (childrenBuilder_ == null) {
               if (!other.children_.isEmpty()) {
                  if (children_.isEmpty()) {
                     children_ = other.children_;
                     bitField0_ = (bitField0_ & ~0x00000080);
                  } else {
                     ensureChildrenIsMutable();
                     children_.addAll(other.children_);
                  }
                  onChanged();
               }
            } else {
               // An empty field builder is disposed and replaced by other's list, and a new one is
               // created only under alwaysUseFieldBuilders. A non-empty field builder appends
               // other's children instead.
               if (!other.children_.isEmpty()) {
                  if (childrenBuilder_.isEmpty()) {
                     childrenBuilder_.dispose();
                     childrenBuilder_ = null;
                     children_ = other.children_;
                     bitField0_ = (bitField0_ & ~0x00000080);
                     childrenBuilder_ =
                           com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                                 getChildrenFieldBuilder() : null;
                  } else {
                     childrenBuilder_.addAllMessages(other.children_);
                  }
               }
            }
            // Unknown fields from other are merged last. A single onChanged then notifies a parent
            // once for the whole merge.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
         }

         @Override
         public final boolean isInitialized() {
            // The Builder has no required fields to check, so it reports itself initialized in
            // every state.
            return true;
         }

         @Override
         public Builder mergeFrom(
               com.google.protobuf.CodedInputStream input,
               com.google.protobuf.ExtensionRegistryLite extensionRegistry)
               throws java.io.IOException {
            // A null registry is rejected up front. Callers without extensions pass the empty
            // registry instead of null.
            if (extensionRegistry == null) {
               throw new NullPointerException();
            }
            try {
               boolean done = false;
               // Reads one tag at a time until readTag returns 0 at the end of input, or until
               // parseUnknownField reports an end-group tag. A field that appears twice overwrites
               // a scalar, merges into the same nested builder for a message, and appends for
               // children.
               while (!done) {
                  int tag = input.readTag();
                  switch (tag) {
                     case 0:
                        done = true;
                        break;
                     // Each case label is the wire tag, which is the field number times 8 plus the
                     // wire type. So 8 is field 1 as a varint, 42 is field 5 length-delimited
                     // (5*8+2), and 66 is field 8 (8*8+2). These cases set presence bits without
                     // calling onChanged; the finally block calls it once.
                     case 8: {
                        editable_ = input.readBool();
                        bitField0_ |= 0x00000001;
                        break;
                     } // case 8
                     case 16: {
                        inherited_ = input.readBool();
                        bitField0_ |= 0x00000002;
                        break;
                     } // case 16
                     case 24: {
                        udtMember_ = input.readBool();
                        bitField0_ |= 0x00000004;
                        break;
                     } // case 24
                     case 32: {
                        // readEnum keeps any number, including one TagObjectTypePB lacks, in
                        // tagObjectType_ rather than moving it into the unknown fields.
                        tagObjectType_ = input.readEnum();
                        bitField0_ |= 0x00000008;
                        break;
                     } // case 32
                     case 42: {
                        // Parsing into the nested builder merges with any earlier occurrence of
                        // field 5. Creating that builder moves localProperties_ into it.
                        input.readMessage(
                              getLocalPropertiesFieldBuilder().getBuilder(),
                              extensionRegistry);
                        bitField0_ |= 0x00000010;
                        break;
                     } // case 42
                     case 50: {
                        input.readMessage(
                              getInheritedPropertiesFieldBuilder().getBuilder(),
                              extensionRegistry);
                        bitField0_ |= 0x00000020;
                        break;
                     } // case 50
                     case 56: {
                        nullChildren_ = input.readBool();
                        bitField0_ |= 0x00000040;
                        break;
                     } // case 56
                     case 66: {
                        // Each child is parsed into a fresh message by the static parser, so every
                        // nesting level recurses once. CodedInputStream's recursion limit bounds
                        // how deep nested children may go.
                        BasicTagConfigurationModelPB m =
                              input.readMessage(
                                    BasicTagConfigurationModelPB.parser(),
                                    extensionRegistry);
                        if (childrenBuilder_ == null) {
                           ensureChildrenIsMutable();
                           children_.add(m);
                        } else {
                           childrenBuilder_.addMessage(m);
                        }
                        break;
                     } // case 66
                     default: {
                        // Unrecognized tags are kept in the unknown field set. The call returns
                        // false only for an end-group tag, which ends this message.
                        if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                           done = true; // was an endgroup tag
                        }
                        break;
                     } // default:
                  } // switch (tag)
               } // while (!done)
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
               // An InvalidProtocolBufferException that merely wraps an I/O failure is rethrown as
               // the underlying IOException.
               throw e.unwrapIOException();
            } finally {
               // Runs even when parsing fails, so fields read before the error stay in the
               // builder, and PARSER can attach them as the unfinished message.
               onChanged();
            } // finally
            return this;
         }
         /**
          * Builder-side bits: 0x1 editable, 0x2 inherited, 0x4 udtMember, 0x8 tagObjectType, 0x10
          * localProperties, 0x20 inheritedProperties and 0x40 nullChildren mark fields that were
          * set or parsed. 0x80 means children_ is a private mutable list. Only 0x10 and 0x20
          * survive into the message, remapped by buildPartial0.
          */
         private int bitField0_;

         private boolean editable_ ;
         /**
          * <code>bool editable = 1;</code>
          * @return The editable.
          */
         @Override
         public boolean getEditable() {
            return editable_;
         }
         /**
          * <code>bool editable = 1;</code>
          * @param value The editable to set.
          * @return This builder for chaining.
          */
         public Builder setEditable(boolean value) {

            // Setting even false marks the field as touched, so buildPartial0 copies it. The
            // encoding does not change, because writeTo skips false.
            editable_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
         }
         /**
          * <code>bool editable = 1;</code>
          * @return This builder for chaining.
          */
         public Builder clearEditable() {
            // Clearing drops the bit and restores false. Since buildPartial0 then skips the field,
            // the built message keeps its own default.
            bitField0_ = (bitField0_ & ~0x00000001);
            editable_ = false;
            onChanged();
            return this;
         }

         private boolean inherited_ ;
         /**
          * <code>bool inherited = 2;</code>
          * @return The inherited.
          */
         @Override
         public boolean getInherited() {
            return inherited_;
         }
         /**
          * <code>bool inherited = 2;</code>
          * @param value The inherited to set.
          * @return This builder for chaining.
          */
         public Builder setInherited(boolean value) {

            inherited_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
         }
         /**
          * <code>bool inherited = 2;</code>
          * @return This builder for chaining.
          */
         public Builder clearInherited() {
            bitField0_ = (bitField0_ & ~0x00000002);
            inherited_ = false;
            onChanged();
            return this;
         }

         private boolean udtMember_ ;
         /**
          * <code>bool udtMember = 3;</code>
          * @return The udtMember.
          */
         @Override
         public boolean getUdtMember() {
            return udtMember_;
         }
         /**
          * <code>bool udtMember = 3;</code>
          * @param value The udtMember to set.
          * @return This builder for chaining.
          */
         public Builder setUdtMember(boolean value) {

            udtMember_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
         }
         /**
          * <code>bool udtMember = 3;</code>
          * @return This builder for chaining.
          */
         public Builder clearUdtMember() {
            bitField0_ = (bitField0_ & ~0x00000004);
            udtMember_ = false;
            onChanged();
            return this;
         }

         private int tagObjectType_ = 0;
         /**
          * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
          * @return The enum numeric value on the wire for tagObjectType.
          */
         @Override public int getTagObjectTypeValue() {
            return tagObjectType_;
         }
         /**
          * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
          * @param value The enum numeric value on the wire for tagObjectType to set.
          * @return This builder for chaining.
          */
         public Builder setTagObjectTypeValue(int value) {
            // Accepts any int without checking it. A number TagObjectTypePB lacks reads back as
            // UNRECOGNIZED from getTagObjectType but is kept and serialized as given.
            tagObjectType_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
          * @return The tagObjectType.
          */
         @Override
         public com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB getTagObjectType() {
            com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB result = com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.forNumber(tagObjectType_);
            return result == null ? com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB.UNRECOGNIZED : result;
         }
         /**
          * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
          * @param value The tagObjectType to set.
          * @return This builder for chaining.
          */
         public Builder setTagObjectType(com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB value) {
            // Null is rejected. Passing UNRECOGNIZED fails in getNumber because that constant has
            // no number; raw numbers go through setTagObjectTypeValue instead.
            if (value == null) {
               throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            tagObjectType_ = value.getNumber();
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.TagObjectTypePB tagObjectType = 4;</code>
          * @return This builder for chaining.
          */
         public Builder clearTagObjectType() {
            bitField0_ = (bitField0_ & ~0x00000008);
            tagObjectType_ = 0;
            onChanged();
            return this;
         }

         /**
          * Holds the value only until localPropertiesBuilder_ is created. From then on this stays
          * null and reads go through the field builder.
          */
         private com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB localProperties_;
         /**
          * Created lazily by getLocalPropertiesFieldBuilder. After that, set, merge and get all
          * route through it until clear disposes it.
          */
         private com.google.protobuf.SingleFieldBuilderV3<
               com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder> localPropertiesBuilder_;
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          * @return Whether the localProperties field is set.
          */
         public boolean hasLocalProperties() {
            return ((bitField0_ & 0x00000010) != 0);
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          * @return The localProperties.
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB getLocalProperties() {
            // Returns the default instance when unset, just like the message getter, so
            // hasLocalProperties is the only way to test presence.
            if (localPropertiesBuilder_ == null) {
               return localProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.getDefaultInstance() : localProperties_;
            } else {
               return localPropertiesBuilder_.getMessage();
            }
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public Builder setLocalProperties(com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB value) {
            // Replaces any current value outright, with no merge. In the direct path a null value
            // throws before any state changes.
            if (localPropertiesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }
               localProperties_ = value;
            } else {
               localPropertiesBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public Builder setLocalProperties(
               com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.Builder builderForValue) {
            // The given builder is built immediately. Later changes to it do not reach this
            // builder.
            if (localPropertiesBuilder_ == null) {
               localProperties_ = builderForValue.build();
            } else {
               localPropertiesBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public Builder mergeLocalProperties(com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB value) {
            // When a non-default value is already present, the merge goes field by field through a
            // nested builder. Otherwise value replaces the current one outright, which avoids a
            // copy when starting from empty. A live field builder always merges.
            if (localPropertiesBuilder_ == null) {
               if (((bitField0_ & 0x00000010) != 0) &&
                     localProperties_ != null &&
                     localProperties_ != com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.getDefaultInstance()) {
                  getLocalPropertiesBuilder().mergeFrom(value);
               } else {
                  localProperties_ = value;
               }
            } else {
               localPropertiesBuilder_.mergeFrom(value);
            }
            if (localProperties_ != null) {
               bitField0_ |= 0x00000010;
               onChanged();
            }
            return this;
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public Builder clearLocalProperties() {
            // Disposing detaches the nested builder, so a caller still holding it can no longer
            // change this builder.
            bitField0_ = (bitField0_ & ~0x00000010);
            localProperties_ = null;
            if (localPropertiesBuilder_ != null) {
               localPropertiesBuilder_.dispose();
               localPropertiesBuilder_ = null;
            }
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.Builder getLocalPropertiesBuilder() {
            // Presence is set before the nested builder is returned. Merely asking for it makes
            // the field count as set, and it is written even if left empty.
            bitField0_ |= 0x00000010;
            onChanged();
            return getLocalPropertiesFieldBuilder().getBuilder();
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder getLocalPropertiesOrBuilder() {
            // Returns the live nested builder's view when one exists, so reads reflect edits that
            // have not yet been built.
            if (localPropertiesBuilder_ != null) {
               return localPropertiesBuilder_.getMessageOrBuilder();
            } else {
               return localProperties_ == null ?
                     com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.getDefaultInstance() : localProperties_;
            }
         }
         /**
          * <code>.common.protobuf.tags.TagConfigurationPB localProperties = 5;</code>
          */
         private com.google.protobuf.SingleFieldBuilderV3<
               com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder>
         getLocalPropertiesFieldBuilder() {
            // Seeds the field builder with the current value, or the default instance if unset,
            // and registers this builder as its parent so nested edits call onChanged here. It
            // then drops localProperties_ so the field builder is the only copy.
            if (localPropertiesBuilder_ == null) {
               localPropertiesBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                     com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPBOrBuilder>(
                     getLocalProperties(),
                     getParentForChildren(),
                     isClean());
               localProperties_ = null;
            }
            return localPropertiesBuilder_;
         }

         /**
          * Handled the same way as localProperties, with builder bit 0x20 and message bit 0x2.
          * Only one of this field and inheritedPropertiesBuilder_ holds the value at a time.
          */
         private com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB inheritedProperties_;
         private com.google.protobuf.SingleFieldBuilderV3<
               com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder> inheritedPropertiesBuilder_;
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          * @return Whether the inheritedProperties field is set.
          */
         public boolean hasInheritedProperties() {
            return ((bitField0_ & 0x00000020) != 0);
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          * @return The inheritedProperties.
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB getInheritedProperties() {
            if (inheritedPropertiesBuilder_ == null) {
               return inheritedProperties_ == null ? com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : inheritedProperties_;
            } else {
               return inheritedPropertiesBuilder_.getMessage();
            }
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public Builder setInheritedProperties(com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB value) {
            // Replaces any current value. In the direct path a null value throws before the
            // presence bit changes.
            if (inheritedPropertiesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }
               inheritedProperties_ = value;
            } else {
               inheritedPropertiesBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public Builder setInheritedProperties(
               com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder builderForValue) {
            if (inheritedPropertiesBuilder_ == null) {
               inheritedProperties_ = builderForValue.build();
            } else {
               inheritedPropertiesBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public Builder mergeInheritedProperties(com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB value) {
            // When a non-default value is already present, the merge goes field by field.
            // Otherwise value is adopted as is, without copying.
            if (inheritedPropertiesBuilder_ == null) {
               if (((bitField0_ & 0x00000020) != 0) &&
                     inheritedProperties_ != null &&
                     inheritedProperties_ != com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance()) {
                  getInheritedPropertiesBuilder().mergeFrom(value);
               } else {
                  inheritedProperties_ = value;
               }
            } else {
               inheritedPropertiesBuilder_.mergeFrom(value);
            }
            if (inheritedProperties_ != null) {
               bitField0_ |= 0x00000020;
               onChanged();
            }
            return this;
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public Builder clearInheritedProperties() {
            bitField0_ = (bitField0_ & ~0x00000020);
            inheritedProperties_ = null;
            if (inheritedPropertiesBuilder_ != null) {
               inheritedPropertiesBuilder_.dispose();
               inheritedPropertiesBuilder_ = null;
            }
            onChanged();
            return this;
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder getInheritedPropertiesBuilder() {
            // Marks the field present just by being called, so an untouched nested builder still
            // yields an empty inheritedProperties on the wire.
            bitField0_ |= 0x00000020;
            onChanged();
            return getInheritedPropertiesFieldBuilder().getBuilder();
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         public com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder getInheritedPropertiesOrBuilder() {
            if (inheritedPropertiesBuilder_ != null) {
               return inheritedPropertiesBuilder_.getMessageOrBuilder();
            } else {
               return inheritedProperties_ == null ?
                     com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.getDefaultInstance() : inheritedProperties_;
            }
         }
         /**
          * <code>.common.protobuf.tags.PropertySetPB inheritedProperties = 6;</code>
          */
         private com.google.protobuf.SingleFieldBuilderV3<
               com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder>
         getInheritedPropertiesFieldBuilder() {
            // Moves any current value into a new field builder parented to this one and nulls
            // inheritedProperties_.
            if (inheritedPropertiesBuilder_ == null) {
               inheritedPropertiesBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                     com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPBOrBuilder>(
                     getInheritedProperties(),
                     getParentForChildren(),
                     isClean());
               inheritedProperties_ = null;
            }
            return inheritedPropertiesBuilder_;
         }

         /**
          * Touched-bit 0x40. Setting it to false still marks the field, although writeTo omits
          * false.
          */
         private boolean nullChildren_ ;
         /**
          * <code>bool nullChildren = 7;</code>
          * @return The nullChildren.
          */
         @Override
         public boolean getNullChildren() {
            return nullChildren_;
         }
         /**
          * <code>bool nullChildren = 7;</code>
          * @param value The nullChildren to set.
          * @return This builder for chaining.
          */
         public Builder setNullChildren(boolean value) {

            nullChildren_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
         }
         /**
          * <code>bool nullChildren = 7;</code>
          * @return This builder for chaining.
          */
         public Builder clearNullChildren() {
            bitField0_ = (bitField0_ & ~0x00000040);
            nullChildren_ = false;
            onChanged();
            return this;
         }

         /**
          * Starts as the shared immutable empty list. ensureChildrenIsMutable copies it before the
          * first in-place change.
          */
         private java.util.List<BasicTagConfigurationModelPB> children_ =
               java.util.Collections.emptyList();
         /**
          * Copy-on-write: unless bit 0x80 already marks the list as private, it is copied into a
          * new ArrayList and the bit is set. Lists adopted from a built message or from mergeFrom
          * are therefore never changed in place.
          */
         private void ensureChildrenIsMutable() {
            if (!((bitField0_ & 0x00000080) != 0)) {
               children_ = new java.util.ArrayList<BasicTagConfigurationModelPB>(children_);
               bitField0_ |= 0x00000080;
            }
         }

         /**
          * Once created, this holds the children and children_ is null, so every children method
          * checks it first.
          */
         private com.google.protobuf.RepeatedFieldBuilderV3<
               BasicTagConfigurationModelPB, BasicTagConfigurationModelPB.Builder, BasicTagConfigurationModelPBOrBuilder> childrenBuilder_;

         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public java.util.List<BasicTagConfigurationModelPB> getChildrenList() {
            if (childrenBuilder_ == null) {
               // The list is wrapped as unmodifiable, so callers cannot change it around
               // ensureChildrenIsMutable.
               return java.util.Collections.unmodifiableList(children_);
            } else {
               return childrenBuilder_.getMessageList();
            }
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public int getChildrenCount() {
            if (childrenBuilder_ == null) {
               return children_.size();
            } else {
               return childrenBuilder_.getCount();
            }
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public BasicTagConfigurationModelPB getChildren(int index) {
            if (childrenBuilder_ == null) {
               return children_.get(index);
            } else {
               return childrenBuilder_.getMessage(index);
            }
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder setChildren(
               int index, BasicTagConfigurationModelPB value) {
            // Throws IndexOutOfBoundsException unless 0 <= index < getChildrenCount(). In list
            // mode a null value is rejected before anything changes.
            if (childrenBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }
               ensureChildrenIsMutable();
               children_.set(index, value);
               onChanged();
            } else {
               childrenBuilder_.setMessage(index, value);
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder setChildren(
               int index, BasicTagConfigurationModelPB.Builder builderForValue) {
            // The given builder is built at call time, so later edits to it are not reflected
            // here.
            if (childrenBuilder_ == null) {
               ensureChildrenIsMutable();
               children_.set(index, builderForValue.build());
               onChanged();
            } else {
               childrenBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder addChildren(BasicTagConfigurationModelPB value) {
            if (childrenBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }
               ensureChildrenIsMutable();
               children_.add(value);
               onChanged();
            } else {
               childrenBuilder_.addMessage(value);
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder addChildren(
               int index, BasicTagConfigurationModelPB value) {
            // index may range from 0 to getChildrenCount(); the upper end appends and anything
            // else throws.
            if (childrenBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }
               ensureChildrenIsMutable();
               children_.add(index, value);
               onChanged();
            } else {
               childrenBuilder_.addMessage(index, value);
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder addChildren(
               BasicTagConfigurationModelPB.Builder builderForValue) {
            if (childrenBuilder_ == null) {
               ensureChildrenIsMutable();
               children_.add(builderForValue.build());
               onChanged();
            } else {
               childrenBuilder_.addMessage(builderForValue.build());
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder addChildren(
               int index, BasicTagConfigurationModelPB.Builder builderForValue) {
            if (childrenBuilder_ == null) {
               ensureChildrenIsMutable();
               children_.add(index, builderForValue.build());
               onChanged();
            } else {
               childrenBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder addAllChildren(
               Iterable<? extends BasicTagConfigurationModelPB> values) {
            // Adds each element of values in iteration order after the list has been made private.
            if (childrenBuilder_ == null) {
               ensureChildrenIsMutable();
               com.google.protobuf.AbstractMessageLite.Builder.addAll(
                     values, children_);
               onChanged();
            } else {
               childrenBuilder_.addAllMessages(values);
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder clearChildren() {
            // Replaces the list instead of clearing it in place, so a list shared with an earlier
            // built message is never modified.
            if (childrenBuilder_ == null) {
               children_ = java.util.Collections.emptyList();
               bitField0_ = (bitField0_ & ~0x00000080);
               onChanged();
            } else {
               childrenBuilder_.clear();
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public Builder removeChildren(int index) {
            // Shifts later children down by one. An index outside the current range throws.
            if (childrenBuilder_ == null) {
               ensureChildrenIsMutable();
               children_.remove(index);
               onChanged();
            } else {
               childrenBuilder_.remove(index);
            }
            return this;
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public BasicTagConfigurationModelPB.Builder getChildrenBuilder(
               int index) {
            // Switches this builder to field-builder mode, after which every children method goes
            // through childrenBuilder_.
            return getChildrenFieldBuilder().getBuilder(index);
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public BasicTagConfigurationModelPBOrBuilder getChildrenOrBuilder(
               int index) {
            if (childrenBuilder_ == null) {
               return children_.get(index);
            } else {
               return childrenBuilder_.getMessageOrBuilder(index);
            }
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public java.util.List<? extends BasicTagConfigurationModelPBOrBuilder>
         getChildrenOrBuilderList() {
            if (childrenBuilder_ != null) {
               return childrenBuilder_.getMessageOrBuilderList();
            } else {
               return java.util.Collections.unmodifiableList(children_);
            }
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public BasicTagConfigurationModelPB.Builder addChildrenBuilder() {
            // Appends an empty child and returns its builder. Edits to that builder appear in the
            // next build.
            return getChildrenFieldBuilder().addBuilder(
                  BasicTagConfigurationModelPB.getDefaultInstance());
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public BasicTagConfigurationModelPB.Builder addChildrenBuilder(
               int index) {
            // Inserts an empty child at index, shifting later children up, and returns the new
            // child's builder.
            return getChildrenFieldBuilder().addBuilder(
                  index, BasicTagConfigurationModelPB.getDefaultInstance());
         }
         /**
          * <code>repeated .common.protobuf.tags.BasicTagConfigurationModelPB children = 8;</code>
          */
         public java.util.List<BasicTagConfigurationModelPB.Builder>
         getChildrenBuilderList() {
            // Also switches to field-builder mode. The returned builders edit the children in
            // place.
            return getChildrenFieldBuilder().getBuilderList();
         }
         private com.google.protobuf.RepeatedFieldBuilderV3<
               BasicTagConfigurationModelPB, BasicTagConfigurationModelPB.Builder, BasicTagConfigurationModelPBOrBuilder>
         getChildrenFieldBuilder() {
            // Passing bit 0x80 tells the field builder whether it may change the list in place or
            // must copy it first. children_ is then nulled so the field builder is the only
            // holder.
            if (childrenBuilder_ == null) {
               childrenBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                     BasicTagConfigurationModelPB, BasicTagConfigurationModelPB.Builder, BasicTagConfigurationModelPBOrBuilder>(
                     children_,
                     ((bitField0_ & 0x00000080) != 0),
                     getParentForChildren(),
                     isClean());
               children_ = null;
            }
            return childrenBuilder_;
         }
         @Override
         public final Builder setUnknownFields(
               final com.google.protobuf.UnknownFieldSet unknownFields) {
            // This and mergeUnknownFields only narrow the return type to Builder; the superclass
            // holds the unknown fields.
            return super.setUnknownFields(unknownFields);
         }

         @Override
         public final Builder mergeUnknownFields(
               final com.google.protobuf.UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
         }

      }

      /**
       * The shared empty message. mergeFrom and toBuilder test for it by identity, and
       * getDefaultInstanceForType returns it.
       */
      private static final BasicTagConfigurationModelPB DEFAULT_INSTANCE;
      static {
         DEFAULT_INSTANCE = new BasicTagConfigurationModelPB();
      }

      /**
       * Returns the same object on every call. Checking a message with == against it only shows it
       * is this instance, not that its content is empty.
       */
      public static BasicTagConfigurationModelPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      private static final com.google.protobuf.Parser<BasicTagConfigurationModelPB>
            PARSER = new com.google.protobuf.AbstractParser<BasicTagConfigurationModelPB>() {
         @Override
         public BasicTagConfigurationModelPB parsePartialFrom(
               com.google.protobuf.CodedInputStream input,
               com.google.protobuf.ExtensionRegistryLite extensionRegistry)
               throws com.google.protobuf.InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
               builder.mergeFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
               throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (com.google.protobuf.UninitializedMessageException e) {
               throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
               throw new com.google.protobuf.InvalidProtocolBufferException(e)
                     .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial is used because the message needs no initialization check.
            return builder.buildPartial();
         }
      };

      /**
       * Exposed so other messages can parse this type as a nested field, as the children case in
       * mergeFrom does.
       */
      public static com.google.protobuf.Parser<BasicTagConfigurationModelPB> parser() {
         return PARSER;
      }

      @Override
      public com.google.protobuf.Parser<BasicTagConfigurationModelPB> getParserForType() {
         return PARSER;
      }

      @Override
      public BasicTagConfigurationModelPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

   }

   /**
    * The static block assigns both fields once. Accessing them from the nested classes first runs
    * that block.
    */
   private static final com.google.protobuf.Descriptors.Descriptor
         internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor;
   private static final 
   com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
         internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_fieldAccessorTable;

   /**
    * Returns the file-level descriptor, which includes its links to the three imported
    * descriptors.
    */
   public static com.google.protobuf.Descriptors.FileDescriptor
   getDescriptor() {
      return descriptor;
   }
   /**
    * Assigned only in the static block below.
    */
   private static  com.google.protobuf.Descriptors.FileDescriptor
         descriptor;
   static {
      // Holds the schema in serialized descriptor form, split across concatenated literals.
      // internalBuildGeneratedFileFrom parses it together with the dependency descriptors.
      String[] descriptorData = {
            "\n2common/protobuf/tags/tag_configuration" +
                  "_model.proto\022\024common.protobuf.tags\032\037com" +
                  "mon/protobuf/tag_enums.proto\032,common/pr" +
                  "otobuf/tags/tag_configuration.proto\032\'co" +
                  "mmon/protobuf/tags/property_set.proto\"\360\002" +
                  "\n\034BasicTagConfigurationModelPB\022\020\n\010editab" +
                  "le\030\001 \001(\010\022\021\n\tinherited\030\002 \001(\010\022\021\n\tudtMembe" +
                  "r\030\003 \001(\010\0227\n\rtagObjectType\030\004 \001(\0162 .common" +
                  ".protobuf.TagObjectTypePB\022A\n\017localProper" +
                  "ties\030\005 \001(\0132(.common.protobuf.tags.TagCon" +
                  "figurationPB\022@\n\023inheritedProperties\030\006 \001(" +
                  "\0132#.common.protobuf.tags.PropertySetPB\022\024" +
                  "\n\014nullChildren\030\007 \001(\010\022D\n\010children\030\010 \003(\0132" +
                  "2.common.protobuf.tags.BasicTagConfigura" +
                  "tionModelPBBN\n0com.garvozo.i" +
                  "gnition.common.protocolbuffers.tagsB\032Tag" +
                  "ConfigurationModelProtob\006proto3"
      };
      // The three dependency descriptors are passed in so that the field types defined in them,
      // such as the enum and the two sub-message types, resolve while the file is built.
      descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                  com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor(),
                  com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.getDescriptor(),
                  com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.getDescriptor(),
            });
      // Takes the first message type of the file as BasicTagConfigurationModelPB's descriptor. The
      // index must match the schema's declaration order.
      internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor =
            getDescriptor().getMessageTypes().get(0);
      // The camel-case names must follow the schema's field order. ensureFieldAccessorsInitialized
      // later resolves methods such as getEditable and setEditable from them.
      internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_tags_BasicTagConfigurationModelPB_descriptor,
            new String[] { "Editable", "Inherited", "UdtMember", "TagObjectType", "LocalProperties", "InheritedProperties", "NullChildren", "Children", });
      // Reads each dependency's descriptor once more after this file's setup. The results are
      // discarded, so only the class initialization these calls trigger has any effect.
      com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.getDescriptor();
      com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.getDescriptor();
      com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.getDescriptor();
   }

}
