package com.garvozo.ignition.common;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentElementTypeAdapter;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.gui.border.PanelTitledBorder;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.PyDataset;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.util.DefaultTimeZoneSimpleDateFormat;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONObject2;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Collection of useful utilities that help with some of the frustrating conversions between java's
 * primitives and their boxed counterparts.
 */
@SuppressWarnings({"DuplicatedCode", "UnnecessaryDefault", "unchecked"})
public class TypeUtilities {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("TypeUtilities");

    public static final String DATE_FORMAT_STRING = "yyyyMMdd.HHmmssSSSZ";
    public static final String RFC_2339_LOCAL_DATETIME = "yyyy-MM-dd HH:mm:ss.SSS";
    // Case-insensitive alphanumeric ordering that sorts nulls first
    public static final Comparator<String> NULL_SAFE_CASE_INSENSITIVE_ORDER = new Comparator<>() {

        // The false argument makes the comparison ignore case, and digit runs are compared as
        // numbers, so "item2" sorts before "item10".
        final AlphanumComparator compare = new AlphanumComparator(false);

        @Override
        public int compare(final String o1, final String o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            return compare.compare(o1, o2);
        }
    };

    // Shared instance; toString synchronizes on it because SimpleDateFormat is not thread-safe.
    private static final SimpleDateFormat SQL_DATE_FORMAT = new DefaultTimeZoneSimpleDateFormat(RFC_2339_LOCAL_DATETIME);

    // Array of formats for parsing java's toString() date format
    // This is the order of occurrence of these format "groups" matters.
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd",
        "MM/dd/yyyy",
        "MM/dd/yyyy HH:mm:ss",
        "hh:mm:ss a",
        "hh:mm a",
        "MM/dd/yyyy hh:mm:ss a",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "EEE MMM dd HH:mm:ss z yyyy" };

    /**
     * This is a list of "compatible" pairs of primitive datatypes. Each pair, (i, i+1) represents
     * primitive type i and its equivalent wrapper class. This makes the conversion logic below a
     * little easier.
     */
    private static final Class<?>[] compatiblePairs =
        { int.class, Integer.class, Integer.class, int.class, byte.class, Byte.class, Byte.class, byte.class,
            short.class, Short.class, Short.class, short.class, long.class, Long.class, Long.class, long.class,
            float.class, Float.class, Float.class, float.class, double.class, Double.class, Double.class,
            double.class, boolean.class, Boolean.class, Boolean.class, boolean.class };

    private static final Class<?>[] wrappers =
        new Class[] { int.class, Integer.class, byte.class, Byte.class, short.class, Short.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class, boolean.class, Boolean.class };

    private static final BorderParser borderParser = new NestedBorderParser();

    private interface BorderParser {
        Border stringToBorder(String[] b);
    }

    private static final Map<Class<?>, Constructor<?>> STRING_CTORS;

    /**
     * Returns the String constructor of the class, from STRING_CTORS or else by reflection.
     */
    private static Constructor<?> getStringCtor(Class<?> clazz) throws NoSuchMethodException {
        Constructor<?> ctor = STRING_CTORS.get(clazz);
        if (ctor == null) {
            // Classes not in the map are looked up each time, and a class without a public String
            // constructor throws NoSuchMethodException.
            ctor = clazz.getConstructor(String.class);
        }
        return ctor;
    }

    static {
        Map<Class<?>, Constructor<?>> m = new HashMap<>();
        try {
            Class<?>[] paramTypes = new Class<?>[] {String.class};
            m.put(java.lang.Integer.class, Integer.class.getConstructor(paramTypes));
            m.put(java.lang.Byte.class, Byte.class.getConstructor(paramTypes));
            m.put(java.lang.Short.class, Short.class.getConstructor(paramTypes));
            m.put(java.lang.Long.class, Long.class.getConstructor(paramTypes));
            m.put(java.lang.Float.class, Float.class.getConstructor(paramTypes));
            m.put(java.lang.Double.class, Double.class.getConstructor(paramTypes));
            m.put(java.lang.Boolean.class, Boolean.class.getConstructor(paramTypes));
        }
        catch (NoSuchMethodException nsme) {
            logger.warn("Error creating constructor hash map", nsme);
        }
        // If any String constructor were missing, the map would stay partly filled and
        // getStringCtor would fall back to reflection.
        STRING_CTORS = Collections.unmodifiableMap(m);
    }

    // Weak keys make the cache match keys by identity, while every lookup builds a new signature.
    // A lookup therefore hits only with the same instance, and entries stay only until they are
    // garbage-collected.
    private static final LoadingCache<MethodSignature, Optional<Method>> METHODS =
        CacheBuilder.newBuilder().weakKeys()
            .build(new CacheLoader<>() {
                // A missing method is cached as Optional.empty() rather than thrown, so callers
                // try their fallbacks.
                public @NonNull Optional<Method> load(@NonNull MethodSignature signature) {
                    try {
                        Method m = signature.clazz.getMethod(signature.methodName, signature.arguments);
                        return Optional.of(m);
                    } catch (Exception ignored) {
                        return Optional.empty();
                    }
                }
            });

    private static final Map<String, Color> NAMED_COLORS;

    static {
        // Lookups ignore case because of this comparator, which getColorFromString relies on. Keys
        // that differ only in case would replace each other.
        Map<String, Color> s = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        s.put("AliceBlue", new Color(0xF0F8FF));
        s.put("AntiqueWhite", new Color(0xFAEBD7));
        s.put("Aqua", new Color(0x00FFFF));
        s.put("Aquamarine", new Color(0x7FFFD4));
        s.put("Azure", new Color(0xF0FFFF));
        s.put("Beige", new Color(0xF5F5DC));
        s.put("Bisque", new Color(0xFFE4C4));
        s.put("Black", new Color(0x000000));
        s.put("BlanchedAlmond", new Color(0xFFEBCD));
        s.put("Blue", new Color(0x0000FF));
        s.put("BlueViolet", new Color(0x8A2BE2));
        s.put("Brown", new Color(0xA52A2A));
        s.put("BurlyWood", new Color(0xDEB887));
        s.put("CadetBlue", new Color(0x5F9EA0));
        s.put("Chartreuse", new Color(0x7FFF00));
        s.put("Chocolate", new Color(0xD2691E));
        s.put("Coral", new Color(0xFF7F50));
        s.put("CornflowerBlue", new Color(0x6495ED));
        s.put("Cornsilk", new Color(0xFFF8DC));
        s.put("Crimson", new Color(0xDC143C));
        s.put("Cyan", new Color(0x00FFFF));
        s.put("DarkBlue", new Color(0x00008B));
        s.put("DarkCyan", new Color(0x008B8B));
        s.put("DarkGoldenRod", new Color(0xB8860B));
        s.put("DarkGray", new Color(0xA9A9A9));
        s.put("DarkGrey", new Color(0xA9A9A9));
        s.put("DarkGreen", new Color(0x006400));
        s.put("DarkKhaki", new Color(0xBDB76B));
        s.put("DarkMagenta", new Color(0x8B008B));
        s.put("DarkOliveGreen", new Color(0x556B2F));
        s.put("Darkorange", new Color(0xFF8C00));
        s.put("DarkOrchid", new Color(0x9932CC));
        s.put("DarkRed", new Color(0x8B0000));
        s.put("DarkSalmon", new Color(0xE9967A));
        s.put("DarkSeaGreen", new Color(0x8FBC8F));
        s.put("DarkSlateBlue", new Color(0x483D8B));
        s.put("DarkSlateGray", new Color(0x2F4F4F));
        s.put("DarkSlateGrey", new Color(0x2F4F4F));
        s.put("DarkTurquoise", new Color(0x00CED1));
        s.put("DarkViolet", new Color(0x9400D3));
        s.put("DeepPink", new Color(0xFF1493));
        s.put("DeepSkyBlue", new Color(0x00BFFF));
        s.put("DimGray", new Color(0x696969));
        s.put("DimGrey", new Color(0x696969));
        s.put("DodgerBlue", new Color(0x1E90FF));
        s.put("Feldspar", new Color(0xD19275));
        s.put("FireBrick", new Color(0xB22222));
        s.put("FloralWhite", new Color(0xFFFAF0));
        s.put("ForestGreen", new Color(0x228B22));
        s.put("Fuchsia", new Color(0xFF00FF));
        s.put("Gainsboro", new Color(0xDCDCDC));
        s.put("GhostWhite", new Color(0xF8F8FF));
        s.put("Gold", new Color(0xFFD700));
        s.put("GoldenRod", new Color(0xDAA520));
        s.put("Gray", new Color(0x808080));
        s.put("Grey", new Color(0x808080));
        s.put("Green", new Color(0x008000));
        s.put("GreenYellow", new Color(0xADFF2F));
        s.put("HoneyDew", new Color(0xF0FFF0));
        s.put("HotPink", new Color(0xFF69B4));
        s.put("IndianRed", new Color(0xCD5C5C));
        s.put("Indigo", new Color(0x4B0082));
        s.put("Ivory", new Color(0xFFFFF0));
        s.put("Khaki", new Color(0xF0E68C));
        s.put("Lavender", new Color(0xE6E6FA));
        s.put("LavenderBlush", new Color(0xFFF0F5));
        s.put("LawnGreen", new Color(0x7CFC00));
        s.put("LemonChiffon", new Color(0xFFFACD));
        s.put("LightBlue", new Color(0xADD8E6));
        s.put("LightCoral", new Color(0xF08080));
        s.put("LightCyan", new Color(0xE0FFFF));
        s.put("LightGoldenRodYellow", new Color(0xFAFAD2));
        s.put("LightGray", new Color(0xD3D3D3));
        s.put("LightGrey", new Color(0xD3D3D3));
        s.put("LightGreen", new Color(0x90EE90));
        s.put("LightPink", new Color(0xFFB6C1));
        s.put("LightSalmon", new Color(0xFFA07A));
        s.put("LightSeaGreen", new Color(0x20B2AA));
        s.put("LightSkyBlue", new Color(0x87CEFA));
        s.put("LightSlateBlue", new Color(0x8470FF));
        s.put("LightSlateGray", new Color(0x778899));
        s.put("LightSlateGrey", new Color(0x778899));
        s.put("LightSteelBlue", new Color(0xB0C4DE));
        s.put("LightYellow", new Color(0xFFFFE0));
        s.put("Lime", new Color(0x00FF00));
        s.put("LimeGreen", new Color(0x32CD32));
        s.put("Linen", new Color(0xFAF0E6));
        s.put("Magenta", new Color(0xFF00FF));
        s.put("Maroon", new Color(0x800000));
        s.put("MediumAquaMarine", new Color(0x66CDAA));
        s.put("MediumBlue", new Color(0x0000CD));
        s.put("MediumOrchid", new Color(0xBA55D3));
        s.put("MediumPurple", new Color(0x9370DB));
        s.put("MediumSeaGreen", new Color(0x3CB371));
        s.put("MediumSlateBlue", new Color(0x7B68EE));
        s.put("MediumSpringGreen", new Color(0x00FA9A));
        s.put("MediumTurquoise", new Color(0x48D1CC));
        s.put("MediumVioletRed", new Color(0xC71585));
        s.put("MidnightBlue", new Color(0x191970));
        s.put("MintCream", new Color(0xF5FFFA));
        s.put("MistyRose", new Color(0xFFE4E1));
        s.put("Moccasin", new Color(0xFFE4B5));
        s.put("NavajoWhite", new Color(0xFFDEAD));
        s.put("Navy", new Color(0x000080));
        s.put("OldLace", new Color(0xFDF5E6));
        s.put("Olive", new Color(0x808000));
        s.put("OliveDrab", new Color(0x6B8E23));
        s.put("Orange", new Color(0xFFA500));
        s.put("OrangeRed", new Color(0xFF4500));
        s.put("Orchid", new Color(0xDA70D6));
        s.put("PaleGoldenRod", new Color(0xEEE8AA));
        s.put("PaleGreen", new Color(0x98FB98));
        s.put("PaleTurquoise", new Color(0xAFEEEE));
        s.put("PaleVioletRed", new Color(0xDB7093));
        s.put("PapayaWhip", new Color(0xFFEFD5));
        s.put("PeachPuff", new Color(0xFFDAB9));
        s.put("Peru", new Color(0xCD853F));
        s.put("Pink", new Color(0xFFC0CB));
        s.put("Plum", new Color(0xDDA0DD));
        s.put("PowderBlue", new Color(0xB0E0E6));
        s.put("Purple", new Color(0x800080));
        s.put("Red", new Color(0xFF0000));
        s.put("RosyBrown", new Color(0xBC8F8F));
        s.put("RoyalBlue", new Color(0x4169E1));
        s.put("SaddleBrown", new Color(0x8B4513));
        s.put("Salmon", new Color(0xFA8072));
        s.put("SandyBrown", new Color(0xF4A460));
        s.put("SeaGreen", new Color(0x2E8B57));
        s.put("SeaShell", new Color(0xFFF5EE));
        s.put("Sienna", new Color(0xA0522D));
        s.put("Silver", new Color(0xC0C0C0));
        s.put("SkyBlue", new Color(0x87CEEB));
        s.put("SlateBlue", new Color(0x6A5ACD));
        s.put("SlateGray", new Color(0x708090));
        s.put("SlateGrey", new Color(0x708090));
        s.put("Snow", new Color(0xFFFAFA));
        s.put("SpringGreen", new Color(0x00FF7F));
        s.put("SteelBlue", new Color(0x4682B4));
        s.put("Tan", new Color(0xD2B48C));
        s.put("Teal", new Color(0x008080));
        s.put("Thistle", new Color(0xD8BFD8));
        s.put("Tomato", new Color(0xFF6347));
        s.put("Turquoise", new Color(0x40E0D0));
        s.put("Violet", new Color(0xEE82EE));
        s.put("VioletRed", new Color(0xD02090));
        s.put("Wheat", new Color(0xF5DEB3));
        s.put("White", new Color(0xFFFFFF));
        s.put("WhiteSmoke", new Color(0xF5F5F5));
        s.put("Yellow", new Color(0xFFFF00));
        s.put("YellowGreen", new Color(0x9ACD32));

        // Special transparent colors
        s.put("Clear", new Color(255, 255, 255, 0));
        s.put("Transparent", new Color(255, 255, 255, 0));

        NAMED_COLORS = Collections.unmodifiableMap(s);
    }

    /**
     * Returns whether or not 2 classes are strictly assignable, as well as any number types are
     * assignable.
     */
    public static boolean isAssignable(Class<?> dest, Class<?> source) {
        // Any number type, Booleans included through isNumber, counts as assignable to any other
        // number type. Everything counts as assignable to String, since coerce can turn any value
        // into a string.
        return isDirectlyAssignable(dest, source) || isNumber(dest) && isNumber(source) || dest == String.class;
    }

    /**
     * Returns whether or not a value of a certain type can be assigned to a datatype. This compares
     * only on direct assignability, we do not "use the coerce method". A primitive and its wrapper
     * are assignable to each other.
     */
    public static boolean isDirectlyAssignable(Class<?> dest, Class<?> source) {
        // if one isn't an object and the other isn't an object (super special case)
        if (dest == source) {
            return true;
        }

        // The pairs are checked as ordered (dest, source) steps of two. The table lists both
        // directions, so int <-> Integer match either way, but int and Long do not.
        for (int i = 0; i < compatiblePairs.length - 1; i += 2) {
            if (dest == compatiblePairs[i] && source == compatiblePairs[i + 1]) {
                return true;
            }
        }

        // Class.isAssignableFrom handles subclasses and interfaces. It returns false between a
        // primitive and any other class, which is why the pair table above is needed.
        return dest.isAssignableFrom(source);
    }

    public static boolean isProperNumber(Class<?> cls) {
        return cls == null ? false
            : cls == int.class
                || cls == byte.class
                || cls == short.class
                || cls == long.class
                || cls == float.class
                || cls == double.class
                || cls.getSuperclass() == Number.class
                || cls == Number.class;
    }

    /**
     * We have Class objects, I'm not sure why we can't have a nice simple
     * 'isPrimitive' call.
     */
    public static boolean isPrimitive(Class<?> c) {
        return c == double.class
            || c == int.class
            || c == long.class
            || c == float.class
            || c == byte.class
            || c == short.class
            || c == char.class
            || c == boolean.class;
    }

    public static boolean isFractional(Class<?> cls) {
        return cls == float.class || cls == double.class || cls == Float.class || cls == Double.class
            || cls == BigDecimal.class;
    }

    public static boolean isBoolean(Class<?> cls) {
        return cls == boolean.class || cls == Boolean.class;
    }

    /**
     * Helper method to determine if a class type is a number wrapper. This could be turned into a
     * switch, but probably isn't worth doing right now.
     */
    public static boolean isNumber(Class<?> cls) {
        // Unlike isProperNumber, this accepts booleans and any Number subclass at any depth.
        // Coercion treats booleans as the numbers 0 and 1.
        return cls == null ? false
            : cls == int.class
                || cls == byte.class
                || cls == short.class
                || cls == long.class
                || cls == float.class
                || cls == double.class
                || cls == boolean.class
                || cls.getSuperclass() == Number.class
                || cls == Number.class
                || cls == Boolean.class
                || Number.class.isAssignableFrom(cls);
    }

    /**
     * Determines if the given String represents null or empty
     *
     * @param s some input string
     * @return true if the string is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static <T extends Comparable<T>> int compareNullHigh(T c1, T c2) {
        if (c1 == null && c2 == null) {
            return 0;
        }
        else if (c1 == null) {
            return 1;
        }
        if (c2 == null) {
            return -1;
        }
        return c1.compareTo(c2);
    }

    public static <T extends Comparable<T>> int compareNullLow(T c1, T c2) {
        if (c1 == null && c2 == null) {
            return 0;
        }
        else if (c1 == null) {
            return -1;
        }
        if (c2 == null) {
            return 1;
        }
        return c1.compareTo(c2);
    }

    /**
     * Compare the value and quality of two qualifiedValues to see if they have changed. We refrain
     * from using the .equals(...) method of the 2 values, because of some classes that may use pure
     * object identity. For example, a dataset vs. serializable dataset. The value object returned
     * by these may be different instances. Okay, hear me, hear me... we ALSO do special checks
     * against null values because we need to check differently.
     * <p>
     * In general strings are compared as numbers or as strings, depending on the tag's expected datatype.
     * Both non-numeric quantities must identical to be considered equal (i.e, we don't try to coerce both to numbers,
     * and compare those).
     *
     * @param currentValue  the current value. If only one of the two values is null, this is a value change.
     * @param previousValue The previous value to compare to. Note this can be null and it will
     *                      behave as a value change.
     * @return true if the new value represents a change from the old value
     */
    public static boolean hasValueChanged(QualifiedValue currentValue, QualifiedValue previousValue,
                                          DataType expectedType, Double deadband) {
        if (currentValue == null || previousValue == null) {
            // When either side is null, the result is true only when exactly one of them is null.
            return (currentValue == null) != (previousValue == null);
        }
        Object valCur = currentValue.getValue();
        Object valPrev = previousValue.getValue();

        // A quality change alone counts as a value change, even when the values are equal. The
        // quality codes are compared by reference.
        if (currentValue.getQuality() != previousValue.getQuality() || ((valCur == null) != (valPrev == null))) {
            return true;
        }

        if (valCur == null) {
            return false;
        }
        // When no type is given, proper numbers are compared as Float8 so the deadband still
        // applies, and everything else compares as a String with no deadband. Booleans are not
        // proper numbers, so they take the String path.
        DataType dType = Objects.requireNonNullElseGet(
            expectedType,
            () -> isProperNumber(valCur.getClass()) ? DataType.Float8 : DataType.String
        );

        // Without a usable deadband, or for non-numeric types, this is a plain equality test using
        // the cross-type rules of equals(Object, Object).
        if (deadband == null || deadband == 0.0 || !dType.isNumeric()) {
            return !equals(valCur, valPrev);
        }
        // Now do the deadband check. Float types compare as doubles, all other numeric types as longs.
        if (dType == DataType.Float4 || dType == DataType.Float8) {
            double cur = toDouble(valCur);
            double prv = toDouble(valPrev);
            // The change is counted when the difference reaches the deadband, not only when it
            // goes past it. For example, deadband 0.5 with previous 10.0 flags 10.5 and 9.5 but
            // not 10.4.
            return cur >= prv + deadband || cur <= prv - deadband;
        } else {
            long cur = toLong(valCur);
            long prv = toLong(valPrev);
            // A deadband below 1 cannot be met by whole numbers in any finer way, so for integer
            // types every change of at least 1 counts.
            if (deadband < 1.0) {
                return cur != prv;
            } else {
                // The bounds are truncated toward zero. For example, previous 10 with deadband 2.5
                // gives bounds 12 and 7, so 12 and 7 count as changes and 8..11 do not.
                return cur >= (long) (prv + deadband) || cur <= (long) (prv - deadband);
            }
        }
    }

    public static boolean equals(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2;
        }

        Class<?> t1 = o1.getClass();
        Class<?> t2 = o2.getClass();

        if (isNumber(t1) && isNumber(t2)) {
            // Booleans take part in numeric equality as 1 or 0, so Boolean.TRUE equals Integer 1
            // and Double 1.0.
            if (o1 instanceof Boolean b) {
                o1 = b ? 1 : 0;
            }
            if (o2 instanceof Boolean b) {
                o2 = b ? 1 : 0;
            }

            // If either side is fractional, both are compared as doubles by bit pattern. That
            // makes NaN equal NaN and makes 0.0 differ from -0.0, unlike the == operator.
            if (isFractional(t1) || isFractional(t2)) {
                double d1 = ((Number) o1).doubleValue();
                double d2 = ((Number) o2).doubleValue();
                return Double.doubleToLongBits(d1) == Double.doubleToLongBits(d2);
            }
            else {
                // Both are integral, so they are compared as longs. A BigInteger beyond the long
                // range is reduced to its low 64 bits first.
                return ((Number) o1).longValue() == ((Number) o2).longValue();
            }
        }

        if (t1 != null && t2 != null) {
            // An enum compared against a String matches its name ignoring case, or matches a
            // numeric string through the enum's integer value. An enum compared against a Number
            // matches through toInteger. Two enums fall through to Object.equals.
            if (t1.isEnum() || t2.isEnum()) {
                if (t1.isEnum() != t2.isEnum()) {
                    Enum<? extends Enum<?>> enumVal = (Enum<?>) (t1.isEnum() ? o1 : o2);
                    Object otherVal = t1.isEnum() ? o2 : o1;

                    if (otherVal instanceof String) {
                        if (((String) otherVal).equalsIgnoreCase(enumVal.name())) {
                            return true;
                        }
                        else {
                            try {
                                Integer intVal = Integer.parseInt((String) otherVal);
                                // toInteger on an enum uses its getIntValue method when it has
                                // one, and otherwise its ordinal. See coerceNumber.
                                return equals(toInteger(enumVal), intVal);
                            }
                            catch (NumberFormatException e) {
                                return false;
                            }
                        }
                    }
                    else if (otherVal instanceof Number) {
                        return equals(toInteger(enumVal), toInteger(otherVal));
                    }
                    else {
                        return false;
                    }
                }
            }
        }

        return o1.equals(o2);
    }

    public static boolean deepEquals(Object o1, Object o2, boolean checkArrayTypes) {
        if (o1 == null || o2 == null) {
            return o1 == o2;
        }

        Class<?> c1 = o1.getClass();
        Class<?> c2 = o2.getClass();

        if (c1.isArray() && c2.isArray()) {
            // With checkArrayTypes set, int[]{1} and Integer[]{1} are unequal. Without it,
            // Objects.deepEquals still treats primitive and object arrays as different, so only
            // object arrays of different component types can match.
            if (checkArrayTypes && (c1 != c2)) {
                return false;
            }
            else {
                return Objects.deepEquals(o1, o2);
            }
        }
        else {
            return equals(o1, o2);
        }
    }

    /**
     * Equals for floating point values
     *
     * @param val1      first value
     * @param val2      second value
     * @param tolerance delta to consider the values equal
     * @return if the 2 values are equal
     */
    public static boolean equals(double val1, double val2, double tolerance) {
        // The comparison is strict: values exactly one tolerance apart are not equal, and a
        // tolerance of 0 never matches.
        return Math.abs(val1 - val2) < tolerance;
    }

    public static boolean neq(Object o1, Object o2) {
        return !equals(o1, o2);
    }

    /**
     * @return true if the value {@link #equals(Object, Object) equals} any of the candidates.
     */
    public static boolean anyEqual(Object value, Object... candidates) {
        for (Object candidate : candidates) {
            if (equals(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the value's string form, or null for null, e.g. for a text column.
     */
    public static @Nullable String toStr(@Nullable Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Case-insensitive comparison of objects. Non strings are tested for object equality.
     */
    public static boolean equalsIgnoreCase(Object o1, Object o2) {
        if (o1 instanceof String sv1 && o2 instanceof String sv2) {
            return sv1.equalsIgnoreCase(sv2);
        }
        else {
            return equals(o1, o2);
        }
    }

    /**
     * A hash code that agrees with {@link String#equalsIgnoreCase}: each code point is folded the
     * way that comparison folds it, so strings differing only in case hash alike. 0 for null.
     */
    public static int hashCodeIgnoreCase(@Nullable String s) {
        if (s == null) {
            return 0;
        }
        return s.codePoints().map(cp -> Character.toLowerCase(Character.toUpperCase(cp)))
                .reduce(0, (h, cp) -> 31 * h + cp);
    }

    /**
     * Convert an object to a string. If the object's string represents something at a vague level
     * of localizability (eg, a number) the string will be localized for the default locale.
     *
     * @param value some input value
     * @return String representation of the value. If source object is null, returns an empty string.
     */
    public static String toStringLocalized(@Nullable Object value) {
        return toStringLocalized(value, Locale.getDefault());
    }

    /**
     * Like toStringLocalized(Object), but the locale can be specified.
     */
    public static @NonNull String toStringLocalized(@Nullable Object value, @Nullable Locale locale) {
        if (value == null) {
            return "";
        }
        else if (locale == null) {
            locale = Locale.getDefault();
        }

        if (value instanceof Localized localized) {
            return localized.toString(locale);
        }
        else if (value instanceof Date date) {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            return fmt.format(date);
        }
        else if (value instanceof Number number) {
            NumberFormat nf = FormatUtil.getNumberInstance(locale);
            if (Locale.getDefault().equals(locale)) {
                // For the default locale, up to 50 fraction digits are shown so that detail is not
                // cut off. Other locales keep the formatter's default limit.
                nf.setMaximumFractionDigits(50);
            }
            return nf.format(number);
        }
        else if (value instanceof Color color) {
            return "#" + colorToHex(color);
        }
        else {
            return (String) coerce(value, String.class);
        }
    }

    public static @Nullable String toString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        else if (value instanceof Date date) {
            // One shared formatter is used, so formatting is synchronized on it.
            synchronized (SQL_DATE_FORMAT) {   // SimpleDateFormat is not thread-safe
                return SQL_DATE_FORMAT.format(date);
            }
        }
        else if (value instanceof byte[] b) {
            // byte[] is checked before the general array branch, because the Object[] cast there
            // would fail on a primitive array.
            return Base64.encodeBytes(b);
        }
        else if (value instanceof Color clr) {
            // Alpha is always included, for example "color(255,0,0,128)".
            return "color(" + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + "," + clr.getAlpha() + ")";
        }
        else if (value instanceof Font font) {
            String strStyle;
            if (font.isBold()) {
                strStyle = font.isItalic() ? "bolditalic" : "bold";
            }
            else { // not bold
                strStyle = font.isItalic() ? "italic" : "plain";
            }
            return "font(%s,%s,%d)".formatted(font.getName(), strStyle, font.getSize());
        }
        else if (value instanceof Dimension dim) {
            // Sizes are rounded to whole numbers and written without spaces, as "w,h". Dimension
            // coercion splits on ",", so this text reads back.
            return "%d,%d".formatted(Math.round(dim.getWidth()), Math.round(dim.getHeight()));
        }
        else if (value.getClass().isArray()) {
            // Only object arrays reach this cast; other primitive arrays throw ClassCastException.
            return Arrays.toString(((Object[]) value));
        }
        else if (value instanceof DocumentPrimitive primitive) {
            return primitive.getAsString();
        }

        return value.toString();
    }

    /**
     * Pull an object back from a string. The "type" hint is used to resolve string ambiguity.
     *
     * @param value      some input value
     * @param dest       the destination class that represents the value
     * @param valueLocale the locale of the input string
     * @return an object
     */
    public static @Nullable Object fromString(@Nullable String value, Class<?> dest, Locale valueLocale) {
        if (value == null) {
            return null;
        }
        else if (dest == java.util.Date.class) {
            return coerceDateForLocale(value, valueLocale);
        }

        return coerceForLocale(value, dest, valueLocale);
    }

    /**
     * Coerces an object to a number, regardless of that object's type.
     */
    public static @Nullable Number toNumber(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (isProperNumber(value.getClass())) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Number) coerce(value, Integer.class);
        }
        return (Number) coerce(value, Double.class);
    }

    /**
     * Convert a string to a java.lang.Number object (i.e, the number still retains its type).
     * Certain pathological strings may coerce to a number, but not to a double reliable (for example,
     * extremely large numbers).
     *
     * @param value        some input value
     * @param valueLocale the locale in which this string would represent the given number
     * @return a number object
     * @throws ClassCastException if the number string is invalid
     */
    public static @NonNull Number toNumber(@Nullable String value, Locale valueLocale) throws ClassCastException {
        try {
            String spacesRemoved = null;
            if (value != null) {
                // Plain spaces become non-breaking spaces, the grouping separator some locales
                // use, so "1 234" parses in those locales.
                spacesRemoved = value.replace(' ', '\u00A0');
            }
            // NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12. The result
            // is a Long when the value fits and a Double otherwise.
            return valueLocale == null ? NumberFormat.getInstance().parse(spacesRemoved)
                : NumberFormat.getInstance(valueLocale).parse(spacesRemoved);
        } catch (ParseException e) {
            try {
                // Last attempt, try again with US Locale
                return FormatUtil.getNumberInstance(Locale.US).parse(value);
            } catch (ParseException e1) {
                // Failed again!
                throw new ClassCastException("Error trying to coerce '%s' to a number.".formatted(value));
            }
        }
    }

    /**
     * NULL safe coercion: returns null for a null value, otherwise coerces it using the given locale
     * for string representations of numbers.
     *
     * @param value       some input value
     * @param destType    destination type for coercion
     * @param valueLocale locale of the input value
     * @return null or the newly coerced value
     * @throws ClassCastException if the value cannot be coerced
     */
    public static @Nullable Object coerceNumberNullSafe(@Nullable Object value, Class<?> destType, Locale valueLocale) throws ClassCastException {
        if (value == null) {
            return null;
        }
        else {
            return coerceForLocale(value, destType, valueLocale);
        }
    }

    /**
     * Coerces the value, reading strings as numbers of the provided locale. Null or blank values for
     * number types are coerced without a locale.
     * @param value some input value
     * @param destType destination type for coercion
     * @param valueLocale Locale of the value to coerce (for numbers and strings only)
     * @return Object the result of the coercion
     */
    public static Object coerceNumberForLocale(@Nullable Object value, Class<?> destType, Locale valueLocale) {
        // Null or blank input for number targets skips locale parsing, so it gives 0 through
        // coerce instead of failing.
        if (isNumber(destType) &&
            (value == null || value instanceof String string && StringUtils.isBlank(string))) {
            return coerce(value, destType);
        }
        else {
            return coerceForLocale(value, destType, valueLocale);
        }
    }

    /**
     * NULL safe coercion: returns null for a null value, otherwise coerces it.
     * @param value a value to coerce
     * @param destType destination type for coercion
     * @return null or the newly coerced value
     * @throws ClassCastException if the value cannot be coerced
     */
    public static @Nullable Object coerceNullSafe(@Nullable Object value, Class<?> destType) throws ClassCastException {
        if (value == null) {
            return null;
        }
        else {
            return coerce(value, destType);
        }
    }

    /**
     * Parses a string into the given number type without any locale handling. Other types are
     * passed to coerce.
     *
     * @param str  the string to parse into a number
     * @param type the destination type
     * @return result of the coercion
     * @throws ClassCastException if the value cannot be coerced
     */
    public static Object coerceLocaleSafe(String str, Class<?> type) throws ClassCastException {
        if (type == Float.class || type == float.class) {
            return Float.parseFloat(str);
        }
        else if (type == Double.class || type == double.class) {
            return Double.parseDouble(str);
        }
        else if (type == Byte.class || type == byte.class) {
            return Byte.parseByte(str);
        }
        else if (type == Short.class || type == short.class) {
            return Short.parseShort(str);
        }
        else if (type == Integer.class || type == int.class) {
            return Integer.parseInt(str);
        }
        else if (type == Long.class || type == long.class) {
            return Long.parseLong(str);
        }
        else {
            return coerce(str, type);
        }
    }

    /**
     * If the value is an instance of a number (excluding boolean), return the number as a string formatted for the
     * given locale.
     * If it is not, return a simple string representation of the object instead.
     */
    public static @Nullable String toStringOnlyNumberLocalized(@Nullable Object value, Locale locale) {
        if (value == null) {
            return null;
        }
        Class<?> aClass = value.getClass();
        //want to exclude booleans
        if (isNumber(aClass) && aClass != Boolean.class) {
            return toStringLocalized(value, locale);
        } else {
            return toString(value);
        }
    }

    /**
     * Coerces a string into a number
     *
     * @param value the source object
     * @param target the destination to use for conversion
     * @param valueLocale the locale of the string representation of the number
     * @return Object
     * @throws ClassCastException if the value cannot be coerced
     */
    public static Object coerceForLocale(Object value, Class<?> target, Locale valueLocale) throws ClassCastException {
        if (isNumber(target) && target != Boolean.class && target != boolean.class) {
            // Strings and nulls bound for non-Boolean number targets are parsed with the given
            // locale, while Boolean targets keep the word rules in coerceNumber.
            if (value == null || value instanceof String) {
                Number n = toNumber((String) value, valueLocale);
                return coerce(n, target);
            }
        }

        return coerce(value, target);
    }

    /**
     * Coerces a String to a date object, given a specific locale.
     *
     * @param value        a string representation of a date
     * @param valueLocale the locale of the string representation of the date
     * @return local-adjusted date object
     * @throws ClassCastException if no date style parses the value
     */
    public static Date coerceDateForLocale(String value, Locale valueLocale) throws ClassCastException {
        // The order matters here. The longest date style is tried first.
        List<Integer> formats = List.of(
            DateFormat.FULL,
            DateFormat.LONG,
            DateFormat.MEDIUM,
            DateFormat.SHORT
        );

        // FULL is tried first and SHORT last; only the SHORT failure is rethrown, as a
        // ClassCastException.
        for (Integer format : formats) {
            DateFormat formatter =
                DateFormat.getDateInstance(format, valueLocale);
            try {
                return formatter.parse(value);
            } catch (ParseException e) {
                if (format == DateFormat.SHORT) {
                    throw new ClassCastException(e.getMessage());
                }
            }
        }
        // Unreachable
        return null;
    }

    /**
     * Generic-typed form of coerce.
     */
    public static <T> T coerceGeneric(Object value, Class<? extends T> destType) {
        return (T) coerce(value, destType);
    }

    /**
     * Tries to coerce a java.sql.Timestamp to a number or a string.
     */
    public static Object coerceTimestamp(java.sql.Timestamp value, Class<?> destType) throws ClassCastException {
        if (destType == Byte.class || destType == byte.class) {
            // The epoch milliseconds are narrowed by a plain cast, which drops the high bits
            // without any range check.
            return (byte) value.getTime();
        }
        else if (destType == Short.class || destType == short.class) {
            return (short) value.getTime();
        }
        else if (destType == Integer.class || destType == int.class) {
            return (int) value.getTime();
        }
        else if (destType == Long.class || destType == long.class) {
            return value.getTime();
        }
        else if (destType == Float.class || destType == float.class) {
            return (float) value.getTime();
        }
        else if (destType == Double.class || destType == double.class) {
            return (double) value.getTime();
        }
        else if (destType == String.class) {
            return value.toString();
        }
        else {
            throw new ClassCastException(String.format("Cannot coerce Timestamp to type '%s'", destType.getName()));
        }
    }

    /**
     * If the dataset is valid, try to extract a usable value from it. Strings render the whole dataset, arrays take
     * the first column, and other types take the first value in the dataset.
     *
     * @param dataset  some input Dataset
     * @param destType destination type
     * @return the extracted value, or null for a null or empty dataset
     * @throws ClassCastException if the value cannot be coerced
     */
    public static Object coerceFromDataset(Dataset dataset, Class<?> destType) throws ClassCastException {
        // An empty dataset returns null, which coerce then reports as its usual "Cannot coerce"
        // error.
        if (dataset == null || dataset.getColumnCount() == 0 || dataset.getRowCount() == 0) {
            return null;
        }

        if (destType == Object.class || destType.isAssignableFrom(Dataset.class)) {
            // Object and Dataset targets, and any supertype of Dataset, receive the dataset
            // itself.
            return dataset;// Should work ok with BasicDataset
        }
        else if (destType == String.class) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            // Renders rows as nested lists, for example a 2x2 dataset as "[[1, 2], [3, 4]]".
            for (int r = 0; r < dataset.getRowCount(); r++) {
                if (r != 0) {
                    sb.append(", ");
                }

                sb.append("[");
                for (int c = 0; c < dataset.getColumnCount(); c++) {
                    if (c != 0) {
                        sb.append(", ");
                    }

                    sb.append(dataset.getValueAt(r, c));
                }

                sb.append("]");
            }

            sb.append("]");
            return sb.toString();
        }
        else if (destType.isArray()) {           // Return an array of the first column
            Class<?> compType = destType.getComponentType();
            // Array targets take the first column, one element per row, each coerced to the
            // component type.
            Object vals = Array.newInstance(compType, dataset.getRowCount());
            for (int i = 0; i < dataset.getRowCount(); i++) {
                Object o = dataset.getValueAt(i, 0);
                Array.set(vals, i, coerce(o, compType));
            }

            return vals;
        }
        else if (destType.isAssignableFrom(Document.class)) {
            return Document.createDocumentElement(dataset);
        }

        // Take the first value
        return coerce(dataset.getValueAt(0, 0), destType);
    }

    private static Object coerceArray(Object value, Class<?> destType) throws ClassCastException {
        Class<?> valClass = value.getClass();

        // A string bound for byte[] is read as Base64, and an empty string gives an empty array.
        if (destType == byte[].class && value instanceof String string) {
            return string.isEmpty() ? new byte[0] : Base64.decode(string);
        }

        if (destType == byte[].class && value instanceof UUID uuid) {
            return toByteArray(uuid);
        }

        if (valClass.isArray()) {
            int len = Array.getLength(value);
            Class<?> destCompType = destType.getComponentType();
            // Every element is coerced to the target component type. On failure the message
            // records the index that was reached, for example "Error index: 2".
            Object ret = Array.newInstance(destCompType, Array.getLength(value));
            int i = 0;

            try {
                for (i = 0; i < len; i++) {
                    Object res = coerce(Array.get(value, i), destCompType);
                    Array.set(ret, i, res);
                }

                return ret;
            } catch (Exception e) {
                throw new ClassCastException("Error coercing array '%s' to type '%s'. Error index: %d. Message: %s"
                    .formatted(value, destType, i, e.getMessage()));
            }
        }
        else if (value instanceof Dataset dataset) {
            Class<? extends Object> componentType = destType.isArray() ? destType.componentType() : destType;
            return datasetToArray(dataset, componentType);
        }
        else if (value instanceof String s && s.trim().startsWith("{")) {
            try {
                Dataset dataset = datasetFromJSON(new JSONObject2(s));
                Class<? extends Object> componentType = destType.isArray() ? destType.componentType() : destType;
                return datasetToArray(dataset, componentType);
            } catch (Exception ex) {
                throw new ClassCastException("Cannot coerce illegal string to Dataset: " + ex.getMessage());
            }
        }
        else if (value instanceof String s && s.trim().startsWith("[")) {
            try {
                // Bracketed text is split on ", " exactly after the brackets are removed. So "[1,
                // 2]" gives two elements, while "[1,2]" stays one element "12" if the component
                // coercion accepts it. Any failure falls through to the final error.
                String[] strVals = s.trim().replace("[", "").replace("]", "").split(", ");
                Class<?> compType = destType.getComponentType();
                Object ret = Array.newInstance(compType, strVals.length);
                for (int i = 0; i < strVals.length; i++) {
                    Array.set(ret, i, coerce(strVals[i], compType));
                }

                return ret;
            } catch (Exception ignored) {
                // Intentionally blank
            }
        }
        else if (value instanceof PyList list) {
            Class<?> compType = destType.getComponentType();
            Object array = Array.newInstance(compType, list.size());

            for (int i = 0; i < list.size(); i++) {
                Object element = coerce(list.get(i), compType);
                Array.set(array, i, element);
            }

            return array;
        }
        else if (value instanceof JsonArray jsonArray) {
            Class<?> compType = destType.getComponentType();
            Object javaArray = Array.newInstance(compType, jsonArray.size());

            for (int i = 0; i < jsonArray.size(); i++) {
                Object element = coerce(JsonUtilities.json2Java(jsonArray.get(i)), compType);
                Array.set(javaArray, i, element);
            }

            return javaArray;
        }
        else if (value instanceof JSONArray jsonArray) {
            Class<?> compType = destType.getComponentType();
            Object javaArray = Array.newInstance(compType, jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Object element = coerce(jsonArray.get(i), compType);
                    Array.set(javaArray, i, element);
                }
                catch (JSONException e) {
                    ClassCastException exception = new ClassCastException(
                        "Cannot coerce value '%s' into type: '%s'".formatted(value, destType));

                    exception.initCause(e);
                    throw exception;
                }
            }

            return javaArray;
        }
        else if (isProperNumber(valClass) && !isFractional(valClass)) {
            // Expand the integer into an array of its bits, least significant first.
            int len = 0;

            if (valClass == Byte.class) {
                len = 8;
            }
            else if (valClass == Short.class) {
                len = 16;
            }
            else if (valClass == Integer.class) {
                len = 32;
            }
            else if (valClass == Long.class) {
                len = 64;
            }
            else if (valClass == BigInteger.class) {
                try {
                    // This only checks that the value fits in 64 bits; the long itself is
                    // recomputed by toLong below. A BigInteger outside the long range is rejected
                    // rather than silently truncated.
                    long v = ((BigInteger) value).longValueExact();
                    logger.debug("Successfully coerced BigInteger value to Long: " + v);

                    len = 64;
                } catch (ArithmeticException e) {
                    throw new ClassCastException("Cannot coerce value '%s' into type '%s': %s"
                        .formatted(value, destType.getName(), e.getMessage()));
                }
            }

            // Integer types not listed above, such as AtomicInteger, leave len at 0 and fall
            // through to the final ClassCastException.
            if (len > 0) {
                Class<?> compType = destType.getComponentType();
                Object vals = Array.newInstance(compType, len);

                // Going through a long keeps a negative value's two's-complement bits. For
                // example, Byte -1 becomes all ones, and its eight low bits are all set.
                long raw = toLong(value);
                for (int i = 0; i < len; i++) {
                    // Bit i of the value goes to index i, least significant first. For example,
                    // Byte 5 gives the values 1,0,1,0,0,0,0,0 before coercion to the component
                    // type.
                    long bit = raw >>> i & 0x01;
                    Array.set(vals, i, coerce(bit, compType));
                }

                return vals;
            }
        }
        else if (valClass == String.class && value.equals("")) {
            // An empty string gives a zero-length array of the component type.
            return Array.newInstance(destType.getComponentType(), 0);
        }
        else if (destType.getComponentType() == valClass) {
            // A single value of exactly the component type is wrapped in an array of one element.
            Object[] array = (Object[]) Array.newInstance(valClass, 1);
            array[0] = value;
            return array;
        }
        else if (value instanceof DocumentArray array) {
            int size = array.size();
            Class<?> componentType = destType.getComponentType();
            Object result = Array.newInstance(componentType, size);

            for (int i = 0; i < size; i++) {
                Object element = coerce(array.get(i), componentType);
                Array.set(result, i, element);
            }

            return result;
        }

        throw new ClassCastException("Cannot coerce type '%s' to type '%s'".formatted(valClass.getName(), destType.getName()));
    }

    private static Object coerceDate(Object value, Class<?> destType) throws ClassCastException {
        Class<?> valClass = value.getClass();

        if (valClass == null) {
            throw new ClassCastException("Cannot coerce Date from illegal object '%s': value's class is null"
                .formatted(value));
        }

        if (value instanceof String s) {
            if ("".equals(s)) {
                // An empty string becomes the epoch (time 0), not the current time.
                return new java.util.Date(0);
            }

            try {
                // A numeric string is read as epoch milliseconds before any date pattern is tried.
                long time = Long.parseLong(s, 10);
                return new java.util.Date(time);
            } catch (NumberFormatException ignored) {
                // Intentionally blank
            }

            // The string is not a number. Try some date formats
            try {
                // A new SimpleDateFormat is made on each call because the class is not
                // thread-safe.
                DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING);
                return df.parse(s);
            } catch (ParseException | NumberFormatException ignored) {
                // Intentionally blank
            }

            // Try the common date formats
            try {
                // DateUtils tries each pattern in DATE_FORMATS order with lenient parsing and
                // returns the first match, so earlier patterns take precedence. The US retry
                // covers month and day names when the default locale differs.
                return DateUtils.parseDate(s, DATE_FORMATS);
            } catch (Exception ignored) {
                // Intentionally blank
            }
            try {
                // Let's try again with a US locale
                return DateUtils.parseDate(s, Locale.US, DATE_FORMATS);
            } catch (Exception ignored) {
                // Intentionally blank
            }

            throw new ClassCastException("Cannot coerce value '%s' into type: '%s'. Invalid date format."
                .formatted(s, destType));
        }
        else if (isProperNumber(valClass)) {
            // Numbers are epoch milliseconds; fractions are rounded by the Long coercion.
            Long val = (Long) coerce(value, Long.class);
            return new java.util.Date(val);
        }
        else if (value instanceof Calendar calendar) {
            return calendar.getTime();
        }
        else if (value instanceof LocalDateTime localDateTime) {
            // A LocalDateTime has no zone, so it is read in the JVM default zone.
            return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        else if (value instanceof DocumentPrimitive primitive) {
            // Document primitives are read as longs, meaning epoch milliseconds.
            return coerceDate(primitive.getAsLong(), destType);
        }

        throw new ClassCastException("Cannot cast type '%s' to Date".formatted(valClass.getName()));
    }

    private static Object coerceFont(String font) throws ClassCastException {
        // This reads the text that Font.toString produces, for example
        // "java.awt.Font[family=Dialog,name=Dialog,style=bold,size=12]". Only name, style and size
        // are used.
        if (font.startsWith("java.awt.Font[") && font.endsWith("]")) {
            font = font.substring("java.awt.Font[".length(), font.length() - 1);

            // Now create a list of attributes
            String[] fontInfo = font.split(",");

            String name = null;
            int style = Font.PLAIN;
            int size = -1;
            for (String attribute : fontInfo) {
                String[] keyValue = attribute.split("=");

                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String attributeValue = keyValue[1].trim();

                    switch (key) {
                        case "name":
                            name = attributeValue;
                            break;

                        case "style": {
                            // Only "bold" or "italic" set a style; "bolditalic" and anything else
                            // stay plain.
                            if (attributeValue.equalsIgnoreCase("bold")) {
                                style = Font.BOLD;
                            }
                            else if (attributeValue.equalsIgnoreCase("italic")) {
                                style = Font.ITALIC;
                            }
                            break;
                        }

                        case "size":
                            try {
                                size = Integer.parseInt(attributeValue);
                            } catch (NumberFormatException ignored) {
                                size = -1;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // A missing name or a missing, unreadable or non-positive size is rejected.
            if (name == null || size <= 0) {
                throw new ClassCastException("Cannot coerce string '%s' into a font".formatted(font));
            }

            return new Font(name, style, size);
        }

        Pattern pattern = Pattern.compile("font\\(*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(font);
        font = matcher.replaceAll("");

        pattern = Pattern.compile("\\)$");
        matcher = pattern.matcher(font);
        font = matcher.replaceAll("");

        String[] fontInfo = font.split(",");

        if (fontInfo.length > 0) {
            if (fontInfo.length > 1) {
                // Default size 12 is used when no third field is given or when it does not parse.
                int fontSize = 12;

                if (fontInfo.length == 3) {
                    try {
                        fontSize = Integer.parseInt(fontInfo[2].trim());
                    } catch (Exception ignored) {
                        // Just let it be the default
                    }
                }

                String fontName = fontInfo[0].trim();
                String fontType = fontInfo[1].trim();

                // The style words match the ones written by toString(Font), so a font survives a
                // round trip.
                if (fontType.equalsIgnoreCase("Plain")) {
                    return new Font(fontName, Font.PLAIN, fontSize);
                }
                else if (fontType.equalsIgnoreCase("Bold")) {
                    return new Font(fontName, Font.BOLD, fontSize);
                }
                else if (fontType.equalsIgnoreCase("Italic")) {
                    return new Font(fontName, Font.ITALIC, fontSize);
                }
                else if (fontType.equalsIgnoreCase("BoldItalic")) {
                    return new Font(fontName, Font.ITALIC | Font.BOLD, fontSize);
                }
                else {
                    throw new ClassCastException("Cannot coerce string '%s' into a font".formatted(font));
                }
            }
            else { // fontString contains only one piece of information, the fontName
                return new Font(fontInfo[0].trim(), Font.PLAIN, 12);
            }
        }
        else {
            throw new ClassCastException("Cannot coerce string '%s' into a font".formatted(font));
        }
    }

    private static Object coerceNumber(Object value, Class<?> destType) throws ClassCastException {
        Class<?> valClass = value.getClass();

        if (valClass == null) {
            throw new ClassCastException("Cannot coerce Number from object '%s': value's class is null".formatted(value));
        }

        if (isNumber(valClass)) {
            // Boolean to Boolean returns the same object, so boolean and Boolean convert to each
            // other unchanged.
            if (isBoolean(valClass) && isBoolean(destType)) {
                return value;
            }
            else if (value instanceof Boolean b) {
                try {
                    if (destType.isPrimitive()) {
                        // Primitive classes have no constructors, so the wrapper's String
                        // constructor is used to build 1 or 0 for the target number type.
                        destType = getWrapperType(destType);
                    }
                    // For some reason, primitives don't have constructors. Argh!
                    Constructor<?> cons = getStringCtor(destType);
                    return cons.newInstance(b ? "1" : "0");
                }
                catch (Exception e) {
                    String msg = e.getMessage() == null ? "" : ": " + e.getMessage();
                    throw new ClassCastException("Cannot coerce value '%s' into type: '%s'. %s".formatted(value, destType.getName(), msg));
                }
            }
            else if (isBoolean(destType)) {
                // Any non-zero value is true. The number is truncated to an int first, so 0.5
                // becomes false and a long with only high bits set can also become false.
                if (((Number) value).intValue() == 0) {
                    return Boolean.FALSE;
                }
                else {
                    return Boolean.TRUE;
                }
            }

            if (destType == Integer.TYPE || destType == Integer.class) {
                long longValue = ((Number) value).longValue();

                // The range is checked on the truncated long, but the result is rounded from the
                // double. So 2.6 gives 3, while Integer.MAX_VALUE + 0.6 passes the check and
                // saturates at Integer.MAX_VALUE.
                if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                    // Longs are narrowed directly, which avoids going through a double and losing
                    // precision on large values.
                    if (value instanceof Long l) {
                        return l.intValue();
                    }
                    // This calls back into coerce with a Long, which the branch above then narrows
                    // to an int.
                    return toInteger(Math.round(((Number) value).doubleValue()));
                }

                throw new ClassCastException("Value '%s' can not be coerced to integer due to overflow.".formatted(longValue));
            }
            else if (destType == Byte.TYPE || destType == Byte.class) {
                long longValue = ((Number) value).longValue();

                // Byte and Short truncate fractions toward zero instead of rounding, for example
                // 2.9 gives 2, and values outside the range are rejected.
                if (longValue <= Byte.MAX_VALUE && longValue >= Byte.MIN_VALUE) {
                    return ((Number) value).byteValue();
                }

                throw new ClassCastException("Value %d can not be coerced to byte due to overflow.".formatted(longValue));
            }
            else if (destType == Short.TYPE || destType == Short.class) {
                long longValue = ((Number) value).longValue();

                if (longValue <= Short.MAX_VALUE && longValue >= Short.MIN_VALUE) {
                    return ((Number) value).shortValue();
                }

                throw new ClassCastException("Value %d can not be coerced to short due to overflow.".formatted(longValue));
            }
            else if (destType == Long.TYPE || destType == Long.class) {
                if (valClass == Integer.class) {
                    return ((Integer) value).longValue();
                }

                // Values are rounded to the nearest long, for example 2.5 gives 3. Going through a
                // double loses precision above 2^53 for types other than Integer.
                return Math.round(((Number) value).doubleValue());
            }
            else if (destType == Float.TYPE || destType == Float.class) {
                return ((Number) value).floatValue();
            }
            else if (destType == BigDecimal.class) {
                // BigDecimal is built from the value's toString, so 0.1f gives 0.1 instead of the
                // exact binary value of the float.
                return new BigDecimal(value.toString());
            }
            else {
                // Any other numeric target, including Number and Double, receives a Double.
                return ((Number) value).doubleValue();
            }
        }
        else if (value instanceof QualityCode qualityCode) {
            int qc = qualityCode.getCode();
            if (destType == Integer.class) {
                return qc;
            }
            else {
                return coerce(qc, destType);
            }
        }
        else if (valClass.isEnum()) {
            // An enum becomes a number through its getIntValue() method when it has one, and
            // otherwise through its ordinal.
            Optional<Method> m = METHODS.getUnchecked(new MethodSignature(valClass, "getIntValue"));

            if (m.isPresent()) {
                try {
                    return coerce(m.get().invoke(value), destType);
                } catch (Exception e) {
                    logger.debugf("Could not coerce value '%s' to type '%s'. Will use ordinal", value, destType, e);
                }
            }

            return coerce(((Enum<?>) value).ordinal(), destType);
        }
        else if (value instanceof String string) {
            String str = string.toLowerCase().trim();
            // Blank strings and the usual "off" words map to 0, and "on" words map to 1. These
            // checks run before numeric parsing, so "t" and "y" are accepted for number targets as
            // well.
            if (StringUtils.isBlank(str) || str.equals("off") || str.equals("false") || str.equals("f") || str.equals("no") || str.equals("n")) {
                return coerce(0, destType);
            }
            else if (str.equals("on") || str.equals("true") || str.equals("t") || str.equals("yes") || str.equals("y")) {
                return coerce(1, destType);
            }
            else if (str.equalsIgnoreCase("infinity") || str.equalsIgnoreCase("-infinity")) {
                // Boxed float and double targets get true infinities, while primitive targets get
                // the type's finite extremes. Integer types get their MIN and MAX values. Byte and
                // other targets fall through to parsing.
                if (destType == Float.class) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Float.POSITIVE_INFINITY, destType) : coerce(Float.NEGATIVE_INFINITY, destType);
                }
                else if (destType == float.class) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Float.MAX_VALUE, destType) : coerce(-Float.MAX_VALUE, destType);
                }
                else if (destType == Double.class) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Double.POSITIVE_INFINITY, destType) : coerce(Double.NEGATIVE_INFINITY, destType);
                }
                else if (destType == double.class) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Double.MAX_VALUE, destType) : coerce(-Double.MAX_VALUE, destType);
                }
                else if (destType == Integer.class || destType == Integer.TYPE) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Integer.MAX_VALUE, destType) : coerce(Integer.MIN_VALUE, destType);
                }
                else if (destType == Long.class || destType == Long.TYPE) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Long.MAX_VALUE, destType) : coerce(Long.MIN_VALUE, destType);
                }
                else if (destType == Short.class || destType == Short.TYPE) {
                    return str.equalsIgnoreCase("infinity") ? coerce(Short.MAX_VALUE, destType) : coerce(Short.MIN_VALUE, destType);
                }
            }

            if (destType == Boolean.TYPE || destType == Boolean.class) {
                // Here we have a string that is not 'on, off, true, false'. We will just accept the numerical data value
                Integer i = toInteger(str);
                return i == 0 ? Boolean.FALSE : Boolean.TRUE;
            }
            else {
                // Try to dump the string into the number, maybe it parses.
                Number v = toNumber(string, null);
                return coerce(v, destType);
            }
        }
        else if ((destType == Long.TYPE || destType == Long.class) && value instanceof java.util.Date date) {
            return date.getTime();
        }
        else if ((destType == Double.TYPE || destType == Double.class) && value instanceof java.util.Date date) {
            return (double) date.getTime();
        }
        else {
            if (value instanceof DocumentPrimitive primitive) {
                if (primitive.isNumber()) {
                    return coerceNumber(primitive.getAsNumber(), destType);
                }
                else if (primitive.isBoolean()) {
                    return coerceNumber(primitive.getAsBoolean(), destType);
                }
                else if (primitive.isString()) {
                    // A string primitive re-enters the string rules above, so "on", "yes", blank
                    // text and locale-free parsing apply to document strings just as they do to
                    // plain strings.
                    return coerceNumber(primitive.getAsString(), destType);
                }
                else {
                    throw new ClassCastException("Cannot coerce DocumentPrimitive to type '%s'".formatted(destType));
                }
            }

            throw new ClassCastException("Cannot coerce type '%s' to number type '%s'"
                .formatted(valClass.getName(), destType.getName()));
        }
    }

    private static Object coerceEnum(Object value, Class<?> destType) throws ClassCastException {
        if (value instanceof String s) {
            try {
                // Names match exactly first and then ignoring case. After that, the enum's static
                // fromString(String) is tried, and its result is coerced again.
                return toEnum((Class) destType, s);
            } catch (IllegalArgumentException e) {
                Optional<Method> m = METHODS.getUnchecked(new MethodSignature(destType, "fromString", String.class));
                if (m.isPresent()) {
                    try {
                        return coerce(m.get().invoke(null, value), destType);
                    } catch (Exception ignored) {
                        //Intentionally Blank
                    }
                }
            }
        }

        MethodSignature integerSignature = new MethodSignature(destType, "fromIntValue", Integer.class);
        MethodSignature intSignature = new MethodSignature(destType, "fromIntValue", int.class);

        // The enum's static fromIntValue(Integer) is tried first, then fromIntValue(int). Its
        // result is coerced again to the enum type.
        Optional<Method> m =
            METHODS.getUnchecked(integerSignature)
                .or(() -> METHODS.getUnchecked(intSignature));

        if (m.isPresent()) {
            try {
                return coerce(m.get().invoke(null, toInteger(value)), destType);
            } catch (Exception e) {
                // pass to next method
            }
        }

        Object[] vals = destType.getEnumConstants();    // iterate over the possible values
        // As a last resort the value is treated as an ordinal. A string that is not a number
        // throws a ClassCastException from toInteger here.
        int ordinal = toInteger(value);

        try {
            return vals[ordinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            // A negative or too large ordinal is reported as a ClassCastException, which keeps
            // coerce's single failure type.
            throw new ClassCastException("Value does not map to an element in the array.");
        }
    }

    private static Object coerceDataset(@NonNull Object value) throws ClassCastException {
        Class<?> valClass = value.getClass();

        if (value instanceof PyDataset pyDataset) {
            return new BasicDataset(pyDataset);
        }
        else if (Dataset.class.isAssignableFrom(valClass)) {
            return value;
        }
        else if (valClass.isArray()) {          // Create a single-column dataset
            String[] colName = { "value" };
            Class<?>[] colType = { valClass.getComponentType() };
            Object[][] vals = new Object[1][];

            // Only object arrays fit here; a primitive array such as int[] fails this cast with a
            // ClassCastException.
            vals[0] = (Object[]) value;
            return new BasicDataset(colName, colType, vals);
        }
        else if (value instanceof String s) {
            String trimmed = StringUtils.trim(s);
            // A blank string gives an empty dataset rather than an error.
            if (StringUtils.isBlank(trimmed)) {
                return new BasicDataset();
            }
            else if (trimmed.startsWith("{")) {
                try {
                    return datasetFromJSON(new JSONObject2(trimmed));
                } catch (JSONException e) {
                    throw new ClassCastException(String.format("Failed to coerce value '%s' from JSON: %s", value, e.getMessage()));
                } catch (ClassNotFoundException e) {
                    throw new ClassCastException(String.format("Failed to coerce type '%s' to Dataset from JSON: %s", valClass, e.getMessage()));
                }
            }
            else {
                throw new ClassCastException("Cannot cast type '%s' to Dataset".formatted(valClass.getName()));
            }
        }
        else {                          // Create a single row, single column dataset
            String[] colName = { "value" };
            Class<?>[] colType = { valClass.isArray() ? valClass.getComponentType() : valClass };
            Object[][] vals = new Object[1][];
            vals[0] = new Object[] { value };
            return new BasicDataset(colName, colType, vals);
        }
    }

    /**
     * The "master" conversion method. Converts a value to an object of a given class.
     *
     * @param value    the source object
     * @param destType the destination to use for conversion
     * @return Object
     * @throws ClassCastException if the value cannot be coerced
     */
    public static @NonNull Object coerce(Object value, Class<?> destType) throws ClassCastException {
        // When we have to, perform some special case processing on the source object.
        if (destType == Object.class) {
            // An Object target returns the value as it is, even null, so this path never creates a
            // default value.
            return value;
        }
        else if (value == null) {
            if (destType != null) {
                // A null value with a concrete target becomes the initializer's default, for
                // example 0 for Integer or a new Date. The result is therefore not null except for
                // targets such as Border, whose default is null.
                return getInitValueForClass(destType);
            }

            throw new ClassCastException("Unable to coerce value: destType is null");
        }
        else if (value instanceof Coercable coercable) {
            // A Coercable gets the first chance at every target type. If it throws
            // ClassCastException, the normal rules below still apply.
            try {
                return coercable.coerceTo(destType);
            } catch (ClassCastException e) {
                // If we couldn't coerce the value, fall back to TypeUtilities.coerce()
            }
        }
        else if (destType == Dataset.class) {
            // Dataset targets are handled before the direct-assignability check, so a PyDataset is
            // copied into a BasicDataset rather than returned as it is.
            return coerceDataset(value);
        }

        // Check some common things
        Class<?> valClass = value.getClass();
        // A null destType returns the value unchanged.
        if (destType == null || valClass == destType || isDirectlyAssignable(destType, valClass)) {
            return value;
        }
        else if (DocumentElement.class.isAssignableFrom(destType)) {
            return toDocument(value);
        }
        else if (destType == String.class) {
            String res = toString(value);
            if (res != null) {
                return res;
            }
            throw new ClassCastException("Cannot coerce value %s to String".formatted(value));
        }
        else if (destType == QualifiedValue.class) {
            return BasicQualifiedValue.fromObject(value);
        }
        else if (isNumber(destType)) {
            return coerceNumber(value, destType);
        }
        else if (destType.isArray()) {
            return coerceArray(value, destType);
        }
        else if (destType == java.util.Date.class) {
            return coerceDate(value, destType);
        }
        else if (destType == UUID.class) {
            if (value instanceof byte[] bytes) {
                return toUUID(bytes);
            }
            else if (value instanceof String string) {
                try {
                    return UUID.fromString(string);
                } catch (IllegalArgumentException ex) {
                    throw new ClassCastException("Not a UUID: " + value);
                }
            }
            else {
                throw new ClassCastException("Cannot cast type '%s' to UUID".formatted(valClass.getName()));
            }
        }
        else if (destType == Paint.class) {
            if (value instanceof String string) {
                return getColorFromString(string);
            }
            else {
                throw new ClassCastException("Cannot cast type '%s' to Paint".formatted(valClass.getName()));
            }
        }
        else if (destType == Color.class) {
            // A Python tuple needs 3 or 4 integers, in the order r, g, b and an optional alpha
            // that defaults to 255. The Color constructor throws on values outside 0..255.
            if (value instanceof PyTuple tuple) {
                if (tuple.size() == 3 || tuple.size() == 4) {
                    int r = toInteger(tuple.get(0));
                    int g = toInteger(tuple.get(1));
                    int b = toInteger(tuple.get(2));
                    int a = 255;
                    if (tuple.size() == 4) {
                        a = toInteger(tuple.get(3));
                    }
                    return new Color(r, g, b, a);
                }
                throw new ClassCastException("Expected tuple to have 3 or 4 elements for tuple-to-color coercion.");
            }
            else if (value instanceof String string) {
                return getColorFromString(string);
            }
            else {
                throw new ClassCastException("Cannot cast type '%s' to Color".formatted(valClass.getName()));
            }
        }
        else if (destType.isEnum()) {
            return coerceEnum(value, destType);
        }
        else if (destType == Timestamp.class) {
            // Any value accepted by toDate works here, for example an epoch number or a date
            // string.
            Date source = toDate(value);
            return new Timestamp(source.getTime());
        }
        else if (Dimension.class.isAssignableFrom(destType) && value instanceof String string) {
            // Expects "width,height" with no spaces. Anything other than two fields is rejected.
            String[] vals = string.split(",");
            if (vals.length == 2) {
                try {
                    return new Dimension(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]));
                } catch (NumberFormatException ex) {
                    throw new ClassCastException("Unable to coerce \"%s\" into a Dimension: %s".formatted(value, ex.getMessage()));
                }
            }

            throw new ClassCastException("Unable to coerce \"%s\" into a Dimension.".formatted(value));
        }
        else if (destType == Font.class && value instanceof String string) {
            return coerceFont(string);
        }
        else if (destType == Border.class && value instanceof String string) {
            String border = string.trim();
            if (border.equals("")) {
                // An empty string gives a zero-inset border rather than an error.
                return new EmptyBorder(0, 0, 0, 0);
            }
            // If the string starts with "border(" and ends with ")";
            if (border.toLowerCase().startsWith("border(")) {
                // Strips a leading "border(" of seven characters, ignoring case, and the closing
                // parenthesis. The rest splits on ";" into the type and its arguments.
                border = border.substring(7);
            }
            if (border.endsWith(")")) {
                border = border.substring(0, border.length() - 1);
            }
            Border b = borderParser.stringToBorder(border.split(";"));
            if (b != null) {
                return b;
            }
            throw new ClassCastException("Cannot coerce string '%s' into a border".formatted(value));
        }
        else if (destType == DatasetUtilities.PyDataSet.class && value instanceof Dataset dataset) {
            return new DatasetUtilities.PyDataSet(dataset);
        }
        else if (destType == PyDataset.class && value instanceof Dataset dataset) {
            return new PyDataset(dataset);
        }
        else if (destType == Locale.class && value instanceof String string) {
            return LocaleUtils.toLocale(string);
        }
        else if (destType == ParameterValue.class) {
            // Classes with no known DataType fall back to a String type class, and the value is
            // kept as it is.
            DataType dt = DataType.getTypeForClass(valClass);
            return new ParameterValue(dt == null ? DataTypeClass.String : dt.getTypeClass(), value);
        }
        else if (destType == BoundPropertySet.class && value instanceof ObservablePropertySource propertySource) {
            return new BasicBoundPropertySet(propertySource.getValues().toArray(new PropertyValue[0]));
        }

        // As a last resort for strings, the target's public static parse(String) method is used
        // through the method cache. An exception thrown by parse is swallowed here, and the final
        // ClassCastException is raised instead.
        if (value instanceof String string) {
            // See if the destType class has a static method that parses the String into an object
            Optional<Method> parseMethod = METHODS.getUnchecked(new MethodSignature(destType, "parse", String.class));

            if (parseMethod.isPresent()) {
                try {
                    return parseMethod.get().invoke(null, string);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
                    //intentionally blank
                }
            }
        }
        else {
            // Timestamp is a Date subclass. Date targets are already handled by coerceDate, so
            // this branch serves the number and String targets of coerceTimestamp.
            if (valClass == Timestamp.class) {
                return coerceTimestamp((Timestamp) value, destType);
            }
            else if (value instanceof Dataset dataset) {
                Object coerced = coerceFromDataset(dataset, destType);
                // Null means the dataset was empty, so the general error below is thrown.
                if (coerced != null) {
                    return coerced;
                }
            }
        }

        throw new ClassCastException("Cannot coerce value '%s' into type: %s".formatted(value, destType.getName()));
    }

    /**
     * Converts a string to a Java 5 enum, ignoring case. This should be the same as:
     * Enum.valueOf(enumType, value); if value is in the right case. This is necessary because
     * expression values are case-insensitive.
     *
     * @param enumType An enum class object.
     * @param value    An enum value, case-insensitive.
     * @return An Enum constant of class enumType
     * @throws IllegalArgumentException if value cannot be converted to a value of enumType.
     */
    public static <T extends Enum> T toEnum(Class<T> enumType, String value) {
        try {
            // Tries an exact name match first, then a case-insensitive scan in declaration order,
            // so the first constant that matches ignoring case wins.
            return (T) Enum.valueOf(enumType, value);
        } catch (Exception e) {
            T[] values = enumType.getEnumConstants();
            for (T v : values) {
                if (v.name().equalsIgnoreCase(value)) {
                    return v;
                }
            }
        }

        throw new IllegalArgumentException(String.format("Value '%s' not found", value));
    }

    /**
     * Pack a UUID into a byte array
     *
     * @param uuid some UUID
     * @return a byte array containing the UUID
     */
    public static byte[] toByteArray(UUID uuid) {
        byte[] barr = new byte[16];
        long low = uuid.getLeastSignificantBits();
        long high = uuid.getMostSignificantBits();
        // Layout is little-endian per half: bytes 0..7 are the least significant bits with the
        // lowest byte first, and bytes 8..15 are the most significant bits. This is not the
        // big-endian order used by UUID.toString, so toUUID must read it back with the same
        // layout.
        barr[0] = (byte) (low & 0xff);
        barr[1] = (byte) (low >>> 8 & 0xff);
        barr[2] = (byte) (low >>> 16 & 0xff);
        barr[3] = (byte) (low >>> 24 & 0xff);
        barr[4] = (byte) (low >>> 32 & 0xff);
        barr[5] = (byte) (low >>> 40 & 0xff);
        barr[6] = (byte) (low >>> 48 & 0xff);
        barr[7] = (byte) (low >>> 56 & 0xff);
        barr[8] = (byte) (high & 0xff);
        barr[9] = (byte) (high >>> 8 & 0xff);
        barr[10] = (byte) (high >>> 16 & 0xff);
        barr[11] = (byte) (high >>> 24 & 0xff);
        barr[12] = (byte) (high >>> 32 & 0xff);
        barr[13] = (byte) (high >>> 40 & 0xff);
        barr[14] = (byte) (high >>> 48 & 0xff);
        barr[15] = (byte) (high >>> 56 & 0xff);
        return barr;
    }

    /**
     * Unpack a byte array into a UUID
     *
     * @param barr some byte array
     * @throws ClassCastException if the byte array isn't exactly 16 bytes
     * @return UUID the UUID object
     */
    public static UUID toUUID(byte[] barr) throws ClassCastException {
        if (barr == null) {
            throw new NullPointerException();
        }
        else if (barr.length != 16) {
            throw new ClassCastException("Unable to cast to UUID; byte array must contain exactly 16 bytes.");
        }
        int b1 = barr[0] & 0xff;
        int b2 = barr[1] & 0xff;
        int b3 = barr[2] & 0xff;
        int b4 = barr[3] & 0xff;
        int b5 = barr[4] & 0xff;
        int b6 = barr[5] & 0xff;
        int b7 = barr[6] & 0xff;
        int b8 = barr[7] & 0xff;
        // Bytes 0..7 hold the least significant half with byte 0 lowest, which mirrors
        // toByteArray, so a round trip through both methods gives back the same UUID.
        long low = ((long) b8 << 56) | ((long) b7 << 48) | ((long) b6 << 40) | ((long) b5 << 32) | ((long) b4 << 24) |
            (b3 << 16) | (b2 << 8) | b1;
        b1 = barr[8] & 0xff;
        b2 = barr[9] & 0xff;
        b3 = barr[10] & 0xff;
        b4 = barr[11] & 0xff;
        b5 = barr[12] & 0xff;
        b6 = barr[13] & 0xff;
        b7 = barr[14] & 0xff;
        b8 = barr[15] & 0xff;
        long high = ((long) b8 << 56) | ((long) b7 << 48) | ((long) b6 << 40) | ((long) b5 << 32) | ((long) b4 << 24) |
            (b3 << 16) | (b2 << 8) | b1;
        return new UUID(high, low);
    }

    public static @NonNull Integer toInteger(Object value) throws ClassCastException {
        return (Integer) coerce(value, Integer.class);
    }

    /**
     * Takes an arbitrary object, and returns a Long.
     */
    public static @NonNull Long toLong(Object value) throws ClassCastException {
        return (Long) coerce(value, Long.class);
    }

    public static @NonNull Boolean toBool(Object value) throws ClassCastException {
        return (Boolean) coerce(value, Boolean.class);
    }

    public static @NonNull Double toDouble(Object value) throws ClassCastException {
        return (Double) coerce(value, Double.class);
    }

    public static @NonNull Float toFloat(Object value) throws ClassCastException {
        return (Float) coerce(value, Float.class);
    }

    public static @NonNull Byte toByte(Object value) throws ClassCastException {
        return (Byte) coerce(value, Byte.class);
    }

    public static @NonNull Short toShort(Object value) throws ClassCastException {
        return (Short) coerce(value, Short.class);
    }

    public static java.util.@NonNull Date toDate(Object value) throws ClassCastException {
        return (java.util.Date) coerce(value, java.util.Date.class);
    }

    public static @NonNull Dataset toDataset(Object value) throws ClassCastException {
        return (Dataset) coerce(value, Dataset.class);
    }

    public static @NonNull DocumentElement toDocument(Object value) throws ClassCastException {
        if (value == null) {
            return DocumentNull.INSTANCE;
        }

        Class<?> srcType = value.getClass();

        if (DocumentElement.class.isAssignableFrom(srcType)) {
            return (DocumentElement) value;
        }
        else if (JSONObject.class.isAssignableFrom(srcType)) {  // Could be JSONObject or JSONObject2
            // JSON objects are read back through their text form.
            return toDocument(value.toString());
        }
        else if (JsonElement.class.isAssignableFrom(srcType)) {
            return DocumentElementTypeAdapter.INSTANCE.fromJsonTree((JsonElement) value);
        }
        else if (String.class.equals(srcType)) {
            try {
                return DocumentElementTypeAdapter.INSTANCE.fromJson((String) value);
            } catch (IOException e) {
                throw new ClassCastException("Error reading document from string: " + e.getMessage());
            }
        }
        else if (value.getClass().isArray()) {
            // Each element is converted on its own, so nested arrays become nested DocumentArrays.
            DocumentArray da = new DocumentArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                da.add(toDocument(Array.get(value, i)));
            }
            return da;
        }
        else if (PyObject.class.isAssignableFrom(srcType)) {
            return DocumentElement.fromJson(pyToGson((PyObject) value));
        }
        else {
            return Document.createDocumentElement(value);
        }
    }

    public static Color getColorFromString(String color) {
        // Named colours are checked first. The map ignores case, so "red", "RED" and "Red" all
        // match before any hex or RGBA parsing is tried.
        if (NAMED_COLORS.containsKey(color)) {
            return NAMED_COLORS.get(color);
        }

        // Try a hex string, then a list of 3 or 4 ints
        Color probe = colorFromHex(color);
        if (probe != null) {
            return probe;
        }

        probe = colorFromRGBA(color);
        if (probe != null) {
            return probe;
        }

        throw new ClassCastException("Cannot coerce string value '" + color + "' into a color");
    }

    public static Color toColor(Object color) {
        if (color instanceof String string) {
            return getColorFromString(string);
        }
        else {
            return (Color) coerce(color, Color.class);
        }
    }

    private static Color colorFromRGBA(String rgba) {
        // Any non-digit sequence of chars to delimit
        Pattern p = Pattern.compile("[^\\d]*(\\d+)[^\\d]+(\\d+)[^\\d]+(\\d+)[^\\d]*(\\d*)[^\\d]*");
        Matcher m = p.matcher(rgba);
        int[] nums = new int[4];

        if (m.find() && m.groupCount() == 4) {
            try {
                for (int i = 0; i < m.groupCount(); i++) {
                    String s = m.group(i + 1);
                    if (i < 3) { // r, g, b values
                        if (isNullOrEmpty(s)) {
                            return null;
                        } else {
                            nums[i] = Integer.parseInt(s);
                        }
                    } else { // 255 is default for alpha value
                        // With no fourth number the colour is fully opaque (alpha 255).
                        if (isNullOrEmpty(s)) {
                            nums[i] = 255;
                        } else {
                            nums[i] = Integer.parseInt(s);
                        }
                    }
                    // Each channel is clamped into 0..255 rather than rejected. For example,
                    // "300,0,0" becomes pure red, because the Color constructor would throw on
                    // values outside that range.
                    if (nums[i] < 0) {
                        nums[i] = 0;
                    }
                    else if (nums[i] > 255) {
                        nums[i] = 255;
                    }
                }
            } catch (NumberFormatException e) {
                // A run of digits too long for an int gives null here instead of an exception,
                // which lets getColorFromString report a single ClassCastException.
                return null;
            }

            return new Color(nums[0], nums[1], nums[2], nums[3]);
        }

        return null;
    }

    private static Color colorFromHex(String hex) {
        try {
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            if (hex.length() == 3) {
                // Shorthand "#abc" expands to "aabbcc" before parsing, so a three-digit form gives
                // the same colour as its six-digit form.
                hex = String.valueOf(hex.charAt(0)) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }

            // Six digits always give an opaque colour. Any length other than 3, 6 or 8 after the
            // '#' is stripped returns null, so the caller goes on to try the RGBA pattern.
            if (hex.length() == 6) {
                return new Color(Integer.parseInt(hex, 16));
            }
            else if (hex.length() == 8) {
                // 'hex' is an 8-char RGBA string
                int rgb = Integer.parseInt(hex.substring(0, 6), 16);
                int a = Integer.parseInt(hex.substring(6, 8), 16);
                // Color(int, true) reads the alpha channel from bits 24..31, so the last two hex
                // digits are moved there. For example, "FF000080" gives red with alpha 0x80.
                return new Color(rgb | (a << 24), true);
            }
            else {
                return null;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static String colorToHex(Color c) {
        if (c == null) {
            return "null";
        }

        // Alpha is written only when the colour is not opaque, so the output is 6 or 8 hex digits
        // and colorFromHex reads both forms back.
        if (c.getAlpha() < 255) {
            return String.format("%02X%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        }
        else {
            return String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
        }
    }

    /**
     * Converts a PyObject to java object if possible. Empty PyObjects will be converted to null. Some special cases like Python's
     * long-typed BigIntegers that need a bit more thought to convert to the expected 'default java' result are handled too.
     * @param pyObject the PyObject to convert
     * @return a traditional java object
     */
    public static @Nullable Object pyToJava(@Nullable PyObject pyObject) {
        if (pyObject == null) {
            return null;
        }
        Object ret = pyObject.__tojava__(Object.class);
        // Python longs arrive as BigInteger; values beyond 64 bits keep only their low bits.
        // Decimals are narrowed to double in the same way.
        if (ret instanceof BigInteger bigInteger) {
            // Python longs arrive as BigInteger; return a plain long instead.
            ret = bigInteger.longValue();
        }
        else if (ret instanceof BigDecimal bigDecimal) {
            ret = bigDecimal.doubleValue();
        }
        else if (ret instanceof PyDataset pds) {
            // Python datasets are unwrapped so that Java callers see the underlying Dataset.
            ret = pds.getUnderlyingDataset();
        }
        return ret;
    }

    /**
     * Converts a GSON JsonElement to a PyObject. This handles nested objects recursively.
     *
     * @param element the GSON JsonElement to convert
     * @return a new PyObject representing the provided JsonElement
     */
    public static PyObject gsonToPy(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Py.None;
        } else if (element.isJsonObject()) {
            JsonObject document = element.getAsJsonObject();
            PyDictionary dict = new PyDictionary();
            for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
                String key = entry.getKey();
                PyObject value = gsonToPy(entry.getValue());
                // Nested objects and arrays recurse. JSON null becomes Py.None at any depth.
                dict.__setitem__(key, value);
            }
            return dict;
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<PyObject> pyList = new ArrayList<>();
            array.forEach(arrayElement -> pyList.add(gsonToPy(arrayElement)));
            return PyList.fromList(pyList);
        } else {
            // For the primitives we can use JsonUtils to get the java object and then convert to PyObject
            Object javaObject = (JsonUtilities.json2Java(element));
            return Py.java2py(javaObject);
        }
    }

    /**
     * Converts a PyObject to a JsonElement
     *
     * @param pyObject PyObject to convert to JsonElement
     * @return JsonElement representation of PyObject
     */
    public static JsonElement pyToGson(@Nullable PyObject pyObject) {
        return pyToGson(pyObject, null);
    }

    /**
     * Converts a PyObject to a JsonElement
     *
     * @param pyObject   PyObject to convert to JsonElement
     * @param customGson a custom Gson object to use for converting non-container objects via their java objects.
     *                   If null a default object will be used.
     * @return JsonElement representation of PyObject
     */
    public static JsonElement pyToGson(@Nullable PyObject pyObject, @Nullable Gson customGson) {
        JsonElement element;
        if (pyObject == null || Py.None.equals(pyObject)) {
            element = JsonNull.INSTANCE;
        } else if (pyObject instanceof Dataset dataset) {
            // Datasets are checked before sequences so they serialize as a columns-and-rows
            // object, not as a list of rows.
            return datasetToGson(dataset);
        } else if (PyUtilities.isSequence(pyObject)) {
            int size = pyObject.__len__();
            JsonArray array = new JsonArray(size);
            for (int i = 0; i < size; i++) {
                array.add(pyToGson(pyObject.__getitem__(i), customGson));
            }
            element = array;
        } else if (pyObject.isMappingType()) {
            JsonObject obj = new JsonObject();
            for (PyObject key : pyObject.asIterable()) {
                obj.add(key.toString(), pyToGson(pyObject.__getitem__(key), customGson));
            }
            element = obj;
        } else if (PyUtilities.isIterable(pyObject) && !PyUtilities.isString(pyObject)) {
            JsonArray array = new JsonArray();
            for (PyObject item : pyObject.asIterable()) {
                array.add(pyToGson(item, customGson));
            }
            element = array;
        } else {
            Object object = pyObject.__tojava__(Object.class);

            if (object instanceof JsonElement jsonElement) {
                element = jsonElement;
            } else if (object instanceof Dataset dataset) {
                return datasetToGson(dataset);
            } else {
                // A new Gson is made on each call when no custom one is given.
                Gson gson = Objects.requireNonNullElseGet(customGson, Gson::new);
                element = gson.toJsonTree(object);
            }
        }
        return element;
    }

    /**
     * Returns the wrapper type for a primitive type or its wrapper class.
     * For any other class a {@code ClassCastException} is thrown.
     */
    public static Class<?> getWrapperType(Class<?> c) throws ClassCastException {
        // The table is walked as (primitive, wrapper) pairs, so either member of a pair maps to
        // the wrapper. For example, int and Integer both give Integer.
        for (int i = 0; i < wrappers.length - 1; i += 2) {
            if (c == wrappers[i] || c == wrappers[i + 1]) {
                return wrappers[i + 1];
            }
        }

        throw new ClassCastException("Unknown wrapped type: " + c);
    }

    /**
     * Returns the primitive type for a wrapper class or the primitive type itself.
     * For any other class a {@code ClassCastException} is thrown.
     */
    public static Class<?> getPrimitiveType(Class<?> c) throws ClassCastException {
        // Same pair walk, returning the primitive: Integer and int both give int.
        for (int i = 0; i < wrappers.length - 1; i += 2) {
            if (c == wrappers[i] || c == wrappers[i + 1]) {
                return wrappers[i];
            }
        }

        throw new ClassCastException("Unknown wrapped type: " + c);
    }

    public static boolean hasPrimitiveType(Class<?> c) {
        try {
            Class<?> res = (Class<?>) getPrimitiveType(c);
            logger.debug(String.format("Successfully coerced class '%s' to primitive type '%s'", c, res));
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Get a subpackage name or class name from a fullly qualified name and package.
     *
     * @param name a fully qualified name or package.
     * @return String a subpackage name, class name, or the original input
     */
    public static String getLastNameComponent(String name) {
        if (name.indexOf('.') != -1) {
            // Returns the part after the last dot, for example "a.b.Class" gives "Class". A name
            // with no dot is returned unchanged, and a trailing dot gives "".
            name = name.substring(name.lastIndexOf('.') + 1);
        }

        return name;
    }

    /**
     * Returns the first element if there is one. Otherwise just returns null.
     */
    public static <T> @Nullable T getFirstOrNull(List<T> list) {
        // A null or empty list gives null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Writes a value into an array at the given position, coercing it to the array's component type.
     *
     * @param arrayValue the target array, possibly wrapped in a qualified value
     * @param newVal     the value to write, possibly wrapped in a qualified value
     * @param pos        the index to write to
     * @return the quality code of the operation
     */
    @SuppressWarnings("ConstantConditions")
    public static QualityCode setArrayValue(Object arrayValue, Object newVal, int pos) {
        Object target = BasicQualifiedValue.unwrap(arrayValue);
        Object valueToWrite = BasicQualifiedValue.unwrap(newVal);

        QualityCode result = QualityCode.Good;
        if (target == null) {
            result = QualityCode.Bad.derive("Array is null");
        }
        else if (!target.getClass().isArray()) {
            result = QualityCode.Bad.derive("Target is not an array.");
        }
        else {
            // Perform a check on the value whether it can be written for the given index
            int len = Array.getLength(target);
            Class<?> compType = target.getClass().getComponentType();

            Class<?> newType = valueToWrite == null ? null : valueToWrite.getClass();
            // A null value always passes the type check and is written as null. Writing null into
            // a primitive array throws from Array.set.
            boolean isAssignable = newType == null || isAssignable(compType, newType);
            if (!isAssignable) {
                result = QualityCode.Error_TypeConversion.derive("New value is incompatible with array's datatype");
            }
            else if (pos >= len || pos < 0) {
                result = QualityCode.Bad_OutOfRange;
            }
            else {
                // The value is coerced first, so for example a Double written into an int[] is
                // rounded.
                Array.set(target, pos, coerceNullSafe(valueToWrite, compType));
            }
        }

        return result;
    }

    /**
     * This interface and its initialize instance allow us to customize the instance that will be created for a given
     * class. It is used when a null value is coerced to a type, so that a valid value is chosen instead.
     * <p>
     * The normal DefaultClassInitalizer logic should be sufficient for most needs/cases.
     */
    public interface ClassInitializer {
        /**
         * Creates an "initialized" value whose type is equal to the class parameter. The provided class should be one of
         * the supported data types.
         *
         * @param clazz The datatype to initialize.
         * @return A new object of the correct type as indicated by the datatype.
         * @throws ClassCastException If the type is unknown or cannot be supported
         */
        Object createNew(Class<?> clazz) throws ClassCastException;
    }

    // Package-visible and mutable, so the defaults for null coercion can be changed for every
    // caller.
    static ClassInitializer initializer = new DefaultClassInitializer();

    public static Object getInitValueForClass(Class<?> c) throws ClassCastException {
        return initializer.createNew(c);
    }

    /**
     * Default initializer that can be swapped out for another with a different implementation altogether.
     */
    @SuppressWarnings("Convert2Lambda")
    protected static class DefaultClassInitializer implements ClassInitializer {
        @Override
        public Object createNew(Class<?> c) throws ClassCastException {
            try {
                if (c == Integer.class
                    || c == Long.class
                    || c == Short.class
                    || c == Byte.class
                    || c == Float.class
                    || c == Double.class
                    || c == Integer.TYPE
                    || c == Long.TYPE
                    || c == Short.TYPE
                    || c == Byte.TYPE
                    || c == Float.TYPE
                    || c == Double.TYPE) {
                    Constructor<?> cons = getWrapperType(c).getConstructor(new Class[] { String.class });
                    // Every number type defaults to zero of its wrapper type, built from the
                    // string "0".
                    return cons.newInstance("0");      // failsafe string to create a number object
                }
                else if (c == Number.class) {
                    return 0.0;
                }
                else if (c == Boolean.class || c == Boolean.TYPE) {
                    return Boolean.FALSE;
                }
                else if (c.equals(Color.class) || c.equals(Paint.class)) {
                    return Color.black;
                }
                else if (c.equals(Date.class)) {
                    // Date, Calendar, LocalDate, LocalDateTime and UUID defaults depend on when
                    // the call is made, so two calls give different values.
                    return new Date();
                }
                else if (c.equals(Calendar.class)) {
                    return Calendar.getInstance();
                }
                else if (c.equals(java.time.LocalDate.class)) {
                    return java.time.LocalDate.now();
                }
                else if (c.equals(java.time.LocalDateTime.class)) {
                    return java.time.LocalDateTime.now();
                }
                else if (c.equals(java.util.Locale.class)) {
                    return Locale.getDefault();
                }
                else if (c.equals(Font.class)) {
                    return new Font("Dialog", Font.PLAIN, 12);
                }
                else if (c.equals(Border.class)) {
                    return null;
                }
                else if (Dataset.class.isAssignableFrom(c)) {
                    return new BasicDataset(new ArrayList(0), new ArrayList(0), new Object[0][0]);
                }
                else if (c.equals(Document.class)) {
                    return new Document();
                }
                else if (c.equals(Timestamp.class)) {
                    return new Timestamp(0);
                }
                else if (c.isEnum()) {
                    // An enum defaults to its first constant; an enum with no constants throws,
                    // wrapped as ClassCastException.
                    return c.getEnumConstants()[0];
                }
                else if (c == UUID.class) {
                    return UUID.randomUUID();
                }
                else if (c.isArray()) {
                    return Array.newInstance(c.getComponentType(), 0);
                }
                // Any other class needs an accessible no-argument constructor. Any failure is
                // reported as ClassCastException.
                return c.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new ClassCastException("Unable to create new " + c + ". " + e.getMessage());
            }
        }
    }

    public static <T> T[] datasetToArray(Dataset dataset, Class<T> componentType) {
        // Only the first column is used, and each cell is coerced to the component type.
        Object res = Array.newInstance(componentType, dataset.getRowCount());
        for (int i = 0; i < dataset.getRowCount(); i++) {
            Object v = dataset.getValueAt(i, 0);
            Array.set(res, i, TypeUtilities.coerce(v, componentType));
        }

        return (T[]) res;
    }

    /**
     * Parses the data in a dataset and returns a JSON object that represents it. The structure can be read back with
     * {@link #datasetFromJSON(JSONObject)}. Dates are stored as epoch milliseconds.
     *
     * @param data A dataset of any shape or size
     * @return A JSONObject representing this dataset
     */
    public static JSONObject datasetToJSON(Dataset data) {
        if (data == null) {
            return new JSONObject();
        }

        LinkedHashMap<String, Object[]> columnAndRowMap = new LinkedHashMap<>();
        ArrayList<Map<String, String>> columns = new ArrayList<>(data.getColumnCount());
        Object[][] rows = new Object[data.getRowCount()][];

        for (int c = 0; c < data.getColumnCount(); c++) {
            columns.add(
                Map.of(
                    "name", data.getColumnName(c),
                    "type", data.getColumnType(c).getCanonicalName()
                )
            );
        }

        for (int r = 0; r < data.getRowCount(); r++) {
            rows[r] = new Object[columns.size()];

            for (int c = 0; c < columns.size(); c++) {
                Object value = data.getValueAt(r, c);

                if (value instanceof Date) {
                    // Dates are stored as epoch milliseconds. datasetFromJSON turns them back into
                    // Dates through the column type.
                    rows[r][c] = ((Date) value).getTime();
                }
                else {
                    rows[r][c] = value;
                }
            }
        }

        columnAndRowMap.put("columns", columns.toArray());
        columnAndRowMap.put("rows", rows);

        return new JSONObject(columnAndRowMap);
    }

    /**
     * Convert a Dataset to a JsonElement that can be used by Gson.
     *
     * @param data dataset to serialize
     * @return a json element
     */
    public static JsonElement datasetToGson(Dataset data) {
        return datasetToGson(data, new Gson());
    }

    /**
     * Convert a Dataset to a JsonElement that can be used by Gson.
     *
     * @param data dataset to serialize
     * @param gson a Gson object to use for Json conversion
     * @return a json element
     */
    public static JsonElement datasetToGson(Dataset data, Gson gson) {
        if (data == null) {
            return JsonNull.INSTANCE;
        }

        JsonArray columns = new JsonArray(data.getColumnCount());

        for (int c = 0; c < data.getColumnCount(); c++) {
            columns.add(JsonUtilities.asJsonObject("name", data.getColumnName(c), "type", data.getColumnType(c).getCanonicalName()));
        }

        JsonArray rows = new JsonArray(data.getRowCount());

        for (int r = 0; r < data.getRowCount(); r++) {
            JsonArray row = new JsonArray(columns.size());
            for (int c = 0; c < data.getColumnCount(); c++) {
                row.add(gson.toJsonTree(data.getValueAt(r, c)));
            }
            rows.add(row);
        }

        return JsonUtilities.asJsonObject("columns", columns, "rows", rows);
    }

    public static Dataset datasetFromJsonString(String jsonStr) throws JSONException, ClassNotFoundException {
        return datasetFromJSON(new JSONObject(jsonStr));
    }

    /**
     * Returns a Dataset object whose structure has the shape of the input JSON. The json structure is what is returned
     * by the {@link #datasetToJSON(Dataset)} method.
     *
     * @param json json data
     * @return a dataset instance
     * @throws JSONException if the json wasn't formatted correctly
     * @throws ClassNotFoundException if one of the colimn types isn't recognized
     */
    public static Dataset datasetFromJSON(JSONObject json) throws JSONException, ClassNotFoundException {
        JSONArray arry = json.getJSONArray("columns");

        // First, we need to extract the column and their dattypes, so we can create them properly
        String[] colNames = new String[arry.length()];
        Class<?>[] colTypes = new Class<?>[arry.length()];

        for (int i = 0; i < arry.length(); i++) {
            JSONObject o = arry.getJSONObject(i);
            colNames[i] = o.getString("name");

            // Type names are resolved with ClassUtils, so both primitive names and canonical names
            // such as "java.lang.String" work.
            colTypes[i] = ClassUtils.getClass(o.getString("type"));
        }

        // Next, we need to create our value set from our rows. The rows only have columns, so we need to do some kind
        // of "matrix flip".
        arry = json.getJSONArray("rows");
        Object[][] values;
        // Rows given as [null] leave the values null.
        if (arry.length() == 1 && arry.isNull(0)) {
            values = null;
        }
        else {
            // Values are stored column by column ([column][row]), the layout BasicDataset takes,
            // while the JSON stores them row by row.
            values = new Object[colNames.length][arry.length()];
            for (int r = 0; r < arry.length(); r++) {
                JSONArray v = arry.getJSONArray(r);
                for (int c = 0; c < v.length(); c++) {
                    Object o = v.get(c);
                    try {
                        // Get the value from this row
                        values[c][r] = (o == null || o == JSONObject.NULL) ? null : coerce(v.get(c), colTypes[c]);
                    } catch (ClassCastException e) {
                        values[c][r] = null;
                    }
                }
            }
        }

        return new BasicDataset(colNames, colTypes, values);
    }

    //
    // Cache key for a method lookup by class, method name and parameter types.
    //
    private static class MethodSignature {
        final Class<?> clazz;
        final String methodName;
        final Class<?>[] arguments;

        MethodSignature(Class<?> clazz, String methodName, Class<?>... arguments) {
            this.clazz = clazz;
            this.methodName = methodName;
            this.arguments = arguments;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MethodSignature that = (MethodSignature) o;

            // Argument types are compared element by element, so two signatures built with
            // separate arrays are equal.
            return clazz.equals(that.clazz) && methodName.equals(that.methodName) && Arrays.equals(arguments, that.arguments);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(clazz, methodName);
            result = 31 * result + Arrays.hashCode(arguments);
            return result;
        }
    }

    /**
     * Parses some kind of border data and returns it as a Java UI border object. Details are subject to change.
     */
    private static class NestedBorderParser implements BorderParser {

        private final Map<String, BorderParser> parsers = new HashMap<>();

        public NestedBorderParser() {
            parsers.put("line", new LineBP());
            parsers.put("etched", new EtchedBP());
            parsers.put("bevel", new BevelBP());
            parsers.put("matte", new MatteBP());
            parsers.put("paneltitled", new PanelTitledBP());
            parsers.put("etchedtitled", new EtchedTitledBP());
            parsers.put("linetitled", new LineTitledBP());
            parsers.put("button", new ButtonBP());
            parsers.put("field", new FieldBP());
        }

        /**
         * Extracts the element at index from the array and returns it as the given type. If it cannot be coerced, then
         * return the default value.
         */
        private static <T> T extract(String[] arr, int index, Class<T> type, T defaultValue) {
            // Missing or unreadable arguments fall back to the given default, so a short border
            // string such as "line" alone still works.
            if (index >= arr.length || arr[index] == null) {
                return defaultValue;
            }
            else {
                String s = arr[index].trim();
                T ret;
                try {
                    ret = (T) coerce(s, type);
                } catch (ClassCastException ignored) {
                    ret = defaultValue;
                }
                return ret;
            }
        }

        @Override
        public Border stringToBorder(String[] b) {
            if (b != null && b.length > 0) {
                // The first field chooses the parser, ignoring case and surrounding spaces. An
                // unknown type gives null, which coerce reports as a ClassCastException.
                String type = b[0].trim().toLowerCase();
                BorderParser subParser = parsers.get(type);
                if (subParser != null) {
                    return subParser.stringToBorder(b);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

        private static class ButtonBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] b) {
                return new ButtonBorder();
            }
        }

        private static class FieldBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] b) {
                return new FieldBorder();
            }
        }

        private static class LineBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] data) {
                Color clr = extract(data, 1, Color.class, Color.black);
                int thickness = extract(data, 2, Integer.class, 1);
                return BorderFactory.createLineBorder(clr, thickness);
            }
        }

        private static class EtchedBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] data) {
                List<Integer> possibleValues = Arrays.asList(EtchedBorder.LOWERED, EtchedBorder.RAISED);
                int type = extract(data, 1, Integer.class, EtchedBorder.LOWERED).intValue();
                // Values other than the two EtchedBorder constants fall back to LOWERED.
                if (!possibleValues.contains(type)) {
                    type = EtchedBorder.LOWERED;
                }
                return BorderFactory.createEtchedBorder(type);
            }
        }

        private static class BevelBP implements BorderParser {

            private static final int DOUBLE = 1010; // arbitrary number that doesn't interfere

            @Override
            public Border stringToBorder(String[] data) {
                List<Integer> possibleValues = Arrays.asList(BevelBorder.LOWERED, BevelBorder.RAISED, DOUBLE);
                int type = extract(data, 1, Integer.class, BevelBorder.LOWERED).intValue();
                // DOUBLE is checked before the allowed-values test, because it is not a
                // BevelBorder constant.
                if (type == DOUBLE) {  // Make the double-border option.
                    return BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                            BorderFactory.createLoweredBevelBorder());
                }
                else {
                    if (!possibleValues.contains(type)) {
                        type = BevelBorder.LOWERED;
                    }
                    return BorderFactory.createBevelBorder(type);
                }
            }
        }

        private static class MatteBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] data) {
                // The order of the fields is top, left, bottom, right, each defaulting to 1.
                Insets ins = new Insets(1, 1, 1, 1);
                Color clr = extract(data, 1, Color.class, Color.black);
                ins.top = extract(data, 2, Integer.class, 1);
                ins.left = extract(data, 3, Integer.class, 1);
                ins.bottom = extract(data, 4, Integer.class, 1);
                ins.right = extract(data, 5, Integer.class, 1);
                return BorderFactory.createMatteBorder(ins.top, ins.left, ins.bottom, ins.right, clr);
            }
        }

        private static class PanelTitledBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] data) {
                List<Integer> possibleStyles = Arrays.asList(0, 1, 2, 3, 4);
                List<Integer> possibleFontJust = Arrays.asList(TitledBorder.LEADING, TitledBorder.TRAILING,
                        TitledBorder.LEFT, TitledBorder.CENTER, TitledBorder.RIGHT);
                List<Integer> possibleFontPos = Arrays.asList(TitledBorder.BELOW_BOTTOM, TitledBorder.ABOVE_BOTTOM,
                        TitledBorder.TOP, TitledBorder.BOTTOM, TitledBorder.BELOW_TOP, TitledBorder.ABOVE_TOP);

                // Field order: 1 title, 2 style, 3 main colour, 4 background, 5 shadow, 6
                // justification, 7 position, 8 title colour, 9 font. Values out of range are
                // replaced by defaults below.
                int style = extract(data, 2, Integer.class, 0);
                int fontJust = extract(data, 6, Integer.class, TitledBorder.LEADING);
                int fontPos = extract(data, 7, Integer.class, TitledBorder.TOP);
                int shadow = extract(data, 5, Integer.class, 3);
                String title = extract(data, 1, String.class, "Titled Border");

                // The title font default comes from the UIManager key "TitledBorder.font". If that
                // key is missing, deriveFont throws.
                Font font = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
                font = extract(data, 9, Font.class, font);
                Color mainClr = extract(data, 3, Color.class, new Color(0x727D82));
                Color backgroundClr = extract(data, 4, Color.class, new Color(0xEEECE8));
                Color fontClr = extract(data, 8, Color.class, Color.white);

                if (!possibleStyles.contains(style)) {
                    style = 0;
                }

                if (!possibleFontJust.contains(fontJust)) {
                    fontJust = TitledBorder.LEADING;
                }

                if (!possibleFontPos.contains(fontPos)) {
                    fontPos = TitledBorder.TOP;
                }

                PanelTitledBorder newBorder = new PanelTitledBorder();
                newBorder.setTitle(title);
                newBorder.setStyle(style);
                newBorder.setMainColor(mainClr);
                newBorder.setBackground(backgroundClr);
                newBorder.setShadowSize(shadow);
                newBorder.setTitleJustification(fontJust);
                newBorder.setTitlePosition(fontPos);
                newBorder.setTitleColor(fontClr);
                newBorder.setTitleFont(font);
                return newBorder;
            }
        }

        private static class EtchedTitledBP implements BorderParser {

            private static final int ETCHED_LOWERED = 0;
            private static final int ETCHED_RAISED = 1;
            private static final int BEVEL_LOWERED = 2;
            private static final int BEVEL_RAISED = 3;
            private static final int BEVEL_DOUBLE = 4;
            private static final int STANDARD = 5;

            @Override
            public Border stringToBorder(String[] data) {
                List<Integer> possibleStyles = Arrays.asList(STANDARD, ETCHED_LOWERED, ETCHED_RAISED, BEVEL_LOWERED,
                        BEVEL_RAISED, BEVEL_DOUBLE);
                List<Integer> possibleFontJust = Arrays.asList(TitledBorder.LEADING, TitledBorder.TRAILING,
                        TitledBorder.LEFT, TitledBorder.CENTER, TitledBorder.RIGHT);
                List<Integer> possibleFontPos = Arrays.asList(TitledBorder.BELOW_BOTTOM, TitledBorder.ABOVE_BOTTOM,
                        TitledBorder.TOP, TitledBorder.BOTTOM, TitledBorder.BELOW_TOP, TitledBorder.ABOVE_TOP);

                // Field order: 1 title, 2 style, 3 justification, 4 position, 5 title colour, 6
                // font.
                String title = extract(data, 1, String.class, "Titled Border");
                int style = extract(data, 2, Integer.class, STANDARD).intValue();
                int fontJust = extract(data, 3, Integer.class, TitledBorder.LEADING).intValue();
                int fontPos = extract(data, 4, Integer.class, TitledBorder.TOP).intValue();
                Color fontClr = extract(data, 5, Color.class, Color.black);

                Font font = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
                font = extract(data, 6, Font.class, font);

                if (!possibleStyles.contains(style)) {
                    style = STANDARD;
                }

                if (!possibleFontJust.contains(fontJust)) {
                    fontJust = TitledBorder.LEADING;
                }

                if (!possibleFontPos.contains(fontPos)) {
                    fontPos = TitledBorder.TOP;
                }

                TitledBorder newBorder;
                switch (style) {
                    case ETCHED_LOWERED: {
                        newBorder = new TitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), title);
                        break;
                    }
                    case ETCHED_RAISED: {
                        newBorder = new TitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), title);
                        break;
                    }
                    case BEVEL_LOWERED: {
                        newBorder = new TitledBorder(BorderFactory.createLoweredBevelBorder(), title);
                        break;
                    }
                    case BEVEL_RAISED: {
                        newBorder = new TitledBorder(BorderFactory.createRaisedBevelBorder(), title);
                        break;
                    }
                    case BEVEL_DOUBLE: {
                        newBorder = new TitledBorder(
                                BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), title);
                        break;
                    }
                    case STANDARD:
                    default: {
                        newBorder = new TitledBorder(title);
                        break;
                    }
                }
                newBorder.setTitleJustification(fontJust);
                newBorder.setTitlePosition(fontPos);
                newBorder.setTitleColor(fontClr);
                newBorder.setTitleFont(font);
                return newBorder;
            }
        }

        private static class LineTitledBP implements BorderParser {

            @Override
            public Border stringToBorder(String[] data) {
                List<Integer> possibleFontJust = Arrays.asList(TitledBorder.LEADING, TitledBorder.TRAILING,
                        TitledBorder.LEFT, TitledBorder.CENTER, TitledBorder.RIGHT);
                List<Integer> possibleFontPos = Arrays.asList(TitledBorder.BELOW_BOTTOM, TitledBorder.ABOVE_BOTTOM,
                        TitledBorder.TOP, TitledBorder.BOTTOM, TitledBorder.BELOW_TOP, TitledBorder.ABOVE_TOP);

                // Field order: 1 title, 2 width, 3 line colour, 4 justification, 5 position, 6
                // title colour, 7 font.
                String title = extract(data, 1, String.class, "Titled Border");
                int width = extract(data, 2, Integer.class, 1);
                Color lineClr = extract(data, 3, Color.class, new Color(0x727D82));
                int fontJust = extract(data, 4, Integer.class, TitledBorder.LEADING);
                int fontPos = extract(data, 5, Integer.class, TitledBorder.TOP);
                Color fontClr = extract(data, 6, Color.class, Color.black);

                Font font = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
                font = extract(data, 7, Font.class, font);

                if (!possibleFontJust.contains(fontJust)) {
                    fontJust = TitledBorder.LEADING;
                }

                if (!possibleFontPos.contains(fontPos)) {
                    fontPos = TitledBorder.TOP;
                }

                TitledBorder newBorder = new TitledBorder(BorderFactory.createLineBorder(lineClr, width), title);
                newBorder.setTitleJustification(fontJust);
                newBorder.setTitlePosition(fontPos);
                newBorder.setTitleColor(fontClr);
                newBorder.setTitleFont(font);
                return newBorder;
            }
        }
    }
}
