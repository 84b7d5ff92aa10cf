package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The legacy data qualities of tag values, each stored as an int code.
 * <p>
 * The qualities that come from OPC servers keep the OPC DA quality value as their code (for
 * example 192 for good data). The qualities of Ignition's own making use the status code (the low
 * 16 bits) of the {@link QualityCode} they stand for. Every value maps to a {@link QualityCode}
 * through {@link #getQualityCode()}, and back through {@link #getQualityFor(QualityCode)}.
 *
 * @deprecated Use QualityCode
 */
@Deprecated
public enum DataQuality implements Quality {
    // Where several values share a QualityCode, the first one declared is the one that code maps
    // back to.
    GOOD_DATA(0xC0, Level.Good, QualityCode.Good, true),
    GOOD_PROVISIONAL(0xC8, Level.Good, QualityCode.Good_Provisional, true),
    /**
     * UNKNOWN is declared before OPC_UNCERTAIN and OPC_UNKNOWN, so QualityCode.Uncertain maps back
     * to UNKNOWN.
     */
    UNKNOWN(0x100, Level.Unknown, QualityCode.Uncertain, false),
    ACCESS_DENIED(0x202, Level.Bad, QualityCode.Bad_AccessDenied, false),
    DISABLED(0x203, Level.Bad, QualityCode.Bad_Disabled, false),
    STALE(0x204, Level.Bad, QualityCode.Bad_Stale, true),
    DEMO_EXPIRED(0x205, Level.Bad, QualityCode.Bad_TrialExpired, false),
    TAG_LIMIT_EXCEEDED(0x206, Level.Bad, QualityCode.Bad_LicenseExceeded, false),
    NOT_FOUND(0x207, Level.Bad, QualityCode.Bad_NotFound, false),
    REFERENCE_NOT_FOUND(0x208, Level.Bad, QualityCode.Bad_ReferenceNotFound, false),
    CONFIG_ERROR(0x301, Level.Bad, QualityCode.Error_Configuration, false),
    EXPRESSION_EVAL_ERROR(0x302, Level.Bad, QualityCode.Error_ExpressionEval, false),
    TAG_EXEC_ERROR(0x303, Level.Bad, QualityCode.Error_TagExecution, false),
    TYPE_CONVERSION_ERROR(0x304, Level.Bad, QualityCode.Error_TypeConversion, false),
    OPC_BAD_DATA(0x00, Level.Bad, QualityCode.Bad, false),
    /**
     * This shares Error_Configuration with CONFIG_ERROR, which is declared first, so that code
     * maps back to CONFIG_ERROR.
     */
    OPC_CONFIG_ERROR(0x04, Level.Bad, QualityCode.Error_Configuration, false),
    OPC_WAITING(0x20, Level.Bad, QualityCode.Bad_NotConnected, false),
    OPC_UNCERTAIN(0x40, Level.Unknown, QualityCode.Uncertain, true),
    OPC_UNCERTAIN_SHOWING_LAST(0x44, Level.Unknown, QualityCode.Uncertain_LastKnownValue, true),
    OPC_LIMIT_EXCEEDED(0x54, Level.Bad, QualityCode.Bad_OutOfRange, true),
    /**
     * This shares QualityCode.Good with GOOD_DATA, so converting this quality to a QualityCode and
     * back gives GOOD_DATA.
     */
    OPC_GOOD_WITH_LOCAL_OVERRIDE(0xD8, Level.Good, QualityCode.Good, true),
    /**
     * A quality reported by an OPC server that has no known meaning.
     */
    OPC_UNKNOWN(-1, Level.Unknown, QualityCode.Uncertain, false);

    /**
     * The level bits and status code of a QualityCode, without its observed and modified flags.
     */
    private static final int CODE_MASK = 0xC000FFFF;

    /**
     * Every int code is distinct; a repeated one would make the later constant hide the earlier.
     */
    private static final Map<Integer, DataQuality> BY_INT_VALUE = new HashMap<>();
    private static final Map<Integer, DataQuality> BY_QUALITY_CODE = new HashMap<>();

    static {
        for (DataQuality q : values()) {
            BY_INT_VALUE.put(q.intValue, q);
            // Keys are masked here and at lookup alike, so a code differing only in bits 16 to 29
            // still finds its entry.
            BY_QUALITY_CODE.putIfAbsent(q.qualityCode.getCode() & CODE_MASK, q);
        }
    }

    private final int intValue;
    private final Level level;
    private final QualityCode qualityCode;
    private final boolean dataUsed;

    DataQuality(int intValue, Level level, QualityCode qualityCode, boolean dataUsed) {
        this.intValue = intValue;
        this.level = level;
        this.qualityCode = qualityCode;
        this.dataUsed = dataUsed;
    }

    /**
     * @return the stored code of this quality.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * @return true if a value of this quality still carries data worth using (good, uncertain,
     * out of range or stale data), false if the value means nothing.
     */
    public boolean isDataUsed() {
        return dataUsed;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public LocalizedString getDescription() {
        return new LocalizedString(bundleKey());
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public QualityCode getQualityCode() {
        // Several qualities share a code, so getQualityFor(getQualityCode()) does not always
        // return this quality.
        return qualityCode;
    }

    /**
     * True when the given quality code has this quality's code, ignoring any diagnostic message;
     * lets legacy code test a {@link QualityCode} against a DataQuality constant.
     */
    public boolean is(@Nullable QualityCode code) {
        // A null code gives false rather than an exception.
        return code != null && qualityCode.is(code);
    }

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, bundleKey());
    }

    private String bundleKey() {
        return "sqltags.enums.DataQuality." + name();
    }

    /**
     * Same as {@link #getQualityFor(int)}.
     */
    public static DataQuality fromIntValue(int value) {
        return getQualityFor(value);
    }

    /**
     * Finds the quality stored as the given code. An unknown code in the OPC DA range is read by
     * its OPC DA quality bits (good, uncertain or bad); any other unknown code gives
     * {@link #OPC_UNKNOWN}.
     */
    public static DataQuality getQualityFor(int value) {
        DataQuality ret = BY_INT_VALUE.get(value);
        if (ret != null) {
            return ret;
        }
        // Codes 0 to 0xFF are read as an OPC DA quality byte, by its top two bits. 0x4C & 0xC0 =
        // 0x40 gives OPC_UNCERTAIN, and 0x18 & 0xC0 = 0 gives OPC_BAD_DATA.
        if (value >= 0 && value <= 0xFF) {
            switch (value & 0xC0) {
                case 0xC0:
                    return GOOD_DATA;
                case 0x40:
                    return OPC_UNCERTAIN;
                case 0x00:
                    return OPC_BAD_DATA;
                // The only remaining pattern, 0x80, gives OPC_UNKNOWN.
                default:
                    return OPC_UNKNOWN;
            }
        }
        // Unlisted codes above 0xFF, such as 0x209, or below 0, give OPC_UNKNOWN.
        return OPC_UNKNOWN;
    }

    /**
     * Finds the quality that stands for the given code; a code without an exact match gives the
     * general quality of its level. A null code gives {@link #UNKNOWN}.
     */
    public static DataQuality getQualityFor(QualityCode code) {
        if (code == null) {
            return UNKNOWN;
        }
        DataQuality ret = BY_QUALITY_CODE.get(code.getCode() & CODE_MASK);
        if (ret != null) {
            return ret;
        }
        // Uncertain gives UNKNOWN, not OPC_UNCERTAIN, in line with the mapping of
        // QualityCode.Uncertain itself.
        switch (code.getLevel()) {
            case Good:
                return GOOD_DATA;
            case Uncertain:
                return UNKNOWN;
            case Bad:
                return OPC_BAD_DATA;
            // Any level other than these three gives TAG_EXEC_ERROR.
            default:
                return TAG_EXEC_ERROR;
        }
    }

    /**
     * A DataQuality is returned as it is; any other quality goes by its QualityCode.
     */
    public static DataQuality getQualityFor(Quality quality) {
        if (quality instanceof DataQuality dq) {
            return dq;
        }
        // A null quality gives UNKNOWN through the null check of the QualityCode overload.
        return getQualityFor(quality == null ? null : quality.getQualityCode());
    }

    /**
     * @return the quality standing for the worse of the two codes (see
     * {@link QualityCode#worstOf(QualityCode, QualityCode)}).
     */
    public static DataQuality worstOf(QualityCode a, QualityCode b) {
        return getQualityFor(QualityCode.worstOf(a, b));
    }
}
