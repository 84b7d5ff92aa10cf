/*
 * Defines the RPC form of an extension permission, in which each constant carries the integer that
 * crosses the wire. It converts that form to and from integers, protobuf descriptors and the
 * public com.teamdev.jxbrowser.extensions.ExtensionPermission enum. Incoming numbers pass through
 * forNumber, either directly or through the value map given to the protobuf runtime, and come back
 * as a constant or as null. Descriptors pass through valueOf, which indexes a cached array by
 * declaration order, and outgoing constants yield their number through getNumber or their
 * descriptor through getValueDescriptor. toPublic and fromPublic translate by constant name and
 * first check that the public enum has 71 constants, so a count that no longer matches throws
 * IllegalStateException on every conversion.
 */
package com.teamdev.jxbrowser.extensions.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Permission that an extension might be granted, as transferred over RPC,
 * with conversions to and from the public enum.
 */
public enum ExtensionPermission
    implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
  /**
   * <pre>
   * Not used by the API.
   * </pre>
   *
   * <code>EXTENSION_PERMISSION_UNSPECIFIED = 0;</code>
   */
  EXTENSION_PERMISSION_UNSPECIFIED(0),
  /**
   * Each constant's argument is its wire number, which is stored in value and returned by
   * getNumber. From EXTENSION_PERMISSION_UNSPECIFIED to WEB_AUTHENTICATION_PROXY the numbers run 0
   * to 71 in declaration order, so each of these constants has an ordinal equal to its number.
   * Declaration order matters because getValueDescriptor and valueOf(descriptor) pair constants
   * with descriptor entries by position; reordering or inserting constants here without the same
   * change in the descriptor would pair them with the wrong entries.
   */
  UNKNOWN(1),
  ACTIVE_TAB(2),
  ALARMS(3),
  BACKGROUND(4),
  BOOKMARKS(5),
  BROWSING_DATA(6),
  CERTIFICATE_PROVIDER(7),
  CLIPBOARD_READ(8),
  CLIPBOARD_WRITE(9),
  CONTENT_SETTINGS(10),
  CONTEXT_MENUS(11),
  COOKIES(12),
  DEBUGGER(13),
  DECLARATIVE_CONTENT(14),
  DECLARATIVE_NET_REQUEST(15),
  DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS(16),
  DECLARATIVE_NET_REQUEST_FEEDBACK(17),
  DECLARATIVE_WEB_REQUEST(18),
  DESKTOP_CAPTURE(19),
  DOCUMENT_SCAN(20),
  DOWNLOADS(21),
  ENTERPRISE_DEVICE_ATTRIBUTES(22),
  ENTERPRISE_HARDWARE_PLATFORM(23),
  ENTERPRISE_NETWORKING_ATTRIBUTES(24),
  ENTERPRISE_PLATFORM_KEYS(25),
  EXPERIMENTAL(26),
  FILE_BROWSER_HANDLER(27),
  FILE_SYSTEM_PROVIDER(28),
  FONT_SETTINGS(29),
  GCM(30),
  GEOLOCATION(31),
  HISTORY(32),
  IDENTITY(33),
  IDLE(34),
  LOGIN_STATE(35),
  MANAGEMENT(36),
  NATIVE_MESSAGING(37),
  NOTIFICATIONS(38),
  OFFSCREEN(39),
  PAGE_CAPTURE(40),
  PLATFORM_KEYS(41),
  POWER(42),
  PRINTER_PROVIDER(43),
  PRINTING(44),
  PRINTING_METRICS(45),
  PRIVACY(46),
  PROCESS(47),
  PROXY(48),
  SCRIPTING(49),
  SEARCH(50),
  SESSIONS(51),
  STORAGE(52),
  SYSTEM_CPU(53),
  SYSTEM_DISPLAY(54),
  SYSTEM_MEMORY(55),
  SYSTEM_STORAGE(56),
  TAB_CAPTURE(57),
  TAB_GROUPS(58),
  TABS(59),
  TOP_SITES(60),
  TTS(61),
  TTS_ENGINE(62),
  UNLIMITED_STORAGE(63),
  VPN_PROVIDER(64),
  WALLPAPER(65),
  WEB_NAVIGATION(66),
  WEB_REQUEST(67),
  WEB_REQUEST_BLOCKING(68),
  /**
   * Numbers 69 to 71 come after WEB_REQUEST_BLOCKING and break the alphabetical run. Moving these
   * three constants to their alphabetical places would separate their ordinals from their numbers
   * and from the descriptor's positional order.
   */
  DOWNLOADS_OPEN(69),
  DOWNLOADS_UI(70),
  WEB_AUTHENTICATION_PROXY(71),
  /**
   * UNRECOGNIZED stands for a number this enum does not list. forNumber never returns it, giving
   * null for -1 and for every other unlisted value. Only valueOf(descriptor) returns it, for a
   * descriptor index of -1. getNumber and getValueDescriptor throw for it, and toPublic sends it
   * to its default branch.
   */
  UNRECOGNIZED(-1),
  /**
   * The semicolon ends the constant list so that the static block, fields and methods can follow
   * in the enum body.
   */
  ;

  static {
    // Runs once, when the class initializes. It asks the protobuf runtime to accept definitions
    // declared for version 4.33.2 in the public domain. If the runtime rejects them, the library's
    // exception aborts class initialization, and no constant of this enum can then be used.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4, 33, 2, "", "ExtensionPermission");
  }

  /**
   * <pre>
   * Not used by the API.
   * </pre>
   *
   * <code>EXTENSION_PERMISSION_UNSPECIFIED = 0;</code>
   */
  public static final int EXTENSION_PERMISSION_UNSPECIFIED_VALUE = 0;
  /**
   * <code>UNKNOWN = 1;</code>
   */
  public static final int UNKNOWN_VALUE = 1;
  /**
   * <code>ACTIVE_TAB = 2;</code>
   */
  public static final int ACTIVE_TAB_VALUE = 2;
  /**
   * <code>ALARMS = 3;</code>
   */
  public static final int ALARMS_VALUE = 3;
  /**
   * <code>BACKGROUND = 4;</code>
   */
  public static final int BACKGROUND_VALUE = 4;
  /**
   * <code>BOOKMARKS = 5;</code>
   */
  public static final int BOOKMARKS_VALUE = 5;
  /**
   * <code>BROWSING_DATA = 6;</code>
   */
  public static final int BROWSING_DATA_VALUE = 6;
  /**
   * <code>CERTIFICATE_PROVIDER = 7;</code>
   */
  public static final int CERTIFICATE_PROVIDER_VALUE = 7;
  /**
   * <code>CLIPBOARD_READ = 8;</code>
   */
  public static final int CLIPBOARD_READ_VALUE = 8;
  /**
   * <code>CLIPBOARD_WRITE = 9;</code>
   */
  public static final int CLIPBOARD_WRITE_VALUE = 9;
  /**
   * <code>CONTENT_SETTINGS = 10;</code>
   */
  public static final int CONTENT_SETTINGS_VALUE = 10;
  /**
   * <code>CONTEXT_MENUS = 11;</code>
   */
  public static final int CONTEXT_MENUS_VALUE = 11;
  /**
   * <code>COOKIES = 12;</code>
   */
  public static final int COOKIES_VALUE = 12;
  /**
   * <code>DEBUGGER = 13;</code>
   */
  public static final int DEBUGGER_VALUE = 13;
  /**
   * <code>DECLARATIVE_CONTENT = 14;</code>
   */
  public static final int DECLARATIVE_CONTENT_VALUE = 14;
  /**
   * <code>DECLARATIVE_NET_REQUEST = 15;</code>
   */
  public static final int DECLARATIVE_NET_REQUEST_VALUE = 15;
  /**
   * <code>DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS = 16;</code>
   */
  public static final int DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS_VALUE = 16;
  /**
   * <code>DECLARATIVE_NET_REQUEST_FEEDBACK = 17;</code>
   */
  public static final int DECLARATIVE_NET_REQUEST_FEEDBACK_VALUE = 17;
  /**
   * <code>DECLARATIVE_WEB_REQUEST = 18;</code>
   */
  public static final int DECLARATIVE_WEB_REQUEST_VALUE = 18;
  /**
   * <code>DESKTOP_CAPTURE = 19;</code>
   */
  public static final int DESKTOP_CAPTURE_VALUE = 19;
  /**
   * <code>DOCUMENT_SCAN = 20;</code>
   */
  public static final int DOCUMENT_SCAN_VALUE = 20;
  /**
   * <code>DOWNLOADS = 21;</code>
   */
  public static final int DOWNLOADS_VALUE = 21;
  /**
   * <code>ENTERPRISE_DEVICE_ATTRIBUTES = 22;</code>
   */
  public static final int ENTERPRISE_DEVICE_ATTRIBUTES_VALUE = 22;
  /**
   * <code>ENTERPRISE_HARDWARE_PLATFORM = 23;</code>
   */
  public static final int ENTERPRISE_HARDWARE_PLATFORM_VALUE = 23;
  /**
   * <code>ENTERPRISE_NETWORKING_ATTRIBUTES = 24;</code>
   */
  public static final int ENTERPRISE_NETWORKING_ATTRIBUTES_VALUE = 24;
  /**
   * <code>ENTERPRISE_PLATFORM_KEYS = 25;</code>
   */
  public static final int ENTERPRISE_PLATFORM_KEYS_VALUE = 25;
  /**
   * <code>EXPERIMENTAL = 26;</code>
   */
  public static final int EXPERIMENTAL_VALUE = 26;
  /**
   * <code>FILE_BROWSER_HANDLER = 27;</code>
   */
  public static final int FILE_BROWSER_HANDLER_VALUE = 27;
  /**
   * <code>FILE_SYSTEM_PROVIDER = 28;</code>
   */
  public static final int FILE_SYSTEM_PROVIDER_VALUE = 28;
  /**
   * <code>FONT_SETTINGS = 29;</code>
   */
  public static final int FONT_SETTINGS_VALUE = 29;
  /**
   * <code>GCM = 30;</code>
   */
  public static final int GCM_VALUE = 30;
  /**
   * <code>GEOLOCATION = 31;</code>
   */
  public static final int GEOLOCATION_VALUE = 31;
  /**
   * <code>HISTORY = 32;</code>
   */
  public static final int HISTORY_VALUE = 32;
  /**
   * <code>IDENTITY = 33;</code>
   */
  public static final int IDENTITY_VALUE = 33;
  /**
   * <code>IDLE = 34;</code>
   */
  public static final int IDLE_VALUE = 34;
  /**
   * <code>LOGIN_STATE = 35;</code>
   */
  public static final int LOGIN_STATE_VALUE = 35;
  /**
   * <code>MANAGEMENT = 36;</code>
   */
  public static final int MANAGEMENT_VALUE = 36;
  /**
   * <code>NATIVE_MESSAGING = 37;</code>
   */
  public static final int NATIVE_MESSAGING_VALUE = 37;
  /**
   * <code>NOTIFICATIONS = 38;</code>
   */
  public static final int NOTIFICATIONS_VALUE = 38;
  /**
   * <code>OFFSCREEN = 39;</code>
   */
  public static final int OFFSCREEN_VALUE = 39;
  /**
   * <code>PAGE_CAPTURE = 40;</code>
   */
  public static final int PAGE_CAPTURE_VALUE = 40;
  /**
   * <code>PLATFORM_KEYS = 41;</code>
   */
  public static final int PLATFORM_KEYS_VALUE = 41;
  /**
   * <code>POWER = 42;</code>
   */
  public static final int POWER_VALUE = 42;
  /**
   * <code>PRINTER_PROVIDER = 43;</code>
   */
  public static final int PRINTER_PROVIDER_VALUE = 43;
  /**
   * <code>PRINTING = 44;</code>
   */
  public static final int PRINTING_VALUE = 44;
  /**
   * <code>PRINTING_METRICS = 45;</code>
   */
  public static final int PRINTING_METRICS_VALUE = 45;
  /**
   * <code>PRIVACY = 46;</code>
   */
  public static final int PRIVACY_VALUE = 46;
  /**
   * <code>PROCESS = 47;</code>
   */
  public static final int PROCESS_VALUE = 47;
  /**
   * <code>PROXY = 48;</code>
   */
  public static final int PROXY_VALUE = 48;
  /**
   * <code>SCRIPTING = 49;</code>
   */
  public static final int SCRIPTING_VALUE = 49;
  /**
   * <code>SEARCH = 50;</code>
   */
  public static final int SEARCH_VALUE = 50;
  /**
   * <code>SESSIONS = 51;</code>
   */
  public static final int SESSIONS_VALUE = 51;
  /**
   * <code>STORAGE = 52;</code>
   */
  public static final int STORAGE_VALUE = 52;
  /**
   * <code>SYSTEM_CPU = 53;</code>
   */
  public static final int SYSTEM_CPU_VALUE = 53;
  /**
   * <code>SYSTEM_DISPLAY = 54;</code>
   */
  public static final int SYSTEM_DISPLAY_VALUE = 54;
  /**
   * <code>SYSTEM_MEMORY = 55;</code>
   */
  public static final int SYSTEM_MEMORY_VALUE = 55;
  /**
   * <code>SYSTEM_STORAGE = 56;</code>
   */
  public static final int SYSTEM_STORAGE_VALUE = 56;
  /**
   * <code>TAB_CAPTURE = 57;</code>
   */
  public static final int TAB_CAPTURE_VALUE = 57;
  /**
   * <code>TAB_GROUPS = 58;</code>
   */
  public static final int TAB_GROUPS_VALUE = 58;
  /**
   * <code>TABS = 59;</code>
   */
  public static final int TABS_VALUE = 59;
  /**
   * <code>TOP_SITES = 60;</code>
   */
  public static final int TOP_SITES_VALUE = 60;
  /**
   * <code>TTS = 61;</code>
   */
  public static final int TTS_VALUE = 61;
  /**
   * <code>TTS_ENGINE = 62;</code>
   */
  public static final int TTS_ENGINE_VALUE = 62;
  /**
   * <code>UNLIMITED_STORAGE = 63;</code>
   */
  public static final int UNLIMITED_STORAGE_VALUE = 63;
  /**
   * <code>VPN_PROVIDER = 64;</code>
   */
  public static final int VPN_PROVIDER_VALUE = 64;
  /**
   * <code>WALLPAPER = 65;</code>
   */
  public static final int WALLPAPER_VALUE = 65;
  /**
   * <code>WEB_NAVIGATION = 66;</code>
   */
  public static final int WEB_NAVIGATION_VALUE = 66;
  /**
   * <code>WEB_REQUEST = 67;</code>
   */
  public static final int WEB_REQUEST_VALUE = 67;
  /**
   * <code>WEB_REQUEST_BLOCKING = 68;</code>
   */
  public static final int WEB_REQUEST_BLOCKING_VALUE = 68;
  /**
   * <code>DOWNLOADS_OPEN = 69;</code>
   */
  public static final int DOWNLOADS_OPEN_VALUE = 69;
  /**
   * <code>DOWNLOADS_UI = 70;</code>
   */
  public static final int DOWNLOADS_UI_VALUE = 70;
  /**
   * <code>WEB_AUTHENTICATION_PROXY = 71;</code>
   */
  public static final int WEB_AUTHENTICATION_PROXY_VALUE = 71;


  /**
   * Returns the number given to the constructor. For example, ALARMS yields 3, and forNumber(3)
   * turns it back into ALARMS. UNRECOGNIZED throws IllegalArgumentException instead of returning
   * its -1, so an unlisted value is never written out under a number that forNumber would map to
   * null.
   */
  public final int getNumber() {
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
  @Deprecated
  public static ExtensionPermission valueOf(int value) {
    // Delegates to forNumber unchanged, so it has the same null result for any number outside 0 to
    // 71.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ExtensionPermission forNumber(int value) {
    // Callers must handle null, because any number outside 0 to 71 gives null rather than
    // UNRECOGNIZED. For example, forNumber(72) and forNumber(-1) both return null. forNumber(0)
    // returns EXTENSION_PERMISSION_UNSPECIFIED, which toPublic cannot convert.
    switch (value) {
      // Number 0 maps to the placeholder constant. It has no public counterpart, so passing it on
      // to toPublic throws.
      case 0: return EXTENSION_PERMISSION_UNSPECIFIED;
      case 1: return UNKNOWN;
      case 2: return ACTIVE_TAB;
      case 3: return ALARMS;
      case 4: return BACKGROUND;
      case 5: return BOOKMARKS;
      case 6: return BROWSING_DATA;
      case 7: return CERTIFICATE_PROVIDER;
      case 8: return CLIPBOARD_READ;
      case 9: return CLIPBOARD_WRITE;
      case 10: return CONTENT_SETTINGS;
      case 11: return CONTEXT_MENUS;
      case 12: return COOKIES;
      case 13: return DEBUGGER;
      case 14: return DECLARATIVE_CONTENT;
      case 15: return DECLARATIVE_NET_REQUEST;
      case 16: return DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS;
      case 17: return DECLARATIVE_NET_REQUEST_FEEDBACK;
      case 18: return DECLARATIVE_WEB_REQUEST;
      case 19: return DESKTOP_CAPTURE;
      case 20: return DOCUMENT_SCAN;
      case 21: return DOWNLOADS;
      case 22: return ENTERPRISE_DEVICE_ATTRIBUTES;
      case 23: return ENTERPRISE_HARDWARE_PLATFORM;
      case 24: return ENTERPRISE_NETWORKING_ATTRIBUTES;
      case 25: return ENTERPRISE_PLATFORM_KEYS;
      case 26: return EXPERIMENTAL;
      case 27: return FILE_BROWSER_HANDLER;
      case 28: return FILE_SYSTEM_PROVIDER;
      case 29: return FONT_SETTINGS;
      case 30: return GCM;
      case 31: return GEOLOCATION;
      case 32: return HISTORY;
      case 33: return IDENTITY;
      case 34: return IDLE;
      case 35: return LOGIN_STATE;
      case 36: return MANAGEMENT;
      case 37: return NATIVE_MESSAGING;
      case 38: return NOTIFICATIONS;
      case 39: return OFFSCREEN;
      case 40: return PAGE_CAPTURE;
      case 41: return PLATFORM_KEYS;
      case 42: return POWER;
      case 43: return PRINTER_PROVIDER;
      case 44: return PRINTING;
      case 45: return PRINTING_METRICS;
      case 46: return PRIVACY;
      case 47: return PROCESS;
      case 48: return PROXY;
      case 49: return SCRIPTING;
      case 50: return SEARCH;
      case 51: return SESSIONS;
      case 52: return STORAGE;
      case 53: return SYSTEM_CPU;
      case 54: return SYSTEM_DISPLAY;
      case 55: return SYSTEM_MEMORY;
      case 56: return SYSTEM_STORAGE;
      case 57: return TAB_CAPTURE;
      case 58: return TAB_GROUPS;
      case 59: return TABS;
      case 60: return TOP_SITES;
      case 61: return TTS;
      case 62: return TTS_ENGINE;
      case 63: return UNLIMITED_STORAGE;
      case 64: return VPN_PROVIDER;
      case 65: return WALLPAPER;
      case 66: return WEB_NAVIGATION;
      case 67: return WEB_REQUEST;
      case 68: return WEB_REQUEST_BLOCKING;
      case 69: return DOWNLOADS_OPEN;
      case 70: return DOWNLOADS_UI;
      case 71: return WEB_AUTHENTICATION_PROXY;
      // A null result is the only signal here that a number is unlisted. Code that dereferences
      // the result without a check fails with NullPointerException on such input.
      default: return null;
    }
  }

  /**
   * Returns the single shared map that the protobuf runtime uses to resolve numbers into
   * constants. The map is created once during class initialization, and every call returns that
   * same instance.
   */
  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ExtensionPermission>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * The static map is held so that callers do not get a new object per lookup. Its lookups go
   * through forNumber, so the mapping lives in one switch and cannot drift from this map.
   */
  private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
      ExtensionPermission> internalValueMap =
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<ExtensionPermission>() {
          // Inherits forNumber's behaviour, returning null for any number not listed in the
          // switch.
          public ExtensionPermission findValueByNumber(int number) {
            return ExtensionPermission.forNumber(number);
          }
        };

  /**
   * Returns this constant's entry in the enum descriptor, which protobuf reflection uses to read
   * the constant's name and number.
   */
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED has no declared wire value and so no entry to return. The check throws
    // IllegalStateException before the positional lookup below could pick an unrelated entry or
    // run past the end of the list.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // Uses the ordinal as a position in the descriptor's value list. For example, ALARMS has
    // ordinal 3 and gets values().get(3). This is correct only while declaration order here
    // matches the order of values in the descriptor.
    return getDescriptor().getValues().get(ordinal());
  }
  /**
   * The instance form of getDescriptor. Every constant returns the same enum descriptor.
   */
  public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  /**
   * Fetches the descriptor on each call rather than caching it in this class.
   */
  public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Takes the first enum type declared in the file descriptor held by ExtensionPermissionProto.
    // The fixed index 0 assumes this enum is declared first there; another enum added ahead of it
    // would make this return the wrong type.
    return com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionPermissionProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Caches the constants once, because values() returns a new array on every call.
   * valueOf(descriptor) reads this array by index instead of copying all 73 constants per lookup.
   */
  private static final ExtensionPermission[] VALUES = values();

  /**
   * Converts a descriptor entry back into a constant, which is the reverse of getValueDescriptor.
   * It checks the descriptor type, then handles index -1, and then does a positional lookup.
   */
  public static ExtensionPermission valueOf(
      com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // A reference comparison against this enum's descriptor. A descriptor of another enum type
    // throws IllegalArgumentException, even if its index would fall within range here.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // Index -1 marks a value that the descriptor holds without a declared position. It maps to
    // UNRECOGNIZED instead of being used as an array index, which would throw
    // ArrayIndexOutOfBoundsException.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // A positional lookup that mirrors getValueDescriptor. For example, the entry at index 59
    // gives VALUES[59], which is TABS, whose number is also 59.
    return VALUES[desc.getIndex()];
  }

  /**
   * Holds the wire number. It is set once by the constructor and never changes, so getNumber
   * always returns the value declared beside the constant.
   */
  private final int value;

  /**
   * An enum constructor is implicitly private. It only runs for the constants declared above,
   * during class initialization.
   */
  private ExtensionPermission(int value) {
    this.value = value;
  }

  /**
   * Maps this constant to the public constant with the same name. The switch covers every
   * permission from UNKNOWN to WEB_AUTHENTICATION_PROXY. EXTENSION_PERMISSION_UNSPECIFIED and
   * UNRECOGNIZED have no public counterpart, and both throw.
   */
  public com.teamdev.jxbrowser.extensions.ExtensionPermission toPublic() {
    // Re-checks on every call that the public enum has exactly 71 constants. That count equals the
    // constants here minus the two placeholders. getEnumConstants returns a new array each time,
    // so the check allocates twice when it fails and once when it passes.
    if (com.teamdev.jxbrowser.extensions.ExtensionPermission.class.getEnumConstants().length != 71) {
      throw new IllegalStateException("Enum value count mismatch. Expected 71 but found " + com.teamdev.jxbrowser.extensions.ExtensionPermission.class.getEnumConstants().length);
    }
    // The mapping is by name, not by number or ordinal, so the public enum may declare its
    // constants in any order without affecting the result.
    switch (this) {
      // The cases follow the order of the wire numbers, from 1 to 71. Each one returns the public
      // constant with the identical name.
      case UNKNOWN:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.UNKNOWN;
      case ACTIVE_TAB:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ACTIVE_TAB;
      case ALARMS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ALARMS;
      case BACKGROUND:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.BACKGROUND;
      case BOOKMARKS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.BOOKMARKS;
      case BROWSING_DATA:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.BROWSING_DATA;
      case CERTIFICATE_PROVIDER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.CERTIFICATE_PROVIDER;
      case CLIPBOARD_READ:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.CLIPBOARD_READ;
      case CLIPBOARD_WRITE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.CLIPBOARD_WRITE;
      case CONTENT_SETTINGS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.CONTENT_SETTINGS;
      case CONTEXT_MENUS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.CONTEXT_MENUS;
      case COOKIES:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.COOKIES;
      case DEBUGGER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DEBUGGER;
      case DECLARATIVE_CONTENT:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DECLARATIVE_CONTENT;
      case DECLARATIVE_NET_REQUEST:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DECLARATIVE_NET_REQUEST;
      case DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS;
      case DECLARATIVE_NET_REQUEST_FEEDBACK:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DECLARATIVE_NET_REQUEST_FEEDBACK;
      case DECLARATIVE_WEB_REQUEST:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DECLARATIVE_WEB_REQUEST;
      case DESKTOP_CAPTURE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DESKTOP_CAPTURE;
      case DOCUMENT_SCAN:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DOCUMENT_SCAN;
      case DOWNLOADS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DOWNLOADS;
      case ENTERPRISE_DEVICE_ATTRIBUTES:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ENTERPRISE_DEVICE_ATTRIBUTES;
      case ENTERPRISE_HARDWARE_PLATFORM:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ENTERPRISE_HARDWARE_PLATFORM;
      case ENTERPRISE_NETWORKING_ATTRIBUTES:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ENTERPRISE_NETWORKING_ATTRIBUTES;
      case ENTERPRISE_PLATFORM_KEYS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.ENTERPRISE_PLATFORM_KEYS;
      case EXPERIMENTAL:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.EXPERIMENTAL;
      case FILE_BROWSER_HANDLER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.FILE_BROWSER_HANDLER;
      case FILE_SYSTEM_PROVIDER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.FILE_SYSTEM_PROVIDER;
      case FONT_SETTINGS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.FONT_SETTINGS;
      case GCM:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.GCM;
      case GEOLOCATION:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.GEOLOCATION;
      case HISTORY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.HISTORY;
      case IDENTITY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.IDENTITY;
      case IDLE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.IDLE;
      case LOGIN_STATE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.LOGIN_STATE;
      case MANAGEMENT:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.MANAGEMENT;
      case NATIVE_MESSAGING:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.NATIVE_MESSAGING;
      case NOTIFICATIONS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.NOTIFICATIONS;
      case OFFSCREEN:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.OFFSCREEN;
      case PAGE_CAPTURE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PAGE_CAPTURE;
      case PLATFORM_KEYS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PLATFORM_KEYS;
      case POWER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.POWER;
      case PRINTER_PROVIDER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PRINTER_PROVIDER;
      case PRINTING:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PRINTING;
      case PRINTING_METRICS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PRINTING_METRICS;
      case PRIVACY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PRIVACY;
      case PROCESS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PROCESS;
      case PROXY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.PROXY;
      case SCRIPTING:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SCRIPTING;
      case SEARCH:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SEARCH;
      case SESSIONS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SESSIONS;
      case STORAGE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.STORAGE;
      case SYSTEM_CPU:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SYSTEM_CPU;
      case SYSTEM_DISPLAY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SYSTEM_DISPLAY;
      case SYSTEM_MEMORY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SYSTEM_MEMORY;
      case SYSTEM_STORAGE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.SYSTEM_STORAGE;
      case TAB_CAPTURE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TAB_CAPTURE;
      case TAB_GROUPS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TAB_GROUPS;
      case TABS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TABS;
      case TOP_SITES:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TOP_SITES;
      case TTS:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TTS;
      case TTS_ENGINE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.TTS_ENGINE;
      case UNLIMITED_STORAGE:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.UNLIMITED_STORAGE;
      case VPN_PROVIDER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.VPN_PROVIDER;
      case WALLPAPER:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.WALLPAPER;
      case WEB_NAVIGATION:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.WEB_NAVIGATION;
      case WEB_REQUEST:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.WEB_REQUEST;
      case WEB_REQUEST_BLOCKING:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.WEB_REQUEST_BLOCKING;
      case DOWNLOADS_OPEN:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DOWNLOADS_OPEN;
      case DOWNLOADS_UI:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.DOWNLOADS_UI;
      case WEB_AUTHENTICATION_PROXY:
        return com.teamdev.jxbrowser.extensions.ExtensionPermission.WEB_AUTHENTICATION_PROXY;
      // Reached only by EXTENSION_PERMISSION_UNSPECIFIED and UNRECOGNIZED, since each other
      // constant has a case above. A received value of 0, or a descriptor resolved to
      // UNRECOGNIZED, ends here with IllegalStateException.
      default:
        throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * The reverse of toPublic. It maps a public constant to the constant with the same name, and it
   * can never produce EXTENSION_PERMISSION_UNSPECIFIED or UNRECOGNIZED.
   */
  public static ExtensionPermission fromPublic(com.teamdev.jxbrowser.extensions.ExtensionPermission value) {
    // Rejects null up front with NullPointerException, before getClass or the switch below would
    // dereference the argument.
    Preconditions.checkNotNull(value);
    // Applies the same 71-constant check as toPublic. Here the count is read through the
    // argument's runtime class rather than through a class literal.
    if (value.getClass().getEnumConstants().length != 71) {
      throw new IllegalStateException("Enum value count mismatch. Expected 71 but found " + value.getClass().getEnumConstants().length);
    }
    // The case labels are the public enum's constant names, and each return gives this enum's
    // constant with the same name. Example: public ALARMS returns ALARMS, whose getNumber is 3.
    switch (value) {
      // The order of the cases matches toPublic, which makes it easy to check that each public
      // constant has a case here and an inverse there.
      case UNKNOWN:
        return UNKNOWN;
      case ACTIVE_TAB:
        return ACTIVE_TAB;
      case ALARMS:
        return ALARMS;
      case BACKGROUND:
        return BACKGROUND;
      case BOOKMARKS:
        return BOOKMARKS;
      case BROWSING_DATA:
        return BROWSING_DATA;
      case CERTIFICATE_PROVIDER:
        return CERTIFICATE_PROVIDER;
      case CLIPBOARD_READ:
        return CLIPBOARD_READ;
      case CLIPBOARD_WRITE:
        return CLIPBOARD_WRITE;
      case CONTENT_SETTINGS:
        return CONTENT_SETTINGS;
      case CONTEXT_MENUS:
        return CONTEXT_MENUS;
      case COOKIES:
        return COOKIES;
      case DEBUGGER:
        return DEBUGGER;
      case DECLARATIVE_CONTENT:
        return DECLARATIVE_CONTENT;
      case DECLARATIVE_NET_REQUEST:
        return DECLARATIVE_NET_REQUEST;
      case DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS:
        return DECLARATIVE_NET_REQUEST_WITH_HOST_ACCESS;
      case DECLARATIVE_NET_REQUEST_FEEDBACK:
        return DECLARATIVE_NET_REQUEST_FEEDBACK;
      case DECLARATIVE_WEB_REQUEST:
        return DECLARATIVE_WEB_REQUEST;
      case DESKTOP_CAPTURE:
        return DESKTOP_CAPTURE;
      case DOCUMENT_SCAN:
        return DOCUMENT_SCAN;
      case DOWNLOADS:
        return DOWNLOADS;
      case ENTERPRISE_DEVICE_ATTRIBUTES:
        return ENTERPRISE_DEVICE_ATTRIBUTES;
      case ENTERPRISE_HARDWARE_PLATFORM:
        return ENTERPRISE_HARDWARE_PLATFORM;
      case ENTERPRISE_NETWORKING_ATTRIBUTES:
        return ENTERPRISE_NETWORKING_ATTRIBUTES;
      case ENTERPRISE_PLATFORM_KEYS:
        return ENTERPRISE_PLATFORM_KEYS;
      case EXPERIMENTAL:
        return EXPERIMENTAL;
      case FILE_BROWSER_HANDLER:
        return FILE_BROWSER_HANDLER;
      case FILE_SYSTEM_PROVIDER:
        return FILE_SYSTEM_PROVIDER;
      case FONT_SETTINGS:
        return FONT_SETTINGS;
      case GCM:
        return GCM;
      case GEOLOCATION:
        return GEOLOCATION;
      case HISTORY:
        return HISTORY;
      case IDENTITY:
        return IDENTITY;
      case IDLE:
        return IDLE;
      case LOGIN_STATE:
        return LOGIN_STATE;
      case MANAGEMENT:
        return MANAGEMENT;
      case NATIVE_MESSAGING:
        return NATIVE_MESSAGING;
      case NOTIFICATIONS:
        return NOTIFICATIONS;
      case OFFSCREEN:
        return OFFSCREEN;
      case PAGE_CAPTURE:
        return PAGE_CAPTURE;
      case PLATFORM_KEYS:
        return PLATFORM_KEYS;
      case POWER:
        return POWER;
      case PRINTER_PROVIDER:
        return PRINTER_PROVIDER;
      case PRINTING:
        return PRINTING;
      case PRINTING_METRICS:
        return PRINTING_METRICS;
      case PRIVACY:
        return PRIVACY;
      case PROCESS:
        return PROCESS;
      case PROXY:
        return PROXY;
      case SCRIPTING:
        return SCRIPTING;
      case SEARCH:
        return SEARCH;
      case SESSIONS:
        return SESSIONS;
      case STORAGE:
        return STORAGE;
      case SYSTEM_CPU:
        return SYSTEM_CPU;
      case SYSTEM_DISPLAY:
        return SYSTEM_DISPLAY;
      case SYSTEM_MEMORY:
        return SYSTEM_MEMORY;
      case SYSTEM_STORAGE:
        return SYSTEM_STORAGE;
      case TAB_CAPTURE:
        return TAB_CAPTURE;
      case TAB_GROUPS:
        return TAB_GROUPS;
      case TABS:
        return TABS;
      case TOP_SITES:
        return TOP_SITES;
      case TTS:
        return TTS;
      case TTS_ENGINE:
        return TTS_ENGINE;
      case UNLIMITED_STORAGE:
        return UNLIMITED_STORAGE;
      case VPN_PROVIDER:
        return VPN_PROVIDER;
      case WALLPAPER:
        return WALLPAPER;
      case WEB_NAVIGATION:
        return WEB_NAVIGATION;
      case WEB_REQUEST:
        return WEB_REQUEST;
      case WEB_REQUEST_BLOCKING:
        return WEB_REQUEST_BLOCKING;
      case DOWNLOADS_OPEN:
        return DOWNLOADS_OPEN;
      case DOWNLOADS_UI:
        return DOWNLOADS_UI;
      case WEB_AUTHENTICATION_PROXY:
        return WEB_AUTHENTICATION_PROXY;
      // Reached by any public constant with no case above, for example one added to the public
      // enum while another was removed so that the count stays at 71. It throws instead of
      // returning null.
      default:
        throw new IllegalStateException("Unable to convert from: " + value);
    }
  }
}
