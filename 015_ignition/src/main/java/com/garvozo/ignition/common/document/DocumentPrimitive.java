/*
 * Wraps one scalar document value in a single immutable field, storing it as a Boolean, a Number
 * or a String at construction so each later getter only branches on those kinds. The typed
 * constructors reject null and keep their argument, except that numbers pass through normalize and
 * a Character becomes a one-character string. The Object constructor sorts its argument the same
 * way and hands anything else to TypeUtilities.toString. Getters convert between kinds on demand
 * through the string form, and equals and hashCode compare numbers by value so mixed boxed types
 * agree in hash-based collections.
 */
package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * A string, number or boolean value in a document. Characters are held as one-character strings,
 * and any other object is held as its string form.
 */
public class DocumentPrimitive extends DocumentElement {

    /**
     * Every constructor rejects a null argument before anything is stored here.
     */
    private final Object value;

    public DocumentPrimitive(Boolean bool) {
        this.value = Objects.requireNonNull(bool);
    }

    public DocumentPrimitive(Number number) {
        this.value = normalize(Objects.requireNonNull(number));
    }

    public DocumentPrimitive(String string) {
        this.value = Objects.requireNonNull(string);
    }

    public DocumentPrimitive(Character c) {
        this.value = String.valueOf(Objects.requireNonNull(c));
    }

    public DocumentPrimitive(Object value) {
        Objects.requireNonNull(value);
        // A Character is not matched here, so through this constructor it goes to
        // TypeUtilities.toString rather than String.valueOf as in the Character constructor.
        if (value instanceof Boolean || value instanceof String) {
            this.value = value;
        } else if (value instanceof Number number) {
            this.value = normalize(number);
        } else {
            this.value = TypeUtilities.toString(value);
        }
    }

    /**
     * Numbers of other kinds than the standard boxed and big types (such as lazily parsed JSON
     * numbers) are turned into a long, a double or a BigDecimal, in that order of preference.
     */
    private static Number normalize(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short
            || number instanceof Byte || number instanceof Double || number instanceof Float
            || number instanceof BigDecimal || number instanceof BigInteger) {
            return number;
        }
        // Trace: a number of an unlisted type whose toString is "12" becomes the Long 12, and one
        // printing "1.5" becomes the Double 1.5.
        return parse(number.toString());
    }

    private static Number parse(String text) {
        try {
            // Long is tried first so that whole numbers stay exact; "9223372036854775808", one
            // past Long.MAX_VALUE, fails here and becomes the double 9.223372036854776E18.
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
        }
        // Reached only when both parses above fail; if BigDecimal also rejects the text, its
        // NumberFormatException goes to the caller.
        return new BigDecimal(text);
    }

    @Override
    public DocumentPrimitive deepCopy() {
        // Immutable, so the instance can be shared.
        return this;
    }

    @Override
    public JsonPrimitive toJsonElement() {
        if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        } else if (value instanceof Number n) {
            return new JsonPrimitive(n);
        } else {
            // Any value that is neither Boolean nor Number is cast to String here, relying on the
            // constructors to have stored one.
            return new JsonPrimitive((String) value);
        }
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    /**
     * A string is read as true only when it is "true", ignoring case.
     */
    @Override
    public boolean getAsBoolean() {
        if (value instanceof Boolean b) {
            return b;
        }
        // Numbers go through their string form too, so the number 1 reads as false because "1" is
        // not "true".
        return Boolean.parseBoolean(getAsString());
    }

    /**
     * @throws UnsupportedOperationException for a boolean
     * @throws NumberFormatException for a string that is not a number
     */
    @Override
    public Number getAsNumber() {
        if (value instanceof Number n) {
            return n;
        } else if (value instanceof String s) {
            // Unlike getAsInt and the other parse-based getters, the text is trimmed first, so "
            // 42 " yields the Long 42.
            return parse(s.trim());
        }
        throw new UnsupportedOperationException("Primitive is neither a number nor a string");
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public double getAsDouble() {
        // A Boolean is not a number, so its string "true" or "false" is parsed and throws
        // NumberFormatException.
        return isNumber() ? ((Number) value).doubleValue() : Double.parseDouble(getAsString());
    }

    @Override
    public float getAsFloat() {
        return isNumber() ? ((Number) value).floatValue() : Float.parseFloat(getAsString());
    }

    @Override
    public long getAsLong() {
        return isNumber() ? ((Number) value).longValue() : Long.parseLong(getAsString());
    }

    @Override
    public int getAsInt() {
        // intValue truncates and wraps: the Double 2.9 gives 2 and the Long 4294967297 gives 1. A
        // string is parsed untrimmed, so " 5" throws.
        return isNumber() ? ((Number) value).intValue() : Integer.parseInt(getAsString());
    }

    @Override
    public short getAsShort() {
        return isNumber() ? ((Number) value).shortValue() : Short.parseShort(getAsString());
    }

    @Override
    public byte getAsByte() {
        return isNumber() ? ((Number) value).byteValue() : Byte.parseByte(getAsString());
    }

    /**
     * @throws UnsupportedOperationException if the string form is empty
     */
    @Override
    public char getAsCharacter() {
        // Works for every kind through the string form: true gives 't' and the number 42 gives
        // '4'.
        String s = getAsString();
        if (s.isEmpty()) {
            throw new UnsupportedOperationException("String value is empty");
        }
        return s.charAt(0);
    }

    @Override
    public BigDecimal getAsBigDecimal() {
        // Going through the printed digits makes the Double 0.1 exactly 0.1; a Boolean, or a NaN
        // or infinite double, throws NumberFormatException.
        return value instanceof BigDecimal bd ? bd : new BigDecimal(getAsString());
    }

    @Override
    public BigInteger getAsBigInteger() {
        if (value instanceof BigInteger bi) {
            return bi;
        } else if (isIntegral(value)) {
            return BigInteger.valueOf(((Number) value).longValue());
        }
        // Doubles and decimals must have no fraction: 2.0 gives 2, while 2.5 makes
        // toBigIntegerExact throw ArithmeticException.
        return new BigDecimal(getAsString()).toBigIntegerExact();
    }

    private static boolean isIntegral(Object o) {
        // Double, Float and BigDecimal are left out, so in equals and hashCode they take the
        // decimal or double paths.
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte
            || o instanceof BigInteger;
    }

    /**
     * Numbers are equal by value: integral numbers compare as integers, others as doubles, so
     * {@code 1} equals {@code 1L} but not {@code 1.5}.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocumentPrimitive other)) {
            return false;
        }
        if (value instanceof Number a && other.value instanceof Number b) {
            if (isIntegral(a) && isIntegral(b)) {
                // Any BigInteger forces an exact comparison, because its longValue keeps only the
                // low 64 bits.
                return (a instanceof BigInteger || b instanceof BigInteger)
                    ? getAsBigInteger().equals(other.getAsBigInteger())
                    : a.longValue() == b.longValue();
            }
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                // compareTo ignores scale, so 1.0 and 1.00 are equal here although
                // BigDecimal.equals would say they differ.
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            double da = a.doubleValue();
            double db = b.doubleValue();
            // Mixed kinds meet as doubles, so Integer 1 equals Double 1.0; NaN is made equal to
            // NaN, which == alone would not do.
            return da == db || (Double.isNaN(da) && Double.isNaN(db));
        }
        // A string never equals a number or a boolean here: "1" and 1 differ.
        return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        if (isIntegral(value)) {
            // Hashing by the long value lets Integer 7 and Long 7 hash alike, as equals requires.
            return value instanceof BigInteger bi ? Long.hashCode(bi.longValue()) : Long.hashCode(((Number) value).longValue());
        } else if (value instanceof Number n) {
            double d = n.doubleValue();
            // A whole, finite double hashes like the matching long, so 1.0 and 1L collide as
            // equals needs; -0.0 casts to 0 and hashes like 0.0, which == also treats as equal.
            // Infinity is excluded because rint leaves it unchanged.
            return (d == Math.rint(d) && !Double.isInfinite(d)) ? Long.hashCode((long) d) : Double.hashCode(d);
        }
        return value.hashCode();
    }
}
