package com.teamdev.jxbrowser.capture.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * <pre>
 * Represents the types of capturable content.
 * </pre>
 *
 * Protobuf enum {@code com.teamdev.jxbrowser.capture.internal.rpc.CaptureSourceType}
 */
public enum CaptureSourceType
    implements ProtocolMessageEnum {
  /**
   * <pre>
   * The default value.
   * </pre>
   *
   * <code>CAPTURE_SOURCE_TYPE_UNSPECIFIED = 0;</code>
   */
  CAPTURE_SOURCE_TYPE_UNSPECIFIED(0),
  /**
   * <pre>
   * The entire screen.
   * </pre>
   *
   * <code>SCREEN = 1;</code>
   */
  SCREEN(1),
  /**
   * <pre>
   * A single application window.
   * </pre>
   *
   * <code>APPLICATION_WINDOW = 2;</code>
   */
  APPLICATION_WINDOW(2),
  /**
   * <pre>
   * A single tab of a JxBrowser browser.
   * </pre>
   *
   * <code>BROWSER = 3;</code>
   */
  BROWSER(3),
  /**
   * Stands for a wire number that none of the listed entries has; it has no number of its own, so
   * getNumber and getValueDescriptor throw for it.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs when the enum class loads and fails then if the protobuf runtime does not accept code
    // generated for version 4.33.2.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "CaptureSourceType");
  }
  /**
   * <pre>
   * The default value.
   * </pre>
   *
   * <code>CAPTURE_SOURCE_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int CAPTURE_SOURCE_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * The entire screen.
   * </pre>
   *
   * <code>SCREEN = 1;</code>
   */
  public static final int SCREEN_VALUE = 1;
  /**
   * <pre>
   * A single application window.
   * </pre>
   *
   * <code>APPLICATION_WINDOW = 2;</code>
   */
  public static final int APPLICATION_WINDOW_VALUE = 2;
  /**
   * <pre>
   * A single tab of a JxBrowser browser.
   * </pre>
   *
   * <code>BROWSER = 3;</code>
   */
  public static final int BROWSER_VALUE = 3;


  public final int getNumber() {
    // An unknown wire value has no number to send back, so asking for one is an error rather than
    // a silent -1.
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
  public static CaptureSourceType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CaptureSourceType forNumber(int value) {
    // Returns null, not UNRECOGNIZED, for any number other than 0 to 3, so callers must check for
    // null.
    switch (value) {
      case 0: return CAPTURE_SOURCE_TYPE_UNSPECIFIED;
      case 1: return SCREEN;
      case 2: return APPLICATION_WINDOW;
      case 3: return BROWSER;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<CaptureSourceType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      CaptureSourceType> internalValueMap =
        new Internal.EnumLiteMap<CaptureSourceType>() {
          public CaptureSourceType findValueByNumber(int number) {
            return CaptureSourceType.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the declaration order matching the descriptor's value order, so entries must not
    // be reordered.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return CaptureSourceTypeProto
      .getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() makes a new array on every call.
   */
  private static final CaptureSourceType[] VALUES = values();

  public static CaptureSourceType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a value the descriptor does not know, which maps to UNRECOGNIZED.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private CaptureSourceType(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.capture.CaptureSourceType toPublic() {
    // Guards against the public enum gaining or losing constants without this mapping being
    // updated.
    Preconditions.checkState(com.teamdev.jxbrowser.capture.CaptureSourceType.values().length == 3,
                             "Enum value count mismatch. Expected 3 but found " +
                             com.teamdev.jxbrowser.capture.CaptureSourceType.values().length);
    // CAPTURE_SOURCE_TYPE_UNSPECIFIED and UNRECOGNIZED have no public counterpart and reach the
    // exception below.
    switch (this) {
      case SCREEN: return com.teamdev.jxbrowser.capture.CaptureSourceType.SCREEN;
      case APPLICATION_WINDOW: return com.teamdev.jxbrowser.capture.CaptureSourceType.APPLICATION_WINDOW;
      case BROWSER: return com.teamdev.jxbrowser.capture.CaptureSourceType.BROWSER;
    }
    throw new IllegalStateException("Unknown enum value: " + this);
  }

  public static CaptureSourceType fromPublic(
      com.teamdev.jxbrowser.capture.CaptureSourceType publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    // Same count guard as in toPublic, checked on the public enum's constants.
    Preconditions.checkState(publicEnum.getClass().getEnumConstants().length == 3,
                             "Enum value count mismatch. Expected 3 but found " +
                             publicEnum.getClass().getEnumConstants().length);
    switch (publicEnum) {
      case SCREEN: return SCREEN;
      case APPLICATION_WINDOW: return APPLICATION_WINDOW;
      case BROWSER: return BROWSER;
    }
    throw new IllegalStateException(
        "Unable to convert from: " + publicEnum);
  }

  // @@protoc_insertion_point(enum_scope:com.teamdev.jxbrowser.capture.internal.rpc.CaptureSourceType)
}
