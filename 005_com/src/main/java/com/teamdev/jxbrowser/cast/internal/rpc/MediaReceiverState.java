/*
 * Maps receiver state numbers to enum constants and back, exposes protobuf descriptor lookups, and
 * converts to and from the public cast enum of the same name. forNumber is the one
 * number-to-constant path: valueOf(int) and the internal value map both delegate to it.
 * UNRECOGNIZED stands for a value with no known number, so getNumber and getValueDescriptor throw
 * for it. toPublic and fromPublic first check that the public enum has exactly five constants,
 * then pair constants of the same name. MEDIA_RECEIVER_STATE_UNSPECIFIED and UNRECOGNIZED have no
 * public counterpart.
 */
package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Protobuf enum {@code MediaReceiverState}
 */
public enum MediaReceiverState
    implements ProtocolMessageEnum {
  /**
   * <code>MEDIA_RECEIVER_STATE_UNSPECIFIED = 0;</code>
   */
  MEDIA_RECEIVER_STATE_UNSPECIFIED(0),
  /**
   * <code>AVAILABLE = 1;</code>
   */
  AVAILABLE(1),
  /**
   * <code>CONNECTING = 2;</code>
   */
  CONNECTING(2),
  /**
   * <code>CONNECTED = 3;</code>
   */
  CONNECTED(3),
  /**
   * <code>DISCONNECTING = 4;</code>
   */
  DISCONNECTING(4),
  /**
   * <code>UNAVAILABLE = 5;</code>
   */
  UNAVAILABLE(5),
  /**
   * Stores -1, but getNumber refuses to return it, and forNumber never produces this constant.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs once at class initialization and asks the protobuf runtime to validate the generated
    // code's declared version; if the runtime rejects it, the class fails to initialize.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      33,
      2,
      "",
      "MediaReceiverState");
  }

  /**
   * <code>MEDIA_RECEIVER_STATE_UNSPECIFIED = 0;</code>
   */
  public static final int MEDIA_RECEIVER_STATE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>AVAILABLE = 1;</code>
   */
  public static final int AVAILABLE_VALUE = 1;
  /**
   * <code>CONNECTING = 2;</code>
   */
  public static final int CONNECTING_VALUE = 2;
  /**
   * <code>CONNECTED = 3;</code>
   */
  public static final int CONNECTED_VALUE = 3;
  /**
   * <code>DISCONNECTING = 4;</code>
   */
  public static final int DISCONNECTING_VALUE = 4;
  /**
   * <code>UNAVAILABLE = 5;</code>
   */
  public static final int UNAVAILABLE_VALUE = 5;


  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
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
  public static MediaReceiverState valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static MediaReceiverState forNumber(int value) {
    // For example, forNumber(3) returns CONNECTED, while 6 or -1 returns null rather than
    // UNRECOGNIZED, so callers must handle null.
    switch (value) {
      case 0: return MEDIA_RECEIVER_STATE_UNSPECIFIED;
      case 1: return AVAILABLE;
      case 2: return CONNECTING;
      case 3: return CONNECTED;
      case 4: return DISCONNECTING;
      case 5: return UNAVAILABLE;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<MediaReceiverState>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      MediaReceiverState> internalValueMap =
        new Internal.EnumLiteMap<MediaReceiverState>() {
          // Lets protobuf code find constants by wire number; unknown numbers yield null through
          // forNumber.
          public MediaReceiverState findValueByNumber(int number) {
            return MediaReceiverState.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on declaration order matching the descriptor's value order: CONNECTED has ordinal 3
    // and takes the fourth descriptor value. UNRECOGNIZED is declared last and is excluded by the
    // check above.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static Descriptors.EnumDescriptor
      getDescriptor() {
    // Takes the first enum type declared in the MediaReceiverStateProto file descriptor.
    return MediaReceiverStateProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array on each call.
   */
  private static final MediaReceiverState[] VALUES = values();

  public static MediaReceiverState valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks an unknown value. Any other index selects by position, so descriptor
    // index 2 gives CONNECTING.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MediaReceiverState(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.cast.MediaReceiverState toPublic() {
    // Fails fast if the public enum gains or loses constants without this switch being updated.
    if (com.teamdev.jxbrowser.cast.MediaReceiverState.class.getEnumConstants().length != 5) {
      throw new IllegalStateException(
          "Enum value count mismatch. Expected 5 but found "
          + com.teamdev.jxbrowser.cast.MediaReceiverState.class.getEnumConstants().length);
    }
    switch (this) {
      case AVAILABLE:
        return com.teamdev.jxbrowser.cast.MediaReceiverState.AVAILABLE;
      case CONNECTING:
        return com.teamdev.jxbrowser.cast.MediaReceiverState.CONNECTING;
      case CONNECTED:
        return com.teamdev.jxbrowser.cast.MediaReceiverState.CONNECTED;
      case DISCONNECTING:
        return com.teamdev.jxbrowser.cast.MediaReceiverState.DISCONNECTING;
      case UNAVAILABLE:
        return com.teamdev.jxbrowser.cast.MediaReceiverState.UNAVAILABLE;
      // MEDIA_RECEIVER_STATE_UNSPECIFIED and UNRECOGNIZED end up here and throw.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  public static MediaReceiverState fromPublic(
        com.teamdev.jxbrowser.cast.MediaReceiverState publicObject) {
    // A null argument throws NullPointerException before any other check.
    Preconditions.checkNotNull(publicObject);
    // Applies the same five-constant check as toPublic, this time from the argument's class.
    if (publicObject.getClass().getEnumConstants().length != 5) {
      throw new IllegalStateException(
          "Enum value count mismatch. Expected 5 but found "
          + publicObject.getClass().getEnumConstants().length);
    }
    switch (publicObject) {
      case AVAILABLE:
        return AVAILABLE;
      case CONNECTING:
        return CONNECTING;
      case CONNECTED:
        return CONNECTED;
      case DISCONNECTING:
        return DISCONNECTING;
      case UNAVAILABLE:
        return UNAVAILABLE;
      // Reached only by a public constant not named in the cases above.
      default:
        throw new IllegalStateException(
            "Unable to convert from: " + publicObject);
    }
  }
}
