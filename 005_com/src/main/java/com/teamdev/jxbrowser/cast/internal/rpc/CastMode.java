package com.teamdev.jxbrowser.cast.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * Controls how browser windows are shared with Casting Receivers.
 * Google Cast SDK API doesn't provide a direct mapping between these options and the Cast SDK
 * ones. This means that one of these modes might support more features than another depending on
 * the operating system and versions.
 * Please refer to the following guides to see the mapping on which these options are based:
 * <a href="https://developers.google.com/cast/docs/web_sender/desktop#browser-tab">
 * Share a Desktop Tab (DCS).
 * </a>
 * <a href="https://developers.google.com/cast/docs/web_sender/desktop#window">
 * Share a Window/Screen (Mirroring).
 * </a>
 */
public enum CastMode
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <pre>
   * No default supported
   * </pre>
   *
   * <code>CAST_MODE_UNSPECIFIED = 0;</code>
   */
  CAST_MODE_UNSPECIFIED(0),
  /**
   * <pre>
   * Share browser tabs through Google Cast SDK's PRESENTATION mode.
   * Presentation mode shares a URL with some limitations:
   * - DCS protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#browser-tab) to see Google Cast SDK framework requirements.
   * - multiple screens not supported.
   * </pre>
   *
   * <code>PRESENTATION = 1;</code>
   */
  PRESENTATION(1),
  /**
   * <pre>
   * Share browser tabs through Google Cast SDK's TAB_CONTENT mode.
   * Tab Content mode shares a tab and doesn't have any limitations.
   * Some users have reported that they are unable to play H.264 streams in
   * Google Hangouts on Linux.
   * - DCS protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#browser-tab) to see Google Cast SDK framework requirements.
   * </pre>
   *
   * <code>BROWSER = 2;</code>
   */
  BROWSER(2),
  /**
   * <pre>
   * Share the whole screen through Google Cast SDK's Mirroring.
   * Screen mode shares the whole screen and has few additional limitations.
   * - Mirroring protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#window) to see Google Cast SDK framework requirements.
   * - multiple screens not supported.
   * </pre>
   *
   * <code>SCREEN = 3;</code>
   */
  SCREEN(3),
  /**
   * <pre>
   * Allows to cast media like video or music directly from the
   * HTML &lt;video&gt; or &lt;audio&gt;.
   * Under the hood this mode uses the
   * </pre>
   *
   * <pre>
   * Remote Playback API - https://developer.mozilla.org/en-US/docs/Web/API/Remote_Playback_API.
   * Mirroring and DCS protocols are used. Remote Playback modality is managed by the Touch Cast
   * Dialog.
   * Mirroring support is limited and described in the last point:
   * "Share Whole Screen through Google Cast SDK's Mirroring Mode".
   * </pre>
   *
   * <code>REMOTE_PLAYBACK = 4;</code>
   */
  REMOTE_PLAYBACK(4),
  /**
   * <pre>
   * A placeholder constant for wire values not known to these definitions.
   * </pre>
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Checks at class load time that the protobuf runtime is compatible with the 4.33.2 generated
    // code; a mismatch fails when the enum is first initialized.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "CastMode");
  }
  /**
   * <pre>
   * No default supported
   * </pre>
   *
   * <code>CAST_MODE_UNSPECIFIED = 0;</code>
   */
  public static final int CAST_MODE_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * Share browser tabs through Google Cast SDK's PRESENTATION mode.
   * Presentation mode shares a URL with some limitations:
   * - DCS protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#browser-tab) to see Google Cast SDK framework requirements.
   * - multiple screens not supported.
   * </pre>
   *
   * <code>PRESENTATION = 1;</code>
   */
  public static final int PRESENTATION_VALUE = 1;
  /**
   * <pre>
   * Share browser tabs through Google Cast SDK's TAB_CONTENT mode.
   * Tab Content mode shares a tab and doesn't have any limitations.
   * Some users have reported that they are unable to play H.264 streams in
   * Google Hangouts on Linux.
   * - DCS protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#browser-tab) to see Google Cast SDK framework requirements.
   * </pre>
   *
   * <code>BROWSER = 2;</code>
   */
  public static final int BROWSER_VALUE = 2;
  /**
   * <pre>
   * Share the whole screen through Google Cast SDK's Mirroring.
   * Screen mode shares the whole screen and has few additional limitations.
   * - Mirroring protocol is used. Please go to this link (https://developers.google.com/cast/docs/web_sender/desktop#window) to see Google Cast SDK framework requirements.
   * - multiple screens not supported.
   * </pre>
   *
   * <code>SCREEN = 3;</code>
   */
  public static final int SCREEN_VALUE = 3;
  /**
   * <pre>
   * Allows to cast media like video or music directly from the
   * HTML &lt;video&gt; or &lt;audio&gt;.
   * Under the hood this mode uses the
   * </pre>
   *
   * <pre>
   * Remote Playback API - https://developer.mozilla.org/en-US/docs/Web/API/Remote_Playback_API.
   * Mirroring and DCS protocols are used. Remote Playback modality is managed by the Touch Cast
   * Dialog.
   * Mirroring support is limited and described in the last point:
   * "Share Whole Screen through Google Cast SDK's Mirroring Mode".
   * </pre>
   *
   * <code>REMOTE_PLAYBACK = 4;</code>
   */
  public static final int REMOTE_PLAYBACK_VALUE = 4;


  public final int getNumber() {
    // UNRECOGNIZED stores -1 only as a placeholder, so asking for its number throws
    // IllegalArgumentException rather than exposing -1 as a wire value.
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
  public static CastMode valueOf(int value) {
    // Kept for compatibility and behaves exactly like forNumber, including the null for unknown
    // numbers.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CastMode forNumber(int value) {
    switch (value) {
      case 0: return CAST_MODE_UNSPECIFIED;
      case 1: return PRESENTATION;
      case 2: return BROWSER;
      case 3: return SCREEN;
      case 4: return REMOTE_PLAYBACK;
      // Numbers outside 0 to 4 return null, not UNRECOGNIZED; callers must handle a null result,
      // for example forNumber(7) yields null.
      default: return null;
    }
  }

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CastMode>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      CastMode> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<CastMode>() {
          // Delegates to forNumber, so unknown numbers also produce null through this map.
          public CastMode findValueByNumber(int number) {
            return CastMode.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Index the descriptor's value list by ordinal, which relies on the declared order of the
    // constants matching the order of values in the descriptor; UNRECOGNIZED is excluded above
    // because it has no descriptor entry.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Index 0 assumes CastMode is the first enum type declared in its descriptor file.
    return com.teamdev.jxbrowser.cast.internal.rpc.CastModeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once, because values() returns a new array copy on every call.
   */
  private static final CastMode[] VALUES = values();

  public static CastMode valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // A descriptor from another enum type would index the wrong table, so it is rejected with
    // IllegalArgumentException.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 marks a descriptor value unknown to this enum, which maps to UNRECOGNIZED
    // instead of indexing VALUES out of range.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Works because VALUES follows declaration order, which matches descriptor order; for example
    // index 2 yields BROWSER.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private CastMode(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.cast.CastMode toPublic() {
    // The public enum is expected to have exactly four constants, one per wire mode other than
    // CAST_MODE_UNSPECIFIED and UNRECOGNIZED; if a constant is added or removed there, this check
    // fails fast instead of letting the switch below fall through to its default.
    if (com.teamdev.jxbrowser.cast.CastMode.class.getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 "
          + "but found "
          + com.teamdev.jxbrowser.cast.CastMode.class.getEnumConstants().length);
    }

    // CAST_MODE_UNSPECIFIED and UNRECOGNIZED have no public counterpart, so both reach the default
    // branch and throw IllegalStateException.
    switch (this) {
      
      case PRESENTATION:
        return com.teamdev.jxbrowser.cast.CastMode.PRESENTATION;

      case BROWSER:
        return com.teamdev.jxbrowser.cast.CastMode.BROWSER;

      case SCREEN:
        return com.teamdev.jxbrowser.cast.CastMode.SCREEN;

      case REMOTE_PLAYBACK:
        return com.teamdev.jxbrowser.cast.CastMode.REMOTE_PLAYBACK;
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  public static CastMode fromPublic(com.teamdev.jxbrowser.cast.CastMode publicEnum) {
    // A null argument is rejected here with NullPointerException before the switch, which would
    // otherwise fail on it.
    Preconditions.checkNotNull(publicEnum);
    // The same four-constant guard as in toPublic, applied from the other side so that a newly
    // added public constant is reported as a count mismatch rather than as a missing case.
    if (publicEnum.getClass().getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 "
          + "but found "
          + publicEnum.getClass().getEnumConstants().length);
    }

    switch (publicEnum) {
      
      case PRESENTATION:
        return PRESENTATION;

      case BROWSER:
        return BROWSER;

      case SCREEN:
        return SCREEN;

      case REMOTE_PLAYBACK:
        return REMOTE_PLAYBACK;
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }


  // @@protoc_insertion_point(enum_scope:teamdev.jxbrowser.cast.internal.rpc.CastMode)
}
