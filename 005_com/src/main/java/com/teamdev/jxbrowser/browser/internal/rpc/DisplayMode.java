package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * <pre>
 * Specifies how the application should be displayed.
 * </pre>
 *
 * Protobuf enum {@code rpc.DisplayMode}
 */
public enum DisplayMode
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <pre>
   * Unspecified.
   * </pre>
   *
   * <code>DISPLAY_MODE_UNSPECIFIED = 0;</code>
   */
  DISPLAY_MODE_UNSPECIFIED(0),
  /**
   * <pre>
   * The application is opened in a normal browser tab.
   * </pre>
   *
   * <code>BROWSER = 1;</code>
   */
  BROWSER(1),
  /**
   * <pre>
   * The application is opened in a standalone app-like window that
   * provides a minimal set of UI elements.
   * </pre>
   *
   * <code>MINIMAL_UI = 2;</code>
   */
  MINIMAL_UI(2),
  /**
   * <pre>
   * The application is opened in a standalone app-like window that
   * removes most of the normal browser tab UI elements.
   * </pre>
   *
   * <code>STANDALONE = 3;</code>
   */
  STANDALONE(3),
  /**
   * <pre>
   * The application is displayed in fullscreen.
   * </pre>
   *
   * <code>FULLSCREEN = 4;</code>
   */
  FULLSCREEN(4),
  /**
   * Stands in for wire numbers this build doesn't know, so parsed messages keep such values
   * instead of failing. It has no number of its own.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 2,
        /* suffix= */ "",
        "DisplayMode");
  }
  /**
   * <pre>
   * Unspecified.
   * </pre>
   *
   * <code>DISPLAY_MODE_UNSPECIFIED = 0;</code>
   */
  public static final int DISPLAY_MODE_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * The application is opened in a normal browser tab.
   * </pre>
   *
   * <code>BROWSER = 1;</code>
   */
  public static final int BROWSER_VALUE = 1;
  /**
   * <pre>
   * The application is opened in a standalone app-like window that
   * provides a minimal set of UI elements.
   * </pre>
   *
   * <code>MINIMAL_UI = 2;</code>
   */
  public static final int MINIMAL_UI_VALUE = 2;
  /**
   * <pre>
   * The application is opened in a standalone app-like window that
   * removes most of the normal browser tab UI elements.
   * </pre>
   *
   * <code>STANDALONE = 3;</code>
   */
  public static final int STANDALONE_VALUE = 3;
  /**
   * <pre>
   * The application is displayed in fullscreen.
   * </pre>
   *
   * <code>FULLSCREEN = 4;</code>
   */
  public static final int FULLSCREEN_VALUE = 4;


  public final int getNumber() {
    // UNRECOGNIZED has no real wire number; its -1 must never be serialized, so asking for it
    // throws.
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
  public static DisplayMode valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static DisplayMode forNumber(int value) {
    switch (value) {
      case 0: return DISPLAY_MODE_UNSPECIFIED;
      case 1: return BROWSER;
      case 2: return MINIMAL_UI;
      case 3: return STANDALONE;
      case 4: return FULLSCREEN;
      // Unknown numbers return null rather than UNRECOGNIZED. Callers must handle null.
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DisplayMode>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      DisplayMode> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DisplayMode>() {
          public DisplayMode findValueByNumber(int number) {
            return DisplayMode.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on declaration order matching the descriptor's value order, so new constants must
    // keep the proto order.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return DisplayModeProto.getDescriptor().getEnumTypes().get(0);
  }

  private static final DisplayMode[] VALUES = values();

  public static DisplayMode valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a descriptor value unknown to this build.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private DisplayMode(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.browser.DisplayMode toPublic() {
    // Guards against the public enum gaining a constant that this mapping would silently miss. The
    // count 4 excludes DISPLAY_MODE_UNSPECIFIED and UNRECOGNIZED.
    if (com.teamdev.jxbrowser.browser.DisplayMode.class.getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 but found "
          + com.teamdev.jxbrowser.browser.DisplayMode.class.getEnumConstants().length);
    }
    switch (this) {
      case BROWSER: return com.teamdev.jxbrowser.browser.DisplayMode.BROWSER;
      case MINIMAL_UI: return com.teamdev.jxbrowser.browser.DisplayMode.MINIMAL_UI;
      case STANDALONE: return com.teamdev.jxbrowser.browser.DisplayMode.STANDALONE;
      case FULLSCREEN: return com.teamdev.jxbrowser.browser.DisplayMode.FULLSCREEN;
      // DISPLAY_MODE_UNSPECIFIED and UNRECOGNIZED have no public counterpart and end up here.
      default: throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  public static com.teamdev.jxbrowser.browser.internal.rpc.DisplayMode fromPublic(
      com.teamdev.jxbrowser.browser.DisplayMode publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    // Same count guard as toPublic, checked from the public side.
    if (publicEnum.getClass().getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 but found "
          + publicEnum.getClass().getEnumConstants().length);
    }
    switch (publicEnum) {
      case BROWSER:
          return BROWSER;
      case MINIMAL_UI:
          return MINIMAL_UI;
      case STANDALONE:
          return STANDALONE;
      case FULLSCREEN:
          return FULLSCREEN;
      default: throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }

  // @@protoc_insertion_point(enum_scope:rpc.DisplayMode)
}
