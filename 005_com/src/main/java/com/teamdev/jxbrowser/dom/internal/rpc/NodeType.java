/*
 * Translates DOM node kinds between protobuf wire numbers, protobuf descriptor values and the
 * public NodeType enum. Wire numbers 0 to 9 equal the entries' ordinals, and UNRECOGNIZED sits
 * last at ordinal 10. forNumber and the value map decode numbers, valueOf decodes descriptors, and
 * getValueDescriptor encodes back by ordinal. toPublic and fromPublic bridge to the public API for
 * the 9 real node kinds; NODE_TYPE_UNSPECIFIED and UNRECOGNIZED stay internal.
 */
package com.teamdev.jxbrowser.dom.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

public enum NodeType implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>NODE_TYPE_UNSPECIFIED = 0;</code>
   */
  NODE_TYPE_UNSPECIFIED(0),
  /**
   * <code>ELEMENT_NODE = 1;</code>
   */
  ELEMENT_NODE(1),
  /**
   * <code>ATTRIBUTE_NODE = 2;</code>
   */
  ATTRIBUTE_NODE(2),
  /**
   * <code>TEXT_NODE = 3;</code>
   */
  TEXT_NODE(3),
  /**
   * <code>C_DATA_SECTION_NODE = 4;</code>
   */
  C_DATA_SECTION_NODE(4),
  /**
   * <code>PROCESSING_INSTRUCTIONS_NODE = 5;</code>
   */
  PROCESSING_INSTRUCTIONS_NODE(5),
  /**
   * <code>COMMENT_NODE = 6;</code>
   */
  COMMENT_NODE(6),
  /**
   * <code>DOCUMENT_NODE = 7;</code>
   */
  DOCUMENT_NODE(7),
  /**
   * <code>DOCUMENT_TYPE_NODE = 8;</code>
   */
  DOCUMENT_TYPE_NODE(8),
  /**
   * <code>DOCUMENT_FRAGMENT_NODE = 9;</code>
   */
  DOCUMENT_FRAGMENT_NODE(9),
  /**
   * Marker for values read from a descriptor with index -1; it carries -1 but getNumber refuses to
   * return it. Keeping it last leaves ordinals 0 to 9 aligned with the descriptor indexes.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>NODE_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int NODE_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>ELEMENT_NODE = 1;</code>
   */
  public static final int ELEMENT_NODE_VALUE = 1;
  /**
   * <code>ATTRIBUTE_NODE = 2;</code>
   */
  public static final int ATTRIBUTE_NODE_VALUE = 2;
  /**
   * <code>TEXT_NODE = 3;</code>
   */
  public static final int TEXT_NODE_VALUE = 3;
  /**
   * <code>C_DATA_SECTION_NODE = 4;</code>
   */
  public static final int C_DATA_SECTION_NODE_VALUE = 4;
  /**
   * <code>PROCESSING_INSTRUCTIONS_NODE = 5;</code>
   */
  public static final int PROCESSING_INSTRUCTIONS_NODE_VALUE = 5;
  /**
   * <code>COMMENT_NODE = 6;</code>
   */
  public static final int COMMENT_NODE_VALUE = 6;
  /**
   * <code>DOCUMENT_NODE = 7;</code>
   */
  public static final int DOCUMENT_NODE_VALUE = 7;
  /**
   * <code>DOCUMENT_TYPE_NODE = 8;</code>
   */
  public static final int DOCUMENT_TYPE_NODE_VALUE = 8;
  /**
   * <code>DOCUMENT_FRAGMENT_NODE = 9;</code>
   */
  public static final int DOCUMENT_FRAGMENT_NODE_VALUE = 9;

  static {
    // Executed during class initialization; the protobuf runtime validates the version numbers
    // given for NodeType and throws, aborting initialization, if it does not accept them.
    RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "NodeType");
  }

  public final int getNumber() {
    // Throws IllegalArgumentException instead of handing out the -1 placeholder as a real number.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static NodeType valueOf(int value) {
    // Delegates unchanged, so callers get null for unknown numbers here as well.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static NodeType forNumber(int value) {
    // Numbers 0 to 9 map one-to-one, for example 3 to TEXT_NODE; any other value, including -1 and
    // 10, yields null, never UNRECOGNIZED.
    switch (value) {
      case 0: return NODE_TYPE_UNSPECIFIED;
      case 1: return ELEMENT_NODE;
      case 2: return ATTRIBUTE_NODE;
      case 3: return TEXT_NODE;
      case 4: return C_DATA_SECTION_NODE;
      case 5: return PROCESSING_INSTRUCTIONS_NODE;
      case 6: return COMMENT_NODE;
      case 7: return DOCUMENT_NODE;
      case 8: return DOCUMENT_TYPE_NODE;
      case 9: return DOCUMENT_FRAGMENT_NODE;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<NodeType>
      internalGetValueMap() {
    // Exposes the shared static lookup so protobuf can turn numbers into entries without
    // reflection.
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      NodeType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<NodeType>() {
          public NodeType findValueByNumber(int number) {
            // Same mapping as forNumber, so protobuf receives null for numbers outside 0 to 9.
            return NodeType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Guards the ordinal lookup below: UNRECOGNIZED's ordinal 10 has no matching descriptor value.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // The descriptor list is indexed by ordinal; here that coincides with the number, for example
    // COMMENT_NODE at 6.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Picks enum type 0 of the NodeTypeProto file descriptor, which assumes NodeType is the first
    // enum declared in that file.
    return com.teamdev.jxbrowser.dom.internal.rpc.NodeTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Holds one copy of values() so valueOf does not allocate a new array per call.
   */
  private static final NodeType[] VALUES = values();

  public static NodeType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Only descriptors belonging to this exact enum type, checked by reference, are accepted.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 marks an unknown value and becomes UNRECOGNIZED rather than an
    // array access.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Works only while the descriptor indexes and declaration order agree, for example index 9
    // gives DOCUMENT_FRAGMENT_NODE.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  NodeType(int value) {
    this.value = value;
  }

  /**
   * Converts this enum to its public analog.
   */
  public com.teamdev.jxbrowser.dom.NodeType toPublic() {
    // The public enum must have exactly 9 constants; any other count throws here for every entry.
    if (com.teamdev.jxbrowser.dom.NodeType.class.getEnumConstants().length != 9) {
      throw new IllegalStateException("Enum value count mismatch. Expected 9 but found " + com.teamdev.jxbrowser.dom.NodeType.class.getEnumConstants().length);
    }

    // Cases cover ordinals 1 to 9, for example ordinal 4 gives C_DATA_SECTION_NODE.
    // NODE_TYPE_UNSPECIFIED (ordinal 0) and UNRECOGNIZED (ordinal 10) drop through to the throw.
    switch (ordinal()) {
          case 1: return com.teamdev.jxbrowser.dom.NodeType.ELEMENT_NODE;
          case 2: return com.teamdev.jxbrowser.dom.NodeType.ATTRIBUTE_NODE;
          case 3: return com.teamdev.jxbrowser.dom.NodeType.TEXT_NODE;
          case 4: return com.teamdev.jxbrowser.dom.NodeType.C_DATA_SECTION_NODE;
          case 5: return com.teamdev.jxbrowser.dom.NodeType.PROCESSING_INSTRUCTIONS_NODE;
          case 6: return com.teamdev.jxbrowser.dom.NodeType.COMMENT_NODE;
          case 7: return com.teamdev.jxbrowser.dom.NodeType.DOCUMENT_NODE;
          case 8: return com.teamdev.jxbrowser.dom.NodeType.DOCUMENT_TYPE_NODE;
          case 9: return com.teamdev.jxbrowser.dom.NodeType.DOCUMENT_FRAGMENT_NODE;
    }

    // Thrown for the two internal-only entries, which have no public equivalent.
    throw new IllegalStateException("Unknown enum value: " + this);
  }

  /**
   * Converts the given public enum to the internal representation.
   */
  public static NodeType fromPublic(com.teamdev.jxbrowser.dom.NodeType publicEnum) {
    // Null input is rejected up front with NullPointerException.
    Preconditions.checkNotNull(publicEnum);

    // Same count guard as toPublic, checked against the argument's enum class.
    if (publicEnum.getClass().getEnumConstants().length != 9) {
      throw new IllegalStateException("Enum value count mismatch. Expected 9 but found " + publicEnum.getClass().getEnumConstants().length);
    }

    // Maps by name to the matching internal entry; results are never NODE_TYPE_UNSPECIFIED or
    // UNRECOGNIZED.
    switch(publicEnum) {
          case ELEMENT_NODE: return NodeType.ELEMENT_NODE;
          case ATTRIBUTE_NODE: return NodeType.ATTRIBUTE_NODE;
          case TEXT_NODE: return NodeType.TEXT_NODE;
          case C_DATA_SECTION_NODE: return NodeType.C_DATA_SECTION_NODE;
          case PROCESSING_INSTRUCTIONS_NODE: return NodeType.PROCESSING_INSTRUCTIONS_NODE;
          case COMMENT_NODE: return NodeType.COMMENT_NODE;
          case DOCUMENT_NODE: return NodeType.DOCUMENT_NODE;
          case DOCUMENT_TYPE_NODE: return NodeType.DOCUMENT_TYPE_NODE;
          case DOCUMENT_FRAGMENT_NODE: return NodeType.DOCUMENT_FRAGMENT_NODE;
    }

    // Only reachable if the public constant is not among the 9 listed cases.
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
}
