package com.teamdev.jxbrowser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Defines the rendering mode used by JxBrowser.
 */
public enum RenderingMode
    implements ProtocolMessageEnum {
  /**
   * <pre>
   * Unset value;
   * </pre>
   *
   * <code>RENDERING_MODE_UNSPECIFIED = 0;</code>
   */
  RENDERING_MODE_UNSPECIFIED(0),
  /**
   * <pre>
   * Uses the hardware accelerated rendering.
   * </pre>
   *
   * <code>HARDWARE_ACCELERATED = 1;</code>
   */
  HARDWARE_ACCELERATED(1),
  /**
   * <pre>
   * Uses the off-screen rendering.
   * </pre>
   *
   * <code>OFF_SCREEN = 2;</code>
   */
  OFF_SCREEN(2),
  /**
   * Protobuf's placeholder for numbers this enum does not know; it has no number and no
   * descriptor.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <pre>
   * Unset value;
   * </pre>
   *
   * <code>RENDERING_MODE_UNSPECIFIED = 0;</code>
   */
  public static final int RENDERING_MODE_UNSPECIFIED_VALUE = 0;
  /**
   * <pre>
   * Uses the hardware accelerated rendering.
   * </pre>
   *
   * <code>HARDWARE_ACCELERATED = 1;</code>
   */
  public static final int HARDWARE_ACCELERATED_VALUE = 1;
  /**
   * <pre>
   * Uses the off-screen rendering.
   * </pre>
   *
   * <code>OFF_SCREEN = 2;</code>
   */
  public static final int OFF_SCREEN_VALUE = 2;

  static {
    // Checked when the class is initialised, so a protobuf runtime that does not match the
    // generated code fails at load time.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 2,
        /* suffix= */ "",
        "RenderingMode");
  }
  /**
   * @param value The number of the enum to look for.
   * @return The enum associated with the given number.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static RenderingMode valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Returns null rather than UNRECOGNIZED for unknown numbers, so callers must handle null.
   */
  public static RenderingMode forNumber(int value) {
    switch (value) {
      case 0: return RENDERING_MODE_UNSPECIFIED;
      case 1: return HARDWARE_ACCELERATED;
      case 2: return OFF_SCREEN;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<RenderingMode>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      RenderingMode> internalValueMap =
        new Internal.EnumLiteMap<RenderingMode>() {
          public RenderingMode findValueByNumber(int number) {
            return RenderingMode.forNumber(number);
          }
        };

  /**
   * Throws for UNRECOGNIZED, because -1 is not a number that may be sent on the wire.
   */
  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on the declared order of the constants matching the descriptor's value order,
    // UNRECOGNIZED being last.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.internal.rpc.RenderingModeProto.getDescriptor().getEnumTypes().get(0);
  }

  // Value array is not cloned as an optimization for accessor performance.
  @SuppressWarnings("all")
  private static final RenderingMode[] VALUES = values();

  public static RenderingMode valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // An index of -1 stands for a value that is not in this enum's descriptor; it maps to
    // UNRECOGNIZED instead of indexing the array.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Indexes the cached array, so the order of the constants must stay aligned with the
    // descriptor.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private RenderingMode(int value) {
    this.value = value;
  }

  /**
   * A converter for switching from {@linkplain RenderingMode}
   * to {@linkplain com.teamdev.jxbrowser.engine.RenderingMode}.
   *
   * <p>Throws {@link IllegalStateException} for values that have no public counterpart.
   *
   * @see #fromPublic to perform a reverse conversion
   *
   * @internal
   */
  public com.teamdev.jxbrowser.engine.RenderingMode toPublic() {
    // The public enum is expected to have exactly two constants.
    if (com.teamdev.jxbrowser.engine.RenderingMode.class.getEnumConstants().length != 2) {
      // Guards against a constant being added to the public enum and left unmapped here.
      throw new IllegalStateException("Enum value count mismatch. Expected 2 but found "
          + com.teamdev.jxbrowser.engine.RenderingMode.class.getEnumConstants().length);
    }
    // Switches on ordinal(), not on the number, so reordering the constants changes the result;
    // UNSPECIFIED (0) and UNRECOGNIZED (3) fall to the throw.
    switch (ordinal()) {
      case 1: return com.teamdev.jxbrowser.engine.RenderingMode.HARDWARE_ACCELERATED;
      case 2: return com.teamdev.jxbrowser.engine.RenderingMode.OFF_SCREEN;
      default: throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * A converter for switching from {@linkplain com.teamdev.jxbrowser.engine.RenderingMode}
   * to {@linkplain RenderingMode}.
   *
   * @see #toPublic to perform a reverse conversion.
   *
   * @internal
   */
  public static RenderingMode fromPublic(com.teamdev.jxbrowser.engine.RenderingMode publicEnum) {
    // A null argument is rejected here before the switch could dereference it.
    Preconditions.checkNotNull(publicEnum);
    if (((com.teamdev.jxbrowser.engine.RenderingMode[]) publicEnum.getClass().getEnumConstants()).length != 2) {
      throw new IllegalStateException("Enum value count mismatch. Expected 2 but found "
          + ((com.teamdev.jxbrowser.engine.RenderingMode[]) publicEnum.getClass().getEnumConstants()).length);
    }
    switch (publicEnum) {
      case HARDWARE_ACCELERATED: return HARDWARE_ACCELERATED;
      case OFF_SCREEN: return OFF_SCREEN;
      // Reached only if the public enum gains a constant, which the count check above already
      // rejects.
      default: throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
