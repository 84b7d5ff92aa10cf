/*
 * Converts context menu item kinds between wire numbers, protobuf descriptors, this enum and the
 * public com.teamdev.jxbrowser.menu.ContextMenuItemType. Numbers come in through forNumber, which
 * the lite value map and the deprecated valueOf(int) both call, and go out through getNumber.
 * Descriptor lookups use the first enum type of ContextMenuItemTypeProto, indexed by ordinal.
 * UNRECOGNIZED (-1) is rejected by getNumber, getValueDescriptor and toPublic. toPublic and
 * fromPublic first check that the public enum has exactly four constants, so the mapping throws if
 * the public enum changes size.
 */
package com.teamdev.jxbrowser.menu.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

public enum ContextMenuItemType
    implements ProtocolMessageEnum {
  /**
   * <code>CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED = 0;</code>
   */
  CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED(0),
  /**
   * <code>ITEM = 1;</code>
   */
  ITEM(1),
  /**
   * <code>CHECKABLE_ITEM = 2;</code>
   */
  CHECKABLE_ITEM(2),
  /**
   * <code>SUB_MENU = 3;</code>
   */
  SUB_MENU(3),
  /**
   * <code>SEPARATOR = 4;</code>
   */
  SEPARATOR(4),
  /**
   * forNumber never returns this constant; here it is reached only through valueOf(descriptor)
   * with index -1.
   */
  UNRECOGNIZED(-1),
  ;

  static {
    // Runs once when the enum class initializes, asking the protobuf runtime to check that it
    // accepts the version this code declares.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "",
      "ContextMenuItemType");
  }
  /**
   * <code>CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>ITEM = 1;</code>
   */
  public static final int ITEM_VALUE = 1;
  /**
   * <code>CHECKABLE_ITEM = 2;</code>
   */
  public static final int CHECKABLE_ITEM_VALUE = 2;
  /**
   * <code>SUB_MENU = 3;</code>
   */
  public static final int SUB_MENU_VALUE = 3;
  /**
   * <code>SEPARATOR = 4;</code>
   */
  public static final int SEPARATOR_VALUE = 4;


  /**
   * Returns the number passed to the constructor; UNRECOGNIZED holds -1, which is not a real wire
   * number, so it throws instead.
   */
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
  public static ContextMenuItemType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Any number outside 0..4 gives null rather than UNRECOGNIZED, e.g. forNumber(5) or
   * forNumber(-1), so callers must handle null.
   */
  public static ContextMenuItemType forNumber(int value) {
    switch (value) {
      case 0: return CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED;
      case 1: return ITEM;
      case 2: return CHECKABLE_ITEM;
      case 3: return SUB_MENU;
      case 4: return SEPARATOR;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<ContextMenuItemType>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Lets the protobuf runtime resolve numbers; because it delegates to forNumber, unknown numbers
   * also give null here.
   */
  private static final Internal.EnumLiteMap<
      ContextMenuItemType> internalValueMap =
        new Internal.EnumLiteMap<ContextMenuItemType>() {
          public ContextMenuItemType findValueByNumber(int number) {
            return ContextMenuItemType.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Relies on declaration order matching the descriptor's value order: ordinal 2
    // (CHECKABLE_ITEM) picks the descriptor value at index 2.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static Descriptors.EnumDescriptor
      getDescriptor() {
    return ContextMenuItemTypeProto
        .getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once so valueOf(descriptor) does not copy the array that values() returns on every
   * call.
   */
  private static final ContextMenuItemType[] VALUES = values();

  public static ContextMenuItemType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Identity comparison, so a value descriptor from any other enum type is rejected.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // The descriptor index is used directly as the ordinal, e.g. index 4 gives SEPARATOR.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private ContextMenuItemType(int value) {
    this.value = value;
  }


  public com.teamdev.jxbrowser.menu.ContextMenuItemType toPublic() {
    // Four matches the four real kinds below; UNSPECIFIED and UNRECOGNIZED have no public
    // counterpart and fall through to the throw.
    if (com.teamdev.jxbrowser.menu.ContextMenuItemType.class.getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 but found " + com.teamdev.jxbrowser.menu.ContextMenuItemType.class.getEnumConstants().length);
    }
    switch (this) {
      case ITEM: return com.teamdev.jxbrowser.menu.ContextMenuItemType.ITEM;
      case CHECKABLE_ITEM: return com.teamdev.jxbrowser.menu.ContextMenuItemType.CHECKABLE_ITEM;
      case SUB_MENU: return com.teamdev.jxbrowser.menu.ContextMenuItemType.SUB_MENU;
      case SEPARATOR: return com.teamdev.jxbrowser.menu.ContextMenuItemType.SEPARATOR;
      case CONTEXT_MENU_ITEM_TYPE_UNSPECIFIED:
      case UNRECOGNIZED:
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  public static ContextMenuItemType fromPublic(
      com.teamdev.jxbrowser.menu.ContextMenuItemType publicEnum) {
    // Rejects null before getClass() is called on the argument.
    Preconditions.checkNotNull(publicEnum);
    if (publicEnum.getClass().getEnumConstants().length != 4) {
      throw new IllegalStateException("Enum value count mismatch. Expected 4 but found " + publicEnum.getClass().getEnumConstants().length);
    }
    switch (publicEnum) {
      case ITEM: return ITEM;
      case CHECKABLE_ITEM: return CHECKABLE_ITEM;
      case SUB_MENU: return SUB_MENU;
      case SEPARATOR: return SEPARATOR;
      // Any public constant not matched above throws instead of returning a value.
      default:
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
