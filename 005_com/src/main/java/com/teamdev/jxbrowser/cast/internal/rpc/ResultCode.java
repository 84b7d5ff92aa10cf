package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Enumerates all possible results of Cast operations.
 */
public enum ResultCode
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <pre>
   * The default result code value.
   * </pre>
   *
   * <code>RESULT_CODE_UNSPECIFIED = 0;</code>
   */
  RESULT_CODE_UNSPECIFIED(0),
  /**
   * <pre>
   * The unknown error captured.
   * </pre>
   *
   * <code>UNKNOWN_ERROR = 1;</code>
   */
  UNKNOWN_ERROR(1),
  /**
   * <pre>
   * The request is finished successfully.
   * </pre>
   *
   * <code>OK = 2;</code>
   */
  OK(2),
  /**
   * <pre>
   * The request is timed out.
   * </pre>
   *
   * <code>TIMED_OUT = 3;</code>
   */
  TIMED_OUT(3),
  /**
   * <pre>
   * Indicates that `Cast Session` for some operation was not found.
   * </pre>
   *
   * <code>CAST_SESSION_NOT_FOUND = 4;</code>
   */
  CAST_SESSION_NOT_FOUND(4),
  /**
   * <pre>
   * Indicates that `Receiver` for some operation was not found.
   * </pre>
   *
   * <code>RECEIVER_NOT_FOUND = 5;</code>
   */
  RECEIVER_NOT_FOUND(5),
  /**
   * <pre>
   * Indicates that the origin of this request is not allowed
   * currently.
   * </pre>
   *
   * <code>INVALID_ORIGIN = 6;</code>
   */
  INVALID_ORIGIN(6),
  /**
   * <pre>
   * Indicates that the provider for the request is not supported.
   * </pre>
   *
   * <code>NO_SUPPORTED_PROVIDER = 7;</code>
   */
  NO_SUPPORTED_PROVIDER(7),
  /**
   * <pre>
   * Indicates that the request was cancelled.
   * </pre>
   *
   * <code>CANCELLED = 8;</code>
   */
  CANCELLED(8),
  /**
   * <pre>
   * The cast session already exists.
   * </pre>
   *
   * <code>CAST_SESSION_ALREADY_EXISTS = 9;</code>
   */
  CAST_SESSION_ALREADY_EXISTS(9),
  /**
   * <pre>
   * Indicates that the desktop picker failed.
   * </pre>
   *
   * <code>DESKTOP_PICKER_FAILED = 10;</code>
   */
  DESKTOP_PICKER_FAILED(10),
  /**
   * <pre>
   * The cast session already terminated.
   * </pre>
   *
   * <code>CAST_SESSION_ALREADY_TERMINATED = 11;</code>
   */
  CAST_SESSION_ALREADY_TERMINATED(11),
  /**
   * <pre>
   * Indicates that the same request was done.
   * </pre>
   *
   * <code>REDUNDANT_REQUEST = 12;</code>
   */
  REDUNDANT_REQUEST(12),
  /**
   * <pre>
   * Indicates that using rpc.StartCast is not allowed.
   * </pre>
   *
   * <code>USER_NOT_ALLOWED = 13;</code>
   */
  USER_NOT_ALLOWED(13),
  /**
   * <pre>
   * Indicates that the user has disabled notifications.
   * </pre>
   *
   * <code>NOTIFICATION_DISABLED = 14;</code>
   */
  NOTIFICATION_DISABLED(14),
  /**
   * Stands for wire numbers not in the list below. It has no number of its own, so getNumber and
   * getValueDescriptor reject it rather than return -1.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <pre>
   * The default result code value.
   * </pre>
   *
   * <code>RESULT_CODE_UNSPECIFIED = 0;</code>
   */
  public static final int RESULT_CODE_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * The unknown error captured.
   * </pre>
   *
   * <code>UNKNOWN_ERROR = 1;</code>
   */
  public static final int UNKNOWN_ERROR_VALUE = 1;
  /**
   * <pre>
   * The request is finished successfully.
   * </pre>
   *
   * <code>OK = 2;</code>
   */
  public static final int OK_VALUE = 2;
  /**
   * <pre>
   * The request is timed out.
   * </pre>
   *
   * <code>TIMED_OUT = 3;</code>
   */
  public static final int TIMED_OUT_VALUE = 3;
  /**
   * <pre>
   * Indicates that `Cast Session` for some operation was not found.
   * </pre>
   *
   * <code>CAST_SESSION_NOT_FOUND = 4;</code>
   */
  public static final int CAST_SESSION_NOT_FOUND_VALUE = 4;
  /**
   * <pre>
   * Indicates that `Receiver` for some operation was not found.
   * </pre>
   *
   * <code>RECEIVER_NOT_FOUND = 5;</code>
   */
  public static final int RECEIVER_NOT_FOUND_VALUE = 5;
  /**
   * <pre>
   * Indicates that the origin of this request is not allowed
   * currently.
   * </pre>
   *
   * <code>INVALID_ORIGIN = 6;</code>
   */
  public static final int INVALID_ORIGIN_VALUE = 6;
  /**
   * <pre>
   * Indicates that the provider for the request is not supported.
   * </pre>
   *
   * <code>NO_SUPPORTED_PROVIDER = 7;</code>
   */
  public static final int NO_SUPPORTED_PROVIDER_VALUE = 7;
  /**
   * <pre>
   * Indicates that the request was cancelled.
   * </pre>
   *
   * <code>CANCELLED = 8;</code>
   */
  public static final int CANCELLED_VALUE = 8;
  /**
   * <pre>
   * The cast session already exists.
   * </pre>
   *
   * <code>CAST_SESSION_ALREADY_EXISTS = 9;</code>
   */
  public static final int CAST_SESSION_ALREADY_EXISTS_VALUE = 9;
  /**
   * <pre>
   * Indicates that the desktop picker failed.
   * </pre>
   *
   * <code>DESKTOP_PICKER_FAILED = 10;</code>
   */
  public static final int DESKTOP_PICKER_FAILED_VALUE = 10;
  /**
   * <pre>
   * The cast session already terminated.
   * </pre>
   *
   * <code>CAST_SESSION_ALREADY_TERMINATED = 11;</code>
   */
  public static final int CAST_SESSION_ALREADY_TERMINATED_VALUE = 11;
  /**
   * <pre>
   * Indicates that the same request was done.
   * </pre>
   *
   * <code>REDUNDANT_REQUEST = 12;</code>
   */
  public static final int REDUNDANT_REQUEST_VALUE = 12;
  /**
   * <pre>
   * Indicates that using rpc.StartCast is not allowed.
   * </pre>
   *
   * <code>USER_NOT_ALLOWED = 13;</code>
   */
  public static final int USER_NOT_ALLOWED_VALUE = 13;
  /**
   * <pre>
   * Indicates that the user has disabled notifications.
   * </pre>
   *
   * <code>NOTIFICATION_DISABLED = 14;</code>
   */
  public static final int NOTIFICATION_DISABLED_VALUE = 14;


  /**
   * Returns the wire number given to the constant, not its ordinal. UNRECOGNIZED has no number, so
   * writing it back out must fail instead of sending -1.
   */
  public final int getNumber() {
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
  public static ResultCode valueOf(int value) {
    // Kept for callers of the older name; it behaves exactly like forNumber, including returning
    // null.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ResultCode forNumber(int value) {
    // Each case must match the number passed to the constant's constructor. A new code needs a
    // constant, a *_VALUE field and a case here, or it reads back as null.
    switch (value) {
      case 0: return RESULT_CODE_UNSPECIFIED;
      case 1: return UNKNOWN_ERROR;
      case 2: return OK;
      case 3: return TIMED_OUT;
      case 4: return CAST_SESSION_NOT_FOUND;
      case 5: return RECEIVER_NOT_FOUND;
      case 6: return INVALID_ORIGIN;
      case 7: return NO_SUPPORTED_PROVIDER;
      case 8: return CANCELLED;
      case 9: return CAST_SESSION_ALREADY_EXISTS;
      case 10: return DESKTOP_PICKER_FAILED;
      case 11: return CAST_SESSION_ALREADY_TERMINATED;
      case 12: return REDUNDANT_REQUEST;
      case 13: return USER_NOT_ALLOWED;
      case 14: return NOTIFICATION_DISABLED;
      // Unknown numbers, including negatives, give null, not UNRECOGNIZED. Callers must handle
      // null themselves.
      default: return null;
    }
  }

  /**
   * Lookup table that the protobuf runtime uses to turn numbers into constants while parsing. It
   * keeps the same null-for-unknown rule as forNumber.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ResultCode>
      internalGetValueMap() {
    return internalValueMap;
  }

  static {
    // Runs when the class loads and fails loading if the protobuf runtime cannot serve code of
    // this form.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "ResultCode");
  }

  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      ResultCode> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ResultCode>() {
          public ResultCode findValueByNumber(int number) {
            return ResultCode.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED has no entry in the descriptor, so it cannot be looked up by ordinal.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the declared order of the constants matching the descriptor's value order.
    // Reordering the constants would return the wrong descriptor.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // This enum is the first and only enum type in its file descriptor, hence index 0.
    return com.teamdev.jxbrowser.cast.internal.rpc.ResultCodeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once so valueOf(descriptor) does not copy the array on every call.
   */
  private static final ResultCode[] VALUES = values();

  public static ResultCode valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // A descriptor from any other enum type is rejected, even if its index would fit in VALUES.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a value the descriptor does not define.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Index lookup, valid only while VALUES order matches the descriptor order.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private ResultCode(int value) {
    this.value = value;
  }
  /**
   * Converts to the public enum. RESULT_CODE_UNSPECIFIED and UNRECOGNIZED have no public
   * counterpart and reach the default branch.
   */
  public com.teamdev.jxbrowser.cast.ResultCode toPublic() {
    // Guard against the two enums drifting apart: the public enum must have exactly 14 constants,
    // one per code from 1 to 14. If one is added there and not here, this throws before any
    // mapping is attempted.
    if (com.teamdev.jxbrowser.cast.ResultCode.class.getEnumConstants().length != 14) {
      throw new IllegalStateException(
          "Enum value count mismatch. Expected 14 but found "
              + com.teamdev.jxbrowser.cast.ResultCode.class.getEnumConstants().length);
    }
    switch (this) {
      case UNKNOWN_ERROR:
        return com.teamdev.jxbrowser.cast.ResultCode.UNKNOWN_ERROR;
      case OK:
        return com.teamdev.jxbrowser.cast.ResultCode.OK;
      case TIMED_OUT:
        return com.teamdev.jxbrowser.cast.ResultCode.TIMED_OUT;
      case CAST_SESSION_NOT_FOUND:
        return com.teamdev.jxbrowser.cast.ResultCode.CAST_SESSION_NOT_FOUND;
      case RECEIVER_NOT_FOUND:
        return com.teamdev.jxbrowser.cast.ResultCode.RECEIVER_NOT_FOUND;
      case INVALID_ORIGIN:
        return com.teamdev.jxbrowser.cast.ResultCode.INVALID_ORIGIN;
      case NO_SUPPORTED_PROVIDER:
        return com.teamdev.jxbrowser.cast.ResultCode.NO_SUPPORTED_PROVIDER;
      case CANCELLED:
        return com.teamdev.jxbrowser.cast.ResultCode.CANCELLED;
      case CAST_SESSION_ALREADY_EXISTS:
        return com.teamdev.jxbrowser.cast.ResultCode.CAST_SESSION_ALREADY_EXISTS;
      case DESKTOP_PICKER_FAILED:
        return com.teamdev.jxbrowser.cast.ResultCode.DESKTOP_PICKER_FAILED;
      case CAST_SESSION_ALREADY_TERMINATED:
        return com.teamdev.jxbrowser.cast.ResultCode.CAST_SESSION_ALREADY_TERMINATED;
      case REDUNDANT_REQUEST:
        return com.teamdev.jxbrowser.cast.ResultCode.REDUNDANT_REQUEST;
      case USER_NOT_ALLOWED:
        return com.teamdev.jxbrowser.cast.ResultCode.USER_NOT_ALLOWED;
      case NOTIFICATION_DISABLED:
        return com.teamdev.jxbrowser.cast.ResultCode.NOTIFICATION_DISABLED;
      // Reached by RESULT_CODE_UNSPECIFIED and UNRECOGNIZED.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Inverse of toPublic. A null argument throws a NullPointerException through checkNotNull.
   */
  public static ResultCode fromPublic(com.teamdev.jxbrowser.cast.ResultCode publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    // Same size check as toPublic, so a public constant with no internal match fails loudly here.
    if (publicEnum.getClass().getEnumConstants().length != 14) {
      throw new IllegalStateException(
          "Enum value count mismatch. Expected 14 but found "
              + publicEnum.getClass().getEnumConstants().length);
    }
    switch (publicEnum) {
      case UNKNOWN_ERROR:
        return UNKNOWN_ERROR;
      case OK:
        return OK;
      case TIMED_OUT:
        return TIMED_OUT;
      case CAST_SESSION_NOT_FOUND:
        return CAST_SESSION_NOT_FOUND;
      case RECEIVER_NOT_FOUND:
        return RECEIVER_NOT_FOUND;
      case INVALID_ORIGIN:
        return INVALID_ORIGIN;
      case NO_SUPPORTED_PROVIDER:
        return NO_SUPPORTED_PROVIDER;
      case CANCELLED:
        return CANCELLED;
      case CAST_SESSION_ALREADY_EXISTS:
        return CAST_SESSION_ALREADY_EXISTS;
      case DESKTOP_PICKER_FAILED:
        return DESKTOP_PICKER_FAILED;
      case CAST_SESSION_ALREADY_TERMINATED:
        return CAST_SESSION_ALREADY_TERMINATED;
      case REDUNDANT_REQUEST:
        return REDUNDANT_REQUEST;
      case USER_NOT_ALLOWED:
        return USER_NOT_ALLOWED;
      case NOTIFICATION_DISABLED:
        return NOTIFICATION_DISABLED;
      // Reached only if the public enum holds a constant not listed above, which the size check
      // should already have caught.
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
