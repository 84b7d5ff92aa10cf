/*
 * Represents a data quality as a 32-bit code whose top two bits hold the level and whose low 16
 * bits hold a user code, plus an optional diagnostic message. The named constants are built with
 * Level.code and, at class load, are indexed by reflection into maps keyed by code and by
 * lower-case name, which back toString, getQualityFor and values. Instances are immutable, and
 * derive returns a new code with another message. equals compares code and message, while is,
 * isNot and hashCode look only at the code.
 */
package com.garvozo.ignition.common.model.values;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the quality of a data value.
 * <p>
 * Codes are grouped into four levels, encoded in the top two bits of the code:
 * Good, Uncertain, Bad, and Error.
 */
public final class QualityCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Level {
        Good(0), Uncertain(1), Bad(2), Error(3);

        final int mask;

        Level(int topBits) {
            // Shifts the level index into the top two bits: Good 0, Uncertain 0x40000000, Bad
            // 0x80000000, Error 0xC0000000.
            mask = topBits << 30;
        }

        boolean matches(int code) {
            // Compares only the top two bits and ignores the user code.
            return (code & 0xC0000000) == mask;
        }

        public int code(int userCode) {
            // Masks the user code to 16 bits so it cannot spill into the level bits; for example,
            // Bad.code(516) is 0x80000204.
            return mask | (0xFFFF & userCode);
        }
    }

    /**
     * Each public static constant is indexed by the static block below, so codes must be unique:
     * ImmutableMap.Builder.build throws on a duplicate key, and that would fail class
     * initialisation.
     */
    public static final QualityCode Good_Unspecified = q(Level.Good.code(0));
    public static final QualityCode Good_WritePending = q(Level.Good.code(2));
    public static final QualityCode Good = q(Level.Good.code(192));
    public static final QualityCode Good_Provisional = q(Level.Good.code(200));
    public static final QualityCode Good_Initial = q(Level.Good.code(201));
    public static final QualityCode Good_Overload = q(Level.Good.code(202));
    public static final QualityCode Good_Backfill = q(Level.Good.code(203));

    public static final QualityCode Uncertain = q(Level.Uncertain.code(256));
    public static final QualityCode Uncertain_LastKnownValue = q(Level.Uncertain.code(257));
    public static final QualityCode Uncertain_InitialValue = q(Level.Uncertain.code(258));
    public static final QualityCode Uncertain_DataSubNormal = q(Level.Uncertain.code(259));
    public static final QualityCode Uncertain_EngineeringUnitsExceeded = q(Level.Uncertain.code(260));
    public static final QualityCode Uncertain_IncompleteOperation = q(Level.Uncertain.code(261));

    public static final QualityCode Bad = q(Level.Bad.code(512));
    public static final QualityCode Bad_Unauthorized = q(Level.Bad.code(513));
    public static final QualityCode Bad_AccessDenied = q(Level.Bad.code(514));
    public static final QualityCode Bad_Disabled = q(Level.Bad.code(515));
    public static final QualityCode Bad_Stale = q(Level.Bad.code(516));
    public static final QualityCode Bad_TrialExpired = q(Level.Bad.code(517));
    public static final QualityCode Bad_LicenseExceeded = q(Level.Bad.code(518));
    public static final QualityCode Bad_NotFound = q(Level.Bad.code(519));
    public static final QualityCode Bad_ReferenceNotFound = q(Level.Bad.code(520));
    public static final QualityCode Bad_AggregateNotFound = q(Level.Bad.code(521));
    public static final QualityCode Bad_NotConnected = q(Level.Bad.code(522));
    public static final QualityCode Bad_GatewayCommOff = q(Level.Bad.code(523));
    public static final QualityCode Bad_OutOfRange = q(Level.Bad.code(524));
    public static final QualityCode Bad_DatabaseNotConnected = q(Level.Bad.code(525));
    public static final QualityCode Bad_ReadOnly = q(Level.Bad.code(526));
    public static final QualityCode Bad_Failure = q(Level.Bad.code(527));
    public static final QualityCode Bad_Unsupported = q(Level.Bad.code(528));

    public static final QualityCode Error = q(Level.Error.code(768));
    public static final QualityCode Error_Configuration = q(Level.Error.code(769));
    public static final QualityCode Error_ExpressionEval = q(Level.Error.code(770));
    public static final QualityCode Error_TagExecution = q(Level.Error.code(771));
    public static final QualityCode Error_TypeConversion = q(Level.Error.code(772));
    public static final QualityCode Error_DatabaseQuery = q(Level.Error.code(773));
    public static final QualityCode Error_IO = q(Level.Error.code(774));
    public static final QualityCode Error_TimeoutExpired = q(Level.Error.code(775));
    public static final QualityCode Error_Exception = q(Level.Error.code(776));
    public static final QualityCode Error_InvalidPathSyntax = q(Level.Error.code(777));
    public static final QualityCode Error_Formatting = q(Level.Error.code(778));
    public static final QualityCode Error_ScriptEval = q(Level.Error.code(779));
    public static final QualityCode Error_CycleDetected = q(Level.Error.code(780));


    private final int code;
    /**
     * Null when no message was given or the given one was blank.
     */
    private final String diagnosticMessage;

    private static final ImmutableMap<Integer, QualityCode> VALUE_MAP;
    private static final ImmutableMap<Integer, String> DESCRIPTIONS;
    private static final ImmutableMap<String, QualityCode> DESCRIPTION_LOOKUP;
    private static final QualityCode[] VALUES;

    /**
     * Load the descriptions/names for each code by using reflection to look at
     * all the public static QualityCode fields.
     */
    static {
        // This block must stay below the constants, because static initialisers run in textual
        // order; a constant declared after it would still be null here, and code.getCode() would
        // throw.
        ImmutableMap.Builder<Integer, String> builder = ImmutableMap.builder();
        ImmutableMap.Builder<Integer, QualityCode> builderVM = ImmutableMap.builder();
        ImmutableMap.Builder<String, QualityCode> builderLU = ImmutableMap.builder();

        // getFields reports only public fields, in an order the JDK does not specify, and VALUES
        // takes that order.
        for (Field f : QualityCode.class.getFields()) {
            if (f.getType() == QualityCode.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    QualityCode code = (QualityCode) f.get(null);
                    builder.put(code.getCode(), f.getName());
                    builderVM.put(code.getCode(), code);
                    // Keys are lower-cased so that getQualityFor(String) ignores case.
                    builderLU.put(f.getName().toLowerCase(), code);
                }
                catch (IllegalAccessException e) {
                    continue;
                }
            }
        }

        DESCRIPTIONS = builder.build();
        DESCRIPTION_LOOKUP = builderLU.build();
        VALUE_MAP = builderVM.build();
        VALUES = VALUE_MAP.values().toArray(new QualityCode[0]);
    }

    public QualityCode(Level level, int userCode) {
        this(level, userCode, null);
    }

    public QualityCode(Level level, int userCode, String diagnosticMessage) {
        this(level.code(userCode), diagnosticMessage);
    }

    public QualityCode(QualityCode copy) {
        this(copy.getCode(), copy.getDiagnosticMessage());
    }

    public QualityCode(QualityCode copy, String diagnosticMessage) {
        this(copy.getCode(), diagnosticMessage);
    }

    public QualityCode(int code) {
        this(code, null);
    }

    private static QualityCode q(int code) {
        return new QualityCode(code);
    }

    public QualityCode(int code, String diagnosticMessage) {
        this.code = code;
        // Blank messages are stored as null, so derive("  ") on a code equals that code with no
        // message.
        if (StringUtils.isNotBlank(diagnosticMessage)) {
            this.diagnosticMessage = diagnosticMessage;
        } else {
            this.diagnosticMessage = null;
        }
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public boolean isGood() {
        return Level.Good.matches(code);
    }

    public boolean isUncertain() {
        return Level.Uncertain.matches(code);
    }

    public boolean isBad() {
        return Level.Bad.matches(code);
    }

    public boolean isError() {
        return Level.Error.matches(code);
    }

    public boolean isNotGood() {
        return !isGood();
    }

    public boolean isBadOrError() {
        // Bad and Error levels both have the sign bit set.
        return code < 0;
    }

    @Override
    public String toString() {
        // For example, Bad_Stale.derive("timeout") prints as Bad_Stale("timeout").
        String codeName = getCodeName(code);
        if (diagnosticMessage != null) {
            return String.format("%s(\"%s\")", codeName, diagnosticMessage);
        } else {
            return codeName;
        }
    }

    public Level getLevel() {
        return getLevel(getCode());
    }

    public static Level getLevel(int code) {
        if (Level.Good.matches(code)) {
            return Level.Good;
        } else if (Level.Uncertain.matches(code)) {
            return Level.Uncertain;
        } else if (Level.Bad.matches(code)) {
            return Level.Bad;
        }
        // The two top bits have only four patterns, so anything that is not Good, Uncertain or Bad
        // is Error.
        return Level.Error;
    }

    public static Level getLevel(QualityCode code) {
        return getLevel(code.getCode());
    }

    public static String getCodeName(int code) {
        String name = DESCRIPTIONS.get(code);
        if (name == null) {
            // An unnamed code prints its level and its signed value, so Level.Bad.code(600) prints
            // as Bad(-2147483048).
            return String.format("%s(%d)", getLevel(code), code);
        }
        return name;
    }

    public static String getCodeName(QualityCode code) {
        return getCodeName(code.getCode());
    }

    public static JsonObject getCodesJson() {
        final JsonObject json = new JsonObject();
        // Keys are signed decimal strings, so Good is "192" and Bad, 0x80000200, is "-2147483136".
        DESCRIPTIONS.forEach((code, name) -> json.addProperty(Integer.toString(code), name));
        return json;
    }

    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        if (a == null || b == null) {
            // A null side yields the other side, and two nulls yield null.
            return a == null ? b : a;
        }
        final int aCode = a.getCode();
        final int bCode = b.getCode();

        // The levels (Good, Uncertain, Bad, Error) are represented by sequential integers
        // in the top 2 bits when read unsigned.
        final int aSeverity = aCode >>> 30;
        final int bSeverity = bCode >>> 30;
        if (aSeverity == bSeverity) {
            // Masking with ~0 leaves each code unchanged, and since both codes share their top
            // bits the signed comparison orders them by user code; Bad against Bad_Stale gives
            // Bad_Stale, and equal codes give b.
            return ((aCode & ~0) > (bCode & ~0)) ? a : b;
        } else {
            // The shift is unsigned, so Error (3) outranks Bad (2) even though both codes are
            // negative; Uncertain against Error gives Error.
            return (aSeverity > bSeverity) ? a : b;
        }
    }

    public static QualityCode worstOfAll(QualityCode... q) {
        // Null elements are tolerated through worstOf, and an array of only nulls returns null.
        if (q == null || q.length == 0) {
            throw new IllegalArgumentException("No qualities given.");
        }
        QualityCode worst = q[0];
        for (int i = 1; i < q.length; i++) {
            worst = worstOf(worst, q[i]);
        }
        return worst;
    }

    public QualityCode derive(String diagnosticMessage) {
        // Replaces any existing message rather than appending to it.
        return new QualityCode(code, diagnosticMessage);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any proper number whose integer value matches the code, ignoring the message;
        // this is not symmetric with Integer.equals. hashCode is the raw code, matching Integer.
        return (obj != null) && (
            (TypeUtilities.isProperNumber(obj.getClass()) && TypeUtilities.toInteger(obj) == getCode()) ||
                ((obj instanceof QualityCode) &&
                    ((QualityCode) obj).getCode() == getCode() && TypeUtilities.equals(
                    ((QualityCode) obj).getDiagnosticMessage(), getDiagnosticMessage())
                )
        );
    }

    @Override
    public int hashCode() {
        return code;
    }

    public boolean is(QualityCode other) {
        // Ignores the diagnostic message, and other must not be null.
        return getCode() == other.getCode();
    }

    public boolean isNot(QualityCode other) {
        return getCode() != other.getCode();
    }

    public String getName() {
        return getCodeName(getCode());
    }


    public static QualityCode getQualityFor(String name) {
        // A null name becomes an empty string, and unknown names give Uncertain rather than null.
        QualityCode r = DESCRIPTION_LOOKUP.get(StringUtils.defaultString(name).toLowerCase());
        if (r == null) {
            return QualityCode.Uncertain;
        }
        return r;
    }

    public static QualityCode getQualityFor(int code) {
        // Plain 516 becomes Bad.code(516), which is Bad_Stale, and 192 stays raw and finds Good; a
        // full Bad code is negative, skips this block and is looked up directly; 70000 keeps level
        // Good and becomes 4464 after the 16-bit mask.
        if (code >= 256) {
            // Plain numbers of 256 and up get the level bits of their range applied
            Level level = Level.Good;
            if (code < 512) {
                level = Level.Uncertain;
            } else if (code < 768) {
                level = Level.Bad;
            } else if (code < 1024) {
                level = Level.Error;
            }
            code = level.code(code);
        }
        QualityCode r = VALUE_MAP.get(code);
        // Codes with no named constant get a new instance with no message each time.
        return (r == null) ? new QualityCode(code) : r;
    }

    public static QualityCode[] values() {
        // Returns the same array built at class load on every call.
        return VALUES;
    }

    public QualifiedValue toValue() {
        // Wraps this code with a null value stamped with the current time.
        return new BasicQualifiedValue(null, this);
    }
}
