/*
 * Maps permission kinds between their numeric wire form and enum constants, and between these
 * constants and the public permission enum. Incoming numbers go through forNumber or the value
 * map. Descriptor lookups go through valueOf(EnumValueDescriptor), which relies on the constant
 * order matching the descriptor's value order. toPublic and fromPublic first check that the public
 * enum still has 17 constants, then switch case by case and throw for anything without a
 * counterpart. UNRECOGNIZED has no wire number and no descriptor entry, so getNumber and
 * getValueDescriptor reject it.
 */
package com.teamdev.jxbrowser.permission.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code rpc.PermissionType}
 */
public enum PermissionType
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>PERMISSION_TYPE_UNSPECIFIED = 0;</code>
   */
  PERMISSION_TYPE_UNSPECIFIED(0),
  /**
   * <code>PERMISSION_TYPE_UNKNOWN = 1;</code>
   */
  PERMISSION_TYPE_UNKNOWN(1),
  /**
   * <code>MIDI_SYSEX = 2;</code>
   */
  MIDI_SYSEX(2),
  /**
   * <code>NOTIFICATIONS = 3;</code>
   */
  NOTIFICATIONS(3),
  /**
   * <code>GEOLOCATION = 4;</code>
   */
  GEOLOCATION(4),
  /**
   * <code>PROTECTED_MEDIA_IDENTIFIER = 5;</code>
   */
  PROTECTED_MEDIA_IDENTIFIER(5),
  /**
   * <code>MIDI = 6;</code>
   */
  MIDI(6),
  /**
   * <code>DURABLE_STORAGE = 7;</code>
   */
  DURABLE_STORAGE(7),
  /**
   * <code>AUDIO_CAPTURE = 8;</code>
   */
  AUDIO_CAPTURE(8),
  /**
   * <code>VIDEO_CAPTURE = 9;</code>
   */
  VIDEO_CAPTURE(9),
  /**
   * <code>BACKGROUND_SYNC = 10;</code>
   */
  BACKGROUND_SYNC(10),
  /**
   * <code>SENSORS = 11;</code>
   */
  SENSORS(11),
  /**
   * <code>CLIPBOARD_READ_WRITE = 12;</code>
   */
  CLIPBOARD_READ_WRITE(12),
  /**
   * <code>CLIPBOARD_SANITIZED_WRITE = 13;</code>
   */
  CLIPBOARD_SANITIZED_WRITE(13),
  /**
   * <code>LOCAL_FONTS = 14;</code>
   */
  LOCAL_FONTS(14),
  /**
   * <code>WAKE_LOCK_SCREEN = 15;</code>
   */
  WAKE_LOCK_SCREEN(15),
  /**
   * <code>WAKE_LOCK_SYSTEM = 16;</code>
   */
  WAKE_LOCK_SYSTEM(16),
  /**
   * <code>LOCAL_NETWORK_ACCESS = 17;</code>
   */
  LOCAL_NETWORK_ACCESS(17),
  /**
   * Stands for a number this enum has no constant for; getNumber never returns its -1, and
   * forNumber never yields it.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>PERMISSION_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int PERMISSION_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>PERMISSION_TYPE_UNKNOWN = 1;</code>
   */
  public static final int PERMISSION_TYPE_UNKNOWN_VALUE = 1;
  /**
   * <code>MIDI_SYSEX = 2;</code>
   */
  public static final int MIDI_SYSEX_VALUE = 2;
  /**
   * <code>NOTIFICATIONS = 3;</code>
   */
  public static final int NOTIFICATIONS_VALUE = 3;
  /**
   * <code>GEOLOCATION = 4;</code>
   */
  public static final int GEOLOCATION_VALUE = 4;
  /**
   * <code>PROTECTED_MEDIA_IDENTIFIER = 5;</code>
   */
  public static final int PROTECTED_MEDIA_IDENTIFIER_VALUE = 5;
  /**
   * <code>MIDI = 6;</code>
   */
  public static final int MIDI_VALUE = 6;
  /**
   * <code>DURABLE_STORAGE = 7;</code>
   */
  public static final int DURABLE_STORAGE_VALUE = 7;
  /**
   * <code>AUDIO_CAPTURE = 8;</code>
   */
  public static final int AUDIO_CAPTURE_VALUE = 8;
  /**
   * <code>VIDEO_CAPTURE = 9;</code>
   */
  public static final int VIDEO_CAPTURE_VALUE = 9;
  /**
   * <code>BACKGROUND_SYNC = 10;</code>
   */
  public static final int BACKGROUND_SYNC_VALUE = 10;
  /**
   * <code>SENSORS = 11;</code>
   */
  public static final int SENSORS_VALUE = 11;
  /**
   * <code>CLIPBOARD_READ_WRITE = 12;</code>
   */
  public static final int CLIPBOARD_READ_WRITE_VALUE = 12;
  /**
   * <code>CLIPBOARD_SANITIZED_WRITE = 13;</code>
   */
  public static final int CLIPBOARD_SANITIZED_WRITE_VALUE = 13;
  /**
   * <code>LOCAL_FONTS = 14;</code>
   */
  public static final int LOCAL_FONTS_VALUE = 14;
  /**
   * <code>WAKE_LOCK_SCREEN = 15;</code>
   */
  public static final int WAKE_LOCK_SCREEN_VALUE = 15;
  /**
   * <code>WAKE_LOCK_SYSTEM = 16;</code>
   */
  public static final int WAKE_LOCK_SYSTEM_VALUE = 16;
  /**
   * <code>LOCAL_NETWORK_ACCESS = 17;</code>
   */
  public static final int LOCAL_NETWORK_ACCESS_VALUE = 17;

  static {
    // Runs once at class initialization and fails it when the protobuf runtime is not compatible
    // with the version numbers given here, so a mismatch surfaces before any constant is used.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "PermissionType");
  }

  public final int getNumber() {
    // -1 is not a wire value of this enum, so asking for it is an error rather than a number that
    // could be written out.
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
  public static PermissionType valueOf(int value) {
    // Same result as forNumber, including null for unknown numbers.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static PermissionType forNumber(int value) {
    // Unknown numbers yield null rather than UNRECOGNIZED: forNumber(18) and forNumber(-1) both
    // return null, so callers must handle a null result.
    switch (value) {
      case 0: return PERMISSION_TYPE_UNSPECIFIED;
      case 1: return PERMISSION_TYPE_UNKNOWN;
      case 2: return MIDI_SYSEX;
      case 3: return NOTIFICATIONS;
      case 4: return GEOLOCATION;
      case 5: return PROTECTED_MEDIA_IDENTIFIER;
      case 6: return MIDI;
      case 7: return DURABLE_STORAGE;
      case 8: return AUDIO_CAPTURE;
      case 9: return VIDEO_CAPTURE;
      case 10: return BACKGROUND_SYNC;
      case 11: return SENSORS;
      case 12: return CLIPBOARD_READ_WRITE;
      case 13: return CLIPBOARD_SANITIZED_WRITE;
      case 14: return LOCAL_FONTS;
      case 15: return WAKE_LOCK_SCREEN;
      case 16: return WAKE_LOCK_SYSTEM;
      case 17: return LOCAL_NETWORK_ACCESS;
      default: return null;
    }
  }

  /**
   * Exposes the lookup the protobuf runtime uses to turn parsed numbers into constants.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<PermissionType>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Created once as a static field and holds no state of its own.
   */
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      PermissionType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<PermissionType>() {
          // Delegates to forNumber, so an unknown number again gives null.
          public PermissionType findValueByNumber(int number) {
            return PermissionType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Indexes the descriptor's values by ordinal, which holds only while the constants are
    // declared in the descriptor's order; GEOLOCATION, ordinal 4, gets the descriptor value at
    // index 4.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // The enum descriptor is the first enum type declared in the PermissionTypeProto file
    // descriptor.
    return com.teamdev.jxbrowser.permission.internal.rpc.PermissionTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array on every call; valueOf(EnumValueDescriptor)
   * indexes into it.
   */
  private static final PermissionType[] VALUES = values();

  public static PermissionType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Compares descriptors by identity, so a descriptor from another enum type is rejected even if
    // it has the same index.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 marks a value the descriptor does not declare, and it maps to
    // UNRECOGNIZED instead of indexing the array out of bounds.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Descriptor index equals ordinal here, e.g. index 2 returns MIDI_SYSEX.
    return VALUES[desc.getIndex()];
  }

  /**
   * Wire number passed by each constant's declaration; read only through getNumber.
   */
  private final int value;

  private PermissionType(int value) {
    this.value = value;
  }

  /**
   * Converts instance of rpc enum to public
   * {@link com.teamdev.jxbrowser.permission.PermissionType}.
   *
   * @return mapped public value
   */
  public com.teamdev.jxbrowser.permission.PermissionType toPublic() {
    int publicSize = com.teamdev.jxbrowser.permission.PermissionType.class.getEnumConstants().length;
    // Guards against the public enum gaining or losing constants without this switch being
    // updated. It must have exactly 17, matching the 19 constants here minus
    // PERMISSION_TYPE_UNSPECIFIED and UNRECOGNIZED.
    if (publicSize != 17) {
      throw new IllegalStateException("Enum value count mismatch. Expected " + 17 + " " +
              "but found " + publicSize);
    }
    // Each constant maps to the public one of the same name, except PERMISSION_TYPE_UNKNOWN, which
    // maps to UNKNOWN.
    switch (this) {
      case PERMISSION_TYPE_UNKNOWN:
        return com.teamdev.jxbrowser.permission.PermissionType.UNKNOWN;
      case MIDI_SYSEX:
        return com.teamdev.jxbrowser.permission.PermissionType.MIDI_SYSEX;
      case NOTIFICATIONS:
        return com.teamdev.jxbrowser.permission.PermissionType.NOTIFICATIONS;
      case GEOLOCATION:
        return com.teamdev.jxbrowser.permission.PermissionType.GEOLOCATION;
      case PROTECTED_MEDIA_IDENTIFIER:
        return com.teamdev.jxbrowser.permission.PermissionType.PROTECTED_MEDIA_IDENTIFIER;
      case MIDI:
        return com.teamdev.jxbrowser.permission.PermissionType.MIDI;
      case DURABLE_STORAGE:
        return com.teamdev.jxbrowser.permission.PermissionType.DURABLE_STORAGE;
      case AUDIO_CAPTURE:
        return com.teamdev.jxbrowser.permission.PermissionType.AUDIO_CAPTURE;
      case VIDEO_CAPTURE:
        return com.teamdev.jxbrowser.permission.PermissionType.VIDEO_CAPTURE;
      case BACKGROUND_SYNC:
        return com.teamdev.jxbrowser.permission.PermissionType.BACKGROUND_SYNC;
      case SENSORS:
        return com.teamdev.jxbrowser.permission.PermissionType.SENSORS;
      case CLIPBOARD_READ_WRITE:
        return com.teamdev.jxbrowser.permission.PermissionType.CLIPBOARD_READ_WRITE;
      case CLIPBOARD_SANITIZED_WRITE:
        return com.teamdev.jxbrowser.permission.PermissionType.CLIPBOARD_SANITIZED_WRITE;
      case LOCAL_FONTS:
        return com.teamdev.jxbrowser.permission.PermissionType.LOCAL_FONTS;
      case WAKE_LOCK_SCREEN:
        return com.teamdev.jxbrowser.permission.PermissionType.WAKE_LOCK_SCREEN;
      case WAKE_LOCK_SYSTEM:
        return com.teamdev.jxbrowser.permission.PermissionType.WAKE_LOCK_SYSTEM;
      case LOCAL_NETWORK_ACCESS:
        return com.teamdev.jxbrowser.permission.PermissionType.LOCAL_NETWORK_ACCESS;
      // Reached by PERMISSION_TYPE_UNSPECIFIED and UNRECOGNIZED, which have no public counterpart.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Converts public {@code enum} to rpc {@link PermissionType} instance.
   *
   * @param publicEnum public enum to convert to rpc instance
   * @return corresponding rpc value
   */
  public static PermissionType fromPublic(com.teamdev.jxbrowser.permission.PermissionType publicEnum) {
    // A null argument fails here with NullPointerException before the size check dereferences it.
    Preconditions.checkNotNull(publicEnum);
    int publicSize = publicEnum.getClass().getEnumConstants().length;
    // Same count check as in toPublic, taken from the argument's class.
    if (publicSize != 17) {
      throw new IllegalStateException("Enum value count mismatch. Expected " + 17 + " " +
              "but found " + publicSize);
    }
    // The inverse of toPublic: UNKNOWN maps back to PERMISSION_TYPE_UNKNOWN, and no public
    // constant ever yields PERMISSION_TYPE_UNSPECIFIED or UNRECOGNIZED.
    switch (publicEnum) {
      case UNKNOWN:
        return PermissionType.PERMISSION_TYPE_UNKNOWN;
      case MIDI_SYSEX:
        return PermissionType.MIDI_SYSEX;
      case NOTIFICATIONS:
        return PermissionType.NOTIFICATIONS;
      case GEOLOCATION:
        return PermissionType.GEOLOCATION;
      case PROTECTED_MEDIA_IDENTIFIER:
        return PermissionType.PROTECTED_MEDIA_IDENTIFIER;
      case MIDI:
        return PermissionType.MIDI;
      case DURABLE_STORAGE:
        return PermissionType.DURABLE_STORAGE;
      case AUDIO_CAPTURE:
        return PermissionType.AUDIO_CAPTURE;
      case VIDEO_CAPTURE:
        return PermissionType.VIDEO_CAPTURE;
      case BACKGROUND_SYNC:
        return PermissionType.BACKGROUND_SYNC;
      case SENSORS:
        return PermissionType.SENSORS;
      case CLIPBOARD_READ_WRITE:
        return PermissionType.CLIPBOARD_READ_WRITE;
      case CLIPBOARD_SANITIZED_WRITE:
        return PermissionType.CLIPBOARD_SANITIZED_WRITE;
      case LOCAL_FONTS:
        return PermissionType.LOCAL_FONTS;
      case WAKE_LOCK_SCREEN:
        return PermissionType.WAKE_LOCK_SCREEN;
      case WAKE_LOCK_SYSTEM:
        return PermissionType.WAKE_LOCK_SYSTEM;
      case LOCAL_NETWORK_ACCESS:
        return PermissionType.LOCAL_NETWORK_ACCESS;
      // Reached only if the public enum keeps 17 constants but has one this switch does not list.
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }

  // @@protoc_insertion_point(enum_scope:rpc.PermissionType)
}
