package com.teamdev.jxbrowser.download.event.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * The group of possible reasons why a download was interrupted.
 * </pre>
 */
public enum DownloadInterruptReason
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED = 0;</code>
   */
  DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED(0),
  /**
   * <pre>
   * Generic errors
   * </pre>
   *
   * <code>UNKNOWN = 1;</code>
   */
  UNKNOWN(1),
  /**
   * <pre>
   * Errors from file operations
   * </pre>
   *
   * <code>FILE_FAILED = 2;</code>
   */
  FILE_FAILED(2),
  /**
   * <code>FILE_ACCESS_DENIED = 3;</code>
   */
  FILE_ACCESS_DENIED(3),
  /**
   * <code>FILE_NO_SPACE = 4;</code>
   */
  FILE_NO_SPACE(4),
  /**
   * <code>FILE_NAME_TOO_LONG = 5;</code>
   */
  FILE_NAME_TOO_LONG(5),
  /**
   * <code>FILE_TOO_LARGE = 6;</code>
   */
  FILE_TOO_LARGE(6),
  /**
   * <code>FILE_VIRUS_INFECTED = 7;</code>
   */
  FILE_VIRUS_INFECTED(7),
  /**
   * <pre>
   * The file was in use. Too many files are opened at once.
   * We have run out of memory.
   * </pre>
   *
   * <code>FILE_TRANSIENT_ERROR = 10;</code>
   */
  FILE_TRANSIENT_ERROR(10),
  /**
   * <pre>
   * The file download was blocked due to local policy.
   * </pre>
   *
   * <code>FILE_BLOCKED = 11;</code>
   */
  FILE_BLOCKED(11),
  /**
   * <pre>
   * An attempt to check the safety of the download failed due to unexpected
   * reasons.
   * </pre>
   *
   * <code>FILE_SECURITY_CHECK_FAILED = 12;</code>
   */
  FILE_SECURITY_CHECK_FAILED(12),
  /**
   * <pre>
   * An intermediate file operation failed while creating the file.
   * </pre>
   *
   * <code>FILE_TOO_SHORT = 13;</code>
   */
  FILE_TOO_SHORT(13),
  /**
   * <pre>
   * The file's contents did not match the expected hash.
   * </pre>
   *
   * <code>FILE_HASH_MISMATCH = 14;</code>
   */
  FILE_HASH_MISMATCH(14),
  /**
   * <pre>
   * The source and the target of the download were the same.
   * </pre>
   *
   * <code>FILE_SAME_AS_SOURCE = 15;</code>
   */
  FILE_SAME_AS_SOURCE(15),
  /**
   * <pre>
   * Generic network errors
   * The operation failed because of an error on the network.
   * </pre>
   *
   * <code>NETWORK_FAILED = 20;</code>
   */
  NETWORK_FAILED(20),
  /**
   * <pre>
   * The operation timed out due to lack of response from the network.
   * </pre>
   *
   * <code>NETWORK_TIMEOUT = 21;</code>
   */
  NETWORK_TIMEOUT(21),
  /**
   * <pre>
   * The network connection has been lost.
   * </pre>
   *
   * <code>NETWORK_DISCONNECTED = 22;</code>
   */
  NETWORK_DISCONNECTED(22),
  /**
   * <pre>
   * The server has gone down.
   * </pre>
   *
   * <code>NETWORK_SERVER_DOWN = 23;</code>
   */
  NETWORK_SERVER_DOWN(23),
  /**
   * <pre>
   * The network request was invalid. This may be due to the original URL or a
   * redirected URL the file was being downloaded from being invalid.
   * </pre>
   *
   * <code>NETWORK_INVALID_REQUEST = 24;</code>
   */
  NETWORK_INVALID_REQUEST(24),
  /**
   * <pre>
   * Server responses.
   * The server indicated that the operation has failed (error 4xx, 5xx)
   * </pre>
   *
   * <code>SERVER_FAILED = 30;</code>
   */
  SERVER_FAILED(30),
  /**
   * <code>SERVER_NO_RANGE = 31;</code>
   */
  SERVER_NO_RANGE(31),
  /**
   * <pre>
   * The server does not have the requested data.
   * </pre>
   *
   * <code>SERVER_BAD_CONTENT = 33;</code>
   */
  SERVER_BAD_CONTENT(33),
  /**
   * <pre>
   * Server didn't authorize access to resource.
   * </pre>
   *
   * <code>SERVER_UNAUTHORIZED = 34;</code>
   */
  SERVER_UNAUTHORIZED(34),
  /**
   * <code>SERVER_CERT_PROBLEM = 35;</code>
   */
  SERVER_CERT_PROBLEM(35),
  /**
   * <pre>
   * Server forbade access to resource.
   * </pre>
   *
   * <code>SERVER_FORBIDDEN = 36;</code>
   */
  SERVER_FORBIDDEN(36),
  /**
   * <code>SERVER_UNREACHABLE = 37;</code>
   */
  SERVER_UNREACHABLE(37),
  /**
   * <code>SERVER_CONTENT_LENGTH_MISMATCH = 38;</code>
   */
  SERVER_CONTENT_LENGTH_MISMATCH(38),
  /**
   * <pre>
   * User input.
   * The user canceled the download
   * </pre>
   *
   * <code>USER_CANCELED = 40;</code>
   */
  USER_CANCELED(40),
  /**
   * <pre>
   * The user shut down the browser.
   * </pre>
   *
   * <code>USER_SHUTDOWN = 41;</code>
   */
  USER_SHUTDOWN(41),
  /**
   * <pre>
   * Crash
   * The browser crashed.
   * </pre>
   *
   * <code>CRASH = 50;</code>
   */
  CRASH(50),
  /**
   * Stands for a number read from the wire that this enum does not list. It has no *_VALUE
   * constant and no forNumber case, and it must stay the last constant for the ordinal-based
   * descriptor lookup to work.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs when the class loads and fails if the protobuf runtime cannot serve code generated for
    // gencode version 4.33.2, so a mismatch shows up early instead of as odd parsing errors later.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        33,
        2,
        "",
        "DownloadInterruptReason");
  }

  /**
   * <code>DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED = 0;</code>
   */
  public static final int DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * Generic errors
   * </pre>
   *
   * <code>UNKNOWN = 1;</code>
   */
  public static final int UNKNOWN_VALUE = 1;
  /**
   * <pre>
   * Errors from file operations
   * </pre>
   *
   * <code>FILE_FAILED = 2;</code>
   */
  public static final int FILE_FAILED_VALUE = 2;
  /**
   * <code>FILE_ACCESS_DENIED = 3;</code>
   */
  public static final int FILE_ACCESS_DENIED_VALUE = 3;
  /**
   * <code>FILE_NO_SPACE = 4;</code>
   */
  public static final int FILE_NO_SPACE_VALUE = 4;
  /**
   * <code>FILE_NAME_TOO_LONG = 5;</code>
   */
  public static final int FILE_NAME_TOO_LONG_VALUE = 5;
  /**
   * <code>FILE_TOO_LARGE = 6;</code>
   */
  public static final int FILE_TOO_LARGE_VALUE = 6;
  /**
   * <code>FILE_VIRUS_INFECTED = 7;</code>
   */
  public static final int FILE_VIRUS_INFECTED_VALUE = 7;
  /**
   * <pre>
   * The file was in use. Too many files are opened at once.
   * We have run out of memory.
   * </pre>
   *
   * <code>FILE_TRANSIENT_ERROR = 10;</code>
   */
  public static final int FILE_TRANSIENT_ERROR_VALUE = 10;
  /**
   * <pre>
   * The file download was blocked due to local policy.
   * </pre>
   *
   * <code>FILE_BLOCKED = 11;</code>
   */
  public static final int FILE_BLOCKED_VALUE = 11;
  /**
   * <pre>
   * An attempt to check the safety of the download failed due to unexpected
   * reasons.
   * </pre>
   *
   * <code>FILE_SECURITY_CHECK_FAILED = 12;</code>
   */
  public static final int FILE_SECURITY_CHECK_FAILED_VALUE = 12;
  /**
   * <pre>
   * An intermediate file operation failed while creating the file.
   * </pre>
   *
   * <code>FILE_TOO_SHORT = 13;</code>
   */
  public static final int FILE_TOO_SHORT_VALUE = 13;
  /**
   * <pre>
   * The file's contents did not match the expected hash.
   * </pre>
   *
   * <code>FILE_HASH_MISMATCH = 14;</code>
   */
  public static final int FILE_HASH_MISMATCH_VALUE = 14;
  /**
   * <pre>
   * The source and the target of the download were the same.
   * </pre>
   *
   * <code>FILE_SAME_AS_SOURCE = 15;</code>
   */
  public static final int FILE_SAME_AS_SOURCE_VALUE = 15;
  /**
   * <pre>
   * Generic network errors
   * The operation failed because of an error on the network.
   * </pre>
   *
   * <code>NETWORK_FAILED = 20;</code>
   */
  public static final int NETWORK_FAILED_VALUE = 20;
  /**
   * <pre>
   * The operation timed out due to lack of response from the network.
   * </pre>
   *
   * <code>NETWORK_TIMEOUT = 21;</code>
   */
  public static final int NETWORK_TIMEOUT_VALUE = 21;
  /**
   * <pre>
   * The network connection has been lost.
   * </pre>
   *
   * <code>NETWORK_DISCONNECTED = 22;</code>
   */
  public static final int NETWORK_DISCONNECTED_VALUE = 22;
  /**
   * <pre>
   * The server has gone down.
   * </pre>
   *
   * <code>NETWORK_SERVER_DOWN = 23;</code>
   */
  public static final int NETWORK_SERVER_DOWN_VALUE = 23;
  /**
   * <pre>
   * The network request was invalid. This may be due to the original URL or a
   * redirected URL the file was being downloaded from being invalid.
   * </pre>
   *
   * <code>NETWORK_INVALID_REQUEST = 24;</code>
   */
  public static final int NETWORK_INVALID_REQUEST_VALUE = 24;
  /**
   * <pre>
   * Server responses.
   * The server indicated that the operation has failed (error 4xx, 5xx)
   * </pre>
   *
   * <code>SERVER_FAILED = 30;</code>
   */
  public static final int SERVER_FAILED_VALUE = 30;
  /**
   * <code>SERVER_NO_RANGE = 31;</code>
   */
  public static final int SERVER_NO_RANGE_VALUE = 31;
  /**
   * <pre>
   * The server does not have the requested data.
   * </pre>
   *
   * <code>SERVER_BAD_CONTENT = 33;</code>
   */
  public static final int SERVER_BAD_CONTENT_VALUE = 33;
  /**
   * <pre>
   * Server didn't authorize access to resource.
   * </pre>
   *
   * <code>SERVER_UNAUTHORIZED = 34;</code>
   */
  public static final int SERVER_UNAUTHORIZED_VALUE = 34;
  /**
   * <code>SERVER_CERT_PROBLEM = 35;</code>
   */
  public static final int SERVER_CERT_PROBLEM_VALUE = 35;
  /**
   * <pre>
   * Server forbade access to resource.
   * </pre>
   *
   * <code>SERVER_FORBIDDEN = 36;</code>
   */
  public static final int SERVER_FORBIDDEN_VALUE = 36;
  /**
   * <code>SERVER_UNREACHABLE = 37;</code>
   */
  public static final int SERVER_UNREACHABLE_VALUE = 37;
  /**
   * <code>SERVER_CONTENT_LENGTH_MISMATCH = 38;</code>
   */
  public static final int SERVER_CONTENT_LENGTH_MISMATCH_VALUE = 38;
  /**
   * <pre>
   * User input.
   * The user canceled the download
   * </pre>
   *
   * <code>USER_CANCELED = 40;</code>
   */
  public static final int USER_CANCELED_VALUE = 40;
  /**
   * <pre>
   * The user shut down the browser.
   * </pre>
   *
   * <code>USER_SHUTDOWN = 41;</code>
   */
  public static final int USER_SHUTDOWN_VALUE = 41;
  /**
   * <pre>
   * Crash
   * The browser crashed.
   * </pre>
   *
   * <code>CRASH = 50;</code>
   */
  public static final int CRASH_VALUE = 50;


  @java.lang.Override
  public final int getNumber() {
    // UNRECOGNIZED holds -1, which is not a valid wire number, so asking for its number is an
    // error rather than returning -1.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static DownloadInterruptReason valueOf(int value) {
    // Kept only for older callers; it behaves exactly like forNumber, including returning null for
    // unlisted numbers.
    return forNumber(value);
  }

  public static DownloadInterruptReason forNumber(int value) {
    switch (value) {
      // Each case must match the number passed to that constant's constructor and its *_VALUE
      // field. The gaps between groups (file 2-15, network 20-24, server 30-38, user 40-41, crash
      // 50) are intentional, so a new number must not be assumed to be free.
      case 0: return DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED;
      case 1: return UNKNOWN;
      case 2: return FILE_FAILED;
      case 3: return FILE_ACCESS_DENIED;
      case 4: return FILE_NO_SPACE;
      case 5: return FILE_NAME_TOO_LONG;
      case 6: return FILE_TOO_LARGE;
      case 7: return FILE_VIRUS_INFECTED;
      case 10: return FILE_TRANSIENT_ERROR;
      case 11: return FILE_BLOCKED;
      case 12: return FILE_SECURITY_CHECK_FAILED;
      case 13: return FILE_TOO_SHORT;
      case 14: return FILE_HASH_MISMATCH;
      case 15: return FILE_SAME_AS_SOURCE;
      case 20: return NETWORK_FAILED;
      case 21: return NETWORK_TIMEOUT;
      case 22: return NETWORK_DISCONNECTED;
      case 23: return NETWORK_SERVER_DOWN;
      case 24: return NETWORK_INVALID_REQUEST;
      case 30: return SERVER_FAILED;
      case 31: return SERVER_NO_RANGE;
      case 33: return SERVER_BAD_CONTENT;
      case 34: return SERVER_UNAUTHORIZED;
      case 35: return SERVER_CERT_PROBLEM;
      case 36: return SERVER_FORBIDDEN;
      case 37: return SERVER_UNREACHABLE;
      case 38: return SERVER_CONTENT_LENGTH_MISMATCH;
      case 40: return USER_CANCELED;
      case 41: return USER_SHUTDOWN;
      case 50: return CRASH;
      // Numbers not listed, such as 8, 9, 16 or 32, return null rather than UNRECOGNIZED; the
      // parser decides how to keep an unknown number, so callers of forNumber must handle null.
      default: return null;
    }
  }

  /**
   * The parser uses this map to turn wire numbers into constants. It delegates to forNumber, so it
   * shares the same null result for unknown numbers.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DownloadInterruptReason>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      DownloadInterruptReason> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DownloadInterruptReason>() {
          @java.lang.Override
          public DownloadInterruptReason findValueByNumber(int number) {
            return DownloadInterruptReason.forNumber(number);
          }
        };

  @java.lang.Override
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED has no entry in the descriptor, so without this check the ordinal lookup below
    // would run past the end of the value list.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // The lookup by ordinal relies on the constants being declared in the same order as the
    // descriptor's values, with UNRECOGNIZED last so that it has no descriptor entry. Reordering
    // the constants would return descriptors for the wrong values.
    return getDescriptor().getValues().get(ordinal());
  }
  @java.lang.Override
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // This enum is the first enum type declared in its proto file's descriptor; moving it within
    // that file would change the index used here.
    return com.teamdev.jxbrowser.download.event.internal.rpc.DownloadInterruptReasonProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * values() copies the array on each call, so the copy is taken once here and shared; it must
   * never be handed out or changed.
   */
  private static final DownloadInterruptReason[] VALUES = values();

  public static DownloadInterruptReason valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // The descriptor must come from this enum type; a descriptor from another enum would otherwise
    // be resolved by its index alone and give an unrelated constant.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a value the descriptor does not know, so it maps to UNRECOGNIZED
    // instead of an out-of-range array index.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // The descriptor index is used as an index into VALUES, which holds on the same
    // declaration-order match as getValueDescriptor.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  /**
   * The value is the wire number and is fixed per constant; getNumber returns it for every
   * constant except UNRECOGNIZED.
   */
  private DownloadInterruptReason(int value) {
    this.value = value;
  }

  /**
   * Converts this value into the public API enum. Fails for values that have no public counterpart.
   */
  public com.teamdev.jxbrowser.download.event.DownloadInterruptReason toPublic() {
    int count = com.teamdev.jxbrowser.download.event.DownloadInterruptReason.class
        .getEnumConstants().length;
    // The public enum must have exactly 29 constants, one per internal value except
    // DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED and UNRECOGNIZED (31 - 2 = 29). A constant added on
    // either side without updating this count and the switch below fails here on every call, not
    // only for the new value.
    if (count != 29) {
      throw new java.lang.IllegalStateException(
          "Enum value count mismatch. Expected 29 but found " + count);
    }
    switch (this) {
      case UNKNOWN: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.UNKNOWN;
      case FILE_FAILED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_FAILED;
      case FILE_ACCESS_DENIED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_ACCESS_DENIED;
      case FILE_NO_SPACE: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_NO_SPACE;
      case FILE_NAME_TOO_LONG: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_NAME_TOO_LONG;
      case FILE_TOO_LARGE: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_TOO_LARGE;
      case FILE_VIRUS_INFECTED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_VIRUS_INFECTED;
      case FILE_TRANSIENT_ERROR: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_TRANSIENT_ERROR;
      case FILE_BLOCKED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_BLOCKED;
      case FILE_SECURITY_CHECK_FAILED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_SECURITY_CHECK_FAILED;
      case FILE_TOO_SHORT: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_TOO_SHORT;
      case FILE_HASH_MISMATCH: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_HASH_MISMATCH;
      case FILE_SAME_AS_SOURCE: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.FILE_SAME_AS_SOURCE;
      case NETWORK_FAILED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.NETWORK_FAILED;
      case NETWORK_TIMEOUT: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.NETWORK_TIMEOUT;
      case NETWORK_DISCONNECTED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.NETWORK_DISCONNECTED;
      case NETWORK_SERVER_DOWN: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.NETWORK_SERVER_DOWN;
      case NETWORK_INVALID_REQUEST: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.NETWORK_INVALID_REQUEST;
      case SERVER_FAILED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_FAILED;
      case SERVER_NO_RANGE: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_NO_RANGE;
      case SERVER_BAD_CONTENT: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_BAD_CONTENT;
      case SERVER_UNAUTHORIZED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_UNAUTHORIZED;
      case SERVER_CERT_PROBLEM: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_CERT_PROBLEM;
      case SERVER_FORBIDDEN: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_FORBIDDEN;
      case SERVER_UNREACHABLE: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_UNREACHABLE;
      case SERVER_CONTENT_LENGTH_MISMATCH: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.SERVER_CONTENT_LENGTH_MISMATCH;
      case USER_CANCELED: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.USER_CANCELED;
      case USER_SHUTDOWN: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.USER_SHUTDOWN;
      case CRASH: return com.teamdev.jxbrowser.download.event.DownloadInterruptReason.CRASH;
      // DOWNLOAD_INTERRUPT_REASON_UNSPECIFIED and UNRECOGNIZED have no public counterpart and land
      // here, so callers must screen out those two values before converting.
      default: throw new java.lang.IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts the given public API enum value into its internal counterpart.
   */
  public static DownloadInterruptReason fromPublic(
      com.teamdev.jxbrowser.download.event.DownloadInterruptReason publicEnum) {
    // A null argument fails here with a NullPointerException; without it the switch on a null enum
    // would throw one anyway, but from less clear code.
    Preconditions.checkNotNull(publicEnum);
    int count = publicEnum.getClass().getEnumConstants().length;
    // Same 29-constant guard as in toPublic, so a public enum that gained or lost a constant is
    // reported before the switch can fall through to its default.
    if (count != 29) {
      throw new java.lang.IllegalStateException(
          "Enum value count mismatch. Expected 29 but found " + count);
    }
    switch (publicEnum) {
      case UNKNOWN: return UNKNOWN;
      case FILE_FAILED: return FILE_FAILED;
      case FILE_ACCESS_DENIED: return FILE_ACCESS_DENIED;
      case FILE_NO_SPACE: return FILE_NO_SPACE;
      case FILE_NAME_TOO_LONG: return FILE_NAME_TOO_LONG;
      case FILE_TOO_LARGE: return FILE_TOO_LARGE;
      case FILE_VIRUS_INFECTED: return FILE_VIRUS_INFECTED;
      case FILE_TRANSIENT_ERROR: return FILE_TRANSIENT_ERROR;
      case FILE_BLOCKED: return FILE_BLOCKED;
      case FILE_SECURITY_CHECK_FAILED: return FILE_SECURITY_CHECK_FAILED;
      case FILE_TOO_SHORT: return FILE_TOO_SHORT;
      case FILE_HASH_MISMATCH: return FILE_HASH_MISMATCH;
      case FILE_SAME_AS_SOURCE: return FILE_SAME_AS_SOURCE;
      case NETWORK_FAILED: return NETWORK_FAILED;
      case NETWORK_TIMEOUT: return NETWORK_TIMEOUT;
      case NETWORK_DISCONNECTED: return NETWORK_DISCONNECTED;
      case NETWORK_SERVER_DOWN: return NETWORK_SERVER_DOWN;
      case NETWORK_INVALID_REQUEST: return NETWORK_INVALID_REQUEST;
      case SERVER_FAILED: return SERVER_FAILED;
      case SERVER_NO_RANGE: return SERVER_NO_RANGE;
      case SERVER_BAD_CONTENT: return SERVER_BAD_CONTENT;
      case SERVER_UNAUTHORIZED: return SERVER_UNAUTHORIZED;
      case SERVER_CERT_PROBLEM: return SERVER_CERT_PROBLEM;
      case SERVER_FORBIDDEN: return SERVER_FORBIDDEN;
      case SERVER_UNREACHABLE: return SERVER_UNREACHABLE;
      case SERVER_CONTENT_LENGTH_MISMATCH: return SERVER_CONTENT_LENGTH_MISMATCH;
      case USER_CANCELED: return USER_CANCELED;
      case USER_SHUTDOWN: return USER_SHUTDOWN;
      case CRASH: return CRASH;
      // Reached only if the public enum holds a constant missing from this switch; with the count
      // check above, that means a constant was renamed or swapped rather than added.
      default: throw new java.lang.IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }

}
