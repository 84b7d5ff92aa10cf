/*
 * Defines a protocol-buffer enum of key codes: 179 numbered constants from 0 to 178, plus
 * UNRECOGNIZED, together with lookups between each constant, its int number and its protobuf
 * descriptor. forNumber handles number-to-constant lookup and backs both the deprecated
 * valueOf(int) and the shared internal value map, while getNumber and getValueDescriptor go the
 * other way and refuse UNRECOGNIZED. Descriptor lookups work by position, so the declaration order
 * of the constants must stay aligned with the order of values in the KeyCodeProto descriptor.
 * toPublic and fromPublic translate to and from the public KeyCode enum, first checking that it
 * has exactly 178 constants, and throw IllegalStateException for a value with no counterpart.
 */
package com.teamdev.jxbrowser.ui.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Each constant carries its protobuf number in the value field. Numbers run from 0 through 178 in
 * declaration order with no gaps, so for every numbered constant ordinal() equals getNumber(); for
 * example, KEY_CODE_TAB has ordinal 9 and number 9. UNRECOGNIZED comes last with -1 and is the
 * constant for a number this enum does not define.
 */
public enum KeyCode
    implements ProtocolMessageEnum {
  /**
   * <code>KEY_CODE_UNSPECIFIED = 0;</code>
   */
  KEY_CODE_UNSPECIFIED(0),
  /**
   * <code>KEY_CODE_UNKNOWN = 1;</code>
   */
  KEY_CODE_UNKNOWN(1),
  /**
   * <code>KEY_CODE_LBUTTON = 2;</code>
   */
  KEY_CODE_LBUTTON(2),
  /**
   * <code>KEY_CODE_RBUTTON = 3;</code>
   */
  KEY_CODE_RBUTTON(3),
  /**
   * <code>KEY_CODE_CANCEL = 4;</code>
   */
  KEY_CODE_CANCEL(4),
  /**
   * <code>KEY_CODE_MBUTTON = 5;</code>
   */
  KEY_CODE_MBUTTON(5),
  /**
   * <code>KEY_CODE_XBUTTON1 = 6;</code>
   */
  KEY_CODE_XBUTTON1(6),
  /**
   * <code>KEY_CODE_XBUTTON2 = 7;</code>
   */
  KEY_CODE_XBUTTON2(7),
  /**
   * <code>KEY_CODE_BACK = 8;</code>
   */
  KEY_CODE_BACK(8),
  /**
   * <code>KEY_CODE_TAB = 9;</code>
   */
  KEY_CODE_TAB(9),
  /**
   * <code>KEY_CODE_CLEAR = 10;</code>
   */
  KEY_CODE_CLEAR(10),
  /**
   * <code>KEY_CODE_RETURN = 11;</code>
   */
  KEY_CODE_RETURN(11),
  /**
   * <code>KEY_CODE_SHIFT = 12;</code>
   */
  KEY_CODE_SHIFT(12),
  /**
   * <code>KEY_CODE_CONTROL = 13;</code>
   */
  KEY_CODE_CONTROL(13),
  /**
   * <code>KEY_CODE_MENU = 14;</code>
   */
  KEY_CODE_MENU(14),
  /**
   * <code>KEY_CODE_PAUSE = 15;</code>
   */
  KEY_CODE_PAUSE(15),
  /**
   * <code>KEY_CODE_CAPITAL = 16;</code>
   */
  KEY_CODE_CAPITAL(16),
  /**
   * <code>KEY_CODE_KANA = 17;</code>
   */
  KEY_CODE_KANA(17),
  /**
   * <code>KEY_CODE_HANGUEL = 18;</code>
   */
  KEY_CODE_HANGUEL(18),
  /**
   * <code>KEY_CODE_HANGUL = 19;</code>
   */
  KEY_CODE_HANGUL(19),
  /**
   * <code>KEY_CODE_JUNJA = 20;</code>
   */
  KEY_CODE_JUNJA(20),
  /**
   * <code>KEY_CODE_FINAL = 21;</code>
   */
  KEY_CODE_FINAL(21),
  /**
   * <code>KEY_CODE_HANJA = 22;</code>
   */
  KEY_CODE_HANJA(22),
  /**
   * <code>KEY_CODE_KANJI = 23;</code>
   */
  KEY_CODE_KANJI(23),
  /**
   * <code>KEY_CODE_ESCAPE = 24;</code>
   */
  KEY_CODE_ESCAPE(24),
  /**
   * <code>KEY_CODE_CONVERT = 25;</code>
   */
  KEY_CODE_CONVERT(25),
  /**
   * <code>KEY_CODE_NONCONVERT = 26;</code>
   */
  KEY_CODE_NONCONVERT(26),
  /**
   * <code>KEY_CODE_ACCEPT = 27;</code>
   */
  KEY_CODE_ACCEPT(27),
  /**
   * <code>KEY_CODE_MODECHANGE = 28;</code>
   */
  KEY_CODE_MODECHANGE(28),
  /**
   * <code>KEY_CODE_SPACE = 29;</code>
   */
  KEY_CODE_SPACE(29),
  /**
   * <code>KEY_CODE_PRIOR = 30;</code>
   */
  KEY_CODE_PRIOR(30),
  /**
   * <code>KEY_CODE_NEXT = 31;</code>
   */
  KEY_CODE_NEXT(31),
  /**
   * <code>KEY_CODE_END = 32;</code>
   */
  KEY_CODE_END(32),
  /**
   * <code>KEY_CODE_HOME = 33;</code>
   */
  KEY_CODE_HOME(33),
  /**
   * <code>KEY_CODE_LEFT = 34;</code>
   */
  KEY_CODE_LEFT(34),
  /**
   * <code>KEY_CODE_UP = 35;</code>
   */
  KEY_CODE_UP(35),
  /**
   * <code>KEY_CODE_RIGHT = 36;</code>
   */
  KEY_CODE_RIGHT(36),
  /**
   * <code>KEY_CODE_DOWN = 37;</code>
   */
  KEY_CODE_DOWN(37),
  /**
   * <code>KEY_CODE_SELECT = 38;</code>
   */
  KEY_CODE_SELECT(38),
  /**
   * <code>KEY_CODE_PRINT = 39;</code>
   */
  KEY_CODE_PRINT(39),
  /**
   * <code>KEY_CODE_EXECUTE = 40;</code>
   */
  KEY_CODE_EXECUTE(40),
  /**
   * <code>KEY_CODE_SNAPSHOT = 41;</code>
   */
  KEY_CODE_SNAPSHOT(41),
  /**
   * <code>KEY_CODE_INSERT = 42;</code>
   */
  KEY_CODE_INSERT(42),
  /**
   * <code>KEY_CODE_DELETE = 43;</code>
   */
  KEY_CODE_DELETE(43),
  /**
   * <code>KEY_CODE_HELP = 44;</code>
   */
  KEY_CODE_HELP(44),
  /**
   * <code>KEY_CODE_0 = 45;</code>
   */
  KEY_CODE_0(45),
  /**
   * <code>KEY_CODE_1 = 46;</code>
   */
  KEY_CODE_1(46),
  /**
   * <code>KEY_CODE_2 = 47;</code>
   */
  KEY_CODE_2(47),
  /**
   * <code>KEY_CODE_3 = 48;</code>
   */
  KEY_CODE_3(48),
  /**
   * <code>KEY_CODE_4 = 49;</code>
   */
  KEY_CODE_4(49),
  /**
   * <code>KEY_CODE_5 = 50;</code>
   */
  KEY_CODE_5(50),
  /**
   * <code>KEY_CODE_6 = 51;</code>
   */
  KEY_CODE_6(51),
  /**
   * <code>KEY_CODE_7 = 52;</code>
   */
  KEY_CODE_7(52),
  /**
   * <code>KEY_CODE_8 = 53;</code>
   */
  KEY_CODE_8(53),
  /**
   * <code>KEY_CODE_9 = 54;</code>
   */
  KEY_CODE_9(54),
  /**
   * <code>KEY_CODE_A = 55;</code>
   */
  KEY_CODE_A(55),
  /**
   * <code>KEY_CODE_B = 56;</code>
   */
  KEY_CODE_B(56),
  /**
   * <code>KEY_CODE_C = 57;</code>
   */
  KEY_CODE_C(57),
  /**
   * <code>KEY_CODE_D = 58;</code>
   */
  KEY_CODE_D(58),
  /**
   * <code>KEY_CODE_E = 59;</code>
   */
  KEY_CODE_E(59),
  /**
   * <code>KEY_CODE_F = 60;</code>
   */
  KEY_CODE_F(60),
  /**
   * <code>KEY_CODE_G = 61;</code>
   */
  KEY_CODE_G(61),
  /**
   * <code>KEY_CODE_H = 62;</code>
   */
  KEY_CODE_H(62),
  /**
   * <code>KEY_CODE_I = 63;</code>
   */
  KEY_CODE_I(63),
  /**
   * <code>KEY_CODE_J = 64;</code>
   */
  KEY_CODE_J(64),
  /**
   * <code>KEY_CODE_K = 65;</code>
   */
  KEY_CODE_K(65),
  /**
   * <code>KEY_CODE_L = 66;</code>
   */
  KEY_CODE_L(66),
  /**
   * <code>KEY_CODE_M = 67;</code>
   */
  KEY_CODE_M(67),
  /**
   * <code>KEY_CODE_N = 68;</code>
   */
  KEY_CODE_N(68),
  /**
   * <code>KEY_CODE_O = 69;</code>
   */
  KEY_CODE_O(69),
  /**
   * <code>KEY_CODE_P = 70;</code>
   */
  KEY_CODE_P(70),
  /**
   * <code>KEY_CODE_Q = 71;</code>
   */
  KEY_CODE_Q(71),
  /**
   * <code>KEY_CODE_R = 72;</code>
   */
  KEY_CODE_R(72),
  /**
   * <code>KEY_CODE_S = 73;</code>
   */
  KEY_CODE_S(73),
  /**
   * <code>KEY_CODE_T = 74;</code>
   */
  KEY_CODE_T(74),
  /**
   * <code>KEY_CODE_U = 75;</code>
   */
  KEY_CODE_U(75),
  /**
   * <code>KEY_CODE_V = 76;</code>
   */
  KEY_CODE_V(76),
  /**
   * <code>KEY_CODE_W = 77;</code>
   */
  KEY_CODE_W(77),
  /**
   * <code>KEY_CODE_X = 78;</code>
   */
  KEY_CODE_X(78),
  /**
   * <code>KEY_CODE_Y = 79;</code>
   */
  KEY_CODE_Y(79),
  /**
   * <code>KEY_CODE_Z = 80;</code>
   */
  KEY_CODE_Z(80),
  /**
   * <code>KEY_CODE_LWIN = 81;</code>
   */
  KEY_CODE_LWIN(81),
  /**
   * <code>KEY_CODE_RWIN = 82;</code>
   */
  KEY_CODE_RWIN(82),
  /**
   * <code>KEY_CODE_LCMD = 83;</code>
   */
  KEY_CODE_LCMD(83),
  /**
   * <code>KEY_CODE_RCMD = 84;</code>
   */
  KEY_CODE_RCMD(84),
  /**
   * <code>KEY_CODE_APPS = 85;</code>
   */
  KEY_CODE_APPS(85),
  /**
   * <code>KEY_CODE_SLEEP = 86;</code>
   */
  KEY_CODE_SLEEP(86),
  /**
   * <code>KEY_CODE_NUMPAD0 = 87;</code>
   */
  KEY_CODE_NUMPAD0(87),
  /**
   * <code>KEY_CODE_NUMPAD1 = 88;</code>
   */
  KEY_CODE_NUMPAD1(88),
  /**
   * <code>KEY_CODE_NUMPAD2 = 89;</code>
   */
  KEY_CODE_NUMPAD2(89),
  /**
   * <code>KEY_CODE_NUMPAD3 = 90;</code>
   */
  KEY_CODE_NUMPAD3(90),
  /**
   * <code>KEY_CODE_NUMPAD4 = 91;</code>
   */
  KEY_CODE_NUMPAD4(91),
  /**
   * <code>KEY_CODE_NUMPAD5 = 92;</code>
   */
  KEY_CODE_NUMPAD5(92),
  /**
   * <code>KEY_CODE_NUMPAD6 = 93;</code>
   */
  KEY_CODE_NUMPAD6(93),
  /**
   * <code>KEY_CODE_NUMPAD7 = 94;</code>
   */
  KEY_CODE_NUMPAD7(94),
  /**
   * <code>KEY_CODE_NUMPAD8 = 95;</code>
   */
  KEY_CODE_NUMPAD8(95),
  /**
   * <code>KEY_CODE_NUMPAD9 = 96;</code>
   */
  KEY_CODE_NUMPAD9(96),
  /**
   * <code>KEY_CODE_MULTIPLY = 97;</code>
   */
  KEY_CODE_MULTIPLY(97),
  /**
   * <code>KEY_CODE_ADD = 98;</code>
   */
  KEY_CODE_ADD(98),
  /**
   * <code>KEY_CODE_SEPARATOR = 99;</code>
   */
  KEY_CODE_SEPARATOR(99),
  /**
   * <code>KEY_CODE_SUBTRACT = 100;</code>
   */
  KEY_CODE_SUBTRACT(100),
  /**
   * <code>KEY_CODE_DECIMAL = 101;</code>
   */
  KEY_CODE_DECIMAL(101),
  /**
   * <code>KEY_CODE_DIVIDE = 102;</code>
   */
  KEY_CODE_DIVIDE(102),
  /**
   * <code>KEY_CODE_F1 = 103;</code>
   */
  KEY_CODE_F1(103),
  /**
   * <code>KEY_CODE_F2 = 104;</code>
   */
  KEY_CODE_F2(104),
  /**
   * <code>KEY_CODE_F3 = 105;</code>
   */
  KEY_CODE_F3(105),
  /**
   * <code>KEY_CODE_F4 = 106;</code>
   */
  KEY_CODE_F4(106),
  /**
   * <code>KEY_CODE_F5 = 107;</code>
   */
  KEY_CODE_F5(107),
  /**
   * <code>KEY_CODE_F6 = 108;</code>
   */
  KEY_CODE_F6(108),
  /**
   * <code>KEY_CODE_F7 = 109;</code>
   */
  KEY_CODE_F7(109),
  /**
   * <code>KEY_CODE_F8 = 110;</code>
   */
  KEY_CODE_F8(110),
  /**
   * <code>KEY_CODE_F9 = 111;</code>
   */
  KEY_CODE_F9(111),
  /**
   * <code>KEY_CODE_F10 = 112;</code>
   */
  KEY_CODE_F10(112),
  /**
   * <code>KEY_CODE_F11 = 113;</code>
   */
  KEY_CODE_F11(113),
  /**
   * <code>KEY_CODE_F12 = 114;</code>
   */
  KEY_CODE_F12(114),
  /**
   * <code>KEY_CODE_F13 = 115;</code>
   */
  KEY_CODE_F13(115),
  /**
   * <code>KEY_CODE_F14 = 116;</code>
   */
  KEY_CODE_F14(116),
  /**
   * <code>KEY_CODE_F15 = 117;</code>
   */
  KEY_CODE_F15(117),
  /**
   * <code>KEY_CODE_F16 = 118;</code>
   */
  KEY_CODE_F16(118),
  /**
   * <code>KEY_CODE_F17 = 119;</code>
   */
  KEY_CODE_F17(119),
  /**
   * <code>KEY_CODE_F18 = 120;</code>
   */
  KEY_CODE_F18(120),
  /**
   * <code>KEY_CODE_F19 = 121;</code>
   */
  KEY_CODE_F19(121),
  /**
   * <code>KEY_CODE_F20 = 122;</code>
   */
  KEY_CODE_F20(122),
  /**
   * <code>KEY_CODE_F21 = 123;</code>
   */
  KEY_CODE_F21(123),
  /**
   * <code>KEY_CODE_F22 = 124;</code>
   */
  KEY_CODE_F22(124),
  /**
   * <code>KEY_CODE_F23 = 125;</code>
   */
  KEY_CODE_F23(125),
  /**
   * <code>KEY_CODE_F24 = 126;</code>
   */
  KEY_CODE_F24(126),
  /**
   * <code>KEY_CODE_NUMLOCK = 127;</code>
   */
  KEY_CODE_NUMLOCK(127),
  /**
   * <code>KEY_CODE_SCROLL = 128;</code>
   */
  KEY_CODE_SCROLL(128),
  /**
   * <code>KEY_CODE_LSHIFT = 129;</code>
   */
  KEY_CODE_LSHIFT(129),
  /**
   * <code>KEY_CODE_RSHIFT = 130;</code>
   */
  KEY_CODE_RSHIFT(130),
  /**
   * <code>KEY_CODE_LCONTROL = 131;</code>
   */
  KEY_CODE_LCONTROL(131),
  /**
   * <code>KEY_CODE_RCONTROL = 132;</code>
   */
  KEY_CODE_RCONTROL(132),
  /**
   * <code>KEY_CODE_LMENU = 133;</code>
   */
  KEY_CODE_LMENU(133),
  /**
   * <code>KEY_CODE_RMENU = 134;</code>
   */
  KEY_CODE_RMENU(134),
  /**
   * <code>KEY_CODE_COMMAND = 135;</code>
   */
  KEY_CODE_COMMAND(135),
  /**
   * <code>KEY_CODE_BROWSER_BACK = 136;</code>
   */
  KEY_CODE_BROWSER_BACK(136),
  /**
   * <code>KEY_CODE_BROWSER_FORWARD = 137;</code>
   */
  KEY_CODE_BROWSER_FORWARD(137),
  /**
   * <code>KEY_CODE_BROWSER_REFRESH = 138;</code>
   */
  KEY_CODE_BROWSER_REFRESH(138),
  /**
   * <code>KEY_CODE_BROWSER_STOP = 139;</code>
   */
  KEY_CODE_BROWSER_STOP(139),
  /**
   * <code>KEY_CODE_BROWSER_SEARCH = 140;</code>
   */
  KEY_CODE_BROWSER_SEARCH(140),
  /**
   * <code>KEY_CODE_BROWSER_FAVORITES = 141;</code>
   */
  KEY_CODE_BROWSER_FAVORITES(141),
  /**
   * <code>KEY_CODE_BROWSER_HOME = 142;</code>
   */
  KEY_CODE_BROWSER_HOME(142),
  /**
   * <code>KEY_CODE_VOLUME_MUTE = 143;</code>
   */
  KEY_CODE_VOLUME_MUTE(143),
  /**
   * <code>KEY_CODE_VOLUME_DOWN = 144;</code>
   */
  KEY_CODE_VOLUME_DOWN(144),
  /**
   * <code>KEY_CODE_VOLUME_UP = 145;</code>
   */
  KEY_CODE_VOLUME_UP(145),
  /**
   * <code>KEY_CODE_MEDIA_NEXT_TRACK = 146;</code>
   */
  KEY_CODE_MEDIA_NEXT_TRACK(146),
  /**
   * <code>KEY_CODE_MEDIA_PREV_TRACK = 147;</code>
   */
  KEY_CODE_MEDIA_PREV_TRACK(147),
  /**
   * <code>KEY_CODE_MEDIA_STOP = 148;</code>
   */
  KEY_CODE_MEDIA_STOP(148),
  /**
   * <code>KEY_CODE_MEDIA_PLAY_PAUSE = 149;</code>
   */
  KEY_CODE_MEDIA_PLAY_PAUSE(149),
  /**
   * <code>KEY_CODE_LAUNCH_MAIL = 150;</code>
   */
  KEY_CODE_LAUNCH_MAIL(150),
  /**
   * <code>KEY_CODE_LAUNCH_MEDIA_SELECT = 151;</code>
   */
  KEY_CODE_LAUNCH_MEDIA_SELECT(151),
  /**
   * <code>KEY_CODE_LAUNCH_APP1 = 152;</code>
   */
  KEY_CODE_LAUNCH_APP1(152),
  /**
   * <code>KEY_CODE_LAUNCH_APP2 = 153;</code>
   */
  KEY_CODE_LAUNCH_APP2(153),
  /**
   * <code>KEY_CODE_OEM_PLUS = 154;</code>
   */
  KEY_CODE_OEM_PLUS(154),
  /**
   * <code>KEY_CODE_OEM_COMMA = 155;</code>
   */
  KEY_CODE_OEM_COMMA(155),
  /**
   * <code>KEY_CODE_OEM_MINUS = 156;</code>
   */
  KEY_CODE_OEM_MINUS(156),
  /**
   * <code>KEY_CODE_OEM_PERIOD = 157;</code>
   */
  KEY_CODE_OEM_PERIOD(157),
  /**
   * <code>KEY_CODE_OEM_1 = 158;</code>
   */
  KEY_CODE_OEM_1(158),
  /**
   * <code>KEY_CODE_OEM_2 = 159;</code>
   */
  KEY_CODE_OEM_2(159),
  /**
   * <code>KEY_CODE_OEM_3 = 160;</code>
   */
  KEY_CODE_OEM_3(160),
  /**
   * <code>KEY_CODE_OEM_4 = 161;</code>
   */
  KEY_CODE_OEM_4(161),
  /**
   * <code>KEY_CODE_OEM_5 = 162;</code>
   */
  KEY_CODE_OEM_5(162),
  /**
   * <code>KEY_CODE_OEM_6 = 163;</code>
   */
  KEY_CODE_OEM_6(163),
  /**
   * <code>KEY_CODE_OEM_7 = 164;</code>
   */
  KEY_CODE_OEM_7(164),
  /**
   * <code>KEY_CODE_OEM_8 = 165;</code>
   */
  KEY_CODE_OEM_8(165),
  /**
   * <code>KEY_CODE_OEM_102 = 166;</code>
   */
  KEY_CODE_OEM_102(166),
  /**
   * <code>KEY_CODE_PROCESSKEY = 167;</code>
   */
  KEY_CODE_PROCESSKEY(167),
  /**
   * <code>KEY_CODE_PACKET = 168;</code>
   */
  KEY_CODE_PACKET(168),
  /**
   * <code>KEY_CODE_ATTN = 169;</code>
   */
  KEY_CODE_ATTN(169),
  /**
   * <code>KEY_CODE_CRSEL = 170;</code>
   */
  KEY_CODE_CRSEL(170),
  /**
   * <code>KEY_CODE_EXSEL = 171;</code>
   */
  KEY_CODE_EXSEL(171),
  /**
   * <code>KEY_CODE_EREOF = 172;</code>
   */
  KEY_CODE_EREOF(172),
  /**
   * <code>KEY_CODE_PLAY = 173;</code>
   */
  KEY_CODE_PLAY(173),
  /**
   * <code>KEY_CODE_ZOOM = 174;</code>
   */
  KEY_CODE_ZOOM(174),
  /**
   * <code>KEY_CODE_NONAME = 175;</code>
   */
  KEY_CODE_NONAME(175),
  /**
   * <code>KEY_CODE_PA1 = 176;</code>
   */
  KEY_CODE_PA1(176),
  /**
   * <code>KEY_CODE_OEM_CLEAR = 177;</code>
   */
  KEY_CODE_OEM_CLEAR(177),
  /**
   * <code>KEY_CODE_DBE_ALPHANUMERIC = 178;</code>
   */
  KEY_CODE_DBE_ALPHANUMERIC(178),
  /**
   * UNRECOGNIZED is declared after all the numbered constants, which leaves them at ordinals 0 to
   * 178, the positions that getValueDescriptor and valueOf(EnumValueDescriptor) rely on. Its -1 is
   * never handed out by getNumber, which throws for this constant instead.
   */
  UNRECOGNIZED(-1),
  /**
   * The lone semicolon ends the constant list so that the static block, fields and methods can
   * follow inside the enum body.
   */
  ;

  static {
    // Runs once during class initialization, after the constants exist and before any static
    // lookup can complete. validateProtobufGencodeVersion checks the version numbers passed here
    // against the protobuf runtime in use and throws if they are incompatible, so a mismatch
    // surfaces when the class loads rather than at the first lookup.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        33,
        2,
        "",
        "KeyCode");
  }

  /**
   * <code>KEY_CODE_UNSPECIFIED = 0;</code>
   */
  public static final int KEY_CODE_UNSPECIFIED_VALUE = 0;
  /**
   * <code>KEY_CODE_UNKNOWN = 1;</code>
   */
  public static final int KEY_CODE_UNKNOWN_VALUE = 1;
  /**
   * <code>KEY_CODE_LBUTTON = 2;</code>
   */
  public static final int KEY_CODE_LBUTTON_VALUE = 2;
  /**
   * <code>KEY_CODE_RBUTTON = 3;</code>
   */
  public static final int KEY_CODE_RBUTTON_VALUE = 3;
  /**
   * <code>KEY_CODE_CANCEL = 4;</code>
   */
  public static final int KEY_CODE_CANCEL_VALUE = 4;
  /**
   * <code>KEY_CODE_MBUTTON = 5;</code>
   */
  public static final int KEY_CODE_MBUTTON_VALUE = 5;
  /**
   * <code>KEY_CODE_XBUTTON1 = 6;</code>
   */
  public static final int KEY_CODE_XBUTTON1_VALUE = 6;
  /**
   * <code>KEY_CODE_XBUTTON2 = 7;</code>
   */
  public static final int KEY_CODE_XBUTTON2_VALUE = 7;
  /**
   * <code>KEY_CODE_BACK = 8;</code>
   */
  public static final int KEY_CODE_BACK_VALUE = 8;
  /**
   * <code>KEY_CODE_TAB = 9;</code>
   */
  public static final int KEY_CODE_TAB_VALUE = 9;
  /**
   * <code>KEY_CODE_CLEAR = 10;</code>
   */
  public static final int KEY_CODE_CLEAR_VALUE = 10;
  /**
   * <code>KEY_CODE_RETURN = 11;</code>
   */
  public static final int KEY_CODE_RETURN_VALUE = 11;
  /**
   * <code>KEY_CODE_SHIFT = 12;</code>
   */
  public static final int KEY_CODE_SHIFT_VALUE = 12;
  /**
   * <code>KEY_CODE_CONTROL = 13;</code>
   */
  public static final int KEY_CODE_CONTROL_VALUE = 13;
  /**
   * <code>KEY_CODE_MENU = 14;</code>
   */
  public static final int KEY_CODE_MENU_VALUE = 14;
  /**
   * <code>KEY_CODE_PAUSE = 15;</code>
   */
  public static final int KEY_CODE_PAUSE_VALUE = 15;
  /**
   * <code>KEY_CODE_CAPITAL = 16;</code>
   */
  public static final int KEY_CODE_CAPITAL_VALUE = 16;
  /**
   * <code>KEY_CODE_KANA = 17;</code>
   */
  public static final int KEY_CODE_KANA_VALUE = 17;
  /**
   * <code>KEY_CODE_HANGUEL = 18;</code>
   */
  public static final int KEY_CODE_HANGUEL_VALUE = 18;
  /**
   * <code>KEY_CODE_HANGUL = 19;</code>
   */
  public static final int KEY_CODE_HANGUL_VALUE = 19;
  /**
   * <code>KEY_CODE_JUNJA = 20;</code>
   */
  public static final int KEY_CODE_JUNJA_VALUE = 20;
  /**
   * <code>KEY_CODE_FINAL = 21;</code>
   */
  public static final int KEY_CODE_FINAL_VALUE = 21;
  /**
   * <code>KEY_CODE_HANJA = 22;</code>
   */
  public static final int KEY_CODE_HANJA_VALUE = 22;
  /**
   * <code>KEY_CODE_KANJI = 23;</code>
   */
  public static final int KEY_CODE_KANJI_VALUE = 23;
  /**
   * <code>KEY_CODE_ESCAPE = 24;</code>
   */
  public static final int KEY_CODE_ESCAPE_VALUE = 24;
  /**
   * <code>KEY_CODE_CONVERT = 25;</code>
   */
  public static final int KEY_CODE_CONVERT_VALUE = 25;
  /**
   * <code>KEY_CODE_NONCONVERT = 26;</code>
   */
  public static final int KEY_CODE_NONCONVERT_VALUE = 26;
  /**
   * <code>KEY_CODE_ACCEPT = 27;</code>
   */
  public static final int KEY_CODE_ACCEPT_VALUE = 27;
  /**
   * <code>KEY_CODE_MODECHANGE = 28;</code>
   */
  public static final int KEY_CODE_MODECHANGE_VALUE = 28;
  /**
   * <code>KEY_CODE_SPACE = 29;</code>
   */
  public static final int KEY_CODE_SPACE_VALUE = 29;
  /**
   * <code>KEY_CODE_PRIOR = 30;</code>
   */
  public static final int KEY_CODE_PRIOR_VALUE = 30;
  /**
   * <code>KEY_CODE_NEXT = 31;</code>
   */
  public static final int KEY_CODE_NEXT_VALUE = 31;
  /**
   * <code>KEY_CODE_END = 32;</code>
   */
  public static final int KEY_CODE_END_VALUE = 32;
  /**
   * <code>KEY_CODE_HOME = 33;</code>
   */
  public static final int KEY_CODE_HOME_VALUE = 33;
  /**
   * <code>KEY_CODE_LEFT = 34;</code>
   */
  public static final int KEY_CODE_LEFT_VALUE = 34;
  /**
   * <code>KEY_CODE_UP = 35;</code>
   */
  public static final int KEY_CODE_UP_VALUE = 35;
  /**
   * <code>KEY_CODE_RIGHT = 36;</code>
   */
  public static final int KEY_CODE_RIGHT_VALUE = 36;
  /**
   * <code>KEY_CODE_DOWN = 37;</code>
   */
  public static final int KEY_CODE_DOWN_VALUE = 37;
  /**
   * <code>KEY_CODE_SELECT = 38;</code>
   */
  public static final int KEY_CODE_SELECT_VALUE = 38;
  /**
   * <code>KEY_CODE_PRINT = 39;</code>
   */
  public static final int KEY_CODE_PRINT_VALUE = 39;
  /**
   * <code>KEY_CODE_EXECUTE = 40;</code>
   */
  public static final int KEY_CODE_EXECUTE_VALUE = 40;
  /**
   * <code>KEY_CODE_SNAPSHOT = 41;</code>
   */
  public static final int KEY_CODE_SNAPSHOT_VALUE = 41;
  /**
   * <code>KEY_CODE_INSERT = 42;</code>
   */
  public static final int KEY_CODE_INSERT_VALUE = 42;
  /**
   * <code>KEY_CODE_DELETE = 43;</code>
   */
  public static final int KEY_CODE_DELETE_VALUE = 43;
  /**
   * <code>KEY_CODE_HELP = 44;</code>
   */
  public static final int KEY_CODE_HELP_VALUE = 44;
  /**
   * <code>KEY_CODE_0 = 45;</code>
   */
  public static final int KEY_CODE_0_VALUE = 45;
  /**
   * <code>KEY_CODE_1 = 46;</code>
   */
  public static final int KEY_CODE_1_VALUE = 46;
  /**
   * <code>KEY_CODE_2 = 47;</code>
   */
  public static final int KEY_CODE_2_VALUE = 47;
  /**
   * <code>KEY_CODE_3 = 48;</code>
   */
  public static final int KEY_CODE_3_VALUE = 48;
  /**
   * <code>KEY_CODE_4 = 49;</code>
   */
  public static final int KEY_CODE_4_VALUE = 49;
  /**
   * <code>KEY_CODE_5 = 50;</code>
   */
  public static final int KEY_CODE_5_VALUE = 50;
  /**
   * <code>KEY_CODE_6 = 51;</code>
   */
  public static final int KEY_CODE_6_VALUE = 51;
  /**
   * <code>KEY_CODE_7 = 52;</code>
   */
  public static final int KEY_CODE_7_VALUE = 52;
  /**
   * <code>KEY_CODE_8 = 53;</code>
   */
  public static final int KEY_CODE_8_VALUE = 53;
  /**
   * <code>KEY_CODE_9 = 54;</code>
   */
  public static final int KEY_CODE_9_VALUE = 54;
  /**
   * <code>KEY_CODE_A = 55;</code>
   */
  public static final int KEY_CODE_A_VALUE = 55;
  /**
   * <code>KEY_CODE_B = 56;</code>
   */
  public static final int KEY_CODE_B_VALUE = 56;
  /**
   * <code>KEY_CODE_C = 57;</code>
   */
  public static final int KEY_CODE_C_VALUE = 57;
  /**
   * <code>KEY_CODE_D = 58;</code>
   */
  public static final int KEY_CODE_D_VALUE = 58;
  /**
   * <code>KEY_CODE_E = 59;</code>
   */
  public static final int KEY_CODE_E_VALUE = 59;
  /**
   * <code>KEY_CODE_F = 60;</code>
   */
  public static final int KEY_CODE_F_VALUE = 60;
  /**
   * <code>KEY_CODE_G = 61;</code>
   */
  public static final int KEY_CODE_G_VALUE = 61;
  /**
   * <code>KEY_CODE_H = 62;</code>
   */
  public static final int KEY_CODE_H_VALUE = 62;
  /**
   * <code>KEY_CODE_I = 63;</code>
   */
  public static final int KEY_CODE_I_VALUE = 63;
  /**
   * <code>KEY_CODE_J = 64;</code>
   */
  public static final int KEY_CODE_J_VALUE = 64;
  /**
   * <code>KEY_CODE_K = 65;</code>
   */
  public static final int KEY_CODE_K_VALUE = 65;
  /**
   * <code>KEY_CODE_L = 66;</code>
   */
  public static final int KEY_CODE_L_VALUE = 66;
  /**
   * <code>KEY_CODE_M = 67;</code>
   */
  public static final int KEY_CODE_M_VALUE = 67;
  /**
   * <code>KEY_CODE_N = 68;</code>
   */
  public static final int KEY_CODE_N_VALUE = 68;
  /**
   * <code>KEY_CODE_O = 69;</code>
   */
  public static final int KEY_CODE_O_VALUE = 69;
  /**
   * <code>KEY_CODE_P = 70;</code>
   */
  public static final int KEY_CODE_P_VALUE = 70;
  /**
   * <code>KEY_CODE_Q = 71;</code>
   */
  public static final int KEY_CODE_Q_VALUE = 71;
  /**
   * <code>KEY_CODE_R = 72;</code>
   */
  public static final int KEY_CODE_R_VALUE = 72;
  /**
   * <code>KEY_CODE_S = 73;</code>
   */
  public static final int KEY_CODE_S_VALUE = 73;
  /**
   * <code>KEY_CODE_T = 74;</code>
   */
  public static final int KEY_CODE_T_VALUE = 74;
  /**
   * <code>KEY_CODE_U = 75;</code>
   */
  public static final int KEY_CODE_U_VALUE = 75;
  /**
   * <code>KEY_CODE_V = 76;</code>
   */
  public static final int KEY_CODE_V_VALUE = 76;
  /**
   * <code>KEY_CODE_W = 77;</code>
   */
  public static final int KEY_CODE_W_VALUE = 77;
  /**
   * <code>KEY_CODE_X = 78;</code>
   */
  public static final int KEY_CODE_X_VALUE = 78;
  /**
   * <code>KEY_CODE_Y = 79;</code>
   */
  public static final int KEY_CODE_Y_VALUE = 79;
  /**
   * <code>KEY_CODE_Z = 80;</code>
   */
  public static final int KEY_CODE_Z_VALUE = 80;
  /**
   * <code>KEY_CODE_LWIN = 81;</code>
   */
  public static final int KEY_CODE_LWIN_VALUE = 81;
  /**
   * <code>KEY_CODE_RWIN = 82;</code>
   */
  public static final int KEY_CODE_RWIN_VALUE = 82;
  /**
   * <code>KEY_CODE_LCMD = 83;</code>
   */
  public static final int KEY_CODE_LCMD_VALUE = 83;
  /**
   * <code>KEY_CODE_RCMD = 84;</code>
   */
  public static final int KEY_CODE_RCMD_VALUE = 84;
  /**
   * <code>KEY_CODE_APPS = 85;</code>
   */
  public static final int KEY_CODE_APPS_VALUE = 85;
  /**
   * <code>KEY_CODE_SLEEP = 86;</code>
   */
  public static final int KEY_CODE_SLEEP_VALUE = 86;
  /**
   * <code>KEY_CODE_NUMPAD0 = 87;</code>
   */
  public static final int KEY_CODE_NUMPAD0_VALUE = 87;
  /**
   * <code>KEY_CODE_NUMPAD1 = 88;</code>
   */
  public static final int KEY_CODE_NUMPAD1_VALUE = 88;
  /**
   * <code>KEY_CODE_NUMPAD2 = 89;</code>
   */
  public static final int KEY_CODE_NUMPAD2_VALUE = 89;
  /**
   * <code>KEY_CODE_NUMPAD3 = 90;</code>
   */
  public static final int KEY_CODE_NUMPAD3_VALUE = 90;
  /**
   * <code>KEY_CODE_NUMPAD4 = 91;</code>
   */
  public static final int KEY_CODE_NUMPAD4_VALUE = 91;
  /**
   * <code>KEY_CODE_NUMPAD5 = 92;</code>
   */
  public static final int KEY_CODE_NUMPAD5_VALUE = 92;
  /**
   * <code>KEY_CODE_NUMPAD6 = 93;</code>
   */
  public static final int KEY_CODE_NUMPAD6_VALUE = 93;
  /**
   * <code>KEY_CODE_NUMPAD7 = 94;</code>
   */
  public static final int KEY_CODE_NUMPAD7_VALUE = 94;
  /**
   * <code>KEY_CODE_NUMPAD8 = 95;</code>
   */
  public static final int KEY_CODE_NUMPAD8_VALUE = 95;
  /**
   * <code>KEY_CODE_NUMPAD9 = 96;</code>
   */
  public static final int KEY_CODE_NUMPAD9_VALUE = 96;
  /**
   * <code>KEY_CODE_MULTIPLY = 97;</code>
   */
  public static final int KEY_CODE_MULTIPLY_VALUE = 97;
  /**
   * <code>KEY_CODE_ADD = 98;</code>
   */
  public static final int KEY_CODE_ADD_VALUE = 98;
  /**
   * <code>KEY_CODE_SEPARATOR = 99;</code>
   */
  public static final int KEY_CODE_SEPARATOR_VALUE = 99;
  /**
   * <code>KEY_CODE_SUBTRACT = 100;</code>
   */
  public static final int KEY_CODE_SUBTRACT_VALUE = 100;
  /**
   * <code>KEY_CODE_DECIMAL = 101;</code>
   */
  public static final int KEY_CODE_DECIMAL_VALUE = 101;
  /**
   * <code>KEY_CODE_DIVIDE = 102;</code>
   */
  public static final int KEY_CODE_DIVIDE_VALUE = 102;
  /**
   * <code>KEY_CODE_F1 = 103;</code>
   */
  public static final int KEY_CODE_F1_VALUE = 103;
  /**
   * <code>KEY_CODE_F2 = 104;</code>
   */
  public static final int KEY_CODE_F2_VALUE = 104;
  /**
   * <code>KEY_CODE_F3 = 105;</code>
   */
  public static final int KEY_CODE_F3_VALUE = 105;
  /**
   * <code>KEY_CODE_F4 = 106;</code>
   */
  public static final int KEY_CODE_F4_VALUE = 106;
  /**
   * <code>KEY_CODE_F5 = 107;</code>
   */
  public static final int KEY_CODE_F5_VALUE = 107;
  /**
   * <code>KEY_CODE_F6 = 108;</code>
   */
  public static final int KEY_CODE_F6_VALUE = 108;
  /**
   * <code>KEY_CODE_F7 = 109;</code>
   */
  public static final int KEY_CODE_F7_VALUE = 109;
  /**
   * <code>KEY_CODE_F8 = 110;</code>
   */
  public static final int KEY_CODE_F8_VALUE = 110;
  /**
   * <code>KEY_CODE_F9 = 111;</code>
   */
  public static final int KEY_CODE_F9_VALUE = 111;
  /**
   * <code>KEY_CODE_F10 = 112;</code>
   */
  public static final int KEY_CODE_F10_VALUE = 112;
  /**
   * <code>KEY_CODE_F11 = 113;</code>
   */
  public static final int KEY_CODE_F11_VALUE = 113;
  /**
   * <code>KEY_CODE_F12 = 114;</code>
   */
  public static final int KEY_CODE_F12_VALUE = 114;
  /**
   * <code>KEY_CODE_F13 = 115;</code>
   */
  public static final int KEY_CODE_F13_VALUE = 115;
  /**
   * <code>KEY_CODE_F14 = 116;</code>
   */
  public static final int KEY_CODE_F14_VALUE = 116;
  /**
   * <code>KEY_CODE_F15 = 117;</code>
   */
  public static final int KEY_CODE_F15_VALUE = 117;
  /**
   * <code>KEY_CODE_F16 = 118;</code>
   */
  public static final int KEY_CODE_F16_VALUE = 118;
  /**
   * <code>KEY_CODE_F17 = 119;</code>
   */
  public static final int KEY_CODE_F17_VALUE = 119;
  /**
   * <code>KEY_CODE_F18 = 120;</code>
   */
  public static final int KEY_CODE_F18_VALUE = 120;
  /**
   * <code>KEY_CODE_F19 = 121;</code>
   */
  public static final int KEY_CODE_F19_VALUE = 121;
  /**
   * <code>KEY_CODE_F20 = 122;</code>
   */
  public static final int KEY_CODE_F20_VALUE = 122;
  /**
   * <code>KEY_CODE_F21 = 123;</code>
   */
  public static final int KEY_CODE_F21_VALUE = 123;
  /**
   * <code>KEY_CODE_F22 = 124;</code>
   */
  public static final int KEY_CODE_F22_VALUE = 124;
  /**
   * <code>KEY_CODE_F23 = 125;</code>
   */
  public static final int KEY_CODE_F23_VALUE = 125;
  /**
   * <code>KEY_CODE_F24 = 126;</code>
   */
  public static final int KEY_CODE_F24_VALUE = 126;
  /**
   * <code>KEY_CODE_NUMLOCK = 127;</code>
   */
  public static final int KEY_CODE_NUMLOCK_VALUE = 127;
  /**
   * <code>KEY_CODE_SCROLL = 128;</code>
   */
  public static final int KEY_CODE_SCROLL_VALUE = 128;
  /**
   * <code>KEY_CODE_LSHIFT = 129;</code>
   */
  public static final int KEY_CODE_LSHIFT_VALUE = 129;
  /**
   * <code>KEY_CODE_RSHIFT = 130;</code>
   */
  public static final int KEY_CODE_RSHIFT_VALUE = 130;
  /**
   * <code>KEY_CODE_LCONTROL = 131;</code>
   */
  public static final int KEY_CODE_LCONTROL_VALUE = 131;
  /**
   * <code>KEY_CODE_RCONTROL = 132;</code>
   */
  public static final int KEY_CODE_RCONTROL_VALUE = 132;
  /**
   * <code>KEY_CODE_LMENU = 133;</code>
   */
  public static final int KEY_CODE_LMENU_VALUE = 133;
  /**
   * <code>KEY_CODE_RMENU = 134;</code>
   */
  public static final int KEY_CODE_RMENU_VALUE = 134;
  /**
   * <code>KEY_CODE_COMMAND = 135;</code>
   */
  public static final int KEY_CODE_COMMAND_VALUE = 135;
  /**
   * <code>KEY_CODE_BROWSER_BACK = 136;</code>
   */
  public static final int KEY_CODE_BROWSER_BACK_VALUE = 136;
  /**
   * <code>KEY_CODE_BROWSER_FORWARD = 137;</code>
   */
  public static final int KEY_CODE_BROWSER_FORWARD_VALUE = 137;
  /**
   * <code>KEY_CODE_BROWSER_REFRESH = 138;</code>
   */
  public static final int KEY_CODE_BROWSER_REFRESH_VALUE = 138;
  /**
   * <code>KEY_CODE_BROWSER_STOP = 139;</code>
   */
  public static final int KEY_CODE_BROWSER_STOP_VALUE = 139;
  /**
   * <code>KEY_CODE_BROWSER_SEARCH = 140;</code>
   */
  public static final int KEY_CODE_BROWSER_SEARCH_VALUE = 140;
  /**
   * <code>KEY_CODE_BROWSER_FAVORITES = 141;</code>
   */
  public static final int KEY_CODE_BROWSER_FAVORITES_VALUE = 141;
  /**
   * <code>KEY_CODE_BROWSER_HOME = 142;</code>
   */
  public static final int KEY_CODE_BROWSER_HOME_VALUE = 142;
  /**
   * <code>KEY_CODE_VOLUME_MUTE = 143;</code>
   */
  public static final int KEY_CODE_VOLUME_MUTE_VALUE = 143;
  /**
   * <code>KEY_CODE_VOLUME_DOWN = 144;</code>
   */
  public static final int KEY_CODE_VOLUME_DOWN_VALUE = 144;
  /**
   * <code>KEY_CODE_VOLUME_UP = 145;</code>
   */
  public static final int KEY_CODE_VOLUME_UP_VALUE = 145;
  /**
   * <code>KEY_CODE_MEDIA_NEXT_TRACK = 146;</code>
   */
  public static final int KEY_CODE_MEDIA_NEXT_TRACK_VALUE = 146;
  /**
   * <code>KEY_CODE_MEDIA_PREV_TRACK = 147;</code>
   */
  public static final int KEY_CODE_MEDIA_PREV_TRACK_VALUE = 147;
  /**
   * <code>KEY_CODE_MEDIA_STOP = 148;</code>
   */
  public static final int KEY_CODE_MEDIA_STOP_VALUE = 148;
  /**
   * <code>KEY_CODE_MEDIA_PLAY_PAUSE = 149;</code>
   */
  public static final int KEY_CODE_MEDIA_PLAY_PAUSE_VALUE = 149;
  /**
   * <code>KEY_CODE_LAUNCH_MAIL = 150;</code>
   */
  public static final int KEY_CODE_LAUNCH_MAIL_VALUE = 150;
  /**
   * <code>KEY_CODE_LAUNCH_MEDIA_SELECT = 151;</code>
   */
  public static final int KEY_CODE_LAUNCH_MEDIA_SELECT_VALUE = 151;
  /**
   * <code>KEY_CODE_LAUNCH_APP1 = 152;</code>
   */
  public static final int KEY_CODE_LAUNCH_APP1_VALUE = 152;
  /**
   * <code>KEY_CODE_LAUNCH_APP2 = 153;</code>
   */
  public static final int KEY_CODE_LAUNCH_APP2_VALUE = 153;
  /**
   * <code>KEY_CODE_OEM_PLUS = 154;</code>
   */
  public static final int KEY_CODE_OEM_PLUS_VALUE = 154;
  /**
   * <code>KEY_CODE_OEM_COMMA = 155;</code>
   */
  public static final int KEY_CODE_OEM_COMMA_VALUE = 155;
  /**
   * <code>KEY_CODE_OEM_MINUS = 156;</code>
   */
  public static final int KEY_CODE_OEM_MINUS_VALUE = 156;
  /**
   * <code>KEY_CODE_OEM_PERIOD = 157;</code>
   */
  public static final int KEY_CODE_OEM_PERIOD_VALUE = 157;
  /**
   * <code>KEY_CODE_OEM_1 = 158;</code>
   */
  public static final int KEY_CODE_OEM_1_VALUE = 158;
  /**
   * <code>KEY_CODE_OEM_2 = 159;</code>
   */
  public static final int KEY_CODE_OEM_2_VALUE = 159;
  /**
   * <code>KEY_CODE_OEM_3 = 160;</code>
   */
  public static final int KEY_CODE_OEM_3_VALUE = 160;
  /**
   * <code>KEY_CODE_OEM_4 = 161;</code>
   */
  public static final int KEY_CODE_OEM_4_VALUE = 161;
  /**
   * <code>KEY_CODE_OEM_5 = 162;</code>
   */
  public static final int KEY_CODE_OEM_5_VALUE = 162;
  /**
   * <code>KEY_CODE_OEM_6 = 163;</code>
   */
  public static final int KEY_CODE_OEM_6_VALUE = 163;
  /**
   * <code>KEY_CODE_OEM_7 = 164;</code>
   */
  public static final int KEY_CODE_OEM_7_VALUE = 164;
  /**
   * <code>KEY_CODE_OEM_8 = 165;</code>
   */
  public static final int KEY_CODE_OEM_8_VALUE = 165;
  /**
   * <code>KEY_CODE_OEM_102 = 166;</code>
   */
  public static final int KEY_CODE_OEM_102_VALUE = 166;
  /**
   * <code>KEY_CODE_PROCESSKEY = 167;</code>
   */
  public static final int KEY_CODE_PROCESSKEY_VALUE = 167;
  /**
   * <code>KEY_CODE_PACKET = 168;</code>
   */
  public static final int KEY_CODE_PACKET_VALUE = 168;
  /**
   * <code>KEY_CODE_ATTN = 169;</code>
   */
  public static final int KEY_CODE_ATTN_VALUE = 169;
  /**
   * <code>KEY_CODE_CRSEL = 170;</code>
   */
  public static final int KEY_CODE_CRSEL_VALUE = 170;
  /**
   * <code>KEY_CODE_EXSEL = 171;</code>
   */
  public static final int KEY_CODE_EXSEL_VALUE = 171;
  /**
   * <code>KEY_CODE_EREOF = 172;</code>
   */
  public static final int KEY_CODE_EREOF_VALUE = 172;
  /**
   * <code>KEY_CODE_PLAY = 173;</code>
   */
  public static final int KEY_CODE_PLAY_VALUE = 173;
  /**
   * <code>KEY_CODE_ZOOM = 174;</code>
   */
  public static final int KEY_CODE_ZOOM_VALUE = 174;
  /**
   * <code>KEY_CODE_NONAME = 175;</code>
   */
  public static final int KEY_CODE_NONAME_VALUE = 175;
  /**
   * <code>KEY_CODE_PA1 = 176;</code>
   */
  public static final int KEY_CODE_PA1_VALUE = 176;
  /**
   * <code>KEY_CODE_OEM_CLEAR = 177;</code>
   */
  public static final int KEY_CODE_OEM_CLEAR_VALUE = 177;
  /**
   * <code>KEY_CODE_DBE_ALPHANUMERIC = 178;</code>
   */
  public static final int KEY_CODE_DBE_ALPHANUMERIC_VALUE = 178;


  /**
   * Implements ProtocolMessageEnum.getNumber by returning the stored value. It is the inverse of
   * forNumber for every constant except UNRECOGNIZED, so forNumber(x.getNumber()) == x holds for
   * KEY_CODE_UNSPECIFIED through KEY_CODE_DBE_ALPHANUMERIC.
   */
  public final int getNumber() {
    // UNRECOGNIZED has no defined number here, and its stored -1 would map back to null through
    // forNumber. The call therefore throws IllegalArgumentException instead of returning that
    // value.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    // For all other constants the value set by the constructor is returned unchanged, for example
    // 29 for KEY_CODE_SPACE.
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static KeyCode valueOf(int value) {
    // Delegates straight to forNumber and adds no checks of its own. It therefore shares
    // forNumber's behaviour of returning null, not UNRECOGNIZED, for numbers outside 0 to 178.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static KeyCode forNumber(int value) {
    // Maps a number to its constant with a dense switch over 0 to 178. Any other int, including -1
    // and 179, falls to default and yields null rather than UNRECOGNIZED, so callers must
    // null-check the result. The case numbers mirror the constructor arguments above, and a new
    // constant needs its own case here, or its number will look up as null.
    switch (value) {
      // 0 is the number protobuf uses for an enum field that was never set, so such a field reads
      // back as KEY_CODE_UNSPECIFIED. toPublic has no case for this constant and throws.
      case 0: return KEY_CODE_UNSPECIFIED;
      // KEY_CODE_UNKNOWN is a defined number, 1, distinct from both the unset 0 and UNRECOGNIZED.
      // It is the one constant that toPublic maps to a public constant with a different name,
      // UNKNOWN.
      case 1: return KEY_CODE_UNKNOWN;
      // Numbers 2 through 7 each select a single constant; for example, forNumber(5) returns
      // KEY_CODE_MBUTTON.
      case 2: return KEY_CODE_LBUTTON;
      case 3: return KEY_CODE_RBUTTON;
      case 4: return KEY_CODE_CANCEL;
      case 5: return KEY_CODE_MBUTTON;
      case 6: return KEY_CODE_XBUTTON1;
      case 7: return KEY_CODE_XBUTTON2;
      case 8: return KEY_CODE_BACK;
      case 9: return KEY_CODE_TAB;
      case 10: return KEY_CODE_CLEAR;
      case 11: return KEY_CODE_RETURN;
      // KEY_CODE_SHIFT at 12 and KEY_CODE_LSHIFT at 129 are separate numbers with separate
      // constants. forNumber(12) never returns a left or right variant, and the conversions to and
      // from the public enum keep them apart too.
      case 12: return KEY_CODE_SHIFT;
      case 13: return KEY_CODE_CONTROL;
      case 14: return KEY_CODE_MENU;
      case 15: return KEY_CODE_PAUSE;
      case 16: return KEY_CODE_CAPITAL;
      case 17: return KEY_CODE_KANA;
      // HANGUEL at 18 and HANGUL at 19 are two distinct numbers for two distinct constants.
      // Nothing in this file treats one as an alias of the other, and toPublic and fromPublic map
      // each to its own public constant.
      case 18: return KEY_CODE_HANGUEL;
      case 19: return KEY_CODE_HANGUL;
      case 20: return KEY_CODE_JUNJA;
      case 21: return KEY_CODE_FINAL;
      case 22: return KEY_CODE_HANJA;
      case 23: return KEY_CODE_KANJI;
      case 24: return KEY_CODE_ESCAPE;
      case 25: return KEY_CODE_CONVERT;
      case 26: return KEY_CODE_NONCONVERT;
      case 27: return KEY_CODE_ACCEPT;
      case 28: return KEY_CODE_MODECHANGE;
      case 29: return KEY_CODE_SPACE;
      case 30: return KEY_CODE_PRIOR;
      case 31: return KEY_CODE_NEXT;
      case 32: return KEY_CODE_END;
      case 33: return KEY_CODE_HOME;
      case 34: return KEY_CODE_LEFT;
      case 35: return KEY_CODE_UP;
      case 36: return KEY_CODE_RIGHT;
      case 37: return KEY_CODE_DOWN;
      case 38: return KEY_CODE_SELECT;
      case 39: return KEY_CODE_PRINT;
      case 40: return KEY_CODE_EXECUTE;
      case 41: return KEY_CODE_SNAPSHOT;
      case 42: return KEY_CODE_INSERT;
      case 43: return KEY_CODE_DELETE;
      case 44: return KEY_CODE_HELP;
      // Digit constants are contiguous from 45 for KEY_CODE_0 to 54 for KEY_CODE_9, so the number
      // for digit d is 45 + d. For example, forNumber(45 + 7), that is forNumber(52), returns
      // KEY_CODE_7.
      case 45: return KEY_CODE_0;
      case 46: return KEY_CODE_1;
      case 47: return KEY_CODE_2;
      case 48: return KEY_CODE_3;
      case 49: return KEY_CODE_4;
      case 50: return KEY_CODE_5;
      case 51: return KEY_CODE_6;
      case 52: return KEY_CODE_7;
      case 53: return KEY_CODE_8;
      case 54: return KEY_CODE_9;
      // Letters run contiguously from 55 for KEY_CODE_A to 80 for KEY_CODE_Z, so the letter at
      // zero-based alphabet position p has number 55 + p. For H, p is 7, and 55 + 7 = 62 returns
      // KEY_CODE_H.
      case 55: return KEY_CODE_A;
      case 56: return KEY_CODE_B;
      case 57: return KEY_CODE_C;
      case 58: return KEY_CODE_D;
      case 59: return KEY_CODE_E;
      case 60: return KEY_CODE_F;
      case 61: return KEY_CODE_G;
      case 62: return KEY_CODE_H;
      case 63: return KEY_CODE_I;
      case 64: return KEY_CODE_J;
      case 65: return KEY_CODE_K;
      case 66: return KEY_CODE_L;
      case 67: return KEY_CODE_M;
      case 68: return KEY_CODE_N;
      case 69: return KEY_CODE_O;
      case 70: return KEY_CODE_P;
      case 71: return KEY_CODE_Q;
      case 72: return KEY_CODE_R;
      case 73: return KEY_CODE_S;
      case 74: return KEY_CODE_T;
      case 75: return KEY_CODE_U;
      case 76: return KEY_CODE_V;
      case 77: return KEY_CODE_W;
      case 78: return KEY_CODE_X;
      case 79: return KEY_CODE_Y;
      case 80: return KEY_CODE_Z;
      // 81 to 84 hold LWIN, RWIN, LCMD and RCMD as four separate numbers, and COMMAND at 135 is
      // yet another. None of these collapse together in forNumber or in the public conversions.
      case 81: return KEY_CODE_LWIN;
      case 82: return KEY_CODE_RWIN;
      case 83: return KEY_CODE_LCMD;
      case 84: return KEY_CODE_RCMD;
      case 85: return KEY_CODE_APPS;
      case 86: return KEY_CODE_SLEEP;
      // Numpad digits are contiguous from 87 to 96, so numpad digit d has number 87 + d;
      // forNumber(91) returns KEY_CODE_NUMPAD4. They sit 42 above the top-row digits, for example
      // 45 for KEY_CODE_0 versus 87 for KEY_CODE_NUMPAD0.
      case 87: return KEY_CODE_NUMPAD0;
      case 88: return KEY_CODE_NUMPAD1;
      case 89: return KEY_CODE_NUMPAD2;
      case 90: return KEY_CODE_NUMPAD3;
      case 91: return KEY_CODE_NUMPAD4;
      case 92: return KEY_CODE_NUMPAD5;
      case 93: return KEY_CODE_NUMPAD6;
      case 94: return KEY_CODE_NUMPAD7;
      case 95: return KEY_CODE_NUMPAD8;
      case 96: return KEY_CODE_NUMPAD9;
      // 97 to 102 follow the numpad digits directly, one constant per number, ending with
      // KEY_CODE_DIVIDE at 102 just before the function keys begin.
      case 97: return KEY_CODE_MULTIPLY;
      case 98: return KEY_CODE_ADD;
      case 99: return KEY_CODE_SEPARATOR;
      case 100: return KEY_CODE_SUBTRACT;
      case 101: return KEY_CODE_DECIMAL;
      case 102: return KEY_CODE_DIVIDE;
      // Function keys are contiguous from 103 for KEY_CODE_F1 to 126 for KEY_CODE_F24, so Fn has
      // number 102 + n. For F11, 102 + 11 = 113 returns KEY_CODE_F11.
      case 103: return KEY_CODE_F1;
      case 104: return KEY_CODE_F2;
      case 105: return KEY_CODE_F3;
      case 106: return KEY_CODE_F4;
      case 107: return KEY_CODE_F5;
      case 108: return KEY_CODE_F6;
      case 109: return KEY_CODE_F7;
      case 110: return KEY_CODE_F8;
      case 111: return KEY_CODE_F9;
      case 112: return KEY_CODE_F10;
      case 113: return KEY_CODE_F11;
      case 114: return KEY_CODE_F12;
      case 115: return KEY_CODE_F13;
      case 116: return KEY_CODE_F14;
      case 117: return KEY_CODE_F15;
      case 118: return KEY_CODE_F16;
      case 119: return KEY_CODE_F17;
      case 120: return KEY_CODE_F18;
      case 121: return KEY_CODE_F19;
      case 122: return KEY_CODE_F20;
      case 123: return KEY_CODE_F21;
      case 124: return KEY_CODE_F22;
      case 125: return KEY_CODE_F23;
      case 126: return KEY_CODE_F24;
      // 127 and 128 follow directly after KEY_CODE_F24 at 126, so there is no gap between the
      // function-key block and the constants that come next.
      case 127: return KEY_CODE_NUMLOCK;
      case 128: return KEY_CODE_SCROLL;
      // 129 to 134 form three left/right pairs, with the left constant on the odd number and the
      // right one on the even number: LSHIFT 129 and RSHIFT 130, LCONTROL 131 and RCONTROL 132,
      // LMENU 133 and RMENU 134.
      case 129: return KEY_CODE_LSHIFT;
      case 130: return KEY_CODE_RSHIFT;
      case 131: return KEY_CODE_LCONTROL;
      case 132: return KEY_CODE_RCONTROL;
      case 133: return KEY_CODE_LMENU;
      case 134: return KEY_CODE_RMENU;
      case 135: return KEY_CODE_COMMAND;
      // The seven BROWSER_ constants form a contiguous block, from BROWSER_BACK at 136 to
      // BROWSER_HOME at 142.
      case 136: return KEY_CODE_BROWSER_BACK;
      case 137: return KEY_CODE_BROWSER_FORWARD;
      case 138: return KEY_CODE_BROWSER_REFRESH;
      case 139: return KEY_CODE_BROWSER_STOP;
      case 140: return KEY_CODE_BROWSER_SEARCH;
      case 141: return KEY_CODE_BROWSER_FAVORITES;
      case 142: return KEY_CODE_BROWSER_HOME;
      // 143 to 149 are the VOLUME_ and MEDIA_ constants, and 150 to 153 are the LAUNCH_ constants.
      // Each has its own case and no number is shared.
      case 143: return KEY_CODE_VOLUME_MUTE;
      case 144: return KEY_CODE_VOLUME_DOWN;
      case 145: return KEY_CODE_VOLUME_UP;
      case 146: return KEY_CODE_MEDIA_NEXT_TRACK;
      case 147: return KEY_CODE_MEDIA_PREV_TRACK;
      case 148: return KEY_CODE_MEDIA_STOP;
      case 149: return KEY_CODE_MEDIA_PLAY_PAUSE;
      case 150: return KEY_CODE_LAUNCH_MAIL;
      case 151: return KEY_CODE_LAUNCH_MEDIA_SELECT;
      case 152: return KEY_CODE_LAUNCH_APP1;
      case 153: return KEY_CODE_LAUNCH_APP2;
      // 154 to 157 are four OEM_ constants with word suffixes. OEM_1 to OEM_8 follow at 158 to
      // 165, so OEM_k has number 157 + k; for OEM_4, 157 + 4 = 161. OEM_102 at 166 does not follow
      // that formula.
      case 154: return KEY_CODE_OEM_PLUS;
      case 155: return KEY_CODE_OEM_COMMA;
      case 156: return KEY_CODE_OEM_MINUS;
      case 157: return KEY_CODE_OEM_PERIOD;
      case 158: return KEY_CODE_OEM_1;
      case 159: return KEY_CODE_OEM_2;
      case 160: return KEY_CODE_OEM_3;
      case 161: return KEY_CODE_OEM_4;
      case 162: return KEY_CODE_OEM_5;
      case 163: return KEY_CODE_OEM_6;
      case 164: return KEY_CODE_OEM_7;
      case 165: return KEY_CODE_OEM_8;
      case 166: return KEY_CODE_OEM_102;
      // 167 to 178 are the last twelve numbered constants, each with its own case. No number above
      // 178 is defined.
      case 167: return KEY_CODE_PROCESSKEY;
      case 168: return KEY_CODE_PACKET;
      case 169: return KEY_CODE_ATTN;
      case 170: return KEY_CODE_CRSEL;
      case 171: return KEY_CODE_EXSEL;
      case 172: return KEY_CODE_EREOF;
      case 173: return KEY_CODE_PLAY;
      case 174: return KEY_CODE_ZOOM;
      case 175: return KEY_CODE_NONAME;
      case 176: return KEY_CODE_PA1;
      case 177: return KEY_CODE_OEM_CLEAR;
      // 178 is the highest defined number and the last case. It matches the 178 public constants
      // that toPublic and fromPublic expect: 179 numbered constants minus KEY_CODE_UNSPECIFIED,
      // which has no public counterpart, leaves 178.
      case 178: return KEY_CODE_DBE_ALPHANUMERIC;
      // Any number not listed, such as -1, 179 or 1000, returns null here. UNRECOGNIZED is never
      // produced by this method.
      default: return null;
    }
  }

  /**
   * Exposes the shared number-to-constant map. Every call returns the same static final instance,
   * and each lookup through it follows forNumber's null-for-unknown rule.
   */
  public static Internal.EnumLiteMap<KeyCode>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * An anonymous EnumLiteMap whose only method defers to forNumber. It holds no table of its own,
   * so it cannot disagree with the switch. It is a static final field initialized during class
   * initialization, after the enum constants exist.
   */
  private static final Internal.EnumLiteMap<
      KeyCode> internalValueMap =
        new Internal.EnumLiteMap<KeyCode>() {
          // findValueByNumber(179) returns null, the same as forNumber(179), so an unknown number
          // comes back as null through this map as well, never as UNRECOGNIZED.
          public KeyCode findValueByNumber(int number) {
            return KeyCode.forNumber(number);
          }
        };

  /**
   * Returns the descriptor entry for this constant by position rather than by number, relying on
   * ordinal() matching the value's index in the descriptor's value list. For example, KEY_CODE_TAB
   * at ordinal 9 reads entry 9.
   */
  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED sits at ordinal 179, after the numbered constants at 0 to 178, so it is
    // rejected before its ordinal can be used as a list index. This throws IllegalStateException,
    // unlike getNumber, which throws IllegalArgumentException for the same constant.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // The descriptor is fetched through getDescriptor() on each call. Reordering the constants
    // without reordering the descriptor values would return the wrong entry here without any
    // error.
    return getDescriptor().getValues().get(ordinal());
  }
  /**
   * The instance form required by ProtocolMessageEnum. It ignores which constant it is called on
   * and returns the same enum descriptor as the static getDescriptor, with no check even for
   * UNRECOGNIZED.
   */
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  /**
   * Resolves the enum descriptor from the file-level KeyCodeProto descriptor by taking its first
   * enum type. This enum must therefore remain the first enum in that descriptor for index 0 to be
   * correct.
   */
  public static Descriptors.EnumDescriptor
      getDescriptor() {
    return com.teamdev.jxbrowser.ui.internal.rpc.KeyCodeProto.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Caches values() once, because values() returns a new array on every call.
   * valueOf(EnumValueDescriptor) indexes this array by descriptor index. It has 180 entries, with
   * UNRECOGNIZED last.
   */
  private static final KeyCode[] VALUES = values();

  /**
   * Converts a descriptor value back to a constant by its index in the descriptor, not by its
   * number. The two agree for the numbered constants because numbers 0 to 178 are declared in
   * order.
   */
  public static KeyCode valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Compares descriptors by reference, so a value descriptor that belongs to any other enum
    // descriptor is rejected with IllegalArgumentException before the array is touched.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 is mapped to UNRECOGNIZED rather than used as an array index, where
    // it would throw ArrayIndexOutOfBoundsException.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // For a descriptor at index 24 this returns VALUES[24], which is KEY_CODE_ESCAPE, whose number
    // is also 24.
    return VALUES[desc.getIndex()];
  }

  /**
   * Holds the protobuf number given to the constructor. It is final, so a constant's number cannot
   * change after class initialization, and getNumber is its only reader in this file.
   */
  private final int value;

  /**
   * Each constant above passes its number here. Because those numbers are all distinct, 0 to 178
   * plus -1, forNumber can pick a constant with a plain switch.
   */
  private KeyCode(int value) {
    this.value = value;
  }

  /**
   * Translates this constant to the public KeyCode enum, with one case per numbered constant
   * except KEY_CODE_UNSPECIFIED. Names match in every case except KEY_CODE_UNKNOWN, which becomes
   * public UNKNOWN. The count check runs before the switch on every call, so a public enum of the
   * wrong size makes even well-mapped constants fail.
   */
  public com.teamdev.jxbrowser.ui.KeyCode toPublic() {
    // 178 is the number of public constants this switch expects: the 179 numbered constants here
    // minus KEY_CODE_UNSPECIFIED. If the public enum gains or loses a constant without this switch
    // being updated, every call throws IllegalStateException.
    if (com.teamdev.jxbrowser.ui.KeyCode.class.getEnumConstants().length != 178) {
      // The message reports the count actually found, for example 'Expected 178 but found 179'
      // after one constant is added to the public enum.
      throw new IllegalStateException("Enum value count mismatch. Expected 178 but found " + com.teamdev.jxbrowser.ui.KeyCode.class.getEnumConstants().length);
    }

    // Switches on this constant, so the two constants without a case, KEY_CODE_UNSPECIFIED and
    // UNRECOGNIZED, both reach the default branch.
    switch (this) {
      // This is the only case where the names differ: internal KEY_CODE_UNKNOWN maps to public
      // UNKNOWN, and fromPublic maps it back, so a round trip returns KEY_CODE_UNKNOWN.
      case KEY_CODE_UNKNOWN: return com.teamdev.jxbrowser.ui.KeyCode.UNKNOWN;
      // From here on, each internal constant maps to the public constant of the same name. As a
      // result, fromPublic(x.toPublic()) returns x for every constant from KEY_CODE_UNKNOWN to
      // KEY_CODE_DBE_ALPHANUMERIC.
      case KEY_CODE_LBUTTON: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LBUTTON;
      case KEY_CODE_RBUTTON: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RBUTTON;
      case KEY_CODE_CANCEL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CANCEL;
      case KEY_CODE_MBUTTON: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MBUTTON;
      case KEY_CODE_XBUTTON1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_XBUTTON1;
      case KEY_CODE_XBUTTON2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_XBUTTON2;
      case KEY_CODE_BACK: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BACK;
      case KEY_CODE_TAB: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_TAB;
      case KEY_CODE_CLEAR: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CLEAR;
      case KEY_CODE_RETURN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RETURN;
      case KEY_CODE_SHIFT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SHIFT;
      case KEY_CODE_CONTROL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CONTROL;
      case KEY_CODE_MENU: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MENU;
      case KEY_CODE_PAUSE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PAUSE;
      case KEY_CODE_CAPITAL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CAPITAL;
      case KEY_CODE_KANA: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_KANA;
      case KEY_CODE_HANGUEL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_HANGUEL;
      case KEY_CODE_HANGUL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_HANGUL;
      case KEY_CODE_JUNJA: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_JUNJA;
      case KEY_CODE_FINAL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_FINAL;
      case KEY_CODE_HANJA: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_HANJA;
      case KEY_CODE_KANJI: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_KANJI;
      case KEY_CODE_ESCAPE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_ESCAPE;
      case KEY_CODE_CONVERT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CONVERT;
      case KEY_CODE_NONCONVERT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NONCONVERT;
      case KEY_CODE_ACCEPT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_ACCEPT;
      case KEY_CODE_MODECHANGE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MODECHANGE;
      case KEY_CODE_SPACE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SPACE;
      case KEY_CODE_PRIOR: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PRIOR;
      case KEY_CODE_NEXT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NEXT;
      case KEY_CODE_END: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_END;
      case KEY_CODE_HOME: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_HOME;
      case KEY_CODE_LEFT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LEFT;
      case KEY_CODE_UP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_UP;
      case KEY_CODE_RIGHT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RIGHT;
      case KEY_CODE_DOWN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_DOWN;
      case KEY_CODE_SELECT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SELECT;
      case KEY_CODE_PRINT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PRINT;
      case KEY_CODE_EXECUTE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_EXECUTE;
      case KEY_CODE_SNAPSHOT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SNAPSHOT;
      case KEY_CODE_INSERT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_INSERT;
      case KEY_CODE_DELETE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_DELETE;
      case KEY_CODE_HELP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_HELP;
      // The mapping goes by constant, not by number: public KEY_CODE_0 is reached from the
      // internal constant numbered 45, and no public ordinal or number takes part.
      case KEY_CODE_0: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_0;
      case KEY_CODE_1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_1;
      case KEY_CODE_2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_2;
      case KEY_CODE_3: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_3;
      case KEY_CODE_4: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_4;
      case KEY_CODE_5: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_5;
      case KEY_CODE_6: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_6;
      case KEY_CODE_7: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_7;
      case KEY_CODE_8: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_8;
      case KEY_CODE_9: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_9;
      case KEY_CODE_A: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_A;
      case KEY_CODE_B: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_B;
      case KEY_CODE_C: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_C;
      case KEY_CODE_D: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_D;
      case KEY_CODE_E: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_E;
      case KEY_CODE_F: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F;
      case KEY_CODE_G: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_G;
      case KEY_CODE_H: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_H;
      case KEY_CODE_I: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_I;
      case KEY_CODE_J: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_J;
      case KEY_CODE_K: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_K;
      case KEY_CODE_L: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_L;
      case KEY_CODE_M: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_M;
      case KEY_CODE_N: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_N;
      case KEY_CODE_O: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_O;
      case KEY_CODE_P: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_P;
      case KEY_CODE_Q: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_Q;
      case KEY_CODE_R: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_R;
      case KEY_CODE_S: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_S;
      case KEY_CODE_T: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_T;
      case KEY_CODE_U: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_U;
      case KEY_CODE_V: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_V;
      case KEY_CODE_W: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_W;
      case KEY_CODE_X: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_X;
      case KEY_CODE_Y: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_Y;
      case KEY_CODE_Z: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_Z;
      case KEY_CODE_LWIN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LWIN;
      case KEY_CODE_RWIN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RWIN;
      case KEY_CODE_LCMD: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LCMD;
      case KEY_CODE_RCMD: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RCMD;
      case KEY_CODE_APPS: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_APPS;
      case KEY_CODE_SLEEP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SLEEP;
      case KEY_CODE_NUMPAD0: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD0;
      case KEY_CODE_NUMPAD1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD1;
      case KEY_CODE_NUMPAD2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD2;
      case KEY_CODE_NUMPAD3: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD3;
      case KEY_CODE_NUMPAD4: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD4;
      case KEY_CODE_NUMPAD5: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD5;
      case KEY_CODE_NUMPAD6: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD6;
      case KEY_CODE_NUMPAD7: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD7;
      case KEY_CODE_NUMPAD8: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD8;
      case KEY_CODE_NUMPAD9: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMPAD9;
      case KEY_CODE_MULTIPLY: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MULTIPLY;
      case KEY_CODE_ADD: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_ADD;
      case KEY_CODE_SEPARATOR: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SEPARATOR;
      case KEY_CODE_SUBTRACT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SUBTRACT;
      case KEY_CODE_DECIMAL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_DECIMAL;
      case KEY_CODE_DIVIDE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_DIVIDE;
      // Function keys keep their index in the name across the conversion, F1 to F24. The switch
      // compares constants, so no arithmetic on the numbers happens here.
      case KEY_CODE_F1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F1;
      case KEY_CODE_F2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F2;
      case KEY_CODE_F3: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F3;
      case KEY_CODE_F4: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F4;
      case KEY_CODE_F5: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F5;
      case KEY_CODE_F6: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F6;
      case KEY_CODE_F7: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F7;
      case KEY_CODE_F8: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F8;
      case KEY_CODE_F9: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F9;
      case KEY_CODE_F10: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F10;
      case KEY_CODE_F11: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F11;
      case KEY_CODE_F12: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F12;
      case KEY_CODE_F13: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F13;
      case KEY_CODE_F14: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F14;
      case KEY_CODE_F15: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F15;
      case KEY_CODE_F16: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F16;
      case KEY_CODE_F17: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F17;
      case KEY_CODE_F18: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F18;
      case KEY_CODE_F19: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F19;
      case KEY_CODE_F20: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F20;
      case KEY_CODE_F21: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F21;
      case KEY_CODE_F22: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F22;
      case KEY_CODE_F23: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F23;
      case KEY_CODE_F24: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_F24;
      case KEY_CODE_NUMLOCK: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NUMLOCK;
      case KEY_CODE_SCROLL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_SCROLL;
      // The sided modifiers map to their own public constants and are not folded into
      // KEY_CODE_SHIFT or KEY_CODE_CONTROL, so the left/right distinction survives the conversion.
      case KEY_CODE_LSHIFT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LSHIFT;
      case KEY_CODE_RSHIFT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RSHIFT;
      case KEY_CODE_LCONTROL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LCONTROL;
      case KEY_CODE_RCONTROL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RCONTROL;
      case KEY_CODE_LMENU: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LMENU;
      case KEY_CODE_RMENU: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RMENU;
      case KEY_CODE_COMMAND: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_COMMAND;
      case KEY_CODE_BROWSER_BACK: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_BACK;
      case KEY_CODE_BROWSER_FORWARD: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_FORWARD;
      case KEY_CODE_BROWSER_REFRESH: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_REFRESH;
      case KEY_CODE_BROWSER_STOP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_STOP;
      case KEY_CODE_BROWSER_SEARCH: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_SEARCH;
      case KEY_CODE_BROWSER_FAVORITES: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_FAVORITES;
      case KEY_CODE_BROWSER_HOME: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_BROWSER_HOME;
      case KEY_CODE_VOLUME_MUTE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_VOLUME_MUTE;
      case KEY_CODE_VOLUME_DOWN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_VOLUME_DOWN;
      case KEY_CODE_VOLUME_UP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_VOLUME_UP;
      case KEY_CODE_MEDIA_NEXT_TRACK: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MEDIA_NEXT_TRACK;
      case KEY_CODE_MEDIA_PREV_TRACK: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MEDIA_PREV_TRACK;
      case KEY_CODE_MEDIA_STOP: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MEDIA_STOP;
      case KEY_CODE_MEDIA_PLAY_PAUSE: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_MEDIA_PLAY_PAUSE;
      case KEY_CODE_LAUNCH_MAIL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LAUNCH_MAIL;
      case KEY_CODE_LAUNCH_MEDIA_SELECT: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LAUNCH_MEDIA_SELECT;
      case KEY_CODE_LAUNCH_APP1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LAUNCH_APP1;
      case KEY_CODE_LAUNCH_APP2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_LAUNCH_APP2;
      case KEY_CODE_OEM_PLUS: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_PLUS;
      case KEY_CODE_OEM_COMMA: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_COMMA;
      case KEY_CODE_OEM_MINUS: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_MINUS;
      case KEY_CODE_OEM_PERIOD: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_PERIOD;
      case KEY_CODE_OEM_1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_1;
      case KEY_CODE_OEM_2: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_2;
      case KEY_CODE_OEM_3: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_3;
      case KEY_CODE_OEM_4: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_4;
      case KEY_CODE_OEM_5: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_5;
      case KEY_CODE_OEM_6: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_6;
      case KEY_CODE_OEM_7: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_7;
      case KEY_CODE_OEM_8: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_8;
      case KEY_CODE_OEM_102: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_102;
      case KEY_CODE_PROCESSKEY: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PROCESSKEY;
      case KEY_CODE_PACKET: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PACKET;
      case KEY_CODE_ATTN: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_ATTN;
      case KEY_CODE_CRSEL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_CRSEL;
      case KEY_CODE_EXSEL: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_EXSEL;
      case KEY_CODE_EREOF: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_EREOF;
      case KEY_CODE_PLAY: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PLAY;
      case KEY_CODE_ZOOM: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_ZOOM;
      case KEY_CODE_NONAME: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_NONAME;
      case KEY_CODE_PA1: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_PA1;
      case KEY_CODE_OEM_CLEAR: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_OEM_CLEAR;
      // KEY_CODE_DBE_ALPHANUMERIC, number 178, is the last mapped constant. After it, only the two
      // constants without a case remain.
      case KEY_CODE_DBE_ALPHANUMERIC: return com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_DBE_ALPHANUMERIC;
      // Reached for KEY_CODE_UNSPECIFIED and for UNRECOGNIZED, and the message names the constant,
      // for example 'Unknown enum value: KEY_CODE_UNSPECIFIED'. A caller holding the result of
      // forNumber(0) must therefore handle that constant before converting.
      default: throw new IllegalStateException("Unknown enum value: " + this);
    }
  }

  /**
   * The inverse of toPublic: maps a public KeyCode constant to the internal one by name, with
   * public UNKNOWN going to KEY_CODE_UNKNOWN. It never returns KEY_CODE_UNSPECIFIED or
   * UNRECOGNIZED, so its result always has a number that getNumber can return.
   */
  public static KeyCode fromPublic(com.teamdev.jxbrowser.ui.KeyCode publicEnum) {
    // Guava's checkNotNull throws NullPointerException for a null argument, so a null fails here,
    // before getClass() is called on it.
    Preconditions.checkNotNull(publicEnum);
    // Counts the constants of the argument's runtime class and checks them against the same 178
    // that toPublic requires. A mismatch throws IllegalStateException before any mapping is
    // attempted, even when the given constant itself has a case below.
    if (publicEnum.getClass().getEnumConstants().length != 178) {
      // The message mirrors the one in toPublic and reports both the expected and the actual
      // count.
      throw new IllegalStateException("Enum value count mismatch. Expected 178 but found " + publicEnum.getClass().getEnumConstants().length);
    }

    // The 178 case labels below are distinct public constants, matching the 178 constants that the
    // count check requires of the public enum.
    switch (publicEnum) {
      // Public UNKNOWN maps to KEY_CODE_UNKNOWN, number 1, not to KEY_CODE_UNSPECIFIED, number 0.
      case UNKNOWN: return KEY_CODE_UNKNOWN;
      case KEY_CODE_LBUTTON: return KEY_CODE_LBUTTON;
      case KEY_CODE_RBUTTON: return KEY_CODE_RBUTTON;
      case KEY_CODE_CANCEL: return KEY_CODE_CANCEL;
      case KEY_CODE_MBUTTON: return KEY_CODE_MBUTTON;
      case KEY_CODE_XBUTTON1: return KEY_CODE_XBUTTON1;
      case KEY_CODE_XBUTTON2: return KEY_CODE_XBUTTON2;
      case KEY_CODE_BACK: return KEY_CODE_BACK;
      case KEY_CODE_TAB: return KEY_CODE_TAB;
      case KEY_CODE_CLEAR: return KEY_CODE_CLEAR;
      case KEY_CODE_RETURN: return KEY_CODE_RETURN;
      case KEY_CODE_SHIFT: return KEY_CODE_SHIFT;
      case KEY_CODE_CONTROL: return KEY_CODE_CONTROL;
      case KEY_CODE_MENU: return KEY_CODE_MENU;
      case KEY_CODE_PAUSE: return KEY_CODE_PAUSE;
      case KEY_CODE_CAPITAL: return KEY_CODE_CAPITAL;
      case KEY_CODE_KANA: return KEY_CODE_KANA;
      case KEY_CODE_HANGUEL: return KEY_CODE_HANGUEL;
      case KEY_CODE_HANGUL: return KEY_CODE_HANGUL;
      case KEY_CODE_JUNJA: return KEY_CODE_JUNJA;
      case KEY_CODE_FINAL: return KEY_CODE_FINAL;
      case KEY_CODE_HANJA: return KEY_CODE_HANJA;
      case KEY_CODE_KANJI: return KEY_CODE_KANJI;
      case KEY_CODE_ESCAPE: return KEY_CODE_ESCAPE;
      case KEY_CODE_CONVERT: return KEY_CODE_CONVERT;
      case KEY_CODE_NONCONVERT: return KEY_CODE_NONCONVERT;
      case KEY_CODE_ACCEPT: return KEY_CODE_ACCEPT;
      case KEY_CODE_MODECHANGE: return KEY_CODE_MODECHANGE;
      case KEY_CODE_SPACE: return KEY_CODE_SPACE;
      case KEY_CODE_PRIOR: return KEY_CODE_PRIOR;
      case KEY_CODE_NEXT: return KEY_CODE_NEXT;
      case KEY_CODE_END: return KEY_CODE_END;
      case KEY_CODE_HOME: return KEY_CODE_HOME;
      case KEY_CODE_LEFT: return KEY_CODE_LEFT;
      case KEY_CODE_UP: return KEY_CODE_UP;
      case KEY_CODE_RIGHT: return KEY_CODE_RIGHT;
      case KEY_CODE_DOWN: return KEY_CODE_DOWN;
      case KEY_CODE_SELECT: return KEY_CODE_SELECT;
      case KEY_CODE_PRINT: return KEY_CODE_PRINT;
      case KEY_CODE_EXECUTE: return KEY_CODE_EXECUTE;
      case KEY_CODE_SNAPSHOT: return KEY_CODE_SNAPSHOT;
      case KEY_CODE_INSERT: return KEY_CODE_INSERT;
      case KEY_CODE_DELETE: return KEY_CODE_DELETE;
      case KEY_CODE_HELP: return KEY_CODE_HELP;
      // Digits come back as the internal constants numbered 45 to 54, so calling getNumber() on
      // the result of converting public KEY_CODE_0 gives 45.
      case KEY_CODE_0: return KEY_CODE_0;
      case KEY_CODE_1: return KEY_CODE_1;
      case KEY_CODE_2: return KEY_CODE_2;
      case KEY_CODE_3: return KEY_CODE_3;
      case KEY_CODE_4: return KEY_CODE_4;
      case KEY_CODE_5: return KEY_CODE_5;
      case KEY_CODE_6: return KEY_CODE_6;
      case KEY_CODE_7: return KEY_CODE_7;
      case KEY_CODE_8: return KEY_CODE_8;
      case KEY_CODE_9: return KEY_CODE_9;
      case KEY_CODE_A: return KEY_CODE_A;
      case KEY_CODE_B: return KEY_CODE_B;
      case KEY_CODE_C: return KEY_CODE_C;
      case KEY_CODE_D: return KEY_CODE_D;
      case KEY_CODE_E: return KEY_CODE_E;
      case KEY_CODE_F: return KEY_CODE_F;
      case KEY_CODE_G: return KEY_CODE_G;
      case KEY_CODE_H: return KEY_CODE_H;
      case KEY_CODE_I: return KEY_CODE_I;
      case KEY_CODE_J: return KEY_CODE_J;
      case KEY_CODE_K: return KEY_CODE_K;
      case KEY_CODE_L: return KEY_CODE_L;
      case KEY_CODE_M: return KEY_CODE_M;
      case KEY_CODE_N: return KEY_CODE_N;
      case KEY_CODE_O: return KEY_CODE_O;
      case KEY_CODE_P: return KEY_CODE_P;
      case KEY_CODE_Q: return KEY_CODE_Q;
      case KEY_CODE_R: return KEY_CODE_R;
      case KEY_CODE_S: return KEY_CODE_S;
      case KEY_CODE_T: return KEY_CODE_T;
      case KEY_CODE_U: return KEY_CODE_U;
      case KEY_CODE_V: return KEY_CODE_V;
      case KEY_CODE_W: return KEY_CODE_W;
      case KEY_CODE_X: return KEY_CODE_X;
      case KEY_CODE_Y: return KEY_CODE_Y;
      case KEY_CODE_Z: return KEY_CODE_Z;
      case KEY_CODE_LWIN: return KEY_CODE_LWIN;
      case KEY_CODE_RWIN: return KEY_CODE_RWIN;
      case KEY_CODE_LCMD: return KEY_CODE_LCMD;
      case KEY_CODE_RCMD: return KEY_CODE_RCMD;
      case KEY_CODE_APPS: return KEY_CODE_APPS;
      case KEY_CODE_SLEEP: return KEY_CODE_SLEEP;
      case KEY_CODE_NUMPAD0: return KEY_CODE_NUMPAD0;
      case KEY_CODE_NUMPAD1: return KEY_CODE_NUMPAD1;
      case KEY_CODE_NUMPAD2: return KEY_CODE_NUMPAD2;
      case KEY_CODE_NUMPAD3: return KEY_CODE_NUMPAD3;
      case KEY_CODE_NUMPAD4: return KEY_CODE_NUMPAD4;
      case KEY_CODE_NUMPAD5: return KEY_CODE_NUMPAD5;
      case KEY_CODE_NUMPAD6: return KEY_CODE_NUMPAD6;
      case KEY_CODE_NUMPAD7: return KEY_CODE_NUMPAD7;
      case KEY_CODE_NUMPAD8: return KEY_CODE_NUMPAD8;
      case KEY_CODE_NUMPAD9: return KEY_CODE_NUMPAD9;
      case KEY_CODE_MULTIPLY: return KEY_CODE_MULTIPLY;
      case KEY_CODE_ADD: return KEY_CODE_ADD;
      case KEY_CODE_SEPARATOR: return KEY_CODE_SEPARATOR;
      case KEY_CODE_SUBTRACT: return KEY_CODE_SUBTRACT;
      case KEY_CODE_DECIMAL: return KEY_CODE_DECIMAL;
      case KEY_CODE_DIVIDE: return KEY_CODE_DIVIDE;
      // Function keys return the internal constants numbered 103 to 126; public KEY_CODE_F24
      // yields KEY_CODE_F24, whose getNumber() is 102 + 24 = 126.
      case KEY_CODE_F1: return KEY_CODE_F1;
      case KEY_CODE_F2: return KEY_CODE_F2;
      case KEY_CODE_F3: return KEY_CODE_F3;
      case KEY_CODE_F4: return KEY_CODE_F4;
      case KEY_CODE_F5: return KEY_CODE_F5;
      case KEY_CODE_F6: return KEY_CODE_F6;
      case KEY_CODE_F7: return KEY_CODE_F7;
      case KEY_CODE_F8: return KEY_CODE_F8;
      case KEY_CODE_F9: return KEY_CODE_F9;
      case KEY_CODE_F10: return KEY_CODE_F10;
      case KEY_CODE_F11: return KEY_CODE_F11;
      case KEY_CODE_F12: return KEY_CODE_F12;
      case KEY_CODE_F13: return KEY_CODE_F13;
      case KEY_CODE_F14: return KEY_CODE_F14;
      case KEY_CODE_F15: return KEY_CODE_F15;
      case KEY_CODE_F16: return KEY_CODE_F16;
      case KEY_CODE_F17: return KEY_CODE_F17;
      case KEY_CODE_F18: return KEY_CODE_F18;
      case KEY_CODE_F19: return KEY_CODE_F19;
      case KEY_CODE_F20: return KEY_CODE_F20;
      case KEY_CODE_F21: return KEY_CODE_F21;
      case KEY_CODE_F22: return KEY_CODE_F22;
      case KEY_CODE_F23: return KEY_CODE_F23;
      case KEY_CODE_F24: return KEY_CODE_F24;
      // NUMLOCK and SCROLL return the internal constants numbered 127 and 128, right after the
      // function keys.
      case KEY_CODE_NUMLOCK: return KEY_CODE_NUMLOCK;
      case KEY_CODE_SCROLL: return KEY_CODE_SCROLL;
      case KEY_CODE_LSHIFT: return KEY_CODE_LSHIFT;
      case KEY_CODE_RSHIFT: return KEY_CODE_RSHIFT;
      case KEY_CODE_LCONTROL: return KEY_CODE_LCONTROL;
      case KEY_CODE_RCONTROL: return KEY_CODE_RCONTROL;
      case KEY_CODE_LMENU: return KEY_CODE_LMENU;
      case KEY_CODE_RMENU: return KEY_CODE_RMENU;
      case KEY_CODE_COMMAND: return KEY_CODE_COMMAND;
      case KEY_CODE_BROWSER_BACK: return KEY_CODE_BROWSER_BACK;
      case KEY_CODE_BROWSER_FORWARD: return KEY_CODE_BROWSER_FORWARD;
      case KEY_CODE_BROWSER_REFRESH: return KEY_CODE_BROWSER_REFRESH;
      case KEY_CODE_BROWSER_STOP: return KEY_CODE_BROWSER_STOP;
      case KEY_CODE_BROWSER_SEARCH: return KEY_CODE_BROWSER_SEARCH;
      case KEY_CODE_BROWSER_FAVORITES: return KEY_CODE_BROWSER_FAVORITES;
      case KEY_CODE_BROWSER_HOME: return KEY_CODE_BROWSER_HOME;
      case KEY_CODE_VOLUME_MUTE: return KEY_CODE_VOLUME_MUTE;
      case KEY_CODE_VOLUME_DOWN: return KEY_CODE_VOLUME_DOWN;
      case KEY_CODE_VOLUME_UP: return KEY_CODE_VOLUME_UP;
      case KEY_CODE_MEDIA_NEXT_TRACK: return KEY_CODE_MEDIA_NEXT_TRACK;
      case KEY_CODE_MEDIA_PREV_TRACK: return KEY_CODE_MEDIA_PREV_TRACK;
      case KEY_CODE_MEDIA_STOP: return KEY_CODE_MEDIA_STOP;
      case KEY_CODE_MEDIA_PLAY_PAUSE: return KEY_CODE_MEDIA_PLAY_PAUSE;
      case KEY_CODE_LAUNCH_MAIL: return KEY_CODE_LAUNCH_MAIL;
      case KEY_CODE_LAUNCH_MEDIA_SELECT: return KEY_CODE_LAUNCH_MEDIA_SELECT;
      case KEY_CODE_LAUNCH_APP1: return KEY_CODE_LAUNCH_APP1;
      case KEY_CODE_LAUNCH_APP2: return KEY_CODE_LAUNCH_APP2;
      // The OEM_ constants return internal numbers 154 to 166; for example, public KEY_CODE_OEM_4
      // yields the internal constant numbered 161.
      case KEY_CODE_OEM_PLUS: return KEY_CODE_OEM_PLUS;
      case KEY_CODE_OEM_COMMA: return KEY_CODE_OEM_COMMA;
      case KEY_CODE_OEM_MINUS: return KEY_CODE_OEM_MINUS;
      case KEY_CODE_OEM_PERIOD: return KEY_CODE_OEM_PERIOD;
      case KEY_CODE_OEM_1: return KEY_CODE_OEM_1;
      case KEY_CODE_OEM_2: return KEY_CODE_OEM_2;
      case KEY_CODE_OEM_3: return KEY_CODE_OEM_3;
      case KEY_CODE_OEM_4: return KEY_CODE_OEM_4;
      case KEY_CODE_OEM_5: return KEY_CODE_OEM_5;
      case KEY_CODE_OEM_6: return KEY_CODE_OEM_6;
      case KEY_CODE_OEM_7: return KEY_CODE_OEM_7;
      case KEY_CODE_OEM_8: return KEY_CODE_OEM_8;
      case KEY_CODE_OEM_102: return KEY_CODE_OEM_102;
      case KEY_CODE_PROCESSKEY: return KEY_CODE_PROCESSKEY;
      case KEY_CODE_PACKET: return KEY_CODE_PACKET;
      case KEY_CODE_ATTN: return KEY_CODE_ATTN;
      case KEY_CODE_CRSEL: return KEY_CODE_CRSEL;
      case KEY_CODE_EXSEL: return KEY_CODE_EXSEL;
      case KEY_CODE_EREOF: return KEY_CODE_EREOF;
      case KEY_CODE_PLAY: return KEY_CODE_PLAY;
      case KEY_CODE_ZOOM: return KEY_CODE_ZOOM;
      case KEY_CODE_NONAME: return KEY_CODE_NONAME;
      case KEY_CODE_PA1: return KEY_CODE_PA1;
      case KEY_CODE_OEM_CLEAR: return KEY_CODE_OEM_CLEAR;
      // Public KEY_CODE_DBE_ALPHANUMERIC returns the internal constant with the highest number,
      // 178.
      case KEY_CODE_DBE_ALPHANUMERIC: return KEY_CODE_DBE_ALPHANUMERIC;
      // Any public constant without a case above lands here, with an IllegalStateException whose
      // message is 'Unable to convert from: ' followed by that constant's name.
      default: throw new IllegalStateException("Unable to convert from: " + publicEnum);
    }
  }
}
