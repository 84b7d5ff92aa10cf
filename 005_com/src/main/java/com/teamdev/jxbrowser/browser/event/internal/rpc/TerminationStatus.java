/*
 * Mirrors the protobuf enum of process termination statuses and converts it to and from wire
 * numbers, protobuf descriptors and the public TerminationStatus enum. forNumber maps wire numbers
 * to constants and backs both the deprecated valueOf(int) and the EnumLiteMap handed to the
 * protobuf runtime. getValueDescriptor and valueOf(descriptor) rely on each constant's ordinal
 * matching its index among the descriptor's values. toPublic and fromPublic translate the seven
 * named statuses one to one, and both first check that the public enum still has exactly seven
 * constants.
 */
package com.teamdev.jxbrowser.browser.event.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code TerminationStatus}
 */
public enum TerminationStatus
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>TERMINATION_STATUS_UNSPECIFIED = 0;</code>
   */
  TERMINATION_STATUS_UNSPECIFIED(0),
  /**
   * <code>NORMAL_TERMINATION = 1;</code>
   */
  NORMAL_TERMINATION(1),
  /**
   * <code>ABNORMAL_TERMINATION = 2;</code>
   */
  ABNORMAL_TERMINATION(2),
  /**
   * <code>PROCESS_WAS_KILLED = 3;</code>
   */
  PROCESS_WAS_KILLED(3),
  /**
   * <code>PROCESS_CRASHED = 4;</code>
   */
  PROCESS_CRASHED(4),
  /**
   * <code>STILL_RUNNING = 5;</code>
   */
  STILL_RUNNING(5),
  /**
   * <code>LAUNCH_FAILED = 6;</code>
   */
  LAUNCH_FAILED(6),
  /**
   * <code>OOM = 7;</code>
   */
  OOM(7),
  /**
   * Stands for a wire number this enum does not know, so it has no number and no descriptor.
   * Declaring it last keeps the ordinals of the other eight constants at 0 to 7, which
   * getValueDescriptor and valueOf(descriptor) depend on.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>TERMINATION_STATUS_UNSPECIFIED = 0;</code>
   */
  public static final int TERMINATION_STATUS_UNSPECIFIED_VALUE = 0;
  /**
   * <code>NORMAL_TERMINATION = 1;</code>
   */
  public static final int NORMAL_TERMINATION_VALUE = 1;
  /**
   * <code>ABNORMAL_TERMINATION = 2;</code>
   */
  public static final int ABNORMAL_TERMINATION_VALUE = 2;
  /**
   * <code>PROCESS_WAS_KILLED = 3;</code>
   */
  public static final int PROCESS_WAS_KILLED_VALUE = 3;
  /**
   * <code>PROCESS_CRASHED = 4;</code>
   */
  public static final int PROCESS_CRASHED_VALUE = 4;
  /**
   * <code>STILL_RUNNING = 5;</code>
   */
  public static final int STILL_RUNNING_VALUE = 5;
  /**
   * <code>LAUNCH_FAILED = 6;</code>
   */
  public static final int LAUNCH_FAILED_VALUE = 6;
  /**
   * <code>OOM = 7;</code>
   */
  public static final int OOM_VALUE = 7;

  static {
    // Runs once when the class is initialised and asks the bundled protobuf runtime to confirm
    // that it accepts this generated code, so an incompatible runtime is reported on first use of
    // the enum.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        33,
        2,
        "",
        "TerminationStatus");
  }

  public final int getNumber() {
    // UNRECOGNIZED has -1 only as a marker, so asking for its number throws; any other constant
    // returns its value, for example 4 for PROCESS_CRASHED.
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
  public static TerminationStatus valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static TerminationStatus forNumber(int value) {
    // Unknown numbers such as 8 or -1 give null rather than UNRECOGNIZED, so callers must handle
    // null.
    switch (value) {
      case 0: return TERMINATION_STATUS_UNSPECIFIED;
      case 1: return NORMAL_TERMINATION;
      case 2: return ABNORMAL_TERMINATION;
      case 3: return PROCESS_WAS_KILLED;
      case 4: return PROCESS_CRASHED;
      case 5: return STILL_RUNNING;
      case 6: return LAUNCH_FAILED;
      case 7: return OOM;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<TerminationStatus>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Lets the protobuf runtime resolve wire numbers through forNumber, so it also gets null for
   * unknown numbers.
   */
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      TerminationStatus> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<TerminationStatus>() {
          public TerminationStatus findValueByNumber(int number) {
            return TerminationStatus.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // The ordinal is used as the descriptor index, so OOM (ordinal 7) picks the eighth descriptor
    // value; reordering the constants would return the wrong descriptor.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.browser.event.internal.rpc.TerminationStatusProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached because values() builds a new array copy on every call.
   */
  private static final TerminationStatus[] VALUES = values();

  public static TerminationStatus valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Descriptors are compared by identity, so a value descriptor of any other enum type is
    // rejected.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // Index -1 marks a value that the descriptor does not know and maps to UNRECOGNIZED; any other
    // index selects the constant with that ordinal.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private TerminationStatus(int value) {
    this.value = value;
  }

  /** Converts {@code this} to an {@link com.teamdev.jxbrowser.browser.event.TerminationStatus}. */
  public com.teamdev.jxbrowser.browser.event.TerminationStatus toPublic() {
    // If the public enum gains or loses a constant, every conversion throws here instead of
    // silently missing a case below.
    if (com.teamdev.jxbrowser.browser.event.TerminationStatus.class.getEnumConstants().length != 7) {
      throw new IllegalStateException("Enum value count mismatch. Expected 7 but found "
          + com.teamdev.jxbrowser.browser.event.TerminationStatus.class.getEnumConstants().length);
    }

    // Maps by name one to one; TERMINATION_STATUS_UNSPECIFIED and UNRECOGNIZED have no public
    // counterpart, reach the default and throw.
    switch (this) {
      case NORMAL_TERMINATION: return com.teamdev.jxbrowser.browser.event.TerminationStatus.NORMAL_TERMINATION;
      case ABNORMAL_TERMINATION: return com.teamdev.jxbrowser.browser.event.TerminationStatus.ABNORMAL_TERMINATION;
      case PROCESS_WAS_KILLED: return com.teamdev.jxbrowser.browser.event.TerminationStatus.PROCESS_WAS_KILLED;
      case PROCESS_CRASHED: return com.teamdev.jxbrowser.browser.event.TerminationStatus.PROCESS_CRASHED;
      case STILL_RUNNING: return com.teamdev.jxbrowser.browser.event.TerminationStatus.STILL_RUNNING;
      case LAUNCH_FAILED: return com.teamdev.jxbrowser.browser.event.TerminationStatus.LAUNCH_FAILED;
      case OOM: return com.teamdev.jxbrowser.browser.event.TerminationStatus.OOM;
      default: throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /** Converts the provided {@link com.teamdev.jxbrowser.browser.event.TerminationStatus} to the Protobuf enum. */
  public static TerminationStatus fromPublic(com.teamdev.jxbrowser.browser.event.TerminationStatus publicEnum) {
    // A null argument fails here with NullPointerException, before the count check.
    com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull(publicEnum);
    if (publicEnum.getClass().getEnumConstants().length != 7) {
      throw new IllegalStateException("Enum value count mismatch. Expected 7 but found "
          + publicEnum.getClass().getEnumConstants().length);
    }

    // Each public constant returns the constant of the same name in this enum. Once the count
    // check has passed, the seven cases cover the whole public enum, so UNSPECIFIED and
    // UNRECOGNIZED are never returned.
    switch (publicEnum) {
      case NORMAL_TERMINATION: return NORMAL_TERMINATION;
      case ABNORMAL_TERMINATION: return ABNORMAL_TERMINATION;
      case PROCESS_WAS_KILLED: return PROCESS_WAS_KILLED;
      case PROCESS_CRASHED: return PROCESS_CRASHED;
      case STILL_RUNNING: return STILL_RUNNING;
      case LAUNCH_FAILED: return LAUNCH_FAILED;
      case OOM: return OOM;
      default: throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
