/*
 * Converts keyboard key codes between three forms: the integers carried in protobuf messages, the
 * constants of this enum, and the constants of the public com.teamdev.jxbrowser.dom.DomKeyCode
 * enum. forNumber, and the internalValueMap that wraps it, turn an integer into a constant, while
 * getNumber reads it back from the private value field. getValueDescriptor and
 * valueOf(EnumValueDescriptor) pair constants with entries of the descriptor taken from
 * DomCodeProto by position, so the declaration order here must match that descriptor. fromPublic
 * and toPublic translate by name through switches, and each first checks that the public enum
 * still has 238 constants. Numbers run from 0 to 238 without gaps in declaration order, so ordinal
 * equals number for every constant except UNRECOGNIZED, which is declared last with -1.
 */
package com.teamdev.jxbrowser.dom.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Each constant stores the integer passed to its constructor and exposes it, along with its
 * descriptor, through the ProtocolMessageEnum methods getNumber, getValueDescriptor and
 * getDescriptorForType. Adding a key means changing several places together: the constant list,
 * its _VALUE field, the forNumber switch, and, if the key has a public counterpart, both
 * fromPublic and toPublic along with the 238 counts they check.
 */
public enum DomKeyCode
        implements com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <pre>
     * Unspecified key code.
     * </pre>
     *
     * <code>DOM_KEY_CODE_UNSPECIFIED = 0;</code>
     */
    DOM_KEY_CODE_UNSPECIFIED(0),
    /**
     * <pre>
     * Special DOM keys
     * </pre>
     *
     * <code>NONE = 1;</code>
     */
    NONE(1),
    /**
     * HYPER through USB_ERROR_UNDEFINED continue the count after NONE one by one, from 2 to 16.
     * The same integers appear as case labels in forNumber and as the _VALUE fields. All three
     * places must agree, or decoding a number yields a different key than the one that was
     * encoded.
     */
    HYPER(2),
    SUPER(3),
    FN(4),
    FN_LOCK(5),
    SUSPEND(6),
    RESUME(7),
    TURBO(8),
    PRIVACY_SCREEN_TOGGLE(9),
    SLEEP(10),
    WAKE_UP(11),
    DISPLAY_TOGGLE_INT_EXT(12),
    /**
     * The four USB_ entries take 13 to 16. They have same-named public counterparts, so toPublic
     * and fromPublic carry them across like any other key instead of rejecting them.
     */
    USB_RESERVED(13),
    USB_ERROR_ROLL_OVER(14),
    USB_POST_FAIL(15),
    USB_ERROR_UNDEFINED(16),
    /**
     * <pre>
     * Top 'alpha' digits keys
     * </pre>
     *
     * <code>US_A = 17;</code>
     */
    US_A(17),
    /**
     * The letters are numbered in alphabet order starting from US_A at 17, so a letter's number is
     * 17 plus its zero-based position: US_B is 17 + 1 = 18 and US_Z is 17 + 25 = 42. The order of
     * these lines also fixes the ordinals, which getValueDescriptor uses as descriptor indexes.
     */
    US_B(18),
    US_C(19),
    US_D(20),
    US_E(21),
    US_F(22),
    US_G(23),
    US_H(24),
    US_I(25),
    US_J(26),
    US_K(27),
    US_L(28),
    US_M(29),
    US_N(30),
    US_O(31),
    US_P(32),
    US_Q(33),
    US_R(34),
    US_S(35),
    US_T(36),
    US_U(37),
    US_V(38),
    US_W(39),
    US_X(40),
    US_Y(41),
    /**
     * US_Z closes the letters at 42, and DIGIT1 takes 43 directly, with no unused number between
     * the groups. That unbroken run is what keeps each constant's ordinal equal to its number.
     */
    US_Z(42),
    /**
     * <pre>
     * Top 'number' digits
     * </pre>
     *
     * <code>DIGIT1 = 43;</code>
     */
    DIGIT1(43),
    /**
     * The digits one to nine take 42 plus the digit, so DIGIT2 is 44 and DIGIT9 is 51.
     */
    DIGIT2(44),
    DIGIT3(45),
    DIGIT4(46),
    DIGIT5(47),
    DIGIT6(48),
    DIGIT7(49),
    DIGIT8(50),
    DIGIT9(51),
    /**
     * Zero comes after nine rather than before one, so DIGIT0 is 52, not 42. Any arithmetic that
     * maps a digit to its key number needs a separate branch for zero.
     */
    DIGIT0(52),
    /**
     * <code>ENTER = 53;</code>
     */
    ENTER(53),
    /**
     * <code>ESCAPE = 54;</code>
     */
    ESCAPE(54),
    /**
     * <code>BACKSPACE = 55;</code>
     */
    BACKSPACE(55),
    /**
     * <code>TAB = 56;</code>
     */
    TAB(56),
    /**
     * <code>SPACE = 57;</code>
     */
    SPACE(57),
    /**
     * <code>MINUS = 58;</code>
     */
    MINUS(58),
    /**
     * <code>EQUAL = 59;</code>
     */
    EQUAL(59),
    /**
     * <code>BRACKET_LEFT = 60;</code>
     */
    BRACKET_LEFT(60),
    /**
     * <code>BRACKET_RIGHT = 61;</code>
     */
    BRACKET_RIGHT(61),
    /**
     * <code>BACKSLASH = 62;</code>
     */
    BACKSLASH(62),
    /**
     * <code>SEMICOLON = 63;</code>
     */
    SEMICOLON(63),
    /**
     * <code>QUOTE = 64;</code>
     */
    QUOTE(64),
    /**
     * <code>BACKQUOTE = 65;</code>
     */
    BACKQUOTE(65),
    /**
     * <code>COMMA = 66;</code>
     */
    COMMA(66),
    /**
     * <code>PERIOD = 67;</code>
     */
    PERIOD(67),
    /**
     * <code>SLASH = 68;</code>
     */
    SLASH(68),
    /**
     * <code>CAPS_LOCK = 69;</code>
     */
    CAPS_LOCK(69),
    /**
     * <pre>
     * Function keys
     * </pre>
     *
     * <code>F1 = 70;</code>
     */
    F1(70),
    /**
     * F1 to F12 take 69 plus the key's index, so F2 is 69 + 2 = 71 and F12 is 81. The later
     * function keys F13 to F24 start elsewhere, at 116, so this formula does not extend past F12.
     */
    F2(71),
    F3(72),
    F4(73),
    F5(74),
    F6(75),
    F7(76),
    F8(77),
    F9(78),
    F10(79),
    F11(80),
    F12(81),
    /**
     * PRINT_SCREEN, SCROLL_LOCK and PAUSE follow F12 as 82, 83 and 84. They come ahead of the
     * INSERT to PAGE_DOWN block, which takes 85 to 90.
     */
    PRINT_SCREEN(82),
    SCROLL_LOCK(83),
    PAUSE(84),
    /**
     * <code>INSERT = 85;</code>
     */
    INSERT(85),
    /**
     * <code>HOME = 86;</code>
     */
    HOME(86),
    /**
     * <code>PAGE_UP = 87;</code>
     */
    PAGE_UP(87),
    /**
     * <code>DEL = 88;</code>
     */
    DEL(88),
    /**
     * <code>END = 89;</code>
     */
    END(89),
    /**
     * <code>PAGE_DOWN = 90;</code>
     */
    PAGE_DOWN(90),
    /**
     * The arrows appear in the order right, left, down, up and take 91 to 94. ARROW_UP is the
     * largest at 94, so code that assumes up comes first would pick the wrong constant.
     */
    ARROW_RIGHT(91),
    ARROW_LEFT(92),
    ARROW_DOWN(93),
    ARROW_UP(94),
    /**
     * <pre>
     * Num Keyboard keys
     * </pre>
     *
     * <code>NUM_LOCK = 95;</code>
     */
    NUM_LOCK(95),
    /**
     * After NUM_LOCK at 95, the numpad operators run divide, multiply, subtract, add and then
     * NUMPAD_ENTER, as 96 to 100.
     */
    NUMPAD_DIVIDE(96),
    NUMPAD_MULTIPLY(97),
    NUMPAD_SUBTRACT(98),
    NUMPAD_ADD(99),
    NUMPAD_ENTER(100),
    /**
     * The numpad digits one to nine take 100 plus the digit, so NUMPAD1 is 101 and NUMPAD9 is 109.
     */
    NUMPAD1(101),
    NUMPAD2(102),
    NUMPAD3(103),
    NUMPAD4(104),
    NUMPAD5(105),
    NUMPAD6(106),
    NUMPAD7(107),
    NUMPAD8(108),
    NUMPAD9(109),
    /**
     * As with the top row, zero follows nine: NUMPAD0 is 110, and NUMPAD_DECIMAL comes next at
     * 111.
     */
    NUMPAD0(110),
    NUMPAD_DECIMAL(111),
    INTL_BACKSLASH(112),
    /**
     * <code>CONTEXT_MENU = 113;</code>
     */
    CONTEXT_MENU(113),
    /**
     * <code>POWER = 114;</code>
     */
    POWER(114),
    /**
     * NUMPAD_EQUAL is 115 and comes after CONTEXT_MENU and POWER, so the numpad keys do not form
     * one contiguous range. A range test such as 96 <= n <= 111 misses this key, as well as
     * NUMPAD_COMMA at 140 and the numpad keys from 153 to 163.
     */
    NUMPAD_EQUAL(115),
    /**
     * <pre>
     * Extended function keys
     * </pre>
     *
     * <code>F13 = 116;</code>
     */
    F13(116),
    /**
     * F13 to F24 take 103 plus the key's index, so F13 is 116, F14 is 117 and F24 is 127.
     */
    F14(117),
    F15(118),
    F16(119),
    F17(120),
    F18(121),
    F19(122),
    F20(123),
    F21(124),
    F22(125),
    F23(126),
    F24(127),
    /**
     * OPEN through FIND occupy 128 to 136. The three volume keys follow at 137 to 139, and
     * NUMPAD_COMMA at 140.
     */
    OPEN(128),
    HELP(129),
    SELECT(130),
    AGAIN(131),
    UNDO(132),
    CUT(133),
    COPY(134),
    PASTE(135),
    FIND(136),
    VOLUME_MUTE(137),
    VOLUME_UP(138),
    VOLUME_DOWN(139),
    NUMPAD_COMMA(140),
    /**
     * INTL_RO, KANA_MODE and INTL_YEN take 141 to 143, and CONVERT and NON_CONVERT follow at 144
     * and 145.
     */
    INTL_RO(141),
    KANA_MODE(142),
    INTL_YEN(143),
    /**
     * <code>CONVERT = 144;</code>
     */
    CONVERT(144),
    /**
     * <code>NON_CONVERT = 145;</code>
     */
    NON_CONVERT(145),
    /**
     * LANG1 to LANG5 take 145 plus their index, from 146 to 150. ABORT and PROPS then continue at
     * 151 and 152.
     */
    LANG1(146),
    LANG2(147),
    LANG3(148),
    LANG4(149),
    LANG5(150),
    /**
     * <code>ABORT = 151;</code>
     */
    ABORT(151),
    /**
     * <code>PROPS = 152;</code>
     */
    PROPS(152),
    /**
     * Eleven more numpad keys fill 153 to 163, from NUMPAD_PAREN_LEFT to NUMPAD_CLEAR_ENTRY, with
     * the five memory keys at 156 to 160.
     */
    NUMPAD_PAREN_LEFT(153),
    NUMPAD_PAREN_RIGHT(154),
    NUMPAD_BACKSPACE(155),
    NUMPAD_MEMORY_STORE(156),
    NUMPAD_MEMORY_RECALL(157),
    NUMPAD_MEMORY_CLEAR(158),
    NUMPAD_MEMORY_ADD(159),
    NUMPAD_MEMORY_SUBTRACT(160),
    NUMPAD_SIGN_CHANGE(161),
    NUMPAD_CLEAR(162),
    NUMPAD_CLEAR_ENTRY(163),
    /**
     * The eight modifiers list all left keys first and then all right keys, in the same order of
     * control, shift, alt and meta. Each right key is therefore its left key plus 4: CONTROL_LEFT
     * at 164 pairs with CONTROL_RIGHT at 168, and SHIFT_LEFT at 165 pairs with SHIFT_RIGHT at 169.
     */
    CONTROL_LEFT(164),
    SHIFT_LEFT(165),
    ALT_LEFT(166),
    META_LEFT(167),
    CONTROL_RIGHT(168),
    SHIFT_RIGHT(169),
    ALT_RIGHT(170),
    META_RIGHT(171),
    /**
     * <code>INFO = 172;</code>
     */
    INFO(172),
    /**
     * <code>CLOSED_CAPTION_TOGGLE = 173;</code>
     */
    CLOSED_CAPTION_TOGGLE(173),
    /**
     * <pre>
     * Brightness Control
     * </pre>
     *
     * <code>BRIGHTNESS_UP = 174;</code>
     */
    BRIGHTNESS_UP(174),
    /**
     * The six brightness entries take 174 to 179, from BRIGHTNESS_UP to BRIGHTNESS_AUTO. The two
     * KBD_ILLUM_ entries follow at 180 and 181.
     */
    BRIGHTNESS_DOWN(175),
    BRIGHTNESS_TOGGLE(176),
    BRIGHTNESS_MINIMIUM(177),
    BRIGHTNESS_MAXIMUM(178),
    BRIGHTNESS_AUTO(179),
    KBD_ILLUM_UP(180),
    KBD_ILLUM_DOWN(181),
    /**
     * MEDIA_LAST at 182 sits apart from the other MEDIA_ entries, which begin at 188 with
     * MEDIA_PLAY. MEDIA_PLAY_PAUSE at 197 and MEDIA_SELECT at 200 also fall outside that run, so
     * the media keys cannot be found with a single range test.
     */
    MEDIA_LAST(182),
    LAUNCH_PHONE(183),
    PROGRAM_GUIDE(184),
    EXIT(185),
    CHANNEL_UP(186),
    CHANNEL_DOWN(187),
    /**
     * MEDIA_PLAY through MEDIA_STOP take 188 to 195, in the order play, pause, record, fast
     * forward, rewind, next, previous, stop.
     */
    MEDIA_PLAY(188),
    MEDIA_PAUSE(189),
    MEDIA_RECORD(190),
    MEDIA_FAST_FORWARD(191),
    MEDIA_REWIND(192),
    MEDIA_TRACK_NEXT(193),
    MEDIA_TRACK_PREVIOUS(194),
    MEDIA_STOP(195),
    EJECT(196),
    MEDIA_PLAY_PAUSE(197),
    SPEECH_INPUT_TOGGLE(198),
    BASS_BOOST(199),
    MEDIA_SELECT(200),
    /**
     * The LAUNCH_ entries are spread over several runs: LAUNCH_PHONE at 183, 201 to 208 here, 211
     * and 213, and 215 to 218 further on. Other keys such as LOG_OFF, LOCK_SCREEN and SELECT_TASK
     * sit between them.
     */
    LAUNCH_WORD_PROCESSOR(201),
    LAUNCH_SPREADSHEET(202),
    LAUNCH_MAIL(203),
    LAUNCH_CONTACTS(204),
    LAUNCH_CALENDAR(205),
    /**
     * LAUNCH_APP2 is declared before LAUNCH_APP1, so APP2 is 206 and APP1 is 207. The number does
     * not follow the digit in the name.
     */
    LAUNCH_APP2(206),
    LAUNCH_APP1(207),
    LAUNCH_INTERNET_BROWSER(208),
    /**
     * <code>LOG_OFF = 209;</code>
     */
    LOG_OFF(209),
    /**
     * LOG_OFF at 209 and LOCK_SCREEN at 210 break the LAUNCH_ run, which resumes with
     * LAUNCH_CONTROL_PANEL at 211.
     */
    LOCK_SCREEN(210),
    LAUNCH_CONTROL_PANEL(211),
    SELECT_TASK(212),
    LAUNCH_DOCUMENTS(213),
    SPELL_CHECK(214),
    LAUNCH_KEYBOARD_LAYOUT(215),
    LAUNCH_SCREEN_SAVER(216),
    LAUNCH_ASSISTANT(217),
    LAUNCH_AUDIO_BROWSER(218),
    /**
     * NEW, CLOSE, SAVE and PRINT take 219 to 222, and the BROWSER_ entries follow from 223 to 229,
     * starting with BROWSER_SEARCH.
     */
    NEW(219),
    CLOSE(220),
    SAVE(221),
    PRINT(222),
    BROWSER_SEARCH(223),
    /**
     * <code>BROWSER_HOME = 224;</code>
     */
    BROWSER_HOME(224),
    /**
     * <code>BROWSER_BACK = 225;</code>
     */
    BROWSER_BACK(225),
    /**
     * <code>BROWSER_FORWARD = 226;</code>
     */
    BROWSER_FORWARD(226),
    /**
     * <code>BROWSER_STOP = 227;</code>
     */
    BROWSER_STOP(227),
    /**
     * <code>BROWSER_REFRESH = 228;</code>
     */
    BROWSER_REFRESH(228),
    /**
     * <code>BROWSER_FAVORITES = 229;</code>
     */
    BROWSER_FAVORITES(229),
    /**
     * <code>ZOOM_IN = 230;</code>
     */
    ZOOM_IN(230),
    /**
     * <code>ZOOM_OUT = 231;</code>
     */
    ZOOM_OUT(231),
    /**
     * ZOOM_TOGGLE completes the zoom keys at 232, after ZOOM_IN at 230 and ZOOM_OUT at 231. REDO
     * at 233 is far from UNDO at 132.
     */
    ZOOM_TOGGLE(232),
    REDO(233),
    MAIL_REPLY(234),
    MAIL_FORWARD(235),
    /**
     * <code>MAIL_SEND = 236;</code>
     */
    MAIL_SEND(236),
    /**
     * <code>KEYBOARD_LAYOUT_SELECT = 237;</code>
     */
    KEYBOARD_LAYOUT_SELECT(237),
    /**
     * <code>SHOW_ALL_WINDOWS = 238;</code>
     */
    SHOW_ALL_WINDOWS(238),
    /**
     * UNRECOGNIZED holds -1 and has ordinal 239. No forNumber case returns it, so forNumber(-1)
     * yields null. getNumber and getValueDescriptor throw for it, toPublic reaches its default
     * branch and throws, and fromPublic never returns it. Only valueOf(EnumValueDescriptor)
     * produces it, when the descriptor's index is -1.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * Unspecified key code.
     * </pre>
     *
     * <code>DOM_KEY_CODE_UNSPECIFIED = 0;</code>
     */
    public static final int DOM_KEY_CODE_UNSPECIFIED_VALUE = 0;

    /**
     * <pre>
     * Special DOM keys
     * </pre>
     *
     * <code>NONE = 1;</code>
     */
    public static final int NONE_VALUE = 1;

    /**
     * The _VALUE fields repeat each constant's number as a compile-time int constant. That form
     * can serve as a case label in a switch over raw numbers, where an enum constant cannot.
     * HYPER_VALUE must equal the 2 passed to HYPER, and the same pairing holds for every field
     * below.
     */
    public static final int HYPER_VALUE = 2;

    public static final int SUPER_VALUE = 3;

    public static final int FN_VALUE = 4;

    public static final int FN_LOCK_VALUE = 5;

    public static final int SUSPEND_VALUE = 6;

    public static final int RESUME_VALUE = 7;

    public static final int TURBO_VALUE = 8;

    public static final int PRIVACY_SCREEN_TOGGLE_VALUE = 9;

    public static final int SLEEP_VALUE = 10;

    public static final int WAKE_UP_VALUE = 11;

    public static final int DISPLAY_TOGGLE_INT_EXT_VALUE = 12;

    public static final int USB_RESERVED_VALUE = 13;

    public static final int USB_ERROR_ROLL_OVER_VALUE = 14;

    public static final int USB_POST_FAIL_VALUE = 15;

    public static final int USB_ERROR_UNDEFINED_VALUE = 16;

    /**
     * <pre>
     * Top 'alpha' digits keys
     * </pre>
     *
     * <code>US_A = 17;</code>
     */
    public static final int US_A_VALUE = 17;

    /**
     * The letter values follow US_A_VALUE by alphabet position, from 18 for B up to 42 for Z,
     * matching the constructor arguments of the letter constants.
     */
    public static final int US_B_VALUE = 18;

    public static final int US_C_VALUE = 19;

    public static final int US_D_VALUE = 20;

    public static final int US_E_VALUE = 21;

    public static final int US_F_VALUE = 22;

    public static final int US_G_VALUE = 23;

    public static final int US_H_VALUE = 24;

    public static final int US_I_VALUE = 25;

    public static final int US_J_VALUE = 26;

    public static final int US_K_VALUE = 27;

    public static final int US_L_VALUE = 28;

    public static final int US_M_VALUE = 29;

    public static final int US_N_VALUE = 30;

    public static final int US_O_VALUE = 31;

    public static final int US_P_VALUE = 32;

    public static final int US_Q_VALUE = 33;

    public static final int US_R_VALUE = 34;

    public static final int US_S_VALUE = 35;

    public static final int US_T_VALUE = 36;

    public static final int US_U_VALUE = 37;

    public static final int US_V_VALUE = 38;

    public static final int US_W_VALUE = 39;

    public static final int US_X_VALUE = 40;

    public static final int US_Y_VALUE = 41;

    public static final int US_Z_VALUE = 42;

    /**
     * <pre>
     * Top 'number' digits
     * </pre>
     *
     * <code>DIGIT1 = 43;</code>
     */
    public static final int DIGIT1_VALUE = 43;

    /**
     * DIGIT2_VALUE to DIGIT9_VALUE are 44 to 51, and DIGIT0_VALUE below is 52. This is the same
     * order as the constants, with zero after nine.
     */
    public static final int DIGIT2_VALUE = 44;

    public static final int DIGIT3_VALUE = 45;

    public static final int DIGIT4_VALUE = 46;

    public static final int DIGIT5_VALUE = 47;

    public static final int DIGIT6_VALUE = 48;

    public static final int DIGIT7_VALUE = 49;

    public static final int DIGIT8_VALUE = 50;

    public static final int DIGIT9_VALUE = 51;

    public static final int DIGIT0_VALUE = 52;

    /**
     * <code>ENTER = 53;</code>
     */
    public static final int ENTER_VALUE = 53;

    /**
     * <code>ESCAPE = 54;</code>
     */
    public static final int ESCAPE_VALUE = 54;

    /**
     * <code>BACKSPACE = 55;</code>
     */
    public static final int BACKSPACE_VALUE = 55;

    /**
     * <code>TAB = 56;</code>
     */
    public static final int TAB_VALUE = 56;

    /**
     * <code>SPACE = 57;</code>
     */
    public static final int SPACE_VALUE = 57;

    /**
     * <code>MINUS = 58;</code>
     */
    public static final int MINUS_VALUE = 58;

    /**
     * <code>EQUAL = 59;</code>
     */
    public static final int EQUAL_VALUE = 59;

    /**
     * <code>BRACKET_LEFT = 60;</code>
     */
    public static final int BRACKET_LEFT_VALUE = 60;

    /**
     * <code>BRACKET_RIGHT = 61;</code>
     */
    public static final int BRACKET_RIGHT_VALUE = 61;

    /**
     * <code>BACKSLASH = 62;</code>
     */
    public static final int BACKSLASH_VALUE = 62;

    /**
     * <code>SEMICOLON = 63;</code>
     */
    public static final int SEMICOLON_VALUE = 63;

    /**
     * <code>QUOTE = 64;</code>
     */
    public static final int QUOTE_VALUE = 64;

    /**
     * <code>BACKQUOTE = 65;</code>
     */
    public static final int BACKQUOTE_VALUE = 65;

    /**
     * <code>COMMA = 66;</code>
     */
    public static final int COMMA_VALUE = 66;

    /**
     * <code>PERIOD = 67;</code>
     */
    public static final int PERIOD_VALUE = 67;

    /**
     * <code>SLASH = 68;</code>
     */
    public static final int SLASH_VALUE = 68;

    /**
     * <code>CAPS_LOCK = 69;</code>
     */
    public static final int CAPS_LOCK_VALUE = 69;

    /**
     * <pre>
     * Function keys
     * </pre>
     *
     * <code>F1 = 70;</code>
     */
    public static final int F1_VALUE = 70;

    /**
     * F1_VALUE to F12_VALUE are 70 to 81, so a function key index n from 1 to 12 maps to 69 + n
     * here as well.
     */
    public static final int F2_VALUE = 71;

    public static final int F3_VALUE = 72;

    public static final int F4_VALUE = 73;

    public static final int F5_VALUE = 74;

    public static final int F6_VALUE = 75;

    public static final int F7_VALUE = 76;

    public static final int F8_VALUE = 77;

    public static final int F9_VALUE = 78;

    public static final int F10_VALUE = 79;

    public static final int F11_VALUE = 80;

    public static final int F12_VALUE = 81;

    public static final int PRINT_SCREEN_VALUE = 82;

    public static final int SCROLL_LOCK_VALUE = 83;

    public static final int PAUSE_VALUE = 84;

    /**
     * <code>INSERT = 85;</code>
     */
    public static final int INSERT_VALUE = 85;

    /**
     * <code>HOME = 86;</code>
     */
    public static final int HOME_VALUE = 86;

    /**
     * <code>PAGE_UP = 87;</code>
     */
    public static final int PAGE_UP_VALUE = 87;

    /**
     * <code>DEL = 88;</code>
     */
    public static final int DEL_VALUE = 88;

    /**
     * <code>END = 89;</code>
     */
    public static final int END_VALUE = 89;

    /**
     * <code>PAGE_DOWN = 90;</code>
     */
    public static final int PAGE_DOWN_VALUE = 90;

    /**
     * These follow the same order as the arrow constants: 91 right, 92 left, 93 down, 94 up.
     */
    public static final int ARROW_RIGHT_VALUE = 91;

    public static final int ARROW_LEFT_VALUE = 92;

    public static final int ARROW_DOWN_VALUE = 93;

    public static final int ARROW_UP_VALUE = 94;

    /**
     * <pre>
     * Num Keyboard keys
     * </pre>
     *
     * <code>NUM_LOCK = 95;</code>
     */
    public static final int NUM_LOCK_VALUE = 95;

    public static final int NUMPAD_DIVIDE_VALUE = 96;

    public static final int NUMPAD_MULTIPLY_VALUE = 97;

    public static final int NUMPAD_SUBTRACT_VALUE = 98;

    public static final int NUMPAD_ADD_VALUE = 99;

    public static final int NUMPAD_ENTER_VALUE = 100;

    /**
     * NUMPAD1_VALUE to NUMPAD9_VALUE are 101 to 109, and NUMPAD0_VALUE is 110, after them.
     */
    public static final int NUMPAD1_VALUE = 101;

    public static final int NUMPAD2_VALUE = 102;

    public static final int NUMPAD3_VALUE = 103;

    public static final int NUMPAD4_VALUE = 104;

    public static final int NUMPAD5_VALUE = 105;

    public static final int NUMPAD6_VALUE = 106;

    public static final int NUMPAD7_VALUE = 107;

    public static final int NUMPAD8_VALUE = 108;

    public static final int NUMPAD9_VALUE = 109;

    public static final int NUMPAD0_VALUE = 110;

    public static final int NUMPAD_DECIMAL_VALUE = 111;

    public static final int INTL_BACKSLASH_VALUE = 112;

    /**
     * <code>CONTEXT_MENU = 113;</code>
     */
    public static final int CONTEXT_MENU_VALUE = 113;

    /**
     * <code>POWER = 114;</code>
     */
    public static final int POWER_VALUE = 114;

    public static final int NUMPAD_EQUAL_VALUE = 115;

    /**
     * <pre>
     * Extended function keys
     * </pre>
     *
     * <code>F13 = 116;</code>
     */
    public static final int F13_VALUE = 116;

    /**
     * F13_VALUE to F24_VALUE are 116 to 127, a separate run from F1_VALUE to F12_VALUE. F13_VALUE
     * is therefore not F12_VALUE + 1, since 81 + 1 is 82, which is PRINT_SCREEN_VALUE.
     */
    public static final int F14_VALUE = 117;

    public static final int F15_VALUE = 118;

    public static final int F16_VALUE = 119;

    public static final int F17_VALUE = 120;

    public static final int F18_VALUE = 121;

    public static final int F19_VALUE = 122;

    public static final int F20_VALUE = 123;

    public static final int F21_VALUE = 124;

    public static final int F22_VALUE = 125;

    public static final int F23_VALUE = 126;

    public static final int F24_VALUE = 127;

    public static final int OPEN_VALUE = 128;

    public static final int HELP_VALUE = 129;

    public static final int SELECT_VALUE = 130;

    public static final int AGAIN_VALUE = 131;

    public static final int UNDO_VALUE = 132;

    public static final int CUT_VALUE = 133;

    public static final int COPY_VALUE = 134;

    public static final int PASTE_VALUE = 135;

    public static final int FIND_VALUE = 136;

    public static final int VOLUME_MUTE_VALUE = 137;

    public static final int VOLUME_UP_VALUE = 138;

    public static final int VOLUME_DOWN_VALUE = 139;

    public static final int NUMPAD_COMMA_VALUE = 140;

    public static final int INTL_RO_VALUE = 141;

    public static final int KANA_MODE_VALUE = 142;

    public static final int INTL_YEN_VALUE = 143;

    /**
     * <code>CONVERT = 144;</code>
     */
    public static final int CONVERT_VALUE = 144;

    /**
     * <code>NON_CONVERT = 145;</code>
     */
    public static final int NON_CONVERT_VALUE = 145;

    /**
     * LANG1_VALUE to LANG5_VALUE are 146 to 150, one per LANG constant in declaration order.
     */
    public static final int LANG1_VALUE = 146;

    public static final int LANG2_VALUE = 147;

    public static final int LANG3_VALUE = 148;

    public static final int LANG4_VALUE = 149;

    public static final int LANG5_VALUE = 150;

    /**
     * <code>ABORT = 151;</code>
     */
    public static final int ABORT_VALUE = 151;

    /**
     * <code>PROPS = 152;</code>
     */
    public static final int PROPS_VALUE = 152;

    public static final int NUMPAD_PAREN_LEFT_VALUE = 153;

    public static final int NUMPAD_PAREN_RIGHT_VALUE = 154;

    public static final int NUMPAD_BACKSPACE_VALUE = 155;

    public static final int NUMPAD_MEMORY_STORE_VALUE = 156;

    public static final int NUMPAD_MEMORY_RECALL_VALUE = 157;

    public static final int NUMPAD_MEMORY_CLEAR_VALUE = 158;

    public static final int NUMPAD_MEMORY_ADD_VALUE = 159;

    public static final int NUMPAD_MEMORY_SUBTRACT_VALUE = 160;

    public static final int NUMPAD_SIGN_CHANGE_VALUE = 161;

    public static final int NUMPAD_CLEAR_VALUE = 162;

    public static final int NUMPAD_CLEAR_ENTRY_VALUE = 163;

    /**
     * The left modifiers are 164 to 167 and the right ones 168 to 171. Subtracting 4 from a right
     * value gives the matching left value: ALT_RIGHT_VALUE, 170, minus 4 is 166, which is
     * ALT_LEFT_VALUE.
     */
    public static final int CONTROL_LEFT_VALUE = 164;

    public static final int SHIFT_LEFT_VALUE = 165;

    public static final int ALT_LEFT_VALUE = 166;

    public static final int META_LEFT_VALUE = 167;

    public static final int CONTROL_RIGHT_VALUE = 168;

    public static final int SHIFT_RIGHT_VALUE = 169;

    public static final int ALT_RIGHT_VALUE = 170;

    public static final int META_RIGHT_VALUE = 171;

    /**
     * <code>INFO = 172;</code>
     */
    public static final int INFO_VALUE = 172;

    /**
     * <code>CLOSED_CAPTION_TOGGLE = 173;</code>
     */
    public static final int CLOSED_CAPTION_TOGGLE_VALUE = 173;

    /**
     * <pre>
     * Brightness Control
     * </pre>
     *
     * <code>BRIGHTNESS_UP = 174;</code>
     */
    public static final int BRIGHTNESS_UP_VALUE = 174;

    public static final int BRIGHTNESS_DOWN_VALUE = 175;

    public static final int BRIGHTNESS_TOGGLE_VALUE = 176;

    public static final int BRIGHTNESS_MINIMIUM_VALUE = 177;

    public static final int BRIGHTNESS_MAXIMUM_VALUE = 178;

    public static final int BRIGHTNESS_AUTO_VALUE = 179;

    public static final int KBD_ILLUM_UP_VALUE = 180;

    public static final int KBD_ILLUM_DOWN_VALUE = 181;

    public static final int MEDIA_LAST_VALUE = 182;

    public static final int LAUNCH_PHONE_VALUE = 183;

    public static final int PROGRAM_GUIDE_VALUE = 184;

    public static final int EXIT_VALUE = 185;

    public static final int CHANNEL_UP_VALUE = 186;

    public static final int CHANNEL_DOWN_VALUE = 187;

    public static final int MEDIA_PLAY_VALUE = 188;

    public static final int MEDIA_PAUSE_VALUE = 189;

    public static final int MEDIA_RECORD_VALUE = 190;

    public static final int MEDIA_FAST_FORWARD_VALUE = 191;

    public static final int MEDIA_REWIND_VALUE = 192;

    public static final int MEDIA_TRACK_NEXT_VALUE = 193;

    public static final int MEDIA_TRACK_PREVIOUS_VALUE = 194;

    public static final int MEDIA_STOP_VALUE = 195;

    public static final int EJECT_VALUE = 196;

    public static final int MEDIA_PLAY_PAUSE_VALUE = 197;

    public static final int SPEECH_INPUT_TOGGLE_VALUE = 198;

    public static final int BASS_BOOST_VALUE = 199;

    public static final int MEDIA_SELECT_VALUE = 200;

    public static final int LAUNCH_WORD_PROCESSOR_VALUE = 201;

    public static final int LAUNCH_SPREADSHEET_VALUE = 202;

    public static final int LAUNCH_MAIL_VALUE = 203;

    public static final int LAUNCH_CONTACTS_VALUE = 204;

    public static final int LAUNCH_CALENDAR_VALUE = 205;

    public static final int LAUNCH_APP2_VALUE = 206;

    /**
     * LAUNCH_APP1_VALUE is 207, one above LAUNCH_APP2_VALUE at 206, following the declaration
     * order of the constants rather than the digits in their names.
     */
    public static final int LAUNCH_APP1_VALUE = 207;

    public static final int LAUNCH_INTERNET_BROWSER_VALUE = 208;

    /**
     * <code>LOG_OFF = 209;</code>
     */
    public static final int LOG_OFF_VALUE = 209;

    public static final int LOCK_SCREEN_VALUE = 210;

    public static final int LAUNCH_CONTROL_PANEL_VALUE = 211;

    public static final int SELECT_TASK_VALUE = 212;

    public static final int LAUNCH_DOCUMENTS_VALUE = 213;

    public static final int SPELL_CHECK_VALUE = 214;

    public static final int LAUNCH_KEYBOARD_LAYOUT_VALUE = 215;

    public static final int LAUNCH_SCREEN_SAVER_VALUE = 216;

    public static final int LAUNCH_ASSISTANT_VALUE = 217;

    public static final int LAUNCH_AUDIO_BROWSER_VALUE = 218;

    public static final int NEW_VALUE = 219;

    public static final int CLOSE_VALUE = 220;

    public static final int SAVE_VALUE = 221;

    public static final int PRINT_VALUE = 222;

    public static final int BROWSER_SEARCH_VALUE = 223;

    /**
     * <code>BROWSER_HOME = 224;</code>
     */
    public static final int BROWSER_HOME_VALUE = 224;

    /**
     * <code>BROWSER_BACK = 225;</code>
     */
    public static final int BROWSER_BACK_VALUE = 225;

    /**
     * <code>BROWSER_FORWARD = 226;</code>
     */
    public static final int BROWSER_FORWARD_VALUE = 226;

    /**
     * <code>BROWSER_STOP = 227;</code>
     */
    public static final int BROWSER_STOP_VALUE = 227;

    /**
     * <code>BROWSER_REFRESH = 228;</code>
     */
    public static final int BROWSER_REFRESH_VALUE = 228;

    /**
     * <code>BROWSER_FAVORITES = 229;</code>
     */
    public static final int BROWSER_FAVORITES_VALUE = 229;

    /**
     * <code>ZOOM_IN = 230;</code>
     */
    public static final int ZOOM_IN_VALUE = 230;

    /**
     * <code>ZOOM_OUT = 231;</code>
     */
    public static final int ZOOM_OUT_VALUE = 231;

    /**
     * Values 232 to 238 close the list. SHOW_ALL_WINDOWS_VALUE, at 238, is the highest number
     * forNumber accepts.
     */
    public static final int ZOOM_TOGGLE_VALUE = 232;

    public static final int REDO_VALUE = 233;

    public static final int MAIL_REPLY_VALUE = 234;

    public static final int MAIL_FORWARD_VALUE = 235;

    /**
     * <code>MAIL_SEND = 236;</code>
     */
    public static final int MAIL_SEND_VALUE = 236;

    /**
     * <code>KEYBOARD_LAYOUT_SELECT = 237;</code>
     */
    public static final int KEYBOARD_LAYOUT_SELECT_VALUE = 237;

    /**
     * <code>SHOW_ALL_WINDOWS = 238;</code>
     */
    public static final int SHOW_ALL_WINDOWS_VALUE = 238;

    // Checks the protobuf runtime against the version this code was generated for.
    static {
        // The call runs once, during class initialization, before any constant or method can be
        // used. If it throws, initialization fails: the first use of the enum surfaces an
        // ExceptionInInitializerError, and later uses a NoClassDefFoundError.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "DomKeyCode");
    }

    /**
     * Returns the number stored by the constructor, for example 17 for US_A and 0 for
     * DOM_KEY_CODE_UNSPECIFIED. It refuses UNRECOGNIZED rather than return its -1, so callers
     * holding a constant of unknown origin must test for UNRECOGNIZED first.
     */
    public final int getNumber() {
        // An identity comparison is enough here because each enum constant exists as a single
        // instance.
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
    public static DomKeyCode valueOf(int value) {
        // Delegates unchanged to forNumber, so it returns null for numbers outside 0 to 238. This
        // differs from the inherited valueOf(String), which throws for an unknown name.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DomKeyCode forNumber(int value) {
        // Each case returns the constant whose constructor argument equals the label, and every
        // integer from 0 to 238 appears exactly once. For example, forNumber(53) returns ENTER and
        // forNumber(238) returns SHOW_ALL_WINDOWS; anything else, including -1 and other
        // negatives, falls to default.
        switch (value) {
            // Zero yields DOM_KEY_CODE_UNSPECIFIED, a real constant rather than null. It has no
            // public counterpart, though, so toPublic throws for it.
            case 0:
                return DOM_KEY_CODE_UNSPECIFIED;
            case 1:
                return NONE;
            case 2:
                return HYPER;
            case 3:
                return SUPER;
            case 4:
                return FN;
            case 5:
                return FN_LOCK;
            case 6:
                return SUSPEND;
            case 7:
                return RESUME;
            case 8:
                return TURBO;
            case 9:
                return PRIVACY_SCREEN_TOGGLE;
            case 10:
                return SLEEP;
            case 11:
                return WAKE_UP;
            case 12:
                return DISPLAY_TOGGLE_INT_EXT;
            case 13:
                return USB_RESERVED;
            case 14:
                return USB_ERROR_ROLL_OVER;
            case 15:
                return USB_POST_FAIL;
            case 16:
                return USB_ERROR_UNDEFINED;
            case 17:
                return US_A;
            case 18:
                return US_B;
            case 19:
                return US_C;
            case 20:
                return US_D;
            case 21:
                return US_E;
            case 22:
                return US_F;
            case 23:
                return US_G;
            case 24:
                return US_H;
            case 25:
                return US_I;
            case 26:
                return US_J;
            case 27:
                return US_K;
            case 28:
                return US_L;
            case 29:
                return US_M;
            case 30:
                return US_N;
            case 31:
                return US_O;
            case 32:
                return US_P;
            case 33:
                return US_Q;
            case 34:
                return US_R;
            case 35:
                return US_S;
            case 36:
                return US_T;
            case 37:
                return US_U;
            case 38:
                return US_V;
            case 39:
                return US_W;
            case 40:
                return US_X;
            case 41:
                return US_Y;
            case 42:
                return US_Z;
            // 43 starts the top-row digits with DIGIT1; the letters end at 42 with no gap before
            // it.
            case 43:
                return DIGIT1;
            case 44:
                return DIGIT2;
            case 45:
                return DIGIT3;
            case 46:
                return DIGIT4;
            case 47:
                return DIGIT5;
            case 48:
                return DIGIT6;
            case 49:
                return DIGIT7;
            case 50:
                return DIGIT8;
            case 51:
                return DIGIT9;
            // 52 is DIGIT0, placed after DIGIT9 at 51, following the declaration order.
            case 52:
                return DIGIT0;
            case 53:
                return ENTER;
            case 54:
                return ESCAPE;
            case 55:
                return BACKSPACE;
            case 56:
                return TAB;
            case 57:
                return SPACE;
            case 58:
                return MINUS;
            case 59:
                return EQUAL;
            case 60:
                return BRACKET_LEFT;
            case 61:
                return BRACKET_RIGHT;
            case 62:
                return BACKSLASH;
            case 63:
                return SEMICOLON;
            case 64:
                return QUOTE;
            case 65:
                return BACKQUOTE;
            case 66:
                return COMMA;
            case 67:
                return PERIOD;
            case 68:
                return SLASH;
            case 69:
                return CAPS_LOCK;
            case 70:
                return F1;
            case 71:
                return F2;
            case 72:
                return F3;
            case 73:
                return F4;
            case 74:
                return F5;
            case 75:
                return F6;
            case 76:
                return F7;
            case 77:
                return F8;
            case 78:
                return F9;
            case 79:
                return F10;
            case 80:
                return F11;
            case 81:
                return F12;
            case 82:
                return PRINT_SCREEN;
            case 83:
                return SCROLL_LOCK;
            case 84:
                return PAUSE;
            case 85:
                return INSERT;
            case 86:
                return HOME;
            case 87:
                return PAGE_UP;
            case 88:
                return DEL;
            case 89:
                return END;
            case 90:
                return PAGE_DOWN;
            case 91:
                return ARROW_RIGHT;
            case 92:
                return ARROW_LEFT;
            case 93:
                return ARROW_DOWN;
            case 94:
                return ARROW_UP;
            case 95:
                return NUM_LOCK;
            case 96:
                return NUMPAD_DIVIDE;
            case 97:
                return NUMPAD_MULTIPLY;
            case 98:
                return NUMPAD_SUBTRACT;
            case 99:
                return NUMPAD_ADD;
            case 100:
                return NUMPAD_ENTER;
            case 101:
                return NUMPAD1;
            case 102:
                return NUMPAD2;
            case 103:
                return NUMPAD3;
            case 104:
                return NUMPAD4;
            case 105:
                return NUMPAD5;
            case 106:
                return NUMPAD6;
            case 107:
                return NUMPAD7;
            case 108:
                return NUMPAD8;
            case 109:
                return NUMPAD9;
            case 110:
                return NUMPAD0;
            case 111:
                return NUMPAD_DECIMAL;
            case 112:
                return INTL_BACKSLASH;
            case 113:
                return CONTEXT_MENU;
            case 114:
                return POWER;
            case 115:
                return NUMPAD_EQUAL;
            // 116 jumps to F13, well after F12 at 81, because the extended function keys form
            // their own run.
            case 116:
                return F13;
            case 117:
                return F14;
            case 118:
                return F15;
            case 119:
                return F16;
            case 120:
                return F17;
            case 121:
                return F18;
            case 122:
                return F19;
            case 123:
                return F20;
            case 124:
                return F21;
            case 125:
                return F22;
            case 126:
                return F23;
            case 127:
                return F24;
            case 128:
                return OPEN;
            case 129:
                return HELP;
            case 130:
                return SELECT;
            case 131:
                return AGAIN;
            case 132:
                return UNDO;
            case 133:
                return CUT;
            case 134:
                return COPY;
            case 135:
                return PASTE;
            case 136:
                return FIND;
            case 137:
                return VOLUME_MUTE;
            case 138:
                return VOLUME_UP;
            case 139:
                return VOLUME_DOWN;
            case 140:
                return NUMPAD_COMMA;
            case 141:
                return INTL_RO;
            case 142:
                return KANA_MODE;
            case 143:
                return INTL_YEN;
            case 144:
                return CONVERT;
            case 145:
                return NON_CONVERT;
            case 146:
                return LANG1;
            case 147:
                return LANG2;
            case 148:
                return LANG3;
            case 149:
                return LANG4;
            case 150:
                return LANG5;
            case 151:
                return ABORT;
            case 152:
                return PROPS;
            case 153:
                return NUMPAD_PAREN_LEFT;
            case 154:
                return NUMPAD_PAREN_RIGHT;
            case 155:
                return NUMPAD_BACKSPACE;
            case 156:
                return NUMPAD_MEMORY_STORE;
            case 157:
                return NUMPAD_MEMORY_RECALL;
            case 158:
                return NUMPAD_MEMORY_CLEAR;
            case 159:
                return NUMPAD_MEMORY_ADD;
            case 160:
                return NUMPAD_MEMORY_SUBTRACT;
            case 161:
                return NUMPAD_SIGN_CHANGE;
            case 162:
                return NUMPAD_CLEAR;
            case 163:
                return NUMPAD_CLEAR_ENTRY;
            case 164:
                return CONTROL_LEFT;
            case 165:
                return SHIFT_LEFT;
            case 166:
                return ALT_LEFT;
            case 167:
                return META_LEFT;
            case 168:
                return CONTROL_RIGHT;
            case 169:
                return SHIFT_RIGHT;
            case 170:
                return ALT_RIGHT;
            case 171:
                return META_RIGHT;
            case 172:
                return INFO;
            case 173:
                return CLOSED_CAPTION_TOGGLE;
            case 174:
                return BRIGHTNESS_UP;
            case 175:
                return BRIGHTNESS_DOWN;
            case 176:
                return BRIGHTNESS_TOGGLE;
            case 177:
                return BRIGHTNESS_MINIMIUM;
            case 178:
                return BRIGHTNESS_MAXIMUM;
            case 179:
                return BRIGHTNESS_AUTO;
            case 180:
                return KBD_ILLUM_UP;
            case 181:
                return KBD_ILLUM_DOWN;
            case 182:
                return MEDIA_LAST;
            case 183:
                return LAUNCH_PHONE;
            case 184:
                return PROGRAM_GUIDE;
            case 185:
                return EXIT;
            case 186:
                return CHANNEL_UP;
            case 187:
                return CHANNEL_DOWN;
            case 188:
                return MEDIA_PLAY;
            case 189:
                return MEDIA_PAUSE;
            case 190:
                return MEDIA_RECORD;
            case 191:
                return MEDIA_FAST_FORWARD;
            case 192:
                return MEDIA_REWIND;
            case 193:
                return MEDIA_TRACK_NEXT;
            case 194:
                return MEDIA_TRACK_PREVIOUS;
            case 195:
                return MEDIA_STOP;
            case 196:
                return EJECT;
            case 197:
                return MEDIA_PLAY_PAUSE;
            case 198:
                return SPEECH_INPUT_TOGGLE;
            case 199:
                return BASS_BOOST;
            case 200:
                return MEDIA_SELECT;
            case 201:
                return LAUNCH_WORD_PROCESSOR;
            case 202:
                return LAUNCH_SPREADSHEET;
            case 203:
                return LAUNCH_MAIL;
            case 204:
                return LAUNCH_CONTACTS;
            case 205:
                return LAUNCH_CALENDAR;
            // 206 returns LAUNCH_APP2 and 207 returns LAUNCH_APP1, matching the declaration order
            // above.
            case 206:
                return LAUNCH_APP2;
            case 207:
                return LAUNCH_APP1;
            case 208:
                return LAUNCH_INTERNET_BROWSER;
            case 209:
                return LOG_OFF;
            case 210:
                return LOCK_SCREEN;
            case 211:
                return LAUNCH_CONTROL_PANEL;
            case 212:
                return SELECT_TASK;
            case 213:
                return LAUNCH_DOCUMENTS;
            case 214:
                return SPELL_CHECK;
            case 215:
                return LAUNCH_KEYBOARD_LAYOUT;
            case 216:
                return LAUNCH_SCREEN_SAVER;
            case 217:
                return LAUNCH_ASSISTANT;
            case 218:
                return LAUNCH_AUDIO_BROWSER;
            case 219:
                return NEW;
            case 220:
                return CLOSE;
            case 221:
                return SAVE;
            case 222:
                return PRINT;
            case 223:
                return BROWSER_SEARCH;
            case 224:
                return BROWSER_HOME;
            case 225:
                return BROWSER_BACK;
            case 226:
                return BROWSER_FORWARD;
            case 227:
                return BROWSER_STOP;
            case 228:
                return BROWSER_REFRESH;
            case 229:
                return BROWSER_FAVORITES;
            case 230:
                return ZOOM_IN;
            case 231:
                return ZOOM_OUT;
            case 232:
                return ZOOM_TOGGLE;
            case 233:
                return REDO;
            case 234:
                return MAIL_REPLY;
            case 235:
                return MAIL_FORWARD;
            case 236:
                return MAIL_SEND;
            case 237:
                return KEYBOARD_LAYOUT_SELECT;
            // 238 is the last handled number; 239 and above reach the default branch.
            case 238:
                return SHOW_ALL_WINDOWS;
            // Unknown numbers give null rather than UNRECOGNIZED or an exception, so callers must
            // check the result. For example, forNumber(239) and forNumber(-1) both return null.
            default:
                return null;
        }
    }

    /**
     * Returns the shared internalValueMap instance, whose lookups all go through forNumber.
     */
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<DomKeyCode>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * A stateless adapter from the EnumLiteMap interface to forNumber. Because it keeps no data of
     * its own, one static instance serves every caller.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            DomKeyCode> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
                    DomKeyCode>() {
                // Inherits forNumber's contract: numbers 0 to 238 map to constants, and every
                // other number, -1 included, maps to null.
                public DomKeyCode findValueByNumber(int number) {
                    return DomKeyCode.forNumber(number);
                }
            };

    /**
     * Looks up this constant's entry in the enum descriptor by position rather than by number:
     * US_A has ordinal 17, so it returns getValues().get(17). The result is correct only while the
     * declaration order here matches the value order in the descriptor.
     */
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // UNRECOGNIZED is rejected before its ordinal, 239, is used as an index. getNumber rejects
        // it in the same way, but with IllegalArgumentException.
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        return getDescriptor().getValues().get(ordinal());
    }

    /**
     * All constants share one descriptor, so this forwards to the static getDescriptor.
     */
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    /**
     * Takes the first enum type of DomCodeProto's file descriptor. The fixed index 0 ties this
     * enum to that position, so declaring another enum ahead of it in that descriptor would make
     * this method return the wrong type.
     */
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        return com.teamdev.jxbrowser.dom.internal.rpc.DomCodeProto.getDescriptor()
                .getEnumTypes().get(0);
    }

    /**
     * Holds values() once in declaration order, because values() returns a fresh array on every
     * call. Index i holds the constant with ordinal i: VALUES[17] is US_A and VALUES[239] is
     * UNRECOGNIZED.
     */
    private static final DomKeyCode[] VALUES = values();

    /**
     * The reverse of getValueDescriptor: it turns a descriptor entry back into a constant by
     * index, relying on the same match between descriptor order and declaration order. A null
     * argument fails with NullPointerException at the first getType call.
     */
    public static DomKeyCode valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // This is a reference comparison, so a descriptor from any other enum type is refused,
        // even when its index would fit within VALUES.
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 maps to UNRECOGNIZED. Without this branch, VALUES[-1] would throw
        // ArrayIndexOutOfBoundsException.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // For an accepted entry, the index is used directly as an ordinal, so index 53 returns
        // ENTER.
        return VALUES[desc.getIndex()];
    }

    /**
     * Holds the number given to the constructor. It is -1 only for UNRECOGNIZED and otherwise
     * equals the constant's ordinal, but getNumber, not ordinal(), is the accessor for it.
     */
    private final int value;

    /**
     * Enum constructors run only while the constants above are being created, so value is fixed
     * for the life of the class.
     */
    private DomKeyCode(int value) {
        this.value = value;
    }

    /**
     * Maps a public key code to the constant of the same name by switching on the argument. For
     * example, the public US_A becomes this enum's US_A, whose number is 17. The result is never
     * DOM_KEY_CODE_UNSPECIFIED or UNRECOGNIZED, because no case returns them.
     */
    public static DomKeyCode fromPublic(
            com.teamdev.jxbrowser.dom.DomKeyCode publicEnum) {
        // Fails fast with NullPointerException on a null argument, before the count check would
        // dereference it.
        com.teamdev.jxbrowser.deps.com.google
                .common.base.Preconditions.checkNotNull(publicEnum);
        // The 238 is compared with the number of public constants, which equals this enum's 240
        // constants minus DOM_KEY_CODE_UNSPECIFIED and UNRECOGNIZED. If the public enum gains or
        // loses a constant, every call throws here, even for keys both enums still share. Any
        // change to the public enum must therefore be matched here and in toPublic.
        if (publicEnum.getClass()
                .getEnumConstants().length !=
                238) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 238 but found " +
                            publicEnum.getClass().getEnumConstants().length);
        }
        // In a switch on an enum, case labels name constants of the switched value's type. So case
        // NONE is the public NONE, while return NONE resolves to this enum's NONE. The 238 cases
        // cover numbers 1 to 238.
        switch (publicEnum) {
            case NONE:
                return NONE;
            case HYPER:
                return HYPER;
            case SUPER:
                return SUPER;
            case FN:
                return FN;
            case FN_LOCK:
                return FN_LOCK;
            case SUSPEND:
                return SUSPEND;
            case RESUME:
                return RESUME;
            case TURBO:
                return TURBO;
            case PRIVACY_SCREEN_TOGGLE:
                return PRIVACY_SCREEN_TOGGLE;
            case SLEEP:
                return SLEEP;
            case WAKE_UP:
                return WAKE_UP;
            case DISPLAY_TOGGLE_INT_EXT:
                return DISPLAY_TOGGLE_INT_EXT;
            case USB_RESERVED:
                return USB_RESERVED;
            case USB_ERROR_ROLL_OVER:
                return USB_ERROR_ROLL_OVER;
            case USB_POST_FAIL:
                return USB_POST_FAIL;
            case USB_ERROR_UNDEFINED:
                return USB_ERROR_UNDEFINED;
            // The public US_A maps to this US_A, number 17, and the following cases keep the same
            // name-for-name pairing through the letters.
            case US_A:
                return US_A;
            case US_B:
                return US_B;
            case US_C:
                return US_C;
            case US_D:
                return US_D;
            case US_E:
                return US_E;
            case US_F:
                return US_F;
            case US_G:
                return US_G;
            case US_H:
                return US_H;
            case US_I:
                return US_I;
            case US_J:
                return US_J;
            case US_K:
                return US_K;
            case US_L:
                return US_L;
            case US_M:
                return US_M;
            case US_N:
                return US_N;
            case US_O:
                return US_O;
            case US_P:
                return US_P;
            case US_Q:
                return US_Q;
            case US_R:
                return US_R;
            case US_S:
                return US_S;
            case US_T:
                return US_T;
            case US_U:
                return US_U;
            case US_V:
                return US_V;
            case US_W:
                return US_W;
            case US_X:
                return US_X;
            case US_Y:
                return US_Y;
            case US_Z:
                return US_Z;
            case DIGIT1:
                return DIGIT1;
            case DIGIT2:
                return DIGIT2;
            case DIGIT3:
                return DIGIT3;
            case DIGIT4:
                return DIGIT4;
            case DIGIT5:
                return DIGIT5;
            case DIGIT6:
                return DIGIT6;
            case DIGIT7:
                return DIGIT7;
            case DIGIT8:
                return DIGIT8;
            case DIGIT9:
                return DIGIT9;
            case DIGIT0:
                return DIGIT0;
            case ENTER:
                return ENTER;
            case ESCAPE:
                return ESCAPE;
            case BACKSPACE:
                return BACKSPACE;
            case TAB:
                return TAB;
            case SPACE:
                return SPACE;
            case MINUS:
                return MINUS;
            case EQUAL:
                return EQUAL;
            case BRACKET_LEFT:
                return BRACKET_LEFT;
            case BRACKET_RIGHT:
                return BRACKET_RIGHT;
            case BACKSLASH:
                return BACKSLASH;
            case SEMICOLON:
                return SEMICOLON;
            case QUOTE:
                return QUOTE;
            case BACKQUOTE:
                return BACKQUOTE;
            case COMMA:
                return COMMA;
            case PERIOD:
                return PERIOD;
            case SLASH:
                return SLASH;
            case CAPS_LOCK:
                return CAPS_LOCK;
            // Public F1 becomes F1, number 70. Like all cases here, it matches by name, so the
            // public enum's own ordering does not affect the result.
            case F1:
                return F1;
            case F2:
                return F2;
            case F3:
                return F3;
            case F4:
                return F4;
            case F5:
                return F5;
            case F6:
                return F6;
            case F7:
                return F7;
            case F8:
                return F8;
            case F9:
                return F9;
            case F10:
                return F10;
            case F11:
                return F11;
            case F12:
                return F12;
            case PRINT_SCREEN:
                return PRINT_SCREEN;
            case SCROLL_LOCK:
                return SCROLL_LOCK;
            case PAUSE:
                return PAUSE;
            case INSERT:
                return INSERT;
            case HOME:
                return HOME;
            case PAGE_UP:
                return PAGE_UP;
            case DEL:
                return DEL;
            case END:
                return END;
            case PAGE_DOWN:
                return PAGE_DOWN;
            case ARROW_RIGHT:
                return ARROW_RIGHT;
            case ARROW_LEFT:
                return ARROW_LEFT;
            case ARROW_DOWN:
                return ARROW_DOWN;
            case ARROW_UP:
                return ARROW_UP;
            case NUM_LOCK:
                return NUM_LOCK;
            case NUMPAD_DIVIDE:
                return NUMPAD_DIVIDE;
            case NUMPAD_MULTIPLY:
                return NUMPAD_MULTIPLY;
            case NUMPAD_SUBTRACT:
                return NUMPAD_SUBTRACT;
            case NUMPAD_ADD:
                return NUMPAD_ADD;
            case NUMPAD_ENTER:
                return NUMPAD_ENTER;
            case NUMPAD1:
                return NUMPAD1;
            case NUMPAD2:
                return NUMPAD2;
            case NUMPAD3:
                return NUMPAD3;
            case NUMPAD4:
                return NUMPAD4;
            case NUMPAD5:
                return NUMPAD5;
            case NUMPAD6:
                return NUMPAD6;
            case NUMPAD7:
                return NUMPAD7;
            case NUMPAD8:
                return NUMPAD8;
            case NUMPAD9:
                return NUMPAD9;
            case NUMPAD0:
                return NUMPAD0;
            case NUMPAD_DECIMAL:
                return NUMPAD_DECIMAL;
            case INTL_BACKSLASH:
                return INTL_BACKSLASH;
            case CONTEXT_MENU:
                return CONTEXT_MENU;
            case POWER:
                return POWER;
            case NUMPAD_EQUAL:
                return NUMPAD_EQUAL;
            case F13:
                return F13;
            case F14:
                return F14;
            case F15:
                return F15;
            case F16:
                return F16;
            case F17:
                return F17;
            case F18:
                return F18;
            case F19:
                return F19;
            case F20:
                return F20;
            case F21:
                return F21;
            case F22:
                return F22;
            case F23:
                return F23;
            case F24:
                return F24;
            case OPEN:
                return OPEN;
            case HELP:
                return HELP;
            case SELECT:
                return SELECT;
            case AGAIN:
                return AGAIN;
            case UNDO:
                return UNDO;
            case CUT:
                return CUT;
            case COPY:
                return COPY;
            case PASTE:
                return PASTE;
            case FIND:
                return FIND;
            case VOLUME_MUTE:
                return VOLUME_MUTE;
            case VOLUME_UP:
                return VOLUME_UP;
            case VOLUME_DOWN:
                return VOLUME_DOWN;
            case NUMPAD_COMMA:
                return NUMPAD_COMMA;
            case INTL_RO:
                return INTL_RO;
            case KANA_MODE:
                return KANA_MODE;
            case INTL_YEN:
                return INTL_YEN;
            case CONVERT:
                return CONVERT;
            case NON_CONVERT:
                return NON_CONVERT;
            case LANG1:
                return LANG1;
            case LANG2:
                return LANG2;
            case LANG3:
                return LANG3;
            case LANG4:
                return LANG4;
            case LANG5:
                return LANG5;
            case ABORT:
                return ABORT;
            case PROPS:
                return PROPS;
            case NUMPAD_PAREN_LEFT:
                return NUMPAD_PAREN_LEFT;
            case NUMPAD_PAREN_RIGHT:
                return NUMPAD_PAREN_RIGHT;
            case NUMPAD_BACKSPACE:
                return NUMPAD_BACKSPACE;
            case NUMPAD_MEMORY_STORE:
                return NUMPAD_MEMORY_STORE;
            case NUMPAD_MEMORY_RECALL:
                return NUMPAD_MEMORY_RECALL;
            case NUMPAD_MEMORY_CLEAR:
                return NUMPAD_MEMORY_CLEAR;
            case NUMPAD_MEMORY_ADD:
                return NUMPAD_MEMORY_ADD;
            case NUMPAD_MEMORY_SUBTRACT:
                return NUMPAD_MEMORY_SUBTRACT;
            case NUMPAD_SIGN_CHANGE:
                return NUMPAD_SIGN_CHANGE;
            case NUMPAD_CLEAR:
                return NUMPAD_CLEAR;
            case NUMPAD_CLEAR_ENTRY:
                return NUMPAD_CLEAR_ENTRY;
            // The modifier cases keep left and right keys distinct: public CONTROL_LEFT becomes
            // 164, and public CONTROL_RIGHT becomes 168.
            case CONTROL_LEFT:
                return CONTROL_LEFT;
            case SHIFT_LEFT:
                return SHIFT_LEFT;
            case ALT_LEFT:
                return ALT_LEFT;
            case META_LEFT:
                return META_LEFT;
            case CONTROL_RIGHT:
                return CONTROL_RIGHT;
            case SHIFT_RIGHT:
                return SHIFT_RIGHT;
            case ALT_RIGHT:
                return ALT_RIGHT;
            case META_RIGHT:
                return META_RIGHT;
            case INFO:
                return INFO;
            case CLOSED_CAPTION_TOGGLE:
                return CLOSED_CAPTION_TOGGLE;
            case BRIGHTNESS_UP:
                return BRIGHTNESS_UP;
            case BRIGHTNESS_DOWN:
                return BRIGHTNESS_DOWN;
            case BRIGHTNESS_TOGGLE:
                return BRIGHTNESS_TOGGLE;
            case BRIGHTNESS_MINIMIUM:
                return BRIGHTNESS_MINIMIUM;
            case BRIGHTNESS_MAXIMUM:
                return BRIGHTNESS_MAXIMUM;
            case BRIGHTNESS_AUTO:
                return BRIGHTNESS_AUTO;
            case KBD_ILLUM_UP:
                return KBD_ILLUM_UP;
            case KBD_ILLUM_DOWN:
                return KBD_ILLUM_DOWN;
            case MEDIA_LAST:
                return MEDIA_LAST;
            case LAUNCH_PHONE:
                return LAUNCH_PHONE;
            case PROGRAM_GUIDE:
                return PROGRAM_GUIDE;
            case EXIT:
                return EXIT;
            case CHANNEL_UP:
                return CHANNEL_UP;
            case CHANNEL_DOWN:
                return CHANNEL_DOWN;
            case MEDIA_PLAY:
                return MEDIA_PLAY;
            case MEDIA_PAUSE:
                return MEDIA_PAUSE;
            case MEDIA_RECORD:
                return MEDIA_RECORD;
            case MEDIA_FAST_FORWARD:
                return MEDIA_FAST_FORWARD;
            case MEDIA_REWIND:
                return MEDIA_REWIND;
            case MEDIA_TRACK_NEXT:
                return MEDIA_TRACK_NEXT;
            case MEDIA_TRACK_PREVIOUS:
                return MEDIA_TRACK_PREVIOUS;
            case MEDIA_STOP:
                return MEDIA_STOP;
            case EJECT:
                return EJECT;
            case MEDIA_PLAY_PAUSE:
                return MEDIA_PLAY_PAUSE;
            case SPEECH_INPUT_TOGGLE:
                return SPEECH_INPUT_TOGGLE;
            case BASS_BOOST:
                return BASS_BOOST;
            case MEDIA_SELECT:
                return MEDIA_SELECT;
            case LAUNCH_WORD_PROCESSOR:
                return LAUNCH_WORD_PROCESSOR;
            case LAUNCH_SPREADSHEET:
                return LAUNCH_SPREADSHEET;
            case LAUNCH_MAIL:
                return LAUNCH_MAIL;
            case LAUNCH_CONTACTS:
                return LAUNCH_CONTACTS;
            case LAUNCH_CALENDAR:
                return LAUNCH_CALENDAR;
            case LAUNCH_APP2:
                return LAUNCH_APP2;
            case LAUNCH_APP1:
                return LAUNCH_APP1;
            case LAUNCH_INTERNET_BROWSER:
                return LAUNCH_INTERNET_BROWSER;
            case LOG_OFF:
                return LOG_OFF;
            case LOCK_SCREEN:
                return LOCK_SCREEN;
            case LAUNCH_CONTROL_PANEL:
                return LAUNCH_CONTROL_PANEL;
            case SELECT_TASK:
                return SELECT_TASK;
            case LAUNCH_DOCUMENTS:
                return LAUNCH_DOCUMENTS;
            case SPELL_CHECK:
                return SPELL_CHECK;
            case LAUNCH_KEYBOARD_LAYOUT:
                return LAUNCH_KEYBOARD_LAYOUT;
            case LAUNCH_SCREEN_SAVER:
                return LAUNCH_SCREEN_SAVER;
            case LAUNCH_ASSISTANT:
                return LAUNCH_ASSISTANT;
            case LAUNCH_AUDIO_BROWSER:
                return LAUNCH_AUDIO_BROWSER;
            case NEW:
                return NEW;
            case CLOSE:
                return CLOSE;
            case SAVE:
                return SAVE;
            case PRINT:
                return PRINT;
            case BROWSER_SEARCH:
                return BROWSER_SEARCH;
            case BROWSER_HOME:
                return BROWSER_HOME;
            case BROWSER_BACK:
                return BROWSER_BACK;
            case BROWSER_FORWARD:
                return BROWSER_FORWARD;
            case BROWSER_STOP:
                return BROWSER_STOP;
            case BROWSER_REFRESH:
                return BROWSER_REFRESH;
            case BROWSER_FAVORITES:
                return BROWSER_FAVORITES;
            case ZOOM_IN:
                return ZOOM_IN;
            case ZOOM_OUT:
                return ZOOM_OUT;
            case ZOOM_TOGGLE:
                return ZOOM_TOGGLE;
            case REDO:
                return REDO;
            case MAIL_REPLY:
                return MAIL_REPLY;
            case MAIL_FORWARD:
                return MAIL_FORWARD;
            case MAIL_SEND:
                return MAIL_SEND;
            case KEYBOARD_LAYOUT_SELECT:
                return KEYBOARD_LAYOUT_SELECT;
            // This is the last of the 238 cases. A public constant added after it would match no
            // case, but the count check above stops such a call first.
            case SHOW_ALL_WINDOWS:
                return SHOW_ALL_WINDOWS;
            // Catches any public constant that no case above lists, and the thrown message names
            // that constant.
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }

    /**
     * The inverse of fromPublic: returns the public constant with the same name, so ENTER, number
     * 53, becomes the public ENTER. DOM_KEY_CODE_UNSPECIFIED and UNRECOGNIZED have no case and end
     * in the default branch, so a field holding 0 or an unknown number must be handled before
     * calling this method.
     */
    public com.teamdev.jxbrowser.dom.DomKeyCode toPublic() {
        // This is the same 238 check as in fromPublic, but read from the public class directly,
        // since there is no argument to read it from. It runs on every call, so a mismatch makes
        // every conversion throw, not just those for new keys.
        if (com.teamdev.jxbrowser.dom.DomKeyCode.class
                .getEnumConstants().length !=
                238) {
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected 238 but found " +
                            com.teamdev.jxbrowser.dom.DomKeyCode.class.getEnumConstants().length);
        }
        // Here the labels are this enum's constants, and each return names the public constant
        // explicitly, which is the reverse of the name resolution in fromPublic.
        switch (this) {
            case NONE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NONE;
            case HYPER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.HYPER;
            case SUPER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SUPER;
            case FN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.FN;
            case FN_LOCK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.FN_LOCK;
            case SUSPEND:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SUSPEND;
            case RESUME:
                return com.teamdev.jxbrowser.dom.DomKeyCode.RESUME;
            case TURBO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.TURBO;
            case PRIVACY_SCREEN_TOGGLE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PRIVACY_SCREEN_TOGGLE;
            case SLEEP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SLEEP;
            case WAKE_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.WAKE_UP;
            case DISPLAY_TOGGLE_INT_EXT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DISPLAY_TOGGLE_INT_EXT;
            case USB_RESERVED:
                return com.teamdev.jxbrowser.dom.DomKeyCode.USB_RESERVED;
            case USB_ERROR_ROLL_OVER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.USB_ERROR_ROLL_OVER;
            case USB_POST_FAIL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.USB_POST_FAIL;
            case USB_ERROR_UNDEFINED:
                return com.teamdev.jxbrowser.dom.DomKeyCode.USB_ERROR_UNDEFINED;
            // US_A, number 17, becomes the public US_A. The public side carries names only, with
            // no numbers attached in this mapping.
            case US_A:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_A;
            case US_B:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_B;
            case US_C:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_C;
            case US_D:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_D;
            case US_E:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_E;
            case US_F:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_F;
            case US_G:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_G;
            case US_H:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_H;
            case US_I:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_I;
            case US_J:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_J;
            case US_K:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_K;
            case US_L:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_L;
            case US_M:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_M;
            case US_N:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_N;
            case US_O:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_O;
            case US_P:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_P;
            case US_Q:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_Q;
            case US_R:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_R;
            case US_S:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_S;
            case US_T:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_T;
            case US_U:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_U;
            case US_V:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_V;
            case US_W:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_W;
            case US_X:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_X;
            case US_Y:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_Y;
            case US_Z:
                return com.teamdev.jxbrowser.dom.DomKeyCode.US_Z;
            case DIGIT1:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT1;
            case DIGIT2:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT2;
            case DIGIT3:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT3;
            case DIGIT4:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT4;
            case DIGIT5:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT5;
            case DIGIT6:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT6;
            case DIGIT7:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT7;
            case DIGIT8:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT8;
            case DIGIT9:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT9;
            case DIGIT0:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DIGIT0;
            case ENTER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ENTER;
            case ESCAPE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ESCAPE;
            case BACKSPACE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BACKSPACE;
            case TAB:
                return com.teamdev.jxbrowser.dom.DomKeyCode.TAB;
            case SPACE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SPACE;
            case MINUS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MINUS;
            case EQUAL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.EQUAL;
            case BRACKET_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRACKET_LEFT;
            case BRACKET_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRACKET_RIGHT;
            case BACKSLASH:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BACKSLASH;
            case SEMICOLON:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SEMICOLON;
            case QUOTE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.QUOTE;
            case BACKQUOTE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BACKQUOTE;
            case COMMA:
                return com.teamdev.jxbrowser.dom.DomKeyCode.COMMA;
            case PERIOD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PERIOD;
            case SLASH:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SLASH;
            case CAPS_LOCK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CAPS_LOCK;
            case F1:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F1;
            case F2:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F2;
            case F3:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F3;
            case F4:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F4;
            case F5:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F5;
            case F6:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F6;
            case F7:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F7;
            case F8:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F8;
            case F9:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F9;
            case F10:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F10;
            case F11:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F11;
            case F12:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F12;
            case PRINT_SCREEN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PRINT_SCREEN;
            case SCROLL_LOCK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SCROLL_LOCK;
            case PAUSE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PAUSE;
            case INSERT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.INSERT;
            case HOME:
                return com.teamdev.jxbrowser.dom.DomKeyCode.HOME;
            case PAGE_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PAGE_UP;
            case DEL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.DEL;
            case END:
                return com.teamdev.jxbrowser.dom.DomKeyCode.END;
            case PAGE_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PAGE_DOWN;
            case ARROW_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ARROW_RIGHT;
            case ARROW_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ARROW_LEFT;
            case ARROW_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ARROW_DOWN;
            case ARROW_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ARROW_UP;
            case NUM_LOCK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUM_LOCK;
            case NUMPAD_DIVIDE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_DIVIDE;
            case NUMPAD_MULTIPLY:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MULTIPLY;
            case NUMPAD_SUBTRACT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_SUBTRACT;
            case NUMPAD_ADD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_ADD;
            case NUMPAD_ENTER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_ENTER;
            case NUMPAD1:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD1;
            case NUMPAD2:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD2;
            case NUMPAD3:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD3;
            case NUMPAD4:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD4;
            case NUMPAD5:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD5;
            case NUMPAD6:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD6;
            case NUMPAD7:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD7;
            case NUMPAD8:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD8;
            case NUMPAD9:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD9;
            case NUMPAD0:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD0;
            case NUMPAD_DECIMAL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_DECIMAL;
            case INTL_BACKSLASH:
                return com.teamdev.jxbrowser.dom.DomKeyCode.INTL_BACKSLASH;
            case CONTEXT_MENU:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CONTEXT_MENU;
            case POWER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.POWER;
            case NUMPAD_EQUAL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_EQUAL;
            case F13:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F13;
            case F14:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F14;
            case F15:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F15;
            case F16:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F16;
            case F17:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F17;
            case F18:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F18;
            case F19:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F19;
            case F20:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F20;
            case F21:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F21;
            case F22:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F22;
            case F23:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F23;
            case F24:
                return com.teamdev.jxbrowser.dom.DomKeyCode.F24;
            case OPEN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.OPEN;
            case HELP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.HELP;
            case SELECT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SELECT;
            case AGAIN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.AGAIN;
            case UNDO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.UNDO;
            case CUT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CUT;
            case COPY:
                return com.teamdev.jxbrowser.dom.DomKeyCode.COPY;
            case PASTE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PASTE;
            case FIND:
                return com.teamdev.jxbrowser.dom.DomKeyCode.FIND;
            case VOLUME_MUTE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.VOLUME_MUTE;
            case VOLUME_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.VOLUME_UP;
            case VOLUME_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.VOLUME_DOWN;
            case NUMPAD_COMMA:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_COMMA;
            case INTL_RO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.INTL_RO;
            case KANA_MODE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.KANA_MODE;
            case INTL_YEN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.INTL_YEN;
            case CONVERT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CONVERT;
            case NON_CONVERT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NON_CONVERT;
            case LANG1:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LANG1;
            case LANG2:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LANG2;
            case LANG3:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LANG3;
            case LANG4:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LANG4;
            case LANG5:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LANG5;
            case ABORT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ABORT;
            case PROPS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PROPS;
            case NUMPAD_PAREN_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_PAREN_LEFT;
            case NUMPAD_PAREN_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_PAREN_RIGHT;
            case NUMPAD_BACKSPACE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_BACKSPACE;
            case NUMPAD_MEMORY_STORE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MEMORY_STORE;
            case NUMPAD_MEMORY_RECALL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MEMORY_RECALL;
            case NUMPAD_MEMORY_CLEAR:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MEMORY_CLEAR;
            case NUMPAD_MEMORY_ADD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MEMORY_ADD;
            case NUMPAD_MEMORY_SUBTRACT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_MEMORY_SUBTRACT;
            case NUMPAD_SIGN_CHANGE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_SIGN_CHANGE;
            case NUMPAD_CLEAR:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_CLEAR;
            case NUMPAD_CLEAR_ENTRY:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NUMPAD_CLEAR_ENTRY;
            case CONTROL_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CONTROL_LEFT;
            case SHIFT_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SHIFT_LEFT;
            case ALT_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ALT_LEFT;
            case META_LEFT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.META_LEFT;
            case CONTROL_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CONTROL_RIGHT;
            case SHIFT_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SHIFT_RIGHT;
            case ALT_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ALT_RIGHT;
            case META_RIGHT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.META_RIGHT;
            case INFO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.INFO;
            case CLOSED_CAPTION_TOGGLE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CLOSED_CAPTION_TOGGLE;
            case BRIGHTNESS_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_UP;
            case BRIGHTNESS_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_DOWN;
            case BRIGHTNESS_TOGGLE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_TOGGLE;
            case BRIGHTNESS_MINIMIUM:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_MINIMIUM;
            case BRIGHTNESS_MAXIMUM:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_MAXIMUM;
            case BRIGHTNESS_AUTO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BRIGHTNESS_AUTO;
            case KBD_ILLUM_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.KBD_ILLUM_UP;
            case KBD_ILLUM_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.KBD_ILLUM_DOWN;
            case MEDIA_LAST:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_LAST;
            case LAUNCH_PHONE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_PHONE;
            case PROGRAM_GUIDE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PROGRAM_GUIDE;
            case EXIT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.EXIT;
            case CHANNEL_UP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CHANNEL_UP;
            case CHANNEL_DOWN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CHANNEL_DOWN;
            case MEDIA_PLAY:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_PLAY;
            case MEDIA_PAUSE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_PAUSE;
            case MEDIA_RECORD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_RECORD;
            case MEDIA_FAST_FORWARD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_FAST_FORWARD;
            case MEDIA_REWIND:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_REWIND;
            case MEDIA_TRACK_NEXT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_TRACK_NEXT;
            case MEDIA_TRACK_PREVIOUS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_TRACK_PREVIOUS;
            case MEDIA_STOP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_STOP;
            case EJECT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.EJECT;
            case MEDIA_PLAY_PAUSE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_PLAY_PAUSE;
            case SPEECH_INPUT_TOGGLE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SPEECH_INPUT_TOGGLE;
            case BASS_BOOST:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BASS_BOOST;
            case MEDIA_SELECT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MEDIA_SELECT;
            case LAUNCH_WORD_PROCESSOR:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_WORD_PROCESSOR;
            case LAUNCH_SPREADSHEET:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_SPREADSHEET;
            case LAUNCH_MAIL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_MAIL;
            case LAUNCH_CONTACTS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_CONTACTS;
            case LAUNCH_CALENDAR:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_CALENDAR;
            // LAUNCH_APP2, number 206, maps to the public LAUNCH_APP2 by name, regardless of its
            // position relative to LAUNCH_APP1.
            case LAUNCH_APP2:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_APP2;
            case LAUNCH_APP1:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_APP1;
            case LAUNCH_INTERNET_BROWSER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_INTERNET_BROWSER;
            case LOG_OFF:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LOG_OFF;
            case LOCK_SCREEN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LOCK_SCREEN;
            case LAUNCH_CONTROL_PANEL:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_CONTROL_PANEL;
            case SELECT_TASK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SELECT_TASK;
            case LAUNCH_DOCUMENTS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_DOCUMENTS;
            case SPELL_CHECK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SPELL_CHECK;
            case LAUNCH_KEYBOARD_LAYOUT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_KEYBOARD_LAYOUT;
            case LAUNCH_SCREEN_SAVER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_SCREEN_SAVER;
            case LAUNCH_ASSISTANT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_ASSISTANT;
            case LAUNCH_AUDIO_BROWSER:
                return com.teamdev.jxbrowser.dom.DomKeyCode.LAUNCH_AUDIO_BROWSER;
            case NEW:
                return com.teamdev.jxbrowser.dom.DomKeyCode.NEW;
            case CLOSE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.CLOSE;
            case SAVE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SAVE;
            case PRINT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.PRINT;
            case BROWSER_SEARCH:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_SEARCH;
            case BROWSER_HOME:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_HOME;
            case BROWSER_BACK:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_BACK;
            case BROWSER_FORWARD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_FORWARD;
            case BROWSER_STOP:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_STOP;
            case BROWSER_REFRESH:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_REFRESH;
            case BROWSER_FAVORITES:
                return com.teamdev.jxbrowser.dom.DomKeyCode.BROWSER_FAVORITES;
            case ZOOM_IN:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ZOOM_IN;
            case ZOOM_OUT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ZOOM_OUT;
            case ZOOM_TOGGLE:
                return com.teamdev.jxbrowser.dom.DomKeyCode.ZOOM_TOGGLE;
            case REDO:
                return com.teamdev.jxbrowser.dom.DomKeyCode.REDO;
            case MAIL_REPLY:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MAIL_REPLY;
            case MAIL_FORWARD:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MAIL_FORWARD;
            case MAIL_SEND:
                return com.teamdev.jxbrowser.dom.DomKeyCode.MAIL_SEND;
            case KEYBOARD_LAYOUT_SELECT:
                return com.teamdev.jxbrowser.dom.DomKeyCode.KEYBOARD_LAYOUT_SELECT;
            case SHOW_ALL_WINDOWS:
                return com.teamdev.jxbrowser.dom.DomKeyCode.SHOW_ALL_WINDOWS;
            // Reached for DOM_KEY_CODE_UNSPECIFIED and UNRECOGNIZED, the two constants with no
            // public counterpart. The message names the constant, for example "Unknown enum value:
            // UNRECOGNIZED".
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }
}
