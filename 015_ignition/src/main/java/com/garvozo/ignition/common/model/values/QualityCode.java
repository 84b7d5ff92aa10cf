package com.garvozo.ignition.common.model.values;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A representation of a {@link QualifiedValue}'s quality. A quality qualifies the fidelity of a value at a given timestamp. There is two parts to a quality:
 * <ol>
 * <li> severity level - {@link Level#Good}, {@link Level#Uncertain}, {@link Level#Bad}, or {@link Level#Error}</li>
 * <li> status code - a meaning unto itself, indicating the value's fidelity indicated by managed devices</li>
 * </ol>
 * <p>
 * See also {@link QualifiedValue#getQuality()}.
 */
public final class QualityCode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Severity levels, stored in the top two bits of the code.
     */
    public enum Level {
        Good(0), Uncertain(1), Bad(2), Error(3);

        final int mask;

        Level(int topBits) {
            // Each level occupies bits 30-31 of the code, so Error (3) becomes 0xC0000000 and the
            // mask is negative as an int.
            mask = topBits << 30;
        }

        boolean matches(int code) {
            // Only the two severity bits are compared; the observed and modified flags in bits 29
            // and 28 and the user code are ignored.
            return ((code & 0xC0000000) == mask);
        }

        public int code(int userCode) {
            // The user code is truncated to 16 bits, so anything above 0xFFFF is silently dropped
            // rather than spilling into the flag or level bits.
            final int low16Bits = 0xFFFF & userCode;
            return mask | low16Bits;
        }

        public int bits() {
            // Unsigned shift so Error's negative mask yields 3 rather than -1.
            return mask >>> 30;
        }
    }

    /**
     * The quality is good for this value, no information available on why.
     */
    public static final QualityCode Good_Unspecified = q(Level.Good.code(0x00));

    /**
     * The value has been accepted but a write to device/database is pending.
     */
    public static final QualityCode Good_WritePending = q(Level.Good.code(0x02));

    /**
     * The value is good. No specific diagnosis available.
     */
    public static final QualityCode Good = q(Level.Good.code(0xC0));

    /**
     * The value is being evaluated provisionally.
     */
    public static final QualityCode Good_Provisional = q(Level.Good.code(0xC8));

    /**
     * The initial value.
     */
    public static final QualityCode Good_Initial = q(Level.Good.code(0xC9));

    /**
     * The request exceeded result limits.
     */
    public static final QualityCode Good_Overload = q(Level.Good.code(0xCA));

    /**
     * The value was backfilled.
     */
    public static final QualityCode Good_Backfill = q(Level.Good.code(0xCB));

    /**
     * There is something wrong, but the value may still be useful. No specific diagnosis available.
     */
    public static final QualityCode Uncertain = q(Level.Uncertain.code(0x100));

    /**
     * The value is not current; this is usually the result of a communication failure with whatever is providing the value.
     */
    public static final QualityCode Uncertain_LastKnownValue = q(Level.Uncertain.code(0x101));

    /**
     * The value is provisional and not based on real data; however, it may get a more appropriate value in the future.
     */
    public static final QualityCode Uncertain_InitialValue = q(Level.Uncertain.code(0x102));

    /**
     * The value is not in a normal range.
     */
    public static final QualityCode Uncertain_DataSubNormal = q(Level.Uncertain.code(0x103));

    /**
     * The value is outside of the range defined by its engineering units.
     */
    public static final QualityCode Uncertain_EngineeringUnitsExceeded = q(Level.Uncertain.code(0x104));

    /**
     * The operation did not complete as expected. The data may be incomplete or unusable. No specific diagnosis available.
     */
    public static final QualityCode Uncertain_IncompleteOperation = q(Level.Uncertain.code(0x105));


    /**
     * There is something wrong. No additional information is available or relevant.
     */
    public static final QualityCode Bad = q(Level.Bad.code(0x200));

    /**
     * There is something wrong - the client connection is not authorized to access this resource.
     */
    public static final QualityCode Bad_Unauthorized = q(Level.Bad.code(0x201));

    /**
     * Access to the requested resource was denied.
     */
    public static final QualityCode Bad_AccessDenied = q(Level.Bad.code(0x202));

    /**
     * The computation of this value is disabled. For tags, this usually means the tag is disabled.
     */
    public static final QualityCode Bad_Disabled = q(Level.Bad.code(0x203));

    /**
     * The value has not been updated successfully within the last expected interval.
     */
    public static final QualityCode Bad_Stale = q(Level.Bad.code(0x204));

    /**
     * The trial period for the software has expired.
     */
    public static final QualityCode Bad_TrialExpired = q(Level.Bad.code(0x205));

    /**
     * The licensed usage has been exceeded.
     */
    public static final QualityCode Bad_LicenseExceeded = q(Level.Bad.code(0x206));

    /**
     * The value is expected to exist but does not.
     */
    public static final QualityCode Bad_NotFound = q(Level.Bad.code(0x207));

    /**
     * The referenced value could not be found.
     */
    public static final QualityCode Bad_ReferenceNotFound = q(Level.Bad.code(0x208));

    /**
     * The requested aggregate was not found.
     */
    public static final QualityCode Bad_AggregateNotFound = q(Level.Bad.code(0x209));

    /**
     * The value cannot be received because there is no device connection.
     */
    public static final QualityCode Bad_NotConnected = q(Level.Bad.code(0x20A));

    /**
     * Cannot update or query the value requested because gateway communications are off.
     */
    public static final QualityCode Bad_GatewayCommOff = q(Level.Bad.code(0x20B));

    /**
     * The value lies outside the expected range.
     */
    public static final QualityCode Bad_OutOfRange = q(Level.Bad.code(0x20C));

    /**
     * The database cannot be queried because there is no database connection.
     */
    public static final QualityCode Bad_DatabaseNotConnected = q(Level.Bad.code(0x20D));

    /**
     * The target is read-only.
     */
    public static final QualityCode Bad_ReadOnly = q(Level.Bad.code(0x20E));

    /**
     * The action did not complete due to a failure.
     */
    public static final QualityCode Bad_Failure = q(Level.Bad.code(0x20F));

    /**
     * The action is not supported for the underlying implementation.
     */
    public static final QualityCode Bad_Unsupported = q(Level.Bad.code(0x210));

    /**
     * The action succeeded on some targets but failed on others.
     */
    public static final QualityCode Bad_PartialFailure = q(Level.Bad.code(0x211));

    /**
     * The value has an error associated with it. No additional information is available or relevant.
     */
    public static final QualityCode Error = q(Level.Error.code(0x300));

    /**
     * The value cannot be known because the configuration of its underlying resource or reference is incorrect or missing.
     */
    public static final QualityCode Error_Configuration = q(Level.Error.code(0x301));

    /**
     * The expression bound to a value cannot be evaluated.
     */
    public static final QualityCode Error_ExpressionEval = q(Level.Error.code(0x302));

    /**
     * The tag suffered an execution failure.
     */
    public static final QualityCode Error_TagExecution = q(Level.Error.code(0x303));

    /**
     * The value cannot be used due to an error converting the type.
     */
    public static final QualityCode Error_TypeConversion = q(Level.Error.code(0x304));

    /**
     * The database returned an error when executing the query.
     */
    public static final QualityCode Error_DatabaseQuery = q(Level.Error.code(0x305));

    /**
     * There was an error in performing the input/output operation.
     */
    public static final QualityCode Error_IO = q(Level.Error.code(0x306));

    /**
     * The operation did not complete before the timeout expired.
     */
    public static final QualityCode Error_TimeoutExpired = q(Level.Error.code(0x307));

    /**
     * The value cannot be known due to an exception.
     */
    public static final QualityCode Error_Exception = q(Level.Error.code(0x308));

    /**
     * The path used as a reference could not be parsed successfully.
     */
    public static final QualityCode Error_InvalidPathSyntax = q(Level.Error.code(0x309));

    /**
     * Formatting rules could not be applied successfully.
     */
    public static final QualityCode Error_Formatting = q(Level.Error.code(0x30A));

    /**
     * There was an error evaluating a script.
     */
    public static final QualityCode Error_ScriptEval = q(Level.Error.code(0x30B));

    /**
     * A reference cycle was detected.
     */
    public static final QualityCode Error_CycleDetected = q(Level.Error.code(0x30C));

    private final int code;

    private final String diagnosticMessage;

    /**
     * The named constants are built through this helper; the static block later reads them back by
     * reflection, so it must run after every constant is initialized.
     */
    private static QualityCode q(int code) {
        return new QualityCode(code);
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

    /**
     * Blank or whitespace-only messages are stored as null, so "" and null compare equal and
     * neither is serialized.
     */
    public QualityCode(int code, String diagnosticMessage) {
        this.code = code;
        if (StringUtils.isNotBlank(diagnosticMessage)) {
            this.diagnosticMessage = diagnosticMessage;
        } else {
            this.diagnosticMessage = null;
        }
    }

    public int getCode() {
        return code;
    }

    public int getUserCode() {
        return code & 0xFFFF;
    }

    public @Nullable String getDiagnosticMessage() {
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
        return !Level.Good.matches(code);
    }

    /**
     * Bit 29 is a flag independent of the level; updateObservability is the only place here that
     * sets or clears it.
     */
    public boolean isObserved() {
        return (code & 0x20000000) != 0;
    }

    public boolean isModified() {
        return (code & 0x10000000) != 0;
    }

    /**
     * Bad and Error are the only levels with bit 31 set, which makes the code negative; Good and
     * Uncertain are non-negative.
     */
    public boolean isBadOrError() {
        return code < 0; // first bit set of 32 means its either Level.Bad or Level.Error
    }

    @Override
    public String toString() {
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
        // the only remaining top bits are those of Level.Error
        return Level.Error;
    }

    public static Level getLevel(QualityCode code) {
        return getLevel(code.getCode());
    }

    public static String getCodeName(int code) {
        String name = DESCRIPTIONS.get(code);
        if (name == null) {
            // Unnamed codes print as level plus the signed decimal code, e.g. a Bad code with user
            // code 0x2FF prints "Bad(-2147482881)".
            return String.format("%s(%d)", getLevel(code), code);
        } else {
            return name;
        }
    }

    public static String getCodeName(QualityCode code) {
        return getCodeName(code.getCode());
    }

    public static JsonObject getCodesJson() {
        JsonObject json = new JsonObject();
        DESCRIPTIONS.forEach((code, name) -> json.addProperty(Integer.toString(code), name));
        return json;
    }

    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        if (a == null || b == null) {
            // A null argument loses to any non-null quality; two nulls return null.
            return a == null ? b : a;
        }

        int aCode = a.getCode();
        int bCode = b.getCode();

        int aSeverity = aCode >>> 30;
        int bSeverity = bCode >>> 30;

        if (aSeverity == bSeverity) {
            // Within one level the higher full code wins, which includes the flag bits, so an
            // observed or modified code outranks the plain one of the same user code.
            return (aCode & ~0) > (bCode & ~0) ? a : b; // Bad_AccessDenied is more significant than Bad, (0x202 v 0x200)
        }
        // Unsigned shift keeps Bad and Error as 2 and 3 so they rank above Good and Uncertain
        // despite being negative ints.
        return aSeverity > bSeverity ? a : b; // Bad is more significant than Good/Uncertain, (2/3, and 0/1)
    }

    public static QualityCode worstOfAll(QualityCode... q) {
        // A null array or no arguments is rejected, but null elements inside the array are passed
        // to worstOf and skipped there.
        if (q == null || q.length == 0) {
            throw new IllegalArgumentException("No qualities given.");
        }

        QualityCode worst = q[0];
        for (int i = 1; i < q.length; i++) {
            worst = worstOf(worst, q[i]);
        }

        return worst;
    }

    /**
     * Derive a new QualityCode with a diagnosticMessage set from this instance.
     *
     * @param diagnosticMessage a diagnostic message to associate with the quality
     * @return a new instance of a QualityCode with a diagnostic message
     */
    public QualityCode derive(String diagnosticMessage) {
        return new QualityCode(code, diagnosticMessage);
    }

    public QualityCode updateObservability(boolean observed) {
        // Clearing uses the complement of bit 29; the diagnostic message is carried over
        // unchanged.
        int newCode = observed ? (code | 0x20000000) : (code & 0xDFFFFFFF);
        return new QualityCode(newCode, diagnosticMessage);
    }

    public QualityCode updateModifiability(boolean modified) {
        // Same as observability but for bit 28.
        int newCode = modified ? (code | 0x10000000) : (code & 0xEFFFFFFF);
        return new QualityCode(newCode, diagnosticMessage);
    }

    @Override
    public boolean equals(Object obj) {
        // A number is equal when its integer value matches the code, ignoring the message; two
        // QualityCodes must match both code and message. This makes equals asymmetric with
        // Integer.equals.
        return obj != null && (
                (TypeUtilities.isProperNumber(obj.getClass()) && TypeUtilities.toInteger(obj) == getCode())
                        || (obj instanceof QualityCode && ((QualityCode) obj).getCode() == getCode() && TypeUtilities.equals(((QualityCode) obj).getDiagnosticMessage(), getDiagnosticMessage())));
    }

    @Override
    public int hashCode() {
        // Hash uses only the code, which stays consistent with equals because equal objects always
        // share a code.
        return code;
    }

    /**
     * Compares codes only, so a code with a diagnostic message still "is" the named constant.
     */
    public boolean is(QualityCode other) {
        return getCode() == other.getCode();
    }

    public boolean isNot(QualityCode other) {
        return getCode() != other.getCode();
    }

    public String getName() {
        return getCodeName(getCode());
    }

    public static QualityCode getQualityFor(String name) {
        // Lookup is case-insensitive and a null name is treated as empty; any unknown name maps to
        // Uncertain rather than failing.
        QualityCode r = DESCRIPTION_LOOKUP.get(StringUtils.defaultString(name).toLowerCase());
        if (r == null) {
            return Uncertain;
        } else {
            return r;
        }
    }

    /**
     * correctly maps a legacy, user code to its corresponding {@link QualityCode}.
     * @param code a user code, [0-1023]
     * @return the quality code associated with the code, based on legacy user code rules
     */
    public static QualityCode getQualityFromUserCode(int code) {
        // outside the user code range, treat it as a full quality code
        if (code < 0 || code > 1023) {
            // Negative values and values above 1023 already carry level bits, so they are looked
            // up as full codes.
            return getQualityFor(code);
        }

        final Level level;
        // The level is inferred from the user code range, e.g. 0x204 lands in Bad and maps to
        // Bad_Stale.
        if (code >= 0x300) {
            level = Level.Error;
        } else if (code >= 0x200) {
            level = Level.Bad;
        } else if (code >= 0x100) {
            level = Level.Uncertain;
        } else {
            level = Level.Good;
        }

        code = level.code(code);
        // Named constants are returned as the shared instance; other codes get a new, unnamed
        // QualityCode.
        return VALUE_MAP.getOrDefault(code, new QualityCode(code));
    }

    public static QualityCode getQualityFor(int code) {
        QualityCode r = VALUE_MAP.get(code);
        return r == null ? new QualityCode(code) : r;
    }

    // ============== Codes ================

    private static final ImmutableMap<Integer, String> DESCRIPTIONS;
    private static final ImmutableMap<String, QualityCode> DESCRIPTION_LOOKUP;
    private static final ImmutableMap<Integer, QualityCode> VALUE_MAP;
    private static final QualityCode[] VALUES;

    static {
        ImmutableMap.Builder<Integer, String> builder = ImmutableMap.builder();
        ImmutableMap.Builder<Integer, QualityCode> builderVM = ImmutableMap.builder();
        ImmutableMap.Builder<String, QualityCode> builderLU = ImmutableMap.builder();

        // getFields returns only public fields, so only the public static QualityCode constants
        // are registered, keyed by code and by lower-cased name.
        for (Field f : QualityCode.class.getFields()) {
            if (f.getType() == QualityCode.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    QualityCode code = (QualityCode) f.get(null);
                    builder.put(code.getCode(), f.getName());
                    // ImmutableMap.Builder throws on duplicate keys at build time, so two
                    // constants with the same code would fail class initialization.
                    builderVM.put(code.getCode(), code);
                    builderLU.put(f.getName().toLowerCase(), code);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        DESCRIPTIONS = builder.build();
        DESCRIPTION_LOOKUP = builderLU.build();
        VALUE_MAP = builderVM.build();
        // The array is shared; callers of values() receive the same instance and could modify it.
        VALUES = VALUE_MAP.values().toArray(new QualityCode[0]);
    }

    /**
     * @return all named {@link QualityCode} values.
     */
    public static QualityCode[] values() {
        return VALUES;
    }

    public QualifiedValue toValue() {
        return new BasicQualifiedValue(null, this);
    }

    public static class GsonAdapter implements JsonSerializer<QualityCode>, JsonDeserializer<QualityCode> {
        @Override
        public QualityCode deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            JsonObject object = jsonElement.getAsJsonObject();
            int code = object.get("code").getAsInt();
            // A missing diagnosticMessage deserializes to a code without a message; a blank one is
            // also dropped by the constructor.
            Optional<JsonElement> optional = Optional.ofNullable(object.get("diagnosticMessage"));
            return optional
                    .map(element -> new QualityCode(code, element.getAsString()))
                    .orElseGet(() -> new QualityCode(code));
        }

        @Override
        public JsonElement serialize(QualityCode qualityCode, Type type, JsonSerializationContext ctx) {
            JsonObject object = new JsonObject();
            object.addProperty("code", qualityCode.getCode());
            if (qualityCode.getDiagnosticMessage() != null) {
                object.addProperty("diagnosticMessage", qualityCode.getDiagnosticMessage());
            }
            return object;
        }
    }
}
