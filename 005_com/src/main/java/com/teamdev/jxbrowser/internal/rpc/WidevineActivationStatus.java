package com.teamdev.jxbrowser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * The current activation status of Widevine.
 * </pre>
 */
public enum WidevineActivationStatus
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED = 0;</code>
   */
  WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED(0),
  /**
   * <code>ACTIVATED = 1;</code>
   */
  ACTIVATED(1),
  /**
   * <code>RESTART_REQUIRED = 2;</code>
   */
  RESTART_REQUIRED(2),
  /**
   * <code>ACTIVATION_FAILED = 3;</code>
   */
  ACTIVATION_FAILED(3),
  /**
   * <code>NOT_SUPPORTED = 4;</code>
   */
  NOT_SUPPORTED(4),
  /**
   * Stands for wire numbers this enum does not list; it has no number of its own and both
   * getNumber and getValueDescriptor reject it.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED = 0;</code>
   */
  public static final int WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED_VALUE = 0;
  /**
   * <code>ACTIVATED = 1;</code>
   */
  public static final int ACTIVATED_VALUE = 1;
  /**
   * <code>RESTART_REQUIRED = 2;</code>
   */
  public static final int RESTART_REQUIRED_VALUE = 2;
  /**
   * <code>ACTIVATION_FAILED = 3;</code>
   */
  public static final int ACTIVATION_FAILED_VALUE = 3;
  /**
   * <code>NOT_SUPPORTED = 4;</code>
   */
  public static final int NOT_SUPPORTED_VALUE = 4;

  static {
    // Runs once at class load and fails it if the protobuf runtime cannot serve code generated for
    // 4.33.2, so a mismatch shows up here rather than at first use.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "WidevineActivationStatus");
  }

  @Override
  public final int getNumber() {
    // UNRECOGNIZED holds -1 only as a placeholder, so handing it out as a wire number would write
    // a value that never existed.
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
  @Deprecated
  public static WidevineActivationStatus valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static WidevineActivationStatus forNumber(int value) {
    // Unknown numbers return null rather than UNRECOGNIZED; callers that parse wire data decide
    // for themselves whether to map null to UNRECOGNIZED.
    switch (value) {
      case 0: return WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED;
      case 1: return ACTIVATED;
      case 2: return RESTART_REQUIRED;
      case 3: return ACTIVATION_FAILED;
      case 4: return NOT_SUPPORTED;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<WidevineActivationStatus>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      WidevineActivationStatus> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<WidevineActivationStatus>() {
          public WidevineActivationStatus findValueByNumber(int number) {
            return WidevineActivationStatus.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the declaration order here matching the descriptor's value order; reordering
    // constants without the schema would return the wrong descriptor.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Index 0 assumes this is the first enum declared in the proto file; adding an enum before it
    // would shift the index.
    return WidevineActivationStatusProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() copies the array on every call.
   */
  private static final WidevineActivationStatus[] VALUES = values();

  public static WidevineActivationStatus valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a descriptor for a number outside the known values.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Descriptor index equals ordinal only while UNRECOGNIZED stays last, after every real value.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private WidevineActivationStatus(int value) {
    this.value = value;
  }

  /**
   * Converts the enum to its {@link com.teamdev.jxbrowser.engine.WidevineActivationStatus} counterpart.
   *
   * <p>{@code Unrecognized} values and the default {@code 0} value
   * have no {@link com.teamdev.jxbrowser.engine.WidevineActivationStatus} counterparts. Therefore, trying to convert
   * such value will result in {@link IllegalStateException}.
   *
   * @return the {@link com.teamdev.jxbrowser.engine.WidevineActivationStatus} counterpart.
   */
  public com.teamdev.jxbrowser.engine.WidevineActivationStatus toPublic() {
    // Guards against the public enum gaining or losing a constant without this switch being
    // updated; with 4 public values and 4 mapped cases, any drift fails fast here.
    Preconditions.checkState(com.teamdev.jxbrowser.engine.WidevineActivationStatus.class.getEnumConstants().length == 4,
        "Enum value count mismatch. Expected %s but found %s",
        4, com.teamdev.jxbrowser.engine.WidevineActivationStatus.class.getEnumConstants().length);
    switch (this) {
      case ACTIVATED:
        return com.teamdev.jxbrowser.engine.WidevineActivationStatus.ACTIVATED;
      case RESTART_REQUIRED:
        return com.teamdev.jxbrowser.engine.WidevineActivationStatus.RESTART_REQUIRED;
      case ACTIVATION_FAILED:
        return com.teamdev.jxbrowser.engine.WidevineActivationStatus.ACTIVATION_FAILED;
      case NOT_SUPPORTED:
        return com.teamdev.jxbrowser.engine.WidevineActivationStatus.NOT_SUPPORTED;
      // Reached for WIDEVINE_ACTIVATION_STATUS_UNSPECIFIED and UNRECOGNIZED, which have no public
      // counterpart.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts the {@link com.teamdev.jxbrowser.engine.WidevineActivationStatus} to its {@code protobuf} counterpart.
   *
   * <p>If {@code publicEnum} has no counterparts in the {@code protobuf} enumeration,
   * then {@link IllegalStateException} is thrown.
   *
   * @param publicEnum the {@link com.teamdev.jxbrowser.engine.WidevineActivationStatus} value.
   * @return the {@code protobuf} counterpart of {@code publicEnum}.
   */
  public static WidevineActivationStatus fromPublic(
      com.teamdev.jxbrowser.engine.WidevineActivationStatus publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    // Same count check as toPublic, so a newly added public constant fails here instead of falling
    // through the switch.
    Preconditions.checkState(publicEnum.getClass().getEnumConstants().length == 4,
        "Enum value count mismatch. Expected %s but found %s",
        4, publicEnum.getClass().getEnumConstants().length);
    switch (publicEnum) {
      case ACTIVATED:
        return ACTIVATED;
      case RESTART_REQUIRED:
        return RESTART_REQUIRED;
      case ACTIVATION_FAILED:
        return ACTIVATION_FAILED;
      case NOT_SUPPORTED:
        return NOT_SUPPORTED;
    }
    // Only reachable if the public enum has a constant the switch does not list.
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
}
