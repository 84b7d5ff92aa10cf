package com.teamdev.jxbrowser.print.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Internal;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/**
 * Maps each color model to a fixed numeric wire value and converts to and from the public print
 * ColorModel. The declaration order matters: getValueDescriptor, valueOf(EnumValueDescriptor) and
 * toPublic all index by ordinal, so entries must not be reordered or inserted.
 */
public enum ColorModel
        implements ProtocolMessageEnum {
    
    /**
     * Value 0 has no counterpart in the public enum, so toPublic rejects it and fromPublic never
     * returns it.
     */
    COLOR_MODEL_UNSPECIFIED(0),
    /**
     * <pre>
     **
     * Represents the unknown value.
     * </pre>
     *
     * <code>COLOR_MODEL_UNKNOWN = 1;</code>
     */
    COLOR_MODEL_UNKNOWN(1),
    /**
     * <pre>
     **
     * Represents gray model.
     * </pre>
     *
     * <code>GRAY = 2;</code>
     */
    GRAY(2),
    /**
     * <pre>
     **
     * Represents color model.
     * </pre>
     *
     * <code>COLOR = 3;</code>
     */
    COLOR(3),
    /**
     * <pre>
     **
     * Represents cmyk model.
     * </pre>
     *
     * <code>CMYK = 4;</code>
     */
    CMYK(4),
    /**
     * <pre>
     **
     * Represents cmy model.
     * </pre>
     *
     * <code>CMY = 5;</code>
     */
    CMY(5),
    /**
     * <pre>
     **
     * Represents kcmy model.
     * </pre>
     *
     * <code>KCMY = 6;</code>
     */
    KCMY(6),
    /**
     * <pre>
     **
     * Represents CMYK model.
     * </pre>
     *
     * <code>CMYPlusK = 7;</code>
     */
    CMYPlusK(7),
    /**
     * <pre>
     **
     * Represents black model.
     * </pre>
     *
     * <code>BLACK = 8;</code>
     */
    BLACK(8),
    /**
     * <pre>
     **
     * Represents grayscale model.
     * </pre>
     *
     * <code>GRAYSCALE = 9;</code>
     */
    GRAYSCALE(9),
    /**
     * <pre>
     **
     * Represents RGB model.
     * </pre>
     *
     * <code>RGB = 10;</code>
     */
    RGB(10),
    /**
     * <pre>
     **
     * Represents RGB16 model.
     * </pre>
     *
     * <code>RGB16 = 11;</code>
     */
    RGB16(11),
    /**
     * <pre>
     **
     * Represents RGBA model.
     * </pre>
     *
     * <code>RGBA = 12;</code>
     */
    RGBA(12),
    /**
     * <pre>
     **
     * Represents PWG color model.
     * </pre>
     *
     * <code>COLOR_MODE_COLOR = 13;</code>
     */
    COLOR_MODE_COLOR(13),
    /**
     * <pre>
     **
     * Represents PWG monochrome model.
     * </pre>
     *
     * <code>COLOR_MODE_MONOCHROME = 14;</code>
     */
    COLOR_MODE_MONOCHROME(14),
    /**
     * <pre>
     **
     * Represents HP color model.
     * </pre>
     *
     * <code>HP_COLOR_COLOR = 15;</code>
     */
    HP_COLOR_COLOR(15),
    /**
     * <pre>
     **
     * Represents HP black model.
     * </pre>
     *
     * <code>HP_COLOR_BLACK = 16;</code>
     */
    HP_COLOR_BLACK(16),
    /**
     * <pre>
     **
     * Print in normal color.
     * </pre>
     *
     * <code>PRINTOUT_MODE_NORMAL = 17;</code>
     */
    PRINTOUT_MODE_NORMAL(17),
    /**
     * <pre>
     **
     * Print in normal grayscale.
     * </pre>
     *
     * <code>PRINTOUT_MODE_NORMAL_GRAY = 18;</code>
     */
    PRINTOUT_MODE_NORMAL_GRAY(18),
    /**
     * <pre>
     **
     * Represents cmyk color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_CMYK = 19;</code>
     */
    PROCESS_COLOR_MODEL_CMYK(19),
    /**
     * <pre>
     **
     * Represents grayscale color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_GREYSCALE = 20;</code>
     */
    PROCESS_COLOR_MODEL_GREYSCALE(20),
    /**
     * <pre>
     **
     * Represents rgb color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_RGB = 21;</code>
     */
    PROCESS_COLOR_MODEL_RGB(21),
    /**
     * <pre>
     **
     * Represents rgb color model.
     * </pre>
     *
     * <code>BROTHER_CUPS_COLOR = 22;</code>
     */
    BROTHER_CUPS_COLOR(22),
    /**
     * <pre>
     **
     * Represents BX color model.
     * </pre>
     *
     * <code>BROTHER_CUPS_MONO = 23;</code>
     */
    BROTHER_CUPS_MONO(23),
    /**
     * <pre>
     **
     * Represents color model (Brother).
     * </pre>
     *
     * <code>BROTHER_BR_SCRIPT_3_COLOR = 24;</code>
     */
    BROTHER_BR_SCRIPT_3_COLOR(24),
    /**
     * <pre>
     **
     * Represents black only (Brother).
     * </pre>
     *
     * <code>BROTHER_BR_SCRIPT_3_BLACK = 25;</code>
     */
    BROTHER_BR_SCRIPT_3_BLACK(25),
    /**
     * <pre>
     **
     * Represents Epson color value.
     * </pre>
     *
     * <code>EPSON_INK_COLOR = 26;</code>
     */
    EPSON_INK_COLOR(26),
    /**
     * <pre>
     **
     * Represents Epson grayscale value.
     * </pre>
     *
     * <code>EPSON_INK_MONO = 27;</code>
     */
    EPSON_INK_MONO(27),
    /**
     * <pre>
     **
     * Represents color (Sharp).
     * </pre>
     *
     * <code>SHARP_ARC_MODE_CM_COLOR = 28;</code>
     */
    SHARP_ARC_MODE_CM_COLOR(28),
    /**
     * <pre>
     **
     * Represents black (Sharp).
     * </pre>
     *
     * <code>SHARP_ARC_MODE_CM_BW = 29;</code>
     */
    SHARP_ARC_MODE_CM_BW(29),
    /**
     * <pre>
     **
     * Represents automatic color model (Xerox).
     * </pre>
     *
     * <code>XEROX_XRX_COLOR_AUTOMATIC = 30;</code>
     */
    XEROX_XRX_COLOR_AUTOMATIC(30),
    /**
     * <pre>
     **
     * Represents blackandwhite color model (Xerox).
     * </pre>
     *
     * <code>XEROX_XRX_COLOR_BW = 31;</code>
     */
    XEROX_XRX_COLOR_BW(31),
    /**
     * <pre>
     **
     * Represents color value (Canon).
     * </pre>
     *
     * <code>CANON_CN_COLOR_MODE_COLOR = 32;</code>
     */
    CANON_CN_COLOR_MODE_COLOR(32),
    /**
     * <pre>
     **
     * Represents grayscale value (Canon).
     * </pre>
     *
     * <code>CANON_CN_COLOR_MODE_MONO = 33;</code>
     */
    CANON_CN_COLOR_MODE_MONO(33),
    /**
     * <pre>
     **
     * Represents color (Canon).
     * </pre>
     *
     * <code>CANON_CNIJ_GRAY_SCALE_ONE = 34;</code>
     */
    CANON_CNIJ_GRAY_SCALE_ONE(34),
    /**
     * <pre>
     **
     * Represents grayscale (Canon).
     * </pre>
     *
     * <code>CANON_CNIJ_GRAY_SCALE_ZERO = 35;</code>
     */
    CANON_CNIJ_GRAY_SCALE_ZERO(35),
    /**
     * <pre>
     **
     * Represents color (Konica Minolta)
     * </pre>
     *
     * <code>KONICA_MINOLTA_SELECT_COLOR_COLOR = 36;</code>
     */
    KONICA_MINOLTA_SELECT_COLOR_COLOR(36),
    /**
     * <pre>
     **
     * Represents grayscale (Konica Minolta)
     * </pre>
     *
     * <code>KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE = 37;</code>
     */
    KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE(37),
    /**
     * <pre>
     **
     * Represents color (OKI)
     * </pre>
     *
     * <code>OKI_OK_CONTROL_COLOR = 38;</code>
     */
    OKI_OK_CONTROL_COLOR(38),
    /**
     * <pre>
     **
     * Represents grey (OKI)
     * </pre>
     *
     * <code>OKI_OK_CONTROL_GRAY = 39;</code>
     */
    OKI_OK_CONTROL_GRAY(39),
    /**
     * <pre>
     **
     * Represents color (Xerox)
     * </pre>
     *
     * <code>XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR = 40;</code>
     */
    XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR(40),
    /**
     * <pre>
     **
     * Represents grayscale (Xerox)
     * </pre>
     *
     * <code>XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE = 41;</code>
     */
    XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE(41),
    /**
     * <pre>
     **
     * Represents color (HP PJL)
     * </pre>
     *
     * <code>HP_PJL_COLOR_AS_GRAY_NO = 42;</code>
     */
    HP_PJL_COLOR_AS_GRAY_NO(42),
    /**
     * <pre>
     **
     * Represents grayscale (HP PJL)
     * </pre>
     *
     * <code>HP_PJL_COLOR_AS_GRAY_YES = 43;</code>
     */
    HP_PJL_COLOR_AS_GRAY_YES(43),
    /**
     * Stands for a wire number that forNumber does not know. It is declared last so that its
     * ordinal, 44, falls outside every index used by toPublic and the descriptor lookups.
     */
    UNRECOGNIZED(-1),
    ;
    
    /**
     * <pre>
     * Represents unspecified model.
     * </pre>
     *
     * <code>COLOR_MODEL_UNSPECIFIED = 0;</code>
     */
    public static final int COLOR_MODEL_UNSPECIFIED_VALUE = 0;
    
    /**
     * <pre>
     **
     * Represents the unknown value.
     * </pre>
     *
     * <code>COLOR_MODEL_UNKNOWN = 1;</code>
     */
    public static final int COLOR_MODEL_UNKNOWN_VALUE = 1;
    
    /**
     * <pre>
     **
     * Represents gray model.
     * </pre>
     *
     * <code>GRAY = 2;</code>
     */
    public static final int GRAY_VALUE = 2;
    
    /**
     * <pre>
     **
     * Represents color model.
     * </pre>
     *
     * <code>COLOR = 3;</code>
     */
    public static final int COLOR_VALUE = 3;
    
    /**
     * <pre>
     **
     * Represents cmyk model.
     * </pre>
     *
     * <code>CMYK = 4;</code>
     */
    public static final int CMYK_VALUE = 4;
    
    /**
     * <pre>
     **
     * Represents cmy model.
     * </pre>
     *
     * <code>CMY = 5;</code>
     */
    public static final int CMY_VALUE = 5;
    
    /**
     * <pre>
     **
     * Represents kcmy model.
     * </pre>
     *
     * <code>KCMY = 6;</code>
     */
    public static final int KCMY_VALUE = 6;
    
    /**
     * <pre>
     **
     * Represents CMYK model.
     * </pre>
     *
     * <code>CMYPlusK = 7;</code>
     */
    public static final int CMYPlusK_VALUE = 7;
    
    /**
     * <pre>
     **
     * Represents black model.
     * </pre>
     *
     * <code>BLACK = 8;</code>
     */
    public static final int BLACK_VALUE = 8;
    
    /**
     * <pre>
     **
     * Represents grayscale model.
     * </pre>
     *
     * <code>GRAYSCALE = 9;</code>
     */
    public static final int GRAYSCALE_VALUE = 9;
    
    /**
     * <pre>
     **
     * Represents RGB model.
     * </pre>
     *
     * <code>RGB = 10;</code>
     */
    public static final int RGB_VALUE = 10;
    
    /**
     * <pre>
     **
     * Represents RGB16 model.
     * </pre>
     *
     * <code>RGB16 = 11;</code>
     */
    public static final int RGB16_VALUE = 11;
    
    /**
     * <pre>
     **
     * Represents RGBA model.
     * </pre>
     *
     * <code>RGBA = 12;</code>
     */
    public static final int RGBA_VALUE = 12;
    
    /**
     * <pre>
     **
     * Represents PWG color model.
     * </pre>
     *
     * <code>COLOR_MODE_COLOR = 13;</code>
     */
    public static final int COLOR_MODE_COLOR_VALUE = 13;
    
    /**
     * <pre>
     **
     * Represents PWG monochrome model.
     * </pre>
     *
     * <code>COLOR_MODE_MONOCHROME = 14;</code>
     */
    public static final int COLOR_MODE_MONOCHROME_VALUE = 14;
    
    /**
     * <pre>
     **
     * Represents HP color model.
     * </pre>
     *
     * <code>HP_COLOR_COLOR = 15;</code>
     */
    public static final int HP_COLOR_COLOR_VALUE = 15;
    
    /**
     * <pre>
     **
     * Represents HP black model.
     * </pre>
     *
     * <code>HP_COLOR_BLACK = 16;</code>
     */
    public static final int HP_COLOR_BLACK_VALUE = 16;
    
    /**
     * <pre>
     **
     * Print in normal color.
     * </pre>
     *
     * <code>PRINTOUT_MODE_NORMAL = 17;</code>
     */
    public static final int PRINTOUT_MODE_NORMAL_VALUE = 17;
    
    /**
     * <pre>
     **
     * Print in normal grayscale.
     * </pre>
     *
     * <code>PRINTOUT_MODE_NORMAL_GRAY = 18;</code>
     */
    public static final int PRINTOUT_MODE_NORMAL_GRAY_VALUE = 18;
    
    /**
     * <pre>
     **
     * Represents cmyk color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_CMYK = 19;</code>
     */
    public static final int PROCESS_COLOR_MODEL_CMYK_VALUE = 19;
    
    /**
     * <pre>
     **
     * Represents grayscale color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_GREYSCALE = 20;</code>
     */
    public static final int PROCESS_COLOR_MODEL_GREYSCALE_VALUE = 20;
    
    /**
     * <pre>
     **
     * Represents rgb color model.
     * </pre>
     *
     * <code>PROCESS_COLOR_MODEL_RGB = 21;</code>
     */
    public static final int PROCESS_COLOR_MODEL_RGB_VALUE = 21;
    
    /**
     * <pre>
     **
     * Represents rgb color model.
     * </pre>
     *
     * <code>BROTHER_CUPS_COLOR = 22;</code>
     */
    public static final int BROTHER_CUPS_COLOR_VALUE = 22;
    
    /**
     * <pre>
     **
     * Represents BX color model.
     * </pre>
     *
     * <code>BROTHER_CUPS_MONO = 23;</code>
     */
    public static final int BROTHER_CUPS_MONO_VALUE = 23;
    
    /**
     * <pre>
     **
     * Represents color model (Brother).
     * </pre>
     *
     * <code>BROTHER_BR_SCRIPT_3_COLOR = 24;</code>
     */
    public static final int BROTHER_BR_SCRIPT_3_COLOR_VALUE = 24;
    
    /**
     * <pre>
     **
     * Represents black only (Brother).
     * </pre>
     *
     * <code>BROTHER_BR_SCRIPT_3_BLACK = 25;</code>
     */
    public static final int BROTHER_BR_SCRIPT_3_BLACK_VALUE = 25;
    
    /**
     * <pre>
     **
     * Represents Epson color value.
     * </pre>
     *
     * <code>EPSON_INK_COLOR = 26;</code>
     */
    public static final int EPSON_INK_COLOR_VALUE = 26;
    
    /**
     * <pre>
     **
     * Represents Epson grayscale value.
     * </pre>
     *
     * <code>EPSON_INK_MONO = 27;</code>
     */
    public static final int EPSON_INK_MONO_VALUE = 27;
    
    /**
     * <pre>
     **
     * Represents color (Sharp).
     * </pre>
     *
     * <code>SHARP_ARC_MODE_CM_COLOR = 28;</code>
     */
    public static final int SHARP_ARC_MODE_CM_COLOR_VALUE = 28;
    
    /**
     * <pre>
     **
     * Represents black (Sharp).
     * </pre>
     *
     * <code>SHARP_ARC_MODE_CM_BW = 29;</code>
     */
    public static final int SHARP_ARC_MODE_CM_BW_VALUE = 29;
    
    /**
     * <pre>
     **
     * Represents automatic color model (Xerox).
     * </pre>
     *
     * <code>XEROX_XRX_COLOR_AUTOMATIC = 30;</code>
     */
    public static final int XEROX_XRX_COLOR_AUTOMATIC_VALUE = 30;
    
    /**
     * <pre>
     **
     * Represents blackandwhite color model (Xerox).
     * </pre>
     *
     * <code>XEROX_XRX_COLOR_BW = 31;</code>
     */
    public static final int XEROX_XRX_COLOR_BW_VALUE = 31;
    
    /**
     * <pre>
     **
     * Represents color value (Canon).
     * </pre>
     *
     * <code>CANON_CN_COLOR_MODE_COLOR = 32;</code>
     */
    public static final int CANON_CN_COLOR_MODE_COLOR_VALUE = 32;
    
    /**
     * <pre>
     **
     * Represents grayscale value (Canon).
     * </pre>
     *
     * <code>CANON_CN_COLOR_MODE_MONO = 33;</code>
     */
    public static final int CANON_CN_COLOR_MODE_MONO_VALUE = 33;
    
    /**
     * <pre>
     **
     * Represents color (Canon).
     * </pre>
     *
     * <code>CANON_CNIJ_GRAY_SCALE_ONE = 34;</code>
     */
    public static final int CANON_CNIJ_GRAY_SCALE_ONE_VALUE = 34;
    
    /**
     * <pre>
     **
     * Represents grayscale (Canon).
     * </pre>
     *
     * <code>CANON_CNIJ_GRAY_SCALE_ZERO = 35;</code>
     */
    public static final int CANON_CNIJ_GRAY_SCALE_ZERO_VALUE = 35;
    
    /**
     * <pre>
     **
     * Represents color (Konica Minolta)
     * </pre>
     *
     * <code>KONICA_MINOLTA_SELECT_COLOR_COLOR = 36;</code>
     */
    public static final int KONICA_MINOLTA_SELECT_COLOR_COLOR_VALUE = 36;
    
    /**
     * <pre>
     **
     * Represents grayscale (Konica Minolta)
     * </pre>
     *
     * <code>KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE = 37;</code>
     */
    public static final int KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE_VALUE = 37;
    
    /**
     * <pre>
     **
     * Represents color (OKI)
     * </pre>
     *
     * <code>OKI_OK_CONTROL_COLOR = 38;</code>
     */
    public static final int OKI_OK_CONTROL_COLOR_VALUE = 38;
    
    /**
     * <pre>
     **
     * Represents grey (OKI)
     * </pre>
     *
     * <code>OKI_OK_CONTROL_GRAY = 39;</code>
     */
    public static final int OKI_OK_CONTROL_GRAY_VALUE = 39;
    
    /**
     * <pre>
     **
     * Represents color (Xerox)
     * </pre>
     *
     * <code>XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR = 40;</code>
     */
    public static final int XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR_VALUE = 40;
    
    /**
     * <pre>
     **
     * Represents grayscale (Xerox)
     * </pre>
     *
     * <code>XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE = 41;</code>
     */
    public static final int XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE_VALUE = 41;
    
    /**
     * <pre>
     **
     * Represents color (HP PJL)
     * </pre>
     *
     * <code>HP_PJL_COLOR_AS_GRAY_NO = 42;</code>
     */
    public static final int HP_PJL_COLOR_AS_GRAY_NO_VALUE = 42;
    
    /**
     * <pre>
     **
     * Represents grayscale (HP PJL)
     * </pre>
     *
     * <code>HP_PJL_COLOR_AS_GRAY_YES = 43;</code>
     */
    public static final int HP_PJL_COLOR_AS_GRAY_YES_VALUE = 43;
    
    
    /**
     * Only UNRECOGNIZED is refused, because its -1 is not a real wire value; every other entry
     * returns the number given in its constructor.
     */
    public final int getNumber() {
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
    public static ColorModel valueOf(int value) {
        // Behaves exactly like forNumber, including returning null for unknown numbers.
        return forNumber(value);
    }
    
    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ColorModel forNumber(int value) {
        // Returns null rather than UNRECOGNIZED for any number outside 0 to 43, including -1, so
        // callers must handle a null result.
        switch (value) {
            case 0:
                return COLOR_MODEL_UNSPECIFIED;
            case 1:
                return COLOR_MODEL_UNKNOWN;
            case 2:
                return GRAY;
            case 3:
                return COLOR;
            case 4:
                return CMYK;
            case 5:
                return CMY;
            case 6:
                return KCMY;
            case 7:
                return CMYPlusK;
            case 8:
                return BLACK;
            case 9:
                return GRAYSCALE;
            case 10:
                return RGB;
            case 11:
                return RGB16;
            case 12:
                return RGBA;
            case 13:
                return COLOR_MODE_COLOR;
            case 14:
                return COLOR_MODE_MONOCHROME;
            case 15:
                return HP_COLOR_COLOR;
            case 16:
                return HP_COLOR_BLACK;
            case 17:
                return PRINTOUT_MODE_NORMAL;
            case 18:
                return PRINTOUT_MODE_NORMAL_GRAY;
            case 19:
                return PROCESS_COLOR_MODEL_CMYK;
            case 20:
                return PROCESS_COLOR_MODEL_GREYSCALE;
            case 21:
                return PROCESS_COLOR_MODEL_RGB;
            case 22:
                return BROTHER_CUPS_COLOR;
            case 23:
                return BROTHER_CUPS_MONO;
            case 24:
                return BROTHER_BR_SCRIPT_3_COLOR;
            case 25:
                return BROTHER_BR_SCRIPT_3_BLACK;
            case 26:
                return EPSON_INK_COLOR;
            case 27:
                return EPSON_INK_MONO;
            case 28:
                return SHARP_ARC_MODE_CM_COLOR;
            case 29:
                return SHARP_ARC_MODE_CM_BW;
            case 30:
                return XEROX_XRX_COLOR_AUTOMATIC;
            case 31:
                return XEROX_XRX_COLOR_BW;
            case 32:
                return CANON_CN_COLOR_MODE_COLOR;
            case 33:
                return CANON_CN_COLOR_MODE_MONO;
            case 34:
                return CANON_CNIJ_GRAY_SCALE_ONE;
            case 35:
                return CANON_CNIJ_GRAY_SCALE_ZERO;
            case 36:
                return KONICA_MINOLTA_SELECT_COLOR_COLOR;
            case 37:
                return KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE;
            case 38:
                return OKI_OK_CONTROL_COLOR;
            case 39:
                return OKI_OK_CONTROL_GRAY;
            case 40:
                return XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR;
            case 41:
                return XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE;
            case 42:
                return HP_PJL_COLOR_AS_GRAY_NO;
            case 43:
                return HP_PJL_COLOR_AS_GRAY_YES;
            default:
                return null;
        }
    }
    
    /**
     * The map that protobuf parsing code uses to resolve wire numbers for this type; it shares
     * forNumber's null result for unknown numbers.
     */
    public static Internal.EnumLiteMap<ColorModel>
            internalGetValueMap() {
        return internalValueMap;
    }
    
    /**
     * Created once and shared by every caller; it holds no state, so sharing it across threads is
     * fine.
     */
    private static final Internal.EnumLiteMap<
            ColorModel> internalValueMap =
            new Internal.EnumLiteMap<ColorModel>() {
                public ColorModel findValueByNumber(int number) {
                    return ColorModel.forNumber(number);
                }
            };
    
    /**
     * UNRECOGNIZED has no entry in the descriptor, so it is refused here instead of reading past
     * the end of the value list.
     */
    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        if (this == UNRECOGNIZED) {
            throw new IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // Uses the ordinal as the descriptor index. This holds only while declaration order
        // matches the descriptor order, with UNSPECIFIED at 0 through HP_PJL_COLOR_AS_GRAY_YES at
        // 43.
        return getDescriptor().getValues().get(ordinal());
    }
    
    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }
    
    public static Descriptors.EnumDescriptor
    getDescriptor() {
        // This enum is the first enum type in the ColorModelProto file descriptor, so index 0 is
        // fixed by that file.
        return ColorModelProto.getDescriptor().getEnumTypes().get(0);
    }
    
    /**
     * Cached because values() returns a fresh copy of the array on every call.
     */
    private static final ColorModel[] VALUES = values();
    
    public static ColorModel valueOf(
            Descriptors.EnumValueDescriptor desc) {
        // Descriptors are compared by identity, so a descriptor for another enum type is rejected
        // even if it has the same shape.
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // An index of -1 marks a value with no matching declared entry, and it maps to
        // UNRECOGNIZED.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // The descriptor index doubles as the ordinal, for example index 4 gives CMYK.
        return VALUES[desc.getIndex()];
    }
    
    private final int value;
    
    /**
     * The value is fixed at declaration and is what getNumber returns.
     */
    private ColorModel(int value) {
        this.value = value;
    }
    
    public com.teamdev.jxbrowser.print.ColorModel toPublic() {
        // The public enum must have exactly 43 constants, one for each internal entry except
        // UNSPECIFIED and UNRECOGNIZED. If a constant is added or removed there, this fails fast
        // instead of mapping values silently wrong.
        if (com.teamdev.jxbrowser.print.ColorModel.class.getEnumConstants().length != 43) {
            throw new IllegalStateException("Enum value count mismatch. Expected 43 but found " + com.teamdev.jxbrowser.print.ColorModel.class.getEnumConstants().length);
        }
        // Switches on the ordinal rather than the wire number. For entries 1 to 43 the two are
        // equal, for example GRAY has ordinal 2 and value 2. COLOR_MODEL_UNSPECIFIED (ordinal 0)
        // and UNRECOGNIZED (ordinal 44) reach the default case and throw.
        switch (this.ordinal()) {
            case 1:
                return com.teamdev.jxbrowser.print.ColorModel.UNKNOWN;
            case 2:
                return com.teamdev.jxbrowser.print.ColorModel.GRAY;
            case 3:
                return com.teamdev.jxbrowser.print.ColorModel.COLOR;
            case 4:
                return com.teamdev.jxbrowser.print.ColorModel.CMYK;
            case 5:
                return com.teamdev.jxbrowser.print.ColorModel.CMY;
            case 6:
                return com.teamdev.jxbrowser.print.ColorModel.KCMY;
            case 7:
                return com.teamdev.jxbrowser.print.ColorModel.CMYPlusK;
            case 8:
                return com.teamdev.jxbrowser.print.ColorModel.BLACK;
            case 9:
                return com.teamdev.jxbrowser.print.ColorModel.GRAYSCALE;
            case 10:
                return com.teamdev.jxbrowser.print.ColorModel.RGB;
            case 11:
                return com.teamdev.jxbrowser.print.ColorModel.RGB16;
            case 12:
                return com.teamdev.jxbrowser.print.ColorModel.RGBA;
            case 13:
                return com.teamdev.jxbrowser.print.ColorModel.COLOR_MODE_COLOR;
            case 14:
                return com.teamdev.jxbrowser.print.ColorModel.COLOR_MODE_MONOCHROME;
            case 15:
                return com.teamdev.jxbrowser.print.ColorModel.HP_COLOR_COLOR;
            case 16:
                return com.teamdev.jxbrowser.print.ColorModel.HP_COLOR_BLACK;
            case 17:
                return com.teamdev.jxbrowser.print.ColorModel.PRINTOUT_MODE_NORMAL;
            case 18:
                return com.teamdev.jxbrowser.print.ColorModel.PRINTOUT_MODE_NORMAL_GRAY;
            case 19:
                return com.teamdev.jxbrowser.print.ColorModel.PROCESS_COLOR_MODEL_CMYK;
            case 20:
                return com.teamdev.jxbrowser.print.ColorModel.PROCESS_COLOR_MODEL_GREYSCALE;
            case 21:
                return com.teamdev.jxbrowser.print.ColorModel.PROCESS_COLOR_MODEL_RGB;
            case 22:
                return com.teamdev.jxbrowser.print.ColorModel.BROTHER_CUPS_COLOR;
            case 23:
                return com.teamdev.jxbrowser.print.ColorModel.BROTHER_CUPS_MONO;
            case 24:
                return com.teamdev.jxbrowser.print.ColorModel.BROTHER_BR_SCRIPT_3_COLOR;
            case 25:
                return com.teamdev.jxbrowser.print.ColorModel.BROTHER_BR_SCRIPT_3_BLACK;
            case 26:
                return com.teamdev.jxbrowser.print.ColorModel.EPSON_INK_COLOR;
            case 27:
                return com.teamdev.jxbrowser.print.ColorModel.EPSON_INK_MONO;
            case 28:
                return com.teamdev.jxbrowser.print.ColorModel.SHARP_ARC_MODE_CM_COLOR;
            case 29:
                return com.teamdev.jxbrowser.print.ColorModel.SHARP_ARC_MODE_CM_BW;
            case 30:
                return com.teamdev.jxbrowser.print.ColorModel.XEROX_XRX_COLOR_AUTOMATIC;
            case 31:
                return com.teamdev.jxbrowser.print.ColorModel.XEROX_XRX_COLOR_BW;
            case 32:
                return com.teamdev.jxbrowser.print.ColorModel.CANON_CN_COLOR_MODE_COLOR;
            case 33:
                return com.teamdev.jxbrowser.print.ColorModel.CANON_CN_COLOR_MODE_MONO;
            case 34:
                return com.teamdev.jxbrowser.print.ColorModel.CANON_CNIJ_GRAY_SCALE_ONE;
            case 35:
                return com.teamdev.jxbrowser.print.ColorModel.CANON_CNIJ_GRAY_SCALE_ZERO;
            case 36:
                return com.teamdev.jxbrowser.print.ColorModel.KONICA_MINOLTA_SELECT_COLOR_COLOR;
            case 37:
                return com.teamdev.jxbrowser.print.ColorModel.KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE;
            case 38:
                return com.teamdev.jxbrowser.print.ColorModel.OKI_OK_CONTROL_COLOR;
            case 39:
                return com.teamdev.jxbrowser.print.ColorModel.OKI_OK_CONTROL_GRAY;
            case 40:
                return com.teamdev.jxbrowser.print.ColorModel.XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR;
            case 41:
                return com.teamdev.jxbrowser.print.ColorModel.XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE;
            case 42:
                return com.teamdev.jxbrowser.print.ColorModel.HP_PJL_COLOR_AS_GRAY_NO;
            case 43:
                return com.teamdev.jxbrowser.print.ColorModel.HP_PJL_COLOR_AS_GRAY_YES;
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }
    
    /**
     * The inverse of toPublic: every public constant maps to the internal entry of the same name,
     * and UNKNOWN maps to COLOR_MODEL_UNKNOWN. The result is never UNSPECIFIED or UNRECOGNIZED.
     */
    public static ColorModel fromPublic(
            com.teamdev.jxbrowser.print.ColorModel value) {
        // A null argument throws NullPointerException here, before the size check or the switch
        // can dereference it.
        Preconditions.checkNotNull(value);
        // The same 43-constant guard as in toPublic, so the two conversions fail together if the
        // public enum changes size.
        if (value.getClass().getEnumConstants().length != 43) {
            throw new IllegalStateException("Enum value count mismatch. Expected 43 but found " + value.getClass().getEnumConstants().length);
        }
        switch (value) {
            case UNKNOWN:
                return COLOR_MODEL_UNKNOWN;
            case GRAY:
                return GRAY;
            case COLOR:
                return COLOR;
            case CMYK:
                return CMYK;
            case CMY:
                return CMY;
            case KCMY:
                return KCMY;
            case CMYPlusK:
                return CMYPlusK;
            case BLACK:
                return BLACK;
            case GRAYSCALE:
                return GRAYSCALE;
            case RGB:
                return RGB;
            case RGB16:
                return RGB16;
            case RGBA:
                return RGBA;
            case COLOR_MODE_COLOR:
                return COLOR_MODE_COLOR;
            case COLOR_MODE_MONOCHROME:
                return COLOR_MODE_MONOCHROME;
            case HP_COLOR_COLOR:
                return HP_COLOR_COLOR;
            case HP_COLOR_BLACK:
                return HP_COLOR_BLACK;
            case PRINTOUT_MODE_NORMAL:
                return PRINTOUT_MODE_NORMAL;
            case PRINTOUT_MODE_NORMAL_GRAY:
                return PRINTOUT_MODE_NORMAL_GRAY;
            case PROCESS_COLOR_MODEL_CMYK:
                return PROCESS_COLOR_MODEL_CMYK;
            case PROCESS_COLOR_MODEL_GREYSCALE:
                return PROCESS_COLOR_MODEL_GREYSCALE;
            case PROCESS_COLOR_MODEL_RGB:
                return PROCESS_COLOR_MODEL_RGB;
            case BROTHER_CUPS_COLOR:
                return BROTHER_CUPS_COLOR;
            case BROTHER_CUPS_MONO:
                return BROTHER_CUPS_MONO;
            case BROTHER_BR_SCRIPT_3_COLOR:
                return BROTHER_BR_SCRIPT_3_COLOR;
            case BROTHER_BR_SCRIPT_3_BLACK:
                return BROTHER_BR_SCRIPT_3_BLACK;
            case EPSON_INK_COLOR:
                return EPSON_INK_COLOR;
            case EPSON_INK_MONO:
                return EPSON_INK_MONO;
            case SHARP_ARC_MODE_CM_COLOR:
                return SHARP_ARC_MODE_CM_COLOR;
            case SHARP_ARC_MODE_CM_BW:
                return SHARP_ARC_MODE_CM_BW;
            case XEROX_XRX_COLOR_AUTOMATIC:
                return XEROX_XRX_COLOR_AUTOMATIC;
            case XEROX_XRX_COLOR_BW:
                return XEROX_XRX_COLOR_BW;
            case CANON_CN_COLOR_MODE_COLOR:
                return CANON_CN_COLOR_MODE_COLOR;
            case CANON_CN_COLOR_MODE_MONO:
                return CANON_CN_COLOR_MODE_MONO;
            case CANON_CNIJ_GRAY_SCALE_ONE:
                return CANON_CNIJ_GRAY_SCALE_ONE;
            case CANON_CNIJ_GRAY_SCALE_ZERO:
                return CANON_CNIJ_GRAY_SCALE_ZERO;
            case KONICA_MINOLTA_SELECT_COLOR_COLOR:
                return KONICA_MINOLTA_SELECT_COLOR_COLOR;
            case KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE:
                return KONICA_MINOLTA_SELECT_COLOR_GRAYSCALE;
            case OKI_OK_CONTROL_COLOR:
                return OKI_OK_CONTROL_COLOR;
            case OKI_OK_CONTROL_GRAY:
                return OKI_OK_CONTROL_GRAY;
            case XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR:
                return XEROX_XR_OUTPUT_CONTROL_PRINT_AS_COLOR;
            case XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE:
                return XEROX_XR_OUTPUT_CONTROL_PRINT_AS_GRAYSCALE;
            case HP_PJL_COLOR_AS_GRAY_NO:
                return HP_PJL_COLOR_AS_GRAY_NO;
            case HP_PJL_COLOR_AS_GRAY_YES:
                return HP_PJL_COLOR_AS_GRAY_YES;
            // Reached only if the public enum gains a constant that this switch does not list
            // while keeping 43 constants in total, for example after a rename.
            default:
                throw new IllegalStateException("Unable to convert from: " + value);
        }
    }
    
    static {
        // Runs when the class is first loaded and checks that the protobuf runtime in use is
        // compatible with version 4.33.2, the version this enum is built against. If the check
        // fails, class initialization fails and the enum cannot be used at all.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "ColorModel");
    }
}
