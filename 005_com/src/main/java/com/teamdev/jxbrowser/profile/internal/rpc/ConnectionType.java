package com.teamdev.jxbrowser.profile.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * The type of a network connection.
 * </pre>
 */
public enum ConnectionType
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <pre>
   * Used as an input value to indicate absence of provided type.
   * </pre>
   *
   * <code>CONNECTION_TYPE_UNSPECIFIED = 0;</code>
   */
  CONNECTION_TYPE_UNSPECIFIED(0),
  /**
   * <code>TYPE_2G = 1;</code>
   */
  TYPE_2G(1),
  /**
   * <code>TYPE_3G = 2;</code>
   */
  TYPE_3G(2),
  /**
   * <code>TYPE_4G = 3;</code>
   */
  TYPE_4G(3),
  /**
   * <code>TYPE_5G = 4;</code>
   */
  TYPE_5G(4),
  /**
   * <code>TYPE_BLUETOOTH = 5;</code>
   */
  TYPE_BLUETOOTH(5),
  /**
   * <code>TYPE_ETHERNET = 6;</code>
   */
  TYPE_ETHERNET(6),
  /**
   * <code>TYPE_NONE = 7;</code>
   */
  TYPE_NONE(7),
  /**
   * <code>TYPE_UNKNOWN = 8;</code>
   */
  TYPE_UNKNOWN(8),
  /**
   * <code>TYPE_WIFI = 9;</code>
   */
  TYPE_WIFI(9),
  /**
   * Stands in for wire numbers this build does not know; it has no descriptor entry and no public
   * counterpart.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <pre>
   * Used as an input value to indicate absence of provided type.
   * </pre>
   *
   * <code>CONNECTION_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int CONNECTION_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>TYPE_2G = 1;</code>
   */
  public static final int TYPE_2G_VALUE = 1;
  /**
   * <code>TYPE_3G = 2;</code>
   */
  public static final int TYPE_3G_VALUE = 2;
  /**
   * <code>TYPE_4G = 3;</code>
   */
  public static final int TYPE_4G_VALUE = 3;
  /**
   * <code>TYPE_5G = 4;</code>
   */
  public static final int TYPE_5G_VALUE = 4;
  /**
   * <code>TYPE_BLUETOOTH = 5;</code>
   */
  public static final int TYPE_BLUETOOTH_VALUE = 5;
  /**
   * <code>TYPE_ETHERNET = 6;</code>
   */
  public static final int TYPE_ETHERNET_VALUE = 6;
  /**
   * <code>TYPE_NONE = 7;</code>
   */
  public static final int TYPE_NONE_VALUE = 7;
  /**
   * <code>TYPE_UNKNOWN = 8;</code>
   */
  public static final int TYPE_UNKNOWN_VALUE = 8;
  /**
   * <code>TYPE_WIFI = 9;</code>
   */
  public static final int TYPE_WIFI_VALUE = 9;

  static {
    // Fails class initialisation if the protobuf runtime is older than the 4.33.2 code generator
    // this enum was built against.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        33,
        2,
        "",
        "ConnectionType");
  }

  public final int getNumber() {
    // UNRECOGNIZED holds -1 only as a placeholder, so exposing it as a wire number is refused.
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
  public static ConnectionType valueOf(int value) {
    // Same as forNumber, including the null result for unknown numbers.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ConnectionType forNumber(int value) {
    switch (value) {
      case 0: return CONNECTION_TYPE_UNSPECIFIED;
      case 1: return TYPE_2G;
      case 2: return TYPE_3G;
      case 3: return TYPE_4G;
      case 4: return TYPE_5G;
      case 5: return TYPE_BLUETOOTH;
      case 6: return TYPE_ETHERNET;
      case 7: return TYPE_NONE;
      case 8: return TYPE_UNKNOWN;
      case 9: return TYPE_WIFI;
      // Numbers outside 0 to 9 return null rather than UNRECOGNIZED; callers must handle null.
      default: return null;
    }
  }

  /**
   * Lets the protobuf runtime resolve numbers through forNumber, so unknown numbers also yield
   * null there.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ConnectionType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      ConnectionType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ConnectionType>() {
          public ConnectionType findValueByNumber(int number) {
            return ConnectionType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Uses ordinal() as the descriptor index, so the constants must stay declared in the same
    // order as the proto values.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.profile.internal.rpc.ProfileProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array copy on every call.
   */
  private static final ConnectionType[] VALUES = values();

  public static ConnectionType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Rejects descriptors from any other enum type, since their indices would point at unrelated
    // constants.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a value the descriptor does not know, so it maps to UNRECOGNIZED rather
    // than indexing VALUES.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Relies on declaration order matching the descriptor's value order, with UNRECOGNIZED
    // declared last so real indices 0 to 9 never reach it.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private ConnectionType(int value) {
    this.value = value;
  }

  /**
   * Converts this instance of {@link ConnectionType}
   * to a public instance of {@link com.teamdev.jxbrowser.net.ConnectionType}.
   *
   * @throws IllegalStateException if the value count of this proto-based enumeration differs from the one of the public enum.
   */
  public com.teamdev.jxbrowser.net.ConnectionType toPublic() {
    // The public enum has no counterpart for CONNECTION_TYPE_UNSPECIFIED or UNRECOGNIZED, so it
    // must hold exactly nine constants; if one is added on either side without updating this
    // switch, the mismatch fails here instead of silently mapping wrong.
    if (com.teamdev.jxbrowser.net.ConnectionType.class.getEnumConstants().length != 9) {
      throw new IllegalStateException(
              "Enum value count mismatch. Expected 9 but found " + com.teamdev.jxbrowser.net.ConnectionType.class.getEnumConstants().length);
    }
    switch (this) {
      case TYPE_2G: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_2G;
      case TYPE_3G: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_3G;
      case TYPE_4G: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_4G;
      case TYPE_5G: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_5G;
      case TYPE_BLUETOOTH: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_BLUETOOTH;
      case TYPE_ETHERNET: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_ETHERNET;
      case TYPE_NONE: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_NONE;
      case TYPE_UNKNOWN: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_UNKNOWN;
      case TYPE_WIFI: return com.teamdev.jxbrowser.net.ConnectionType.TYPE_WIFI;
      // Reached only for CONNECTION_TYPE_UNSPECIFIED and UNRECOGNIZED, which have no public
      // equivalent.
      default: throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts an instance of public {@link com.teamdev.jxbrowser.net.ConnectionType}
   * to a corresponding value of {@link ConnectionType}.
   *
   * @throws IllegalStateException if the value count of the public enum differs from the one of this proto enumeration.
   */
  public static ConnectionType fromPublic(com.teamdev.jxbrowser.net.ConnectionType value) {
    // A null argument is rejected before the switch, which would otherwise throw a
    // NullPointerException on unboxing the enum.
    Preconditions.checkNotNull(value);
    // Same nine-constant guard as in toPublic, checked through the argument's class so both
    // directions stay in step.
    if (value.getClass().getEnumConstants().length != 9) {
      throw new IllegalStateException(
              "Enum value count mismatch. Expected 9 but found " + value.getClass().getEnumConstants().length);
    }
    switch (value) {
      case TYPE_2G: return TYPE_2G;
      case TYPE_3G: return TYPE_3G;
      case TYPE_4G: return TYPE_4G;
      case TYPE_5G: return TYPE_5G;
      case TYPE_BLUETOOTH: return TYPE_BLUETOOTH;
      case TYPE_ETHERNET: return TYPE_ETHERNET;
      case TYPE_NONE: return TYPE_NONE;
      case TYPE_UNKNOWN: return TYPE_UNKNOWN;
      case TYPE_WIFI: return TYPE_WIFI;
      default: throw new IllegalStateException("Unable to convert from: " + value);
    }
  }
}
