/*
 * Converts XPath result kinds between protobuf wire numbers, descriptor values and the public
 * XPathResultType enum. Numbers 0 to 10 equal ordinals, with UNRECOGNIZED appended at ordinal 11
 * for descriptor values the enum does not know. Decoding uses forNumber or the value map for
 * numbers and valueOf for descriptors, while getNumber and getValueDescriptor encode. toPublic and
 * fromPublic translate only the 10 real kinds and throw for XPATH_RESULT_TYPE_UNSPECIFIED and
 * UNRECOGNIZED. Both converters first check that the public enum still has exactly 10 constants.
 */
package com.teamdev.jxbrowser.dom.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

public enum XPathResultType implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>XPATH_RESULT_TYPE_UNSPECIFIED = 0;</code>
   */
  XPATH_RESULT_TYPE_UNSPECIFIED(0),
  /**
   * <code>ANY = 1;</code>
   */
  ANY(1),
  /**
   * <code>NUMBER = 2;</code>
   */
  NUMBER(2),
  /**
   * <code>STRING = 3;</code>
   */
  STRING(3),
  /**
   * <code>BOOLEAN = 4;</code>
   */
  BOOLEAN(4),
  /**
   * <code>UNORDERED_NODE_ITERATOR = 5;</code>
   */
  UNORDERED_NODE_ITERATOR(5),
  /**
   * <code>ORDERED_NODE_ITERATOR = 6;</code>
   */
  ORDERED_NODE_ITERATOR(6),
  /**
   * <code>UNORDERED_NODE_SNAPSHOT = 7;</code>
   */
  UNORDERED_NODE_SNAPSHOT(7),
  /**
   * <code>ORDERED_NODE_SNAPSHOT = 8;</code>
   */
  ORDERED_NODE_SNAPSHOT(8),
  /**
   * <code>ANY_UNORDERED_NODE = 9;</code>
   */
  ANY_UNORDERED_NODE(9),
  /**
   * <code>FIRST_ORDERED_NODE = 10;</code>
   */
  FIRST_ORDERED_NODE(10),
  /**
   * Stands for a descriptor value with index -1; it is never produced by forNumber, and getNumber
   * and getValueDescriptor both throw for it.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>XPATH_RESULT_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int XPATH_RESULT_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>ANY = 1;</code>
   */
  public static final int ANY_VALUE = 1;
  /**
   * <code>NUMBER = 2;</code>
   */
  public static final int NUMBER_VALUE = 2;
  /**
   * <code>STRING = 3;</code>
   */
  public static final int STRING_VALUE = 3;
  /**
   * <code>BOOLEAN = 4;</code>
   */
  public static final int BOOLEAN_VALUE = 4;
  /**
   * <code>UNORDERED_NODE_ITERATOR = 5;</code>
   */
  public static final int UNORDERED_NODE_ITERATOR_VALUE = 5;
  /**
   * <code>ORDERED_NODE_ITERATOR = 6;</code>
   */
  public static final int ORDERED_NODE_ITERATOR_VALUE = 6;
  /**
   * <code>UNORDERED_NODE_SNAPSHOT = 7;</code>
   */
  public static final int UNORDERED_NODE_SNAPSHOT_VALUE = 7;
  /**
   * <code>ORDERED_NODE_SNAPSHOT = 8;</code>
   */
  public static final int ORDERED_NODE_SNAPSHOT_VALUE = 8;
  /**
   * <code>ANY_UNORDERED_NODE = 9;</code>
   */
  public static final int ANY_UNORDERED_NODE_VALUE = 9;
  /**
   * <code>FIRST_ORDERED_NODE = 10;</code>
   */
  public static final int FIRST_ORDERED_NODE_VALUE = 10;

  static {
    // Checked once when the class initializes; if the protobuf runtime rejects the version numbers
    // given for XPathResultType, initialization fails and every later use of the enum errors.
    RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "",
        "XPathResultType");
  }

  public final int getNumber() {
    // Keeps the -1 marker from being written as a wire number.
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
  public static XPathResultType valueOf(int value) {
    // Kept for callers of the old name; behaves exactly like forNumber.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static XPathResultType forNumber(int value) {
    // A direct switch over 0 to 10, for example 6 to ORDERED_NODE_ITERATOR; 11, -1 or any other
    // value returns null, so callers must handle null.
    switch (value) {
      case 0: return XPATH_RESULT_TYPE_UNSPECIFIED;
      case 1: return ANY;
      case 2: return NUMBER;
      case 3: return STRING;
      case 4: return BOOLEAN;
      case 5: return UNORDERED_NODE_ITERATOR;
      case 6: return ORDERED_NODE_ITERATOR;
      case 7: return UNORDERED_NODE_SNAPSHOT;
      case 8: return ORDERED_NODE_SNAPSHOT;
      case 9: return ANY_UNORDERED_NODE;
      case 10: return FIRST_ORDERED_NODE;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<XPathResultType>
      internalGetValueMap() {
    // Hands protobuf the static lookup defined just below.
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      XPathResultType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<XPathResultType>() {
          public XPathResultType findValueByNumber(int number) {
            // Forwards to forNumber, so numbers outside 0 to 10 give null.
            return XPathResultType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED's ordinal 11 would run past the 11 descriptor values, so it is refused first.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Uses ordinal as the list index; for example ANY_UNORDERED_NODE, ordinal 9, fetches
    // descriptor value 9.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Reads the first enum type of the XPathResultTypeProto file descriptor; reordering enums in
    // that file would return a different type.
    return com.teamdev.jxbrowser.dom.internal.rpc.XPathResultTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * A single copy of values(), indexed by descriptor index in valueOf.
   */
  private static final XPathResultType[] VALUES = values();

  public static XPathResultType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // A descriptor from another enum type, compared by reference, throws IllegalArgumentException.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // Index -1 denotes a value unknown to this enum and is answered with UNRECOGNIZED.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Depends on declaration order matching descriptor order, for example index 4 gives BOOLEAN.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  XPathResultType(int value) {
    this.value = value;
  }

  /**
   * Converts this enum to its public analog.
   */
  public com.teamdev.jxbrowser.dom.XPathResultType toPublic() {
    // Throws for any entry when the public enum does not have exactly 10 constants.
    if (com.teamdev.jxbrowser.dom.XPathResultType.class.getEnumConstants().length != 10) {
      throw new IllegalStateException("Enum value count mismatch. Expected 10 but found " + com.teamdev.jxbrowser.dom.XPathResultType.class.getEnumConstants().length);
    }

    // Ordinals 1 to 10 map to the same-named public constants, for example ordinal 8 to
    // ORDERED_NODE_SNAPSHOT. Ordinal 0 and ordinal 11 have no case.
    switch (ordinal()) {
          case 1: return com.teamdev.jxbrowser.dom.XPathResultType.ANY;
          case 2: return com.teamdev.jxbrowser.dom.XPathResultType.NUMBER;
          case 3: return com.teamdev.jxbrowser.dom.XPathResultType.STRING;
          case 4: return com.teamdev.jxbrowser.dom.XPathResultType.BOOLEAN;
          case 5: return com.teamdev.jxbrowser.dom.XPathResultType.UNORDERED_NODE_ITERATOR;
          case 6: return com.teamdev.jxbrowser.dom.XPathResultType.ORDERED_NODE_ITERATOR;
          case 7: return com.teamdev.jxbrowser.dom.XPathResultType.UNORDERED_NODE_SNAPSHOT;
          case 8: return com.teamdev.jxbrowser.dom.XPathResultType.ORDERED_NODE_SNAPSHOT;
          case 9: return com.teamdev.jxbrowser.dom.XPathResultType.ANY_UNORDERED_NODE;
          case 10: return com.teamdev.jxbrowser.dom.XPathResultType.FIRST_ORDERED_NODE;
    }

    // Reached for XPATH_RESULT_TYPE_UNSPECIFIED and UNRECOGNIZED only.
    throw new IllegalStateException("Unknown enum value: " + this);
  }

  /**
   * Converts the given public enum to the internal representation.
   */
  public static XPathResultType fromPublic(com.teamdev.jxbrowser.dom.XPathResultType publicEnum) {
    // Fails fast with NullPointerException on a null argument.
    Preconditions.checkNotNull(publicEnum);

    // Applies the 10-constant guard to the argument's enum class before mapping.
    if (publicEnum.getClass().getEnumConstants().length != 10) {
      throw new IllegalStateException("Enum value count mismatch. Expected 10 but found " + publicEnum.getClass().getEnumConstants().length);
    }

    // Each public kind maps to its same-named internal entry, so a toPublic then fromPublic round
    // trip returns the starting entry.
    switch(publicEnum) {
          case ANY: return XPathResultType.ANY;
          case NUMBER: return XPathResultType.NUMBER;
          case STRING: return XPathResultType.STRING;
          case BOOLEAN: return XPathResultType.BOOLEAN;
          case UNORDERED_NODE_ITERATOR: return XPathResultType.UNORDERED_NODE_ITERATOR;
          case ORDERED_NODE_ITERATOR: return XPathResultType.ORDERED_NODE_ITERATOR;
          case UNORDERED_NODE_SNAPSHOT: return XPathResultType.UNORDERED_NODE_SNAPSHOT;
          case ORDERED_NODE_SNAPSHOT: return XPathResultType.ORDERED_NODE_SNAPSHOT;
          case ANY_UNORDERED_NODE: return XPathResultType.ANY_UNORDERED_NODE;
          case FIRST_ORDERED_NODE: return XPathResultType.FIRST_ORDERED_NODE;
    }

    // Reached only for a public constant missing from the cases above.
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
}
