package com.teamdev.jxbrowser.plugin.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code rpc.PluginType}
 */
public enum PluginType
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>PLUGIN_TYPE_UNSPECIFIED = 0;</code>
   */
  PLUGIN_TYPE_UNSPECIFIED(0),
  /**
   * <code>BROWSER_PLUGIN = 1;</code>
   */
  BROWSER_PLUGIN(1),
  /**
   * <code>BROWSER_INTERNAL_PLUGIN = 2;</code>
   */
  BROWSER_INTERNAL_PLUGIN(2),
  /**
   * Catches wire numbers outside 0 to 2 so messages from a newer peer still parse; it has no
   * number of its own.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>PLUGIN_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int PLUGIN_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>BROWSER_PLUGIN = 1;</code>
   */
  public static final int BROWSER_PLUGIN_VALUE = 1;
  /**
   * <code>BROWSER_INTERNAL_PLUGIN = 2;</code>
   */
  public static final int BROWSER_INTERNAL_PLUGIN_VALUE = 2;

  static {
    // Stops class loading when the protobuf runtime is older than the 4.33.2 version this enum was
    // generated for.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "PluginType");
  }

  public final int getNumber() {
    // UNRECOGNIZED has no real number, so returning -1 would let it be serialized as a bogus
    // value.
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
  public static PluginType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static PluginType forNumber(int value) {
    // Numbers that are not listed give null rather than UNRECOGNIZED, so callers must handle null.
    switch (value) {
      case 0: return PLUGIN_TYPE_UNSPECIFIED;
      case 1: return BROWSER_PLUGIN;
      case 2: return BROWSER_INTERNAL_PLUGIN;
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<PluginType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      PluginType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<PluginType>() {
          public PluginType findValueByNumber(int number) {
            return PluginType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the ordinals matching descriptor order: 0, 1, 2 for the three known values.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.plugin.internal.rpc.PluginTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  private static final PluginType[] VALUES = values();

  public static PluginType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 means a number unknown to this enum, so it is mapped to UNRECOGNIZED and
    // never used as an array index.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private PluginType(int value) {
    this.value = value;
  }

  /**
   * Converts instance of rpc enum to public
   * {@link com.teamdev.jxbrowser.plugin.PluginType}.
   *
   * @return mapped public value
   */
  public com.teamdev.jxbrowser.plugin.PluginType toPublic() {
    // Ensures the switch covers the public enum; a new public constant makes every call throw
    // until this mapping is updated.
    int publicSize = com.teamdev.jxbrowser.plugin.PluginType.class.getEnumConstants().length;
    // 2 counts BROWSER_PLUGIN and BROWSER_INTERNAL_PLUGIN; UNSPECIFIED and UNRECOGNIZED have no
    // public form.
    if (publicSize != 2) {
      throw new IllegalStateException("Enum value count mismatch. Expected " + 2 + " " +
              "but found " + publicSize);
    }
    switch (this) {
      case BROWSER_PLUGIN:
        return com.teamdev.jxbrowser.plugin.PluginType.BROWSER_PLUGIN;
      case BROWSER_INTERNAL_PLUGIN:
        return com.teamdev.jxbrowser.plugin.PluginType.BROWSER_INTERNAL_PLUGIN;
      // Hit by PLUGIN_TYPE_UNSPECIFIED and UNRECOGNIZED, so an unset type throws instead of being
      // mapped to a guess.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts public {@code enum} to rpc {@link PluginType} instance.
   *
   * @param publicEnum public enum to convert to rpc instance
   * @return corresponding rpc value
   */
  public static PluginType fromPublic(com.teamdev.jxbrowser.plugin.PluginType publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    // Makes the same count check as toPublic so that the conversion fails the same way in both
    // directions.
    int publicSize = publicEnum.getClass().getEnumConstants().length;
    if (publicSize != 2) {
      throw new IllegalStateException("Enum value count mismatch. Expected " + 2 + " " +
              "but found " + publicSize);
    }
    switch (publicEnum) {
      case BROWSER_PLUGIN:
        return PluginType.BROWSER_PLUGIN;
      case BROWSER_INTERNAL_PLUGIN:
        return PluginType.BROWSER_INTERNAL_PLUGIN;
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }

  // @@protoc_insertion_point(enum_scope:rpc.PluginType)
}
