/*
 * Maps certificate verification status codes between their numeric protobuf wire values, the
 * protobuf enum descriptor, and a separate public enum with the same names. Decoding goes through
 * forNumber, which is also behind the deprecated valueOf(int) and the internal value map, and it
 * returns null for unknown numbers. getNumber and getValueDescriptor refuse the UNRECOGNIZED
 * placeholder. toPublic and fromPublic translate one name at a time, after first checking that the
 * public enum has exactly 17 constants. CERT_VERIFICATION_STATUS_UNSPECIFIED and UNRECOGNIZED have
 * no branch in toPublic and throw there.
 */
package com.teamdev.jxbrowser.net.tls.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;

/**
 * Protobuf enum {@code rpc.net.tls.CertVerificationStatus}
 */
public enum CertVerificationStatus
    implements ProtocolMessageEnum {
  /**
   * <code>CERT_VERIFICATION_STATUS_UNSPECIFIED = 0;</code>
   */
  CERT_VERIFICATION_STATUS_UNSPECIFIED(0),
  /**
   * <code>COMMON_NAME_INVALID = 1;</code>
   */
  COMMON_NAME_INVALID(1),
  /**
   * <code>DATE_INVALID = 2;</code>
   */
  DATE_INVALID(2),
  /**
   * <code>AUTHORITY_INVALID = 3;</code>
   */
  AUTHORITY_INVALID(3),
  /**
   * <code>NO_REVOCATION_MECHANISM = 4;</code>
   */
  NO_REVOCATION_MECHANISM(4),
  /**
   * <code>UNABLE_TO_CHECK_REVOCATION = 5;</code>
   */
  UNABLE_TO_CHECK_REVOCATION(5),
  /**
   * <code>REVOKED = 6;</code>
   */
  REVOKED(6),
  /**
   * <code>INVALID = 7;</code>
   */
  INVALID(7),
  /**
   * <code>WEAK_SIGNATURE_ALGORITHM = 8;</code>
   */
  WEAK_SIGNATURE_ALGORITHM(8),
  /**
   * <code>NON_UNIQUE_NAME = 9;</code>
   */
  NON_UNIQUE_NAME(9),
  /**
   * <code>WEAK_KEY = 10;</code>
   */
  WEAK_KEY(10),
  /**
   * <code>PINNED_KEY_MISSING = 11;</code>
   */
  PINNED_KEY_MISSING(11),
  /**
   * <code>NAME_CONSTRAINT_VIOLATION = 12;</code>
   */
  NAME_CONSTRAINT_VIOLATION(12),
  /**
   * <code>VALIDITY_TOO_LONG = 13;</code>
   */
  VALIDITY_TOO_LONG(13),
  /**
   * <code>IS_EV = 14;</code>
   */
  IS_EV(14),
  /**
   * <code>REV_CHECKING_ENABLED = 15;</code>
   */
  REV_CHECKING_ENABLED(15),
  /**
   * <code>SHA1_SIGNATURE_PRESENT = 16;</code>
   */
  SHA1_SIGNATURE_PRESENT(16),
  /**
   * <code>CERTIFICATE_TRANSPARENCY_REQUIRED = 17;</code>
   */
  CERTIFICATE_TRANSPARENCY_REQUIRED(17),
  /**
   * Placeholder for numbers this type does not know. Its -1 is never handed out by getNumber,
   * which throws instead, and forNumber never yields it, so within this enum it is returned only
   * by valueOf(EnumValueDescriptor) for a descriptor index of -1.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>CERT_VERIFICATION_STATUS_UNSPECIFIED = 0;</code>
   */
  public static final int CERT_VERIFICATION_STATUS_UNSPECIFIED_VALUE = 0;
  /**
   * <code>COMMON_NAME_INVALID = 1;</code>
   */
  public static final int COMMON_NAME_INVALID_VALUE = 1;
  /**
   * <code>DATE_INVALID = 2;</code>
   */
  public static final int DATE_INVALID_VALUE = 2;
  /**
   * <code>AUTHORITY_INVALID = 3;</code>
   */
  public static final int AUTHORITY_INVALID_VALUE = 3;
  /**
   * <code>NO_REVOCATION_MECHANISM = 4;</code>
   */
  public static final int NO_REVOCATION_MECHANISM_VALUE = 4;
  /**
   * <code>UNABLE_TO_CHECK_REVOCATION = 5;</code>
   */
  public static final int UNABLE_TO_CHECK_REVOCATION_VALUE = 5;
  /**
   * <code>REVOKED = 6;</code>
   */
  public static final int REVOKED_VALUE = 6;
  /**
   * <code>INVALID = 7;</code>
   */
  public static final int INVALID_VALUE = 7;
  /**
   * <code>WEAK_SIGNATURE_ALGORITHM = 8;</code>
   */
  public static final int WEAK_SIGNATURE_ALGORITHM_VALUE = 8;
  /**
   * <code>NON_UNIQUE_NAME = 9;</code>
   */
  public static final int NON_UNIQUE_NAME_VALUE = 9;
  /**
   * <code>WEAK_KEY = 10;</code>
   */
  public static final int WEAK_KEY_VALUE = 10;
  /**
   * <code>PINNED_KEY_MISSING = 11;</code>
   */
  public static final int PINNED_KEY_MISSING_VALUE = 11;
  /**
   * <code>NAME_CONSTRAINT_VIOLATION = 12;</code>
   */
  public static final int NAME_CONSTRAINT_VIOLATION_VALUE = 12;
  /**
   * <code>VALIDITY_TOO_LONG = 13;</code>
   */
  public static final int VALIDITY_TOO_LONG_VALUE = 13;
  /**
   * <code>IS_EV = 14;</code>
   */
  public static final int IS_EV_VALUE = 14;
  /**
   * <code>REV_CHECKING_ENABLED = 15;</code>
   */
  public static final int REV_CHECKING_ENABLED_VALUE = 15;
  /**
   * <code>SHA1_SIGNATURE_PRESENT = 16;</code>
   */
  public static final int SHA1_SIGNATURE_PRESENT_VALUE = 16;
  /**
   * <code>CERTIFICATE_TRANSPARENCY_REQUIRED = 17;</code>
   */
  public static final int CERTIFICATE_TRANSPARENCY_REQUIRED_VALUE = 17;

  static {
    // Runs once when the enum class is initialized and checks the protobuf runtime against the
    // stated major, minor and patch numbers; an incompatible runtime makes class initialization
    // fail.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "CertVerificationStatus");
  }

  public final int getNumber() {
    // UNRECOGNIZED holds -1, which is not a real wire number, so it is refused instead of being
    // returned or written out.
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
  public static CertVerificationStatus valueOf(int value) {
    // Delegates directly, so an unknown number such as 42 yields null here as well.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CertVerificationStatus forNumber(int value) {
    // Example: 6 yields REVOKED, while 18 or -1 falls to default and yields null rather than
    // UNRECOGNIZED, so callers must handle null.
    switch (value) {
      case 0: return CERT_VERIFICATION_STATUS_UNSPECIFIED;
      case 1: return COMMON_NAME_INVALID;
      case 2: return DATE_INVALID;
      case 3: return AUTHORITY_INVALID;
      case 4: return NO_REVOCATION_MECHANISM;
      case 5: return UNABLE_TO_CHECK_REVOCATION;
      case 6: return REVOKED;
      case 7: return INVALID;
      case 8: return WEAK_SIGNATURE_ALGORITHM;
      case 9: return NON_UNIQUE_NAME;
      case 10: return WEAK_KEY;
      case 11: return PINNED_KEY_MISSING;
      case 12: return NAME_CONSTRAINT_VIOLATION;
      case 13: return VALIDITY_TOO_LONG;
      case 14: return IS_EV;
      case 15: return REV_CHECKING_ENABLED;
      case 16: return SHA1_SIGNATURE_PRESENT;
      case 17: return CERTIFICATE_TRANSPARENCY_REQUIRED;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CertVerificationStatus>
      internalGetValueMap() {
    // Exposes the shared number-to-constant lookup that protobuf runtime code reaches through the
    // EnumLiteMap interface.
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      CertVerificationStatus> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CertVerificationStatus>() {
          public CertVerificationStatus findValueByNumber(int number) {
            // Delegates to forNumber, so unknown numbers give null through this map too.
            return CertVerificationStatus.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Uses the constant's ordinal as the index into the descriptor's values, so declaration order
    // here must match the descriptor's order. For example, AUTHORITY_INVALID with ordinal 3 maps
    // to getValues().get(3).
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // The enum descriptor is taken as the first enum type in the CertVerificationStatusProto file
    // descriptor; index 0 ties this type to that position.
    return com.teamdev.jxbrowser.net.tls.internal.rpc.CertVerificationStatusProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached copy of values() so valueOf(EnumValueDescriptor) does not clone the array on each call;
   * it is indexed by descriptor index.
   */
  private static final CertVerificationStatus[] VALUES = values();

  public static CertVerificationStatus valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Only descriptors of this enum type are accepted, and the types are compared by identity.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 stands for an unknown value and maps to the placeholder.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Any other index is used as an ordinal, for example index 2 gives DATE_INVALID.
    return VALUES[desc.getIndex()];
  }

  /**
   * Wire number passed in by each constant's constructor; UNRECOGNIZED holds -1.
   */
  private final int value;

  private CertVerificationStatus(int value) {
    this.value = value;
  }

  /**
   * Converts internal generated protobuf enum to public enum
   */
  public com.teamdev.jxbrowser.net.tls.CertVerificationStatus toPublic() {
    // If the public enum's constant count is anything other than 17, every call fails with
    // IllegalStateException before any mapping is tried.
    if (com.teamdev.jxbrowser.net.tls.CertVerificationStatus.class.getEnumConstants().length != 17) {
      throw new IllegalStateException("Enum value count mismatch. Expected 17 but found "
          + com.teamdev.jxbrowser.net.tls.CertVerificationStatus.class.getEnumConstants().length);
    }
    // Maps by name. CERT_VERIFICATION_STATUS_UNSPECIFIED and UNRECOGNIZED have no case here, so
    // they reach default and throw.
    switch (this) {
      case COMMON_NAME_INVALID: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.COMMON_NAME_INVALID;
      case DATE_INVALID: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.DATE_INVALID;
      case AUTHORITY_INVALID: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.AUTHORITY_INVALID;
      case NO_REVOCATION_MECHANISM: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.NO_REVOCATION_MECHANISM;
      case UNABLE_TO_CHECK_REVOCATION: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.UNABLE_TO_CHECK_REVOCATION;
      case REVOKED: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.REVOKED;
      case INVALID: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.INVALID;
      case WEAK_SIGNATURE_ALGORITHM: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.WEAK_SIGNATURE_ALGORITHM;
      case NON_UNIQUE_NAME: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.NON_UNIQUE_NAME;
      case WEAK_KEY: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.WEAK_KEY;
      case PINNED_KEY_MISSING: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.PINNED_KEY_MISSING;
      case NAME_CONSTRAINT_VIOLATION: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.NAME_CONSTRAINT_VIOLATION;
      case VALIDITY_TOO_LONG: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.VALIDITY_TOO_LONG;
      case IS_EV: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.IS_EV;
      case REV_CHECKING_ENABLED: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.REV_CHECKING_ENABLED;
      case SHA1_SIGNATURE_PRESENT: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.SHA1_SIGNATURE_PRESENT;
      case CERTIFICATE_TRANSPARENCY_REQUIRED: return com.teamdev.jxbrowser.net.tls.CertVerificationStatus.CERTIFICATE_TRANSPARENCY_REQUIRED;
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts public enum to internal generated protobuf enum
   */
  public static CertVerificationStatus
      fromPublic(com.teamdev.jxbrowser.net.tls.CertVerificationStatus publicEnum) {
    // A null argument throws NullPointerException before the count check runs.
    com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull(publicEnum);
    // Same 17-constant check as in toPublic, but read from the argument's own class.
    if (publicEnum.getClass().getEnumConstants().length != 17) {
      throw new IllegalStateException("Enum value count mismatch. Expected 17 but found "
          + publicEnum.getClass().getEnumConstants().length);
    }
    // Each listed public constant maps to the internal constant of the same name, and any unlisted
    // one throws. The result is therefore never CERT_VERIFICATION_STATUS_UNSPECIFIED or
    // UNRECOGNIZED.
    switch (publicEnum) {
      case COMMON_NAME_INVALID: return COMMON_NAME_INVALID;
      case DATE_INVALID: return DATE_INVALID;
      case AUTHORITY_INVALID: return AUTHORITY_INVALID;
      case NO_REVOCATION_MECHANISM: return NO_REVOCATION_MECHANISM;
      case UNABLE_TO_CHECK_REVOCATION: return UNABLE_TO_CHECK_REVOCATION;
      case REVOKED: return REVOKED;
      case INVALID: return INVALID;
      case WEAK_SIGNATURE_ALGORITHM: return WEAK_SIGNATURE_ALGORITHM;
      case NON_UNIQUE_NAME: return NON_UNIQUE_NAME;
      case WEAK_KEY: return WEAK_KEY;
      case PINNED_KEY_MISSING: return PINNED_KEY_MISSING;
      case NAME_CONSTRAINT_VIOLATION: return NAME_CONSTRAINT_VIOLATION;
      case VALIDITY_TOO_LONG: return VALIDITY_TOO_LONG;
      case IS_EV: return IS_EV;
      case REV_CHECKING_ENABLED: return REV_CHECKING_ENABLED;
      case SHA1_SIGNATURE_PRESENT: return SHA1_SIGNATURE_PRESENT;
      case CERTIFICATE_TRANSPARENCY_REQUIRED: return CERTIFICATE_TRANSPARENCY_REQUIRED;
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }

  // @@protoc_insertion_point(enum_scope:rpc.net.tls.CertVerificationStatus)
}
