/*
 * Maps media stream kinds between protobuf wire numbers, protobuf descriptors and the public
 * browser-level MediaStreamType enum. forNumber and the lookup map turn numbers into constants,
 * and valueOf(EnumValueDescriptor) turns descriptors into constants. toPublic and fromPublic cross
 * to and from the public enum, and both first check that it still has exactly two constants, so an
 * added constant fails fast instead of being mapped wrongly. UNRECOGNIZED stands for a wire number
 * that matches no constant, and it has no number, descriptor or public counterpart.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

public enum MediaStreamType
    implements ProtocolMessageEnum {
  /**
   * <pre>
   * An audio stream.
   * </pre>
   *
   * <code>AUDIO = 0;</code>
   */
  AUDIO(0),
  /**
   * <pre>
   * A video stream.
   * </pre>
   *
   * <code>VIDEO = 1;</code>
   */
  VIDEO(1),
  /**
   * Holds -1 only as a placeholder, because getNumber and getValueDescriptor throw for this
   * constant.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs once when the class loads and throws if the protobuf runtime is incompatible with the
    // version this enum expects.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      33,
      2,
      "",
      "MediaStreamType");
  }
  /**
   * <pre>
   * An audio stream.
   * </pre>
   *
   * <code>AUDIO = 0;</code>
   */
  public static final int AUDIO_VALUE = 0;
  /**
   * <pre>
   * A video stream.
   * </pre>
   *
   * <code>VIDEO = 1;</code>
   */
  public static final int VIDEO_VALUE = 1;


  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static MediaStreamType valueOf(int value) {
    return forNumber(value);
  }

  public static MediaStreamType forNumber(int value) {
    switch (value) {
      case 0: return AUDIO;
      case 1: return VIDEO;
      // Unknown numbers give null rather than UNRECOGNIZED, so callers must handle null; for
      // example, forNumber(2) returns null.
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<MediaStreamType>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Lets protobuf parsing resolve numbers generically, but it only delegates to forNumber and so
   * also returns null for unknown numbers.
   */
  private static final Internal.EnumLiteMap<
      MediaStreamType> internalValueMap =
        new Internal.EnumLiteMap<MediaStreamType>() {
          public MediaStreamType findValueByNumber(int number) {
            return MediaStreamType.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Indexing by ordinal works only while AUDIO and VIDEO are declared in the same order as the
    // descriptor's values.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.browser.internal.rpc.MediaStreamTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once, because values() returns a fresh copy of the array on each call.
   */
  private static final MediaStreamType[] VALUES = values();

  public static MediaStreamType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 marks a value outside the declared ones.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MediaStreamType(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.browser.MediaStreamType toPublic() {
    {
      int enumCount = com.teamdev.jxbrowser.browser.MediaStreamType.class.getEnumConstants().length;
      if (enumCount != 2) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 2 but found " + enumCount);
      }
    }
    // Switches on ordinal, not on the wire number, so reordering the constants changes the
    // mapping; UNRECOGNIZED (ordinal 2) falls through to the exception.
    switch (ordinal()) {
      case 0: return com.teamdev.jxbrowser.browser.MediaStreamType.AUDIO;
      case 1: return com.teamdev.jxbrowser.browser.MediaStreamType.VIDEO;
    }
    throw new IllegalStateException("Unknown enum value: " + this);
  }
  
  public static MediaStreamType fromPublic(
      com.teamdev.jxbrowser.browser.MediaStreamType publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    {
      int enumCount = publicEnum.getClass().getEnumConstants().length;
      if (enumCount != 2) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 2 but found " + enumCount);
      }
    }
    // Matches by constant, so AUDIO maps to AUDIO and VIDEO maps to VIDEO.
    switch (publicEnum) {
      case AUDIO: return AUDIO;
      case VIDEO: return VIDEO;
    }
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
}
