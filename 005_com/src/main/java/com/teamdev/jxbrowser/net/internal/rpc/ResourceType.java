/*
 * Converts resource-type categories between protobuf wire numbers, protobuf descriptors and the
 * public com.teamdev.jxbrowser.net.ResourceType enum. Wire numbers 0 to 21 each map to one
 * constant, and UNRECOGNIZED (-1) stands for a number outside that set. forNumber is the central
 * numeric lookup: valueOf(int) and the shared EnumLiteMap both delegate to it. Descriptor lookups
 * index ResourceTypeProto's first enum type by ordinal. toPublic and fromPublic first check that
 * the public enum has exactly 21 constants, then switch case by case, so a constant added on
 * either side fails at runtime instead of mapping silently.
 */
package com.teamdev.jxbrowser.net.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * The constants are declared in wire-number order, so each ordinal equals its number for 0 to 21.
 * getValueDescriptor and toPublic depend on this, so new constants must keep it.
 */
public enum ResourceType
    implements ProtocolMessageEnum {
  /**
   * <code>RESOURCE_TYPE_UNSPECIFIED = 0;</code>
   */
  RESOURCE_TYPE_UNSPECIFIED(0),
  /**
   * <code>MAIN_FRAME = 1;</code>
   */
  MAIN_FRAME(1),
  /**
   * <code>SUB_FRAME = 2;</code>
   */
  SUB_FRAME(2),
  /**
   * <code>STYLESHEET = 3;</code>
   */
  STYLESHEET(3),
  /**
   * <code>SCRIPT = 4;</code>
   */
  SCRIPT(4),
  /**
   * <code>IMAGE = 5;</code>
   */
  IMAGE(5),
  /**
   * <code>FONT_RESOURCE = 6;</code>
   */
  FONT_RESOURCE(6),
  /**
   * <code>SUB_RESOURCE = 7;</code>
   */
  SUB_RESOURCE(7),
  /**
   * <code>OBJECT = 8;</code>
   */
  OBJECT(8),
  /**
   * <code>MEDIA = 9;</code>
   */
  MEDIA(9),
  /**
   * <code>WORKER = 10;</code>
   */
  WORKER(10),
  /**
   * <code>SHARED_WORKER = 11;</code>
   */
  SHARED_WORKER(11),
  /**
   * <code>PREFETCH = 12;</code>
   */
  PREFETCH(12),
  /**
   * <code>FAVICON = 13;</code>
   */
  FAVICON(13),
  /**
   * <code>XHR = 14;</code>
   */
  XHR(14),
  /**
   * <code>PING = 15;</code>
   */
  PING(15),
  /**
   * <code>SERVICE_WORKER = 16;</code>
   */
  SERVICE_WORKER(16),
  /**
   * <code>CSP_REPORT = 17;</code>
   */
  CSP_REPORT(17),
  /**
   * <code>PLUGIN_RESOURCE = 18;</code>
   */
  PLUGIN_RESOURCE(18),
  /**
   * <code>PRELOAD_MAIN_FRAME = 19;</code>
   */
  PRELOAD_MAIN_FRAME(19),
  /**
   * <code>PRELOAD_SUB_FRAME = 20;</code>
   */
  PRELOAD_SUB_FRAME(20),
  /**
   * <code>JSON = 21;</code>
   */
  JSON(21),
  /**
   * Placed last, so its ordinal is 22 while its stored value is -1. forNumber never returns it. It
   * comes only from valueOf(EnumValueDescriptor) when the descriptor index is -1.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>RESOURCE_TYPE_UNSPECIFIED = 0;</code>
   */
  public static final int RESOURCE_TYPE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>MAIN_FRAME = 1;</code>
   */
  public static final int MAIN_FRAME_VALUE = 1;
  /**
   * <code>SUB_FRAME = 2;</code>
   */
  public static final int SUB_FRAME_VALUE = 2;
  /**
   * <code>STYLESHEET = 3;</code>
   */
  public static final int STYLESHEET_VALUE = 3;
  /**
   * <code>SCRIPT = 4;</code>
   */
  public static final int SCRIPT_VALUE = 4;
  /**
   * <code>IMAGE = 5;</code>
   */
  public static final int IMAGE_VALUE = 5;
  /**
   * <code>FONT_RESOURCE = 6;</code>
   */
  public static final int FONT_RESOURCE_VALUE = 6;
  /**
   * <code>SUB_RESOURCE = 7;</code>
   */
  public static final int SUB_RESOURCE_VALUE = 7;
  /**
   * <code>OBJECT = 8;</code>
   */
  public static final int OBJECT_VALUE = 8;
  /**
   * <code>MEDIA = 9;</code>
   */
  public static final int MEDIA_VALUE = 9;
  /**
   * <code>WORKER = 10;</code>
   */
  public static final int WORKER_VALUE = 10;
  /**
   * <code>SHARED_WORKER = 11;</code>
   */
  public static final int SHARED_WORKER_VALUE = 11;
  /**
   * <code>PREFETCH = 12;</code>
   */
  public static final int PREFETCH_VALUE = 12;
  /**
   * <code>FAVICON = 13;</code>
   */
  public static final int FAVICON_VALUE = 13;
  /**
   * <code>XHR = 14;</code>
   */
  public static final int XHR_VALUE = 14;
  /**
   * <code>PING = 15;</code>
   */
  public static final int PING_VALUE = 15;
  /**
   * <code>SERVICE_WORKER = 16;</code>
   */
  public static final int SERVICE_WORKER_VALUE = 16;
  /**
   * <code>CSP_REPORT = 17;</code>
   */
  public static final int CSP_REPORT_VALUE = 17;
  /**
   * <code>PLUGIN_RESOURCE = 18;</code>
   */
  public static final int PLUGIN_RESOURCE_VALUE = 18;
  /**
   * <code>PRELOAD_MAIN_FRAME = 19;</code>
   */
  public static final int PRELOAD_MAIN_FRAME_VALUE = 19;
  /**
   * <code>PRELOAD_SUB_FRAME = 20;</code>
   */
  public static final int PRELOAD_SUB_FRAME_VALUE = 20;
  /**
   * <code>JSON = 21;</code>
   */
  public static final int JSON_VALUE = 21;

  static {
    // Runs at class load and checks the protobuf runtime against the generated-code version 4.33.2
    // given here. An incompatible runtime makes class initialization fail before any constant can
    // be used.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "ResourceType");
  }

  @java.lang.Override
  public final int getNumber() {
    // UNRECOGNIZED holds -1, which is not a valid wire number, so it throws instead of returning
    // it. Every other constant returns its stored value, for example MAIN_FRAME returns 1.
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
  public static ResourceType valueOf(int value) {
    // Delegates entirely, so an unknown number also yields null here.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ResourceType forNumber(int value) {
    // Unknown numbers such as 22 or -1 fall to the default branch and give null, not UNRECOGNIZED,
    // so callers must check for null.
    switch (value) {
      case 0: return RESOURCE_TYPE_UNSPECIFIED;
      case 1: return MAIN_FRAME;
      case 2: return SUB_FRAME;
      case 3: return STYLESHEET;
      case 4: return SCRIPT;
      case 5: return IMAGE;
      case 6: return FONT_RESOURCE;
      case 7: return SUB_RESOURCE;
      case 8: return OBJECT;
      case 9: return MEDIA;
      case 10: return WORKER;
      case 11: return SHARED_WORKER;
      case 12: return PREFETCH;
      case 13: return FAVICON;
      case 14: return XHR;
      case 15: return PING;
      case 16: return SERVICE_WORKER;
      case 17: return CSP_REPORT;
      case 18: return PLUGIN_RESOURCE;
      case 19: return PRELOAD_MAIN_FRAME;
      case 20: return PRELOAD_SUB_FRAME;
      case 21: return JSON;
      default: return null;
    }
  }

  /**
   * Returns the single shared adapter below rather than creating a new one per call.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ResourceType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      ResourceType> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ResourceType>() {
          // Delegates to forNumber, so findValueByNumber also yields null for numbers outside 0 to
          // 21.
          public ResourceType findValueByNumber(int number) {
            return ResourceType.forNumber(number);
          }
        };

  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED has ordinal 22, which lies past the 22 entries (indices 0 to 21) that the
    // constant order implies. This guard stops the lookup below from going out of range.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Uses the ordinal as the descriptor index. This is correct only while declaration order
    // matches descriptor order, for example STYLESHEET at ordinal 3 maps to descriptor value 3.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // The descriptor is the first enum type, index 0, registered in ResourceTypeProto's file
    // descriptor.
    return com.teamdev.jxbrowser.net.internal.rpc.ResourceTypeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a fresh array on each call, and
   * valueOf(EnumValueDescriptor) indexes it on every lookup.
   */
  private static final ResourceType[] VALUES = values();

  public static ResourceType valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Rejects descriptors from any other enum type, because their indices would pick unrelated
    // constants.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // The descriptor index is used as an ordinal, so index 4 returns SCRIPT.
    return VALUES[desc.getIndex()];
  }

  /**
   * Wire number given at construction. It is read only through getNumber, which guards
   * UNRECOGNIZED.
   */
  private final int value;

  private ResourceType(int value) {
    this.value = value;
  }

  public com.teamdev.jxbrowser.net.ResourceType toPublic() {
    // The public enum must have exactly 21 constants, one per case below. Any other count throws
    // before conversion, so the two enums cannot drift apart unnoticed.
    if (com.teamdev.jxbrowser.net.ResourceType.class.getEnumConstants().length != 21) {
      throw new IllegalStateException("Enum value count mismatch. Expected 21 but found " + com.teamdev.jxbrowser.net.ResourceType.class.getEnumConstants().length);
    }

    // Switches on ordinal, not on the stored number. This is equivalent for 1 to 21 because the
    // ordinals match the numbers. RESOURCE_TYPE_UNSPECIFIED (ordinal 0) and UNRECOGNIZED (ordinal
    // 22) have no public counterpart, so they reach the default branch and throw.
    switch (this.ordinal()) {
      case 1:
        return com.teamdev.jxbrowser.net.ResourceType.MAIN_FRAME;
      case 2:
        return com.teamdev.jxbrowser.net.ResourceType.SUB_FRAME;
      case 3:
        return com.teamdev.jxbrowser.net.ResourceType.STYLESHEET;
      case 4:
        return com.teamdev.jxbrowser.net.ResourceType.SCRIPT;
      case 5:
        return com.teamdev.jxbrowser.net.ResourceType.IMAGE;
      case 6:
        return com.teamdev.jxbrowser.net.ResourceType.FONT_RESOURCE;
      case 7:
        return com.teamdev.jxbrowser.net.ResourceType.SUB_RESOURCE;
      case 8:
        return com.teamdev.jxbrowser.net.ResourceType.OBJECT;
      case 9:
        return com.teamdev.jxbrowser.net.ResourceType.MEDIA;
      case 10:
        return com.teamdev.jxbrowser.net.ResourceType.WORKER;
      case 11:
        return com.teamdev.jxbrowser.net.ResourceType.SHARED_WORKER;
      case 12:
        return com.teamdev.jxbrowser.net.ResourceType.PREFETCH;
      case 13:
        return com.teamdev.jxbrowser.net.ResourceType.FAVICON;
      case 14:
        return com.teamdev.jxbrowser.net.ResourceType.XHR;
      case 15:
        return com.teamdev.jxbrowser.net.ResourceType.PING;
      case 16:
        return com.teamdev.jxbrowser.net.ResourceType.SERVICE_WORKER;
      case 17:
        return com.teamdev.jxbrowser.net.ResourceType.CSP_REPORT;
      case 18:
        return com.teamdev.jxbrowser.net.ResourceType.PLUGIN_RESOURCE;
      case 19:
        return com.teamdev.jxbrowser.net.ResourceType.PRELOAD_MAIN_FRAME;
      case 20:
        return com.teamdev.jxbrowser.net.ResourceType.PRELOAD_SUB_FRAME;
      case 21:
        return com.teamdev.jxbrowser.net.ResourceType.JSON;
      default:
        // The message includes the constant's name, for example RESOURCE_TYPE_UNSPECIFIED, which
        // identifies the value that has no public mapping.
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * Inverse of toPublic. It never returns RESOURCE_TYPE_UNSPECIFIED or UNRECOGNIZED, so a round
   * trip through toPublic returns the same constant for each of the 21 mapped values.
   */
  public static ResourceType fromPublic(com.teamdev.jxbrowser.net.ResourceType publicEnum) {
    // A null argument fails here with NullPointerException, before the count check and the switch
    // dereference it.
    Preconditions.checkNotNull(publicEnum);
    // Same 21-constant check as in toPublic, read through the argument's class, so the two
    // directions stay consistent with each other.
    if (publicEnum.getClass().getEnumConstants().length != 21) {
      throw new IllegalStateException("Enum value count mismatch. Expected 21 but found " + publicEnum.getClass().getEnumConstants().length);
    }

    // Matches by public constant name, so the mapping does not depend on the public enum's
    // declaration order or ordinals.
    switch (publicEnum) {
      case MAIN_FRAME:
        return ResourceType.MAIN_FRAME;
      case SUB_FRAME:
        return ResourceType.SUB_FRAME;
      case STYLESHEET:
        return ResourceType.STYLESHEET;
      case SCRIPT:
        return ResourceType.SCRIPT;
      case IMAGE:
        return ResourceType.IMAGE;
      case FONT_RESOURCE:
        return ResourceType.FONT_RESOURCE;
      case SUB_RESOURCE:
        return ResourceType.SUB_RESOURCE;
      case OBJECT:
        return ResourceType.OBJECT;
      case MEDIA:
        return ResourceType.MEDIA;
      case WORKER:
        return ResourceType.WORKER;
      case SHARED_WORKER:
        return ResourceType.SHARED_WORKER;
      case PREFETCH:
        return ResourceType.PREFETCH;
      case FAVICON:
        return ResourceType.FAVICON;
      case XHR:
        return ResourceType.XHR;
      case PING:
        return ResourceType.PING;
      case SERVICE_WORKER:
        return ResourceType.SERVICE_WORKER;
      case CSP_REPORT:
        return ResourceType.CSP_REPORT;
      case PLUGIN_RESOURCE:
        return ResourceType.PLUGIN_RESOURCE;
      case PRELOAD_MAIN_FRAME:
        return ResourceType.PRELOAD_MAIN_FRAME;
      case PRELOAD_SUB_FRAME:
        return ResourceType.PRELOAD_SUB_FRAME;
      case JSON:
        return ResourceType.JSON;
      default:
        // Reached only by a public constant that has no case above. The count check already throws
        // if the public enum's size changes.
        throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
