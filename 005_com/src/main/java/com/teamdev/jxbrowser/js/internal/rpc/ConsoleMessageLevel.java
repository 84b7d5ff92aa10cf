/*
 * Maps console message levels between protobuf wire numbers, protobuf descriptors and the public
 * com.teamdev.jxbrowser.js.ConsoleMessageLevel enum. forNumber and the internal value map turn a
 * wire number into a constant, while valueOf(descriptor) resolves a descriptor index through the
 * cached VALUES array. getNumber and getValueDescriptor refuse UNRECOGNIZED, the entry that stands
 * for a number this enum does not know. toPublic and fromPublic convert to and from the public
 * enum, which must have exactly five constants; the unspecified and unrecognized entries have no
 * public counterpart.
 */
package com.teamdev.jxbrowser.js.internal.rpc;

/**
 *
 * <pre>
 * Console message level constants.
 * </pre>
 */
public enum ConsoleMessageLevel
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>CONSOLE_MESSAGE_LEVEL_UNSPECIFIED = 0;</code>
   */
  CONSOLE_MESSAGE_LEVEL_UNSPECIFIED(0),
  /**
   * <code>DEBUG = 1;</code>
   */
  DEBUG(1),
  /**
   * <code>LOG = 2;</code>
   */
  LOG(2),
  /**
   * <code>WARNING = 3;</code>
   */
  WARNING(3),
  /**
   * <code>LEVEL_ERROR = 4;</code>
   */
  LEVEL_ERROR(4),
  /**
   * <code>VERBOSE = 5;</code>
   */
  VERBOSE(5),
  /**
   * UNRECOGNIZED carries -1 so it never collides with a real wire number; forNumber never returns
   * it, and only valueOf(descriptor) with index -1 does.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs once when the enum class is initialized, asking the protobuf runtime to validate that
    // the version numbers given here are compatible with it before any constant is used.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 2,
        /* suffix= */ "",
        "ConsoleMessageLevel");
  }
  /**
   * <code>CONSOLE_MESSAGE_LEVEL_UNSPECIFIED = 0;</code>
   */
  public static final int CONSOLE_MESSAGE_LEVEL_UNSPECIFIED_VALUE = 0;
  /**
   * <code>DEBUG = 1;</code>
   */
  public static final int DEBUG_VALUE = 1;
  /**
   * <code>LOG = 2;</code>
   */
  public static final int LOG_VALUE = 2;
  /**
   * <code>WARNING = 3;</code>
   */
  public static final int WARNING_VALUE = 3;
  /**
   * <code>LEVEL_ERROR = 4;</code>
   */
  public static final int LEVEL_ERROR_VALUE = 4;
  /**
   * <code>VERBOSE = 5;</code>
   */
  public static final int VERBOSE_VALUE = 5;


  public final int getNumber() {
    // UNRECOGNIZED has no real wire number, so handing out its -1 placeholder is refused.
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
  public static ConsoleMessageLevel valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ConsoleMessageLevel forNumber(int value) {
    // For example, forNumber(3) returns WARNING, while forNumber(6) or forNumber(-1) returns null
    // rather than UNRECOGNIZED, so callers must handle null.
    switch (value) {
      case 0: return CONSOLE_MESSAGE_LEVEL_UNSPECIFIED;
      case 1: return DEBUG;
      case 2: return LOG;
      case 3: return WARNING;
      case 4: return LEVEL_ERROR;
      case 5: return VERBOSE;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ConsoleMessageLevel>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Lookup table handed out through internalGetValueMap; it delegates to forNumber, so unknown
   * numbers yield null here as well.
   */
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      ConsoleMessageLevel> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ConsoleMessageLevel>() {
          public ConsoleMessageLevel findValueByNumber(int number) {
            return ConsoleMessageLevel.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the declaration order matching the descriptor's value order: ordinal 2 (LOG) picks
    // the third descriptor value. UNRECOGNIZED is declared last and excluded above because the
    // descriptor has no entry for it.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // This enum is the first enum type declared in ConsoleMessageLevelProto's file descriptor.
    return com.teamdev.jxbrowser.js.internal.rpc.ConsoleMessageLevelProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array on every call.
   */
  private static final ConsoleMessageLevel[] VALUES = values();

  public static ConsoleMessageLevel valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Descriptors are compared by identity, so a descriptor of another enum type is rejected even
    // if its index would fit.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // The descriptor index equals the ordinal here; for example, index 4 yields LEVEL_ERROR.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private ConsoleMessageLevel(int value) {
    this.value = value;
  }

  @java.lang.SuppressWarnings("DefaultCharset")
  public com.teamdev.jxbrowser.js.ConsoleMessageLevel toPublic() {
    // Checked on every call, so the public enum gaining or losing a constant fails loudly instead
    // of producing a wrong mapping.
    if (com.teamdev.jxbrowser.js.ConsoleMessageLevel.class.getEnumConstants().length != 5) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 5 but found " + 
            com.teamdev.jxbrowser.js.ConsoleMessageLevel.class.getEnumConstants().length);
    }
    switch (this) {
      case DEBUG: return com.teamdev.jxbrowser.js.ConsoleMessageLevel.DEBUG;
      case LOG: return com.teamdev.jxbrowser.js.ConsoleMessageLevel.LOG;
      case WARNING: return com.teamdev.jxbrowser.js.ConsoleMessageLevel.WARNING;
      case LEVEL_ERROR: return com.teamdev.jxbrowser.js.ConsoleMessageLevel.LEVEL_ERROR;
      case VERBOSE: return com.teamdev.jxbrowser.js.ConsoleMessageLevel.VERBOSE;
      // Reached for CONSOLE_MESSAGE_LEVEL_UNSPECIFIED and UNRECOGNIZED, which have no public
      // equivalent.
      default: throw new IllegalStateException(
          "Unknown enum value: " + this);
    }
  }

  public static ConsoleMessageLevel fromPublic(com.teamdev.jxbrowser.js.ConsoleMessageLevel publicEnum) {
    com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull(publicEnum);
    if (publicEnum.getClass().getEnumConstants().length != 5) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 5 but found " + 
            publicEnum.getClass().getEnumConstants().length);
    }
    // Maps constants by matching name; the default branch is reached only if the public enum has a
    // constant not listed, which the count check above normally catches first.
    switch (publicEnum) {
      case DEBUG: return DEBUG;
      case LOG: return LOG;
      case WARNING: return WARNING;
      case LEVEL_ERROR: return LEVEL_ERROR;
      case VERBOSE: return VERBOSE;
      default: throw new IllegalStateException(
          "Unable to convert from: " + publicEnum);
    }
  }
}
