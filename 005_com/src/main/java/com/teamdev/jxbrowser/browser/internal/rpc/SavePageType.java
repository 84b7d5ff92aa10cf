/*
 * Maps page-saving formats between protobuf wire numbers, protobuf descriptors and the public
 * browser-level SavePageType enum. forNumber and the lookup map turn numbers into constants, and
 * valueOf(EnumValueDescriptor) turns descriptors into constants. toPublic and fromPublic cross to
 * and from the public enum after checking that it still has exactly three constants. Only
 * ONLY_HTML, COMPLETE_HTML and MHTML convert in either direction, so SAVE_PAGE_TYPE_UNSPECIFIED,
 * the zero value, never leaves or enters the public side. UNRECOGNIZED stands for a wire number
 * that matches no constant.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

public enum SavePageType
    implements ProtocolMessageEnum {
  /**
   * <code>SAVE_PAGE_TYPE_UNSPECIFIED = 0;</code>
   */
  SAVE_PAGE_TYPE_UNSPECIFIED(0),
  /**
   * <code>ONLY_HTML = 1;</code>
   */
  ONLY_HTML(1),
  /**
   * <code>COMPLETE_HTML = 2;</code>
   */
  COMPLETE_HTML(2),
  /**
   * <code>MHTML = 3;</code>
   */
  MHTML(3),
  /**
   * Carries -1 only as a placeholder, because getNumber and getValueDescriptor throw for this
   * constant.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Checks once at class load that the protobuf runtime is compatible with the version this enum
    // expects, and throws otherwise.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      33,
      2,
      "",
      "SavePageType");
  }
  /**
   * <code>SAVE_PAGE_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int SAVE_PAGE_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>ONLY_HTML = 1;</code>
   */
  public static final int ONLY_HTML_VALUE = 1;
  /**
   * <code>COMPLETE_HTML = 2;</code>
   */
  public static final int COMPLETE_HTML_VALUE = 2;
  /**
   * <code>MHTML = 3;</code>
   */
  public static final int MHTML_VALUE = 3;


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
  public static SavePageType valueOf(int value) {
    return forNumber(value);
  }

  public static SavePageType forNumber(int value) {
    switch (value) {
      case 0: return SAVE_PAGE_TYPE_UNSPECIFIED;
      case 1: return ONLY_HTML;
      case 2: return COMPLETE_HTML;
      case 3: return MHTML;
      // Numbers outside 0..3 give null, not UNRECOGNIZED; for example, forNumber(4) returns null.
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<SavePageType>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Delegates to forNumber so protobuf code can resolve numbers generically, and it returns the
   * same null for unknown numbers.
   */
  private static final Internal.EnumLiteMap<
      SavePageType> internalValueMap =
        new Internal.EnumLiteMap<SavePageType>() {
          public SavePageType findValueByNumber(int number) {
            return SavePageType.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Works only while the four known constants are declared in the descriptor's value order, so
    // that each ordinal equals its descriptor index.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.browser.internal.rpc.SavePageTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  private static final SavePageType[] VALUES = values();

  public static SavePageType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 marks a value outside the declared ones.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // For example, a descriptor with index 3 yields VALUES[3], which is MHTML.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private SavePageType(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.browser.SavePageType toPublic() {
    {
      int enumCount = com.teamdev.jxbrowser.browser.SavePageType.class.getEnumConstants().length;
      // The expected count of three matches the three concrete formats mapped below;
      // SAVE_PAGE_TYPE_UNSPECIFIED is not counted.
      if (enumCount != 3) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 3 but found " + enumCount);
      }
    }
    // Ordinal 0 (SAVE_PAGE_TYPE_UNSPECIFIED) and ordinal 4 (UNRECOGNIZED) have no case here and
    // reach the exception below.
    switch (ordinal()) {
      case 1: return com.teamdev.jxbrowser.browser.SavePageType.ONLY_HTML;
      case 2: return com.teamdev.jxbrowser.browser.SavePageType.COMPLETE_HTML;
      case 3: return com.teamdev.jxbrowser.browser.SavePageType.MHTML;
    }
    throw new IllegalStateException("Unknown enum value: " + this);
  }
  
  public static SavePageType fromPublic(
      com.teamdev.jxbrowser.browser.SavePageType publicEnum) {
    Preconditions.checkNotNull(publicEnum);
    {
      int enumCount = publicEnum.getClass().getEnumConstants().length;
      if (enumCount != 3) {
        throw new IllegalStateException(
            "Enum value count mismatch. Expected 3 but found " + enumCount);
      }
    }
    // The three cases cover every public constant that passes the count check above, so the
    // exception after the switch is reached only if the constants themselves change.
    switch (publicEnum) {
      case ONLY_HTML: return ONLY_HTML;
      case COMPLETE_HTML: return COMPLETE_HTML;
      case MHTML: return MHTML;
    }
    throw new IllegalStateException("Unable to convert from: " + publicEnum);
  }
}
