/*
 * Binds the positional and keyword arguments of a Jython call to Java parameter names and types,
 * then hands them out as typed Java values. The names and types come either as parallel arrays or
 * from the @KeywordArgs annotation on a public method of a class. The constructor does all
 * matching up front and stores each supplied value as a PyArgument keyed by its expected name. It
 * throws a Python TypeError for too many arguments or an unknown keyword. The getters first check
 * the name against the legal set, then convert the stored PyObject lazily, so a missing or
 * mistyped argument only surfaces when a getter is called.
 */
package com.garvozo.ignition.common.script;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyNone;
import org.python.core.PyObject;

/**
 * A utility for validating and extracting Python arguments, given from a Jython function call to a Java method.
 *
 * The main and simple-to-use factory, {@link PyArgParser#parseArgs(PyObject[], String[], Class, String)}
 * allows the caller to specify the Java class and (implied) method to check the function call against,
 * where the class's public methods have the {@link KeywordArgs} annotation.
 * It looks up the expected keywords and types for this function and parses the arg array from the Jython call.
 */
public class PyArgParser {

    /**
     * Turns Python-style snake_case keywords into lowerCamel Java names, e.g. "max_rows" becomes
     * "maxRows", so callers may use either spelling for an annotated name.
     */
    private static final Converter<String, String> PYTHON_JAVA_CONVERTER = CaseFormat.LOWER_UNDERSCORE.converterTo(CaseFormat.LOWER_CAMEL);

    /**
     * Name of the function being called, used only to build error messages.
     */
    private final String function;

    /**
     * Holds only the arguments actually supplied, keyed by the matching expected name (the
     * camelCase form when a conversion matched).
     */
    private final Map<String, PyArgument<?>> valueMap;

    /**
     * Every expected name, whether or not it was supplied; getters reject names outside this set
     * instead of reporting them as missing.
     */
    private final Set<String> legalKeywords;

    /**
     * The expectedKeywords and expectedTypes arrays are parallel: index i of one describes the
     * same parameter as index i of the other.
     */
    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, String[] expectedKeywords, Class<?>[] expectedTypes, String functionName) {
        return new PyArgParser(args, keywords, expectedKeywords, expectedTypes, functionName);
    }

    /**
     * getMethods includes inherited public methods; the first method with this name that carries
     * the annotation wins, and overloads without it are skipped.
     */
    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, Class<?> callingClass, String methodName) {
        // find the public method with this name that carries the @KeywordArgs annotation
        Method[] methods = callingClass.getMethods();
        boolean nameFound = false;
        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                nameFound = true;
                KeywordArgs kwArgs = m.getAnnotation(KeywordArgs.class);
                if (kwArgs != null) {
                    return parseArgs(
                            args,
                            keywords,
                            kwArgs.names(),
                            kwArgs.types(),
                            methodName);
                }
            }
        }
        // Reaching here means either no method had the name, or every method with it lacked the
        // annotation; the message tells the two apart.
        if (nameFound) {
            throw new IllegalArgumentException(
                    String.format(
                            "%s.%s does not have the @KeywordArgs annotation.",
                            callingClass.getSimpleName(),
                            methodName));
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "%s does not have a method named \"%s\"",
                            callingClass.getSimpleName(),
                            methodName));
        }

    }

    /**
     * Follows the Jython calling convention: args holds the positional values first, then the
     * keyword values in the same order as the keywords array.
     */
    private PyArgParser(PyObject[] args, String[] keywords, String[] expectedKeywords, Class<?>[] expectedTypes, String functionName) {
        function = functionName;
        // ensure we already have the kwarg labels and their types
        // and the correct array sizes
        assert args.length >= keywords.length;
        assert expectedKeywords.length == expectedTypes.length;

        // E.g. with three expected names and four args, this throws "f() expected at most 3
        // arguments, got 4".
        if (args.length > expectedKeywords.length) {
            throw Py.TypeError(
                    String.format("%s() expected at most %s arguments, got %s",
                            functionName,
                            expectedKeywords.length,
                            args.length));
        }

        Map<String, PyArgument<?>> values = new HashMap<>();

        // E.g. four args with keywords ["limit"] gives plainArgs = 3: args[0..2] bind by position
        // to the first three expected names, and args[3] binds to "limit".
        int plainArgs = args.length - keywords.length;
        // parse plain args (in order)
        for (int i = 0; i < plainArgs; i++) {
            values.put(
                    expectedKeywords[i],
                    new PyArgument<>(expectedKeywords[i], args[i], expectedTypes[i]));
        }
        // parse kwargs
        for (int i = plainArgs; i < args.length; i++) {
            // A keyword naming a parameter already filled by position replaces that positional
            // entry in the map.
            String keyword = keywords[i - plainArgs];
            Class<?> type = null;
            // Each expected name is tried first as an exact match, then against the camelCase form
            // of the keyword; the loop stops at the first hit.
            for (int k = 0; k < expectedKeywords.length; k++) {
                if (keyword.equals(expectedKeywords[k])) {
                    type = expectedTypes[k];
                    break;
                } else {
                    // attempt camelcase variant
                    String camelCase = PYTHON_JAVA_CONVERTER.convert(keyword);
                    assert camelCase != null;
                    if (camelCase.equals(expectedKeywords[k])) {
                        // The keyword is stored under the Java spelling, so getters must ask for
                        // "maxRows", not "max_rows".
                        keyword = camelCase;
                        type = expectedTypes[k];
                        break;
                    }
                }
            }
            // A null type means no expected name matched under either spelling.
            if (type == null) {
                // we got a keyword arg we weren't expecting!
                throw Py.TypeError(
                        String.format("Got an unexpected keyword argument \"%s\"", keyword)
                );
            }
            values.put(keyword, new PyArgument<>(keyword, args[i], type));
        }
        // Set.of throws if expectedKeywords holds a duplicate or a null name.
        legalKeywords = Set.of(expectedKeywords);

        valueMap = values;
    }

    /**
     * Returns empty when the keyword was not supplied, or when conversion yields null (such as a
     * Python None). Otherwise it returns the value converted to the declared type and then cast to
     * clazz.
     */
    public <T> Optional<T> getTyped(String keyword, Class<T> clazz) {
        validateKeyword(keyword);
        PyArgument<?> argument = valueMap.get(keyword);
        if (argument != null) {
            try {
                Object coerced = argument.validate();
                if (coerced == null) {
                    return Optional.empty();
                } else {
                    // This cast fails when clazz differs from the declared type. The catch below
                    // turns that into a Python TypeError, while validate raises its own TypeError
                    // for a mismatch with the declared type.
                    return Optional.of(coerced).map(clazz::cast);
                }
            } catch (ClassCastException cce) {
                throw Py.TypeError(
                        String.format("%s() argument %s: expected %s instance, %s found",
                                function,
                                keyword,
                                clazz.getSimpleName(),
                                argument.argument.getClass().getSimpleName()));
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike getTyped, an absent argument throws the "missing required argument" TypeError, while
     * an explicit None returns null. Conversion goes through Py.tojava with the requested class
     * rather than the declared type.
     */
    @Nullable
    public <T> T getNullSafe(String keyword, Class<T> clazz) {
        Optional<PyObject> opt = getPyObject(keyword);
        if (opt.isPresent()) {
            PyObject pyObject = opt.get();
            if (pyObject instanceof PyNone) {
                return null;
            }
            return (T) Py.tojava(pyObject, clazz);
        } else {
            throw typeError(keyword);
        }
    }

    /**
     * Guards against programming errors on the Java side: asking for an undeclared name raises a
     * Java exception, not a Python one.
     */
    private void validateKeyword(String keyword) {
        if (!legalKeywords.contains(keyword)) {
            throw new IllegalArgumentException(
                    String.format(
                            "%s is not a valid keyword for %s",
                            keyword,
                            function
                    )
            );
        }
    }

    /**
     * Each type below follows one pattern: get returns an Optional, require throws the
     * missing-argument TypeError when the argument is absent or converts to null, and getNullable
     * returns null for None.
     */
    public Optional<Boolean> getBoolean(String keyword) {
        return getTyped(keyword, Boolean.class);
    }

    public boolean requireBoolean(String keyword) {
        return getTyped(keyword, Boolean.class).orElseThrow(() -> typeError(keyword));
    }
    @Nullable
    public Boolean getNullableBoolean(String keyword) {
        return getNullSafe(keyword, Boolean.class);
    }


    public Optional<Integer> getInteger(String keyword) {
        return getTyped(keyword, Integer.class);
    }

    /**
     * Unboxing happens only after orElseThrow, so a missing value never reaches the int
     * conversion.
     */
    public int requireInteger(String keyword) {
        return getTyped(keyword, Integer.class).orElseThrow(() -> typeError(keyword));
    }
    @Nullable
    public Integer getNullableInteger(String keyword) {
        return getNullSafe(keyword, Integer.class);
    }


    public Optional<Long> getLong(String keyword) {
        return getTyped(keyword, Long.class);
    }

    public long requireLong(String keyword) {
        return getTyped(keyword, Long.class).orElseThrow(() -> typeError(keyword));

    }
    @Nullable
    public Long getNullableLong(String keyword) {
        return getNullSafe(keyword, Long.class);
    }

    public Optional<Float> getFloat(String keyword) {
        return getTyped(keyword, Float.class);
    }

    public float requireFloat(String keyword) {
        return getTyped(keyword, Float.class).orElseThrow(() -> typeError(keyword));

    }
    @Nullable
    public Float getNullableFloat(String keyword) {
        return getNullSafe(keyword, Float.class);
    }

    public Optional<Double> getDouble(String keyword) {
        return getTyped(keyword, Double.class);
    }

    public double requireDouble(String keyword) {
        return getTyped(keyword, Double.class).orElseThrow(() -> typeError(keyword));

    }
    @Nullable
    public Double getNullableDouble(String keyword) {
        return getNullSafe(keyword, Double.class);
    }

    public Optional<Date> getDate(String keyword) {
        return getTyped(keyword, Date.class);
    }

    /**
     * Goes through getDate, which is the same getTyped call the other require methods make
     * directly.
     */
    public Date requireDate(String keyword) {
        return getDate(keyword).orElseThrow(() -> typeError(keyword));
    }
    @Nullable
    public Date getNullableDate(String keyword) {
        return getNullSafe(keyword, Date.class);
    }

    public Optional<String> getString(String keyword) {
        return getTyped(keyword, String.class);
    }

    @Nonnull
    public String requireString(String keyword) {
        return getString(keyword).orElseThrow(() -> typeError(keyword));
    }
    @Nullable
    public String getNullableString(String keyword) {
        return getNullSafe(keyword, String.class);
    }

    /**
     * Returns the raw PyObject without conversion; a supplied None comes back as a present PyNone,
     * not as empty.
     */
    public Optional<PyObject> getPyObject(String keyword) {
        validateKeyword(keyword);
        return Optional.ofNullable(valueMap.get(keyword)).map(pyArgument -> pyArgument.argument);
    }

    public PyObject requirePyObject(String keyword) {
        return getPyObject(keyword).orElseThrow(() -> typeError(keyword));

    }
    /**
     * Does not check the legal set, so an undeclared name yields false instead of an exception.
     */
    public boolean containsKey(String keyword) {
        return valueMap.containsKey(keyword);
    }

    /**
     * Shared message for every accessor that needs a value it cannot find.
     */
    private PyException typeError(String argument) {
        return Py.TypeError(String.format(
                "%s(): missing required argument '%s'",
                function,
                argument));
    }

    /**
     * Accepts any iterable PyObject. Optional.map runs the lambda immediately, so a failed element
     * cast is still caught by the surrounding try.
     */
    public <T> Optional<List<T>> getAsList(String keyword, Class<T> clazz) {
        try {
            return getPyObject(keyword).map(pyList -> {
                ArrayList<T> ret = new ArrayList<>();
                for (PyObject pyObject : pyList.asIterable()) {
                    // Each element is converted with pyToJava before the cast, so clazz must match
                    // the converted Java type, not the Python type.
                    ret.add(clazz.cast(TypeUtilities.pyToJava(pyObject)));
                }
                return ret;
            });
        } catch (ClassCastException cce) {
            throw Py.TypeError(
                    String.format(
                            "%s(): some element of list %s was not a %s",
                            function,
                            keyword,
                            clazz.getSimpleName()));
        }
    }

    public Optional<List<Object>> getAsList(String keyword) {
        return getAsList(keyword, Object.class);
    }

    /**
     * Iterates the object's keys and fetches each value with __getitem__, so the argument must be
     * a mapping whose iteration yields its keys, as a Python dict does.
     */
    public <K, V> Optional<Map<K, V>> getAsMap(String keyword, Class<K> keyType, Class<V> valueType) {
        try {
            return getPyObject(keyword).map(pyMap -> {
                Map<K, V> ret = new HashMap<>();
                for (PyObject key : pyMap.asIterable()) {
                    ret.put(keyType.cast(TypeUtilities.pyToJava(key)), valueType.cast(TypeUtilities.pyToJava(pyMap.__getitem__(key))));
                }
                return ret;
            });
        } catch (ClassCastException cce) {
            throw Py.TypeError(
                    String.format(
                            "%s(): some element of dict %s was not a %s (key) or %s (value)",
                            function,
                            keyword,
                            keyType.getSimpleName(),
                            valueType.getSimpleName()));
        }
    }

    public Optional<Map<Object, Object>> getAsMap(String keyword) {
        return getAsMap(keyword, Object.class, Object.class);
    }

    /**
     * An inner class rather than a static one, so validate can put the outer function name in its
     * error message.
     */
    private final class PyArgument<T> {

        private final String keyword;

        private final PyObject argument;

        private final Class<T> type;

        private PyArgument(String keyword, PyObject argument, Class<T> type) {
            this.keyword = keyword;
            this.argument = argument;
            this.type = type;
        }

        /**
         * Numeric declared types get an extra coercion step after pyToJava, e.g. a converted
         * Integer coerced to a declared Long. Other types are only cast, so a mismatch becomes the
         * TypeError below.
         */
        private T validate() {
            try {
                if (TypeUtilities.isProperNumber(type)) {
                    return type.cast(TypeUtilities.coerceNullSafe(TypeUtilities.pyToJava(argument), type));
                } else {
                    return type.cast(TypeUtilities.pyToJava(argument));
                }
            } catch (ClassCastException e) {
                throw Py.TypeError(
                        String.format("%s(): argument %s: expected %s instance, got %s",
                                function,
                                keyword,
                                type.getSimpleName(),
                                argument != null ? argument.getClass().getSimpleName() : "None"));
            }
        }

    }

}
