/*
 * Binds the positional and keyword arguments of a Jython call to declared parameter names, checks
 * them, and hands them out as typed Java values. The declared names and types are passed in
 * directly or read from the @KeywordArgs annotation of a method looked up by name. The constructor
 * checks argument counts and names, and stores each value in an insertion-ordered map under its
 * declared name. Values are converted only when a getter asks for one. Name-based getters reject
 * undeclared names, index-based getters walk the map's order, and a wrong type or a missing
 * required value raises a Python TypeError.
 */
package com.garvozo.ignition.common.script;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyNone;
import org.python.core.PyObject;

/**
 * Manages and validates arguments to a python function call. The constructor for this class
 * is private; instances are created through the static "parseArgs" methods.
 */
public class PyArgParser {

    /**
     * A "*" entry in the declared names splits off keyword-only parameters: with {"a", "*", "b"}
     * only a may be passed positionally, and b must be passed by name.
     */
    public static final String KEYWORD_ONLY_MARKER = "*";

    /**
     * Lets a caller write a snake-case keyword such as max_rows for a parameter declared as
     * maxRows.
     */
    private static final Converter<String, String> PYTHON_JAVA_CONVERTER =
        CaseFormat.LOWER_UNDERSCORE.converterTo(CaseFormat.LOWER_CAMEL);


    /**
     * Used as the function name in every error message this parser raises.
     */
    private final String function;

    // Backing Map to maintain order and lookup in constant time
    private final Map<String, PyArgument<?>> valueMap;
    // Cache of legal keywords, shouldn't ever change
    private final Set<String> legalKeywords;

    /**
     * Entry point for arg parsing with explicitly given keywords and types
     */
    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, String[] expectedKeywords,
        Class<?>[] expectedTypes, String functionName) {

        return new PyArgParser(args, keywords, expectedKeywords, expectedTypes, functionName);
    }

    /**
     * Entry point for arg parsing by method name.
     * Looks up @KeywordArgs annotation on the given method and uses it for validation
     */
    public static PyArgParser parseArgs(PyObject[] args, String[] keywords,
                                         Class<?> callingClass, String methodName) {

        // Look up keywords from reflection
        Method[] methods = callingClass.getMethods();
        // Separates the two failure messages: there is no public method with that name, or methods
        // with that name exist but none carries the annotation.
        boolean nameFound = false;
        // getMethods returns public methods, including inherited ones, in no fixed order; among
        // overloads, the first one found that carries @KeywordArgs is used.
        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                nameFound = true;
                KeywordArgs kwArgs = m.getAnnotation(KeywordArgs.class);
                if (kwArgs != null) {
                    // The method name also becomes the function name that appears in error
                    // messages.
                    return parseArgs(args, keywords, kwArgs.names(), kwArgs.types(), methodName);
                }
            }
        }

        if (nameFound) {
            throw new IllegalArgumentException(
                String.format("%s.%s does not have the @KeywordArgs annotation.",
                    callingClass.getSimpleName(), methodName));
        } else {
            throw new IllegalArgumentException(
                String.format("%s does not have a method named \"%s\"",
                    callingClass.getSimpleName(), methodName));
        }
    }

    /**
     * Follows the Jython calling convention: the last keywords.length entries of args are keyword
     * values, named in order by keywords, and everything before them is positional.
     */
    private PyArgParser(PyObject[] args, String[] keywords, String[] expectedKeywords,
        Class<?>[] expectedTypes, String functionName) {
        this.function = functionName;

        // Each keyword names one trailing value, so there cannot be more keywords than values.
        assert args.length >= keywords.length;

        // Check for keyword-only marker to determine which parameters cannot be positional
        int keywordOnlyMarkerIndex = -1;
        // Only the first "*" counts as the marker.
        for (int i = 0; i < expectedKeywords.length; i++) {
            if (KEYWORD_ONLY_MARKER.equals(expectedKeywords[i])) {
                keywordOnlyMarkerIndex = i;
                break;
            }
        }

        // Build actual keywords array without the * marker
        String[] actualKeywords;
        if (keywordOnlyMarkerIndex >= 0) {
            // Removing the marker shifts the later names down by one, so {"a", "*", "b"} becomes
            // {"a", "b"}, which must line up index for index with expectedTypes.
            actualKeywords = ArrayUtils.remove(expectedKeywords, keywordOnlyMarkerIndex);
        } else {
            actualKeywords = expectedKeywords;
        }

        assert actualKeywords.length == expectedTypes.length :
            "Expected keywords and types must have the same length (excluding '*' marker)";

        // Determine maximum number of positional parameters
        int maxPositionalArgs = keywordOnlyMarkerIndex >= 0 ? keywordOnlyMarkerIndex : actualKeywords.length;

        // Check for too many arguments overall
        if (args.length > actualKeywords.length) {
            // Counts positional and keyword values together against every declared parameter; with
            // 3 declared names, a call with 4 values fails here.
            throw Py.TypeError(String.format("%s() expected at most %s arguments, got %s", functionName,
                actualKeywords.length, args.length));
        }

        // Build our internal map with validated arguments
        Map<String, PyArgument<?>> values = new LinkedHashMap<>();
        // With 3 values and 1 keyword, the first 2 values are positional.
        int plainArgs = args.length - keywords.length;

        // Check if we have more positional args than allowed
        if (plainArgs > maxPositionalArgs) {
            // With {"a", "*", "b"}, maxPositionalArgs is 1, so f(1, 2) fails with "takes 1
            // positional argument but 2 were given".
            throw Py.TypeError(String.format("%s() takes %s positional argument%s but %s %s given",
                functionName, maxPositionalArgs, maxPositionalArgs == 1 ? "" : "s",
                plainArgs, plainArgs == 1 ? "was" : "were"));
        }

        // Positional values bind to the declared names in order. Primitive types such as int.class
        // are boxed to Integer so that Class.cast in validate can succeed on boxed values.
        for (int i = 0; i < plainArgs; i++) {
            values.put(actualKeywords[i], new PyArgument<>(actualKeywords[i], args[i],
                ClassUtils.primitiveToWrapper(expectedTypes[i])));
        }
        for (int i = plainArgs; i < args.length; i++) {
            // Keyword values start at index plainArgs, so keywords[0] names args[plainArgs].
            String kw = keywords[i - plainArgs];
            Class<?> type = null;
            // An exact match on the declared name is tried first; otherwise the keyword is
            // converted to camel case and compared again.
            for (int k = 0; k < actualKeywords.length; k++) {
                if (kw.equals(actualKeywords[k])) {
                    type = expectedTypes[k];
                    break;
                } else {
                    // Python snake-case vs java camel-case naming conventions
                    String camelCase = PYTHON_JAVA_CONVERTER.convert(kw);
                    assert camelCase != null;
                    if (camelCase.equals(actualKeywords[k])) {
                        // Stores the value under the declared spelling, so max_rows ends up as
                        // maxRows and getters must use the declared name.
                        kw = camelCase;
                        type = expectedTypes[k];
                        break;
                    }
                }
            }
            if (type == null) {
                // kw is reassigned only on a match, so this message shows the keyword exactly as
                // the caller wrote it.
                throw Py.TypeError(String.format("Got an unexpected keyword argument \"%s\"", kw));
            }
            // The map keeps insertion order: positional values first, then keyword values in call
            // order, and getPyObject(int) relies on that order.
            values.put(kw, new PyArgument<>(kw, args[i], ClassUtils.primitiveToWrapper(type)));
        }

        // Cache the set of keywords for error checking later
        legalKeywords = Set.of(actualKeywords);
        valueMap = values;
    }

    /**
     * This method is only relevant if the arg processor has parameters without names.
     * You should avoid writing any script functions with unnamed parameters if possible.
     */
    public <T> Optional<T> getIndexed(int index, Class<T> clazz) {
        // Position follows the map's order and no numeric coercion is applied here, so the
        // converted value must already be an instance of clazz.
        Object object = getPyObject(index).map(TypeUtilities::pyToJava).orElse(null);
        if (object != null) {
            try {
                return Optional.of(clazz.cast(object));
            } catch (ClassCastException cce) {
                throw Py.TypeError(String.format("%s() index %d: expected %s instance, %s found", function,
                    index, clazz.getSimpleName(), object.getClass().getSimpleName()));
            }
        }
        return Optional.empty();
    }

    /**
     * Only methods passed to this "getTyped" method will be validated against the expected types
     * declared in python function description.
     * The get/require/getNullable methods below are just for convenience, they use this method.
     * @param keyword argument name as found in function description
     */
    public <T> Optional<T> getTyped(String keyword, Class<T> clazz) {
        // An undeclared name is a Java-side error and raises IllegalArgumentException; a declared
        // name the caller did not pass yields an empty Optional.
        validateKeyword(keyword);

        PyArgument<?> argument = valueMap.get(keyword);

        if (argument != null) {
            try {
                // validate converts the value to the declared type and coerces numbers; a cast to
                // a clazz that does not match the declared type then becomes a TypeError naming
                // the Python object's class.
                return Optional.ofNullable(argument.validate()).map(clazz::cast);
            } catch (ClassCastException cce) {
                throw Py.TypeError(String.format("%s() argument %s: expected %s instance, %s found", function,
                    keyword, clazz.getSimpleName(), argument.argument.getClass().getSimpleName()));
            }
        }
        return Optional.empty();
    }

    /**
     * Throws TypeError if value not provided
     * @param keyword argument name as found in function description
     */
    public <T> T requireTyped(String keyword, Class<T> clazz) {
        // An omitted argument becomes a "missing required argument" TypeError.
        return getTyped(keyword, clazz).orElseThrow(() -> {
            return typeError(keyword);
        });
    }

    /**
     * @param keyword argument name as found in function description
     * @return raw typed value, can be null
     */
    public <T> @Nullable T getNullSafe(String keyword, Class<T> clazz) {
        // This path skips the declared type and validate and converts with Py.tojava straight to
        // clazz. An explicit None gives null, but an omitted argument still throws.
        var opt = getPyObject(keyword);
        if (opt.isPresent()) {
            PyObject pyObject = opt.get();
            if (pyObject instanceof PyNone) {
                return null;
            }
            return Py.tojava(pyObject, clazz);
        }
        throw typeError(keyword);
    }

    private void validateKeyword(String keyword) {
        // Only declared names pass, after the "*" marker has been removed; snake-case aliases
        // accepted by the constructor are not accepted here.
        if (!legalKeywords.contains(keyword)) {
            throw new IllegalArgumentException(
                String.format("%s is not a valid keyword for %s", keyword, function));
        }
    }

    /**
     * Each typed trio below works the same way: get returns empty when the argument is omitted,
     * require throws TypeError, and getNullable accepts None but throws when the argument is
     * omitted.
     */
    public Optional<Boolean> getBoolean(String keyword) {
        return getTyped(keyword, Boolean.class);
    }

    public boolean requireBoolean(String keyword) {
        return getTyped(keyword, Boolean.class).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Boolean getNullableBoolean(String keyword) {
        return getNullSafe(keyword, Boolean.class);
    }

    public Optional<Integer> getInteger(String keyword) {
        return getTyped(keyword, Integer.class);
    }

    /**
     * Unboxing happens only after orElseThrow, so an omitted argument gives a TypeError rather
     * than a NullPointerException.
     */
    public int requireInteger(String keyword) {
        return getTyped(keyword, Integer.class).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Integer getNullableInteger(String keyword) {
        return getNullSafe(keyword, Integer.class);
    }

    public Optional<Long> getLong(String keyword) {
        return getTyped(keyword, Long.class);
    }

    public long requireLong(String keyword) {
        return getTyped(keyword, Long.class).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Long getNullableLong(String keyword) {
        return getNullSafe(keyword, Long.class);
    }

    public Optional<Float> getFloat(String keyword) {
        return getTyped(keyword, Float.class);
    }

    public float requireFloat(String keyword) {
        return getTyped(keyword, Float.class).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Float getNullableFloat(String keyword) {
        return getNullSafe(keyword, Float.class);
    }

    public Optional<Double> getDouble(String keyword) {
        return getTyped(keyword, Double.class);
    }

    public double requireDouble(String keyword) {
        return getTyped(keyword, Double.class).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Double getNullableDouble(String keyword) {
        return getNullSafe(keyword, Double.class);
    }

    public Optional<Date> getDate(String keyword) {
        return getTyped(keyword, Date.class);
    }

    public Date requireDate(String keyword) {
        return getDate(keyword).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable Date getNullableDate(String keyword) {
        return getNullSafe(keyword, Date.class);
    }


    public Optional<String> getString(String keyword) {
        return getTyped(keyword, String.class);
    }

    public @NonNull String requireString(String keyword) {
        return getString(keyword).orElseThrow(() -> typeError(keyword));
    }

    public @Nullable String getNullableString(String keyword) {
        return getNullSafe(keyword, String.class);
    }

    /**
     * Raw access by parameter index, no type conversion applied
     */
    public Optional<PyObject> getPyObject(int index) {
        Collection<PyArgument<?>> values = valueMap.values();
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        Iterator<PyArgument<?>> iterator = values.iterator();
        // Walks the map's insertion order rather than the declared order. With names {"a", "b"}
        // and the call f(b=1, a=2), index 0 is the value given for b. An index past the end gives
        // an empty Optional.
        for (int i = 0; i <= index; i++) {
            if (!iterator.hasNext()) {
                return Optional.empty();
            }
            var next = iterator.next();
            if (i == index) {
                return Optional.ofNullable(next).map(pyArgument -> pyArgument.argument);
            }
        }
        return Optional.empty();
    }

    /**
     * Raw access by parameter name, no type conversion applied
     */
    public Optional<PyObject> getPyObject(String keyword) {
        validateKeyword(keyword);
        return Optional.ofNullable(valueMap.get(keyword)).map(pyArgument -> pyArgument.argument);
    }

    /**
     * Raw access by parameter name, no type conversion applied. Throws TypeError if not found
     */
    public PyObject requirePyObject(String keyword) {
        return getPyObject(keyword).orElseThrow(() -> typeError(keyword));
    }

    /**
     * Skips validateKeyword, so an undeclared name simply returns false, as does a declared name
     * that was not passed.
     */
    public boolean containsKey(String keyword) {
        return valueMap.containsKey(keyword);
    }

    private PyException typeError(String argument) {
        return Py.TypeError(String.format("%s(): missing required argument '%s'", function, argument));
    }
    
    public <T> Optional<List<T>> getIndexedAsList(int index, Class<T> clazz) {
        try {
            // Optional.map runs at once, so a ClassCastException from any element is thrown inside
            // this try and turned into a TypeError.
            return getPyObject(index).map(pyList -> {
                var ret = new ArrayList<T>();
                for (PyObject pyObject : pyList.asIterable()) {
                    ret.add(clazz.cast(TypeUtilities.pyToJava(pyObject)));
                }
                return ret;
            });
        } catch (ClassCastException cce) {
            throw Py.TypeError(String.format("%s(): some element of list at index %d was not a %s",
                function, index, clazz.getSimpleName()));
        }
    }

    /**
     * Each item the object yields when iterated is converted with pyToJava and cast to clazz; the
     * first item that fails the cast aborts the whole list.
     */
    public <T> Optional<List<T>> getAsList(String keyword, Class<T> clazz) {
        try {
            return getPyObject(keyword).map(pyList -> {
                var ret = new ArrayList<T>();
                for (PyObject pyObject : pyList.asIterable()) {
                    ret.add(clazz.cast(TypeUtilities.pyToJava(pyObject)));
                }
                return ret;
            });
        } catch (ClassCastException cce) {
            throw Py.TypeError(String.format("%s(): some element of list %s was not a %s",
                function, keyword, clazz.getSimpleName()));
        }
    }

    public <T> List<T> requireList(String keyword, Class<T> clazz) {
        return getAsList(keyword, clazz).orElseThrow(() -> typeError(keyword));
    }

    public Optional<List<Object>> getAsList(String keyword) {
        return getAsList(keyword, Object.class);
    }

    public List<Object> requireList(String keyword) {
        return getAsList(keyword).orElseThrow(() -> typeError(keyword));
    }

    public <K, V> Optional<Map<K, V>> getAsMap(String keyword, Class<K> keyType, Class<V> valueType) {
        try {
            // Iterating a Python dict yields its keys, and each key's value is then fetched with
            // __getitem__. The result is a HashMap, so dict order is not kept, and keys that
            // convert to equal Java keys overwrite each other.
            return getPyObject(keyword).map(pyMap -> {
                var ret = new HashMap<K, V>();
                for (PyObject key : pyMap.asIterable()) {
                    ret.put(
                        keyType.cast(TypeUtilities.pyToJava(key)),
                        valueType.cast(TypeUtilities.pyToJava(pyMap.__getitem__(key))));
                }
                return ret;
            });
        } catch (ClassCastException cce) {
            throw Py.TypeError(String.format("%s(): some element of dict %s was not a %s (key) or %s (value)",
                function, keyword, keyType.getSimpleName(), valueType.getSimpleName()));
        }
    }

    public Optional<Map<Object, Object>> getAsMap(String keyword) {
        return getAsMap(keyword, Object.class, Object.class);
    }

    /**
     * Internal wrapper class for python function args. Not exposed to callers
     */
    private final class PyArgument<T> {
        /**
         * PyArgument is an inner (non-static) class so that validate can read the outer function
         * name for its messages.
         */
        private final String keyword;
        private final PyObject argument;
        /**
         * Holds the boxed declared type, never a primitive class, because of primitiveToWrapper in
         * the constructor.
         */
        private final Class<T> type;

        private PyArgument(String keyword, PyObject argument, Class<T> type) {
            this.keyword = keyword;
            this.argument = argument;
            this.type = type;
        }

        /**
         * Converts the argument to the expected type, coercing numbers.
         * @return the converted, typed object
         * @throws org.python.core.PyException if validation fails
         */
        private T validate() {
            try {
                // Numeric declared types go through TypeUtilities.coerceNullSafe before the cast,
                // so a number of a different numeric type can be coerced to the declared one.
                if (TypeUtilities.isNumber(type)) {
                    return type.cast(TypeUtilities.coerceNullSafe(TypeUtilities.pyToJava(argument), type));
                } else {
                    return type.cast(TypeUtilities.pyToJava(argument));
                }
            } catch (ClassCastException e) {
                // A null argument is reported as None.
                throw Py.TypeError(String.format("%s(): argument %s: expected %s instance, got %s",
                    function, keyword,
                    type.getSimpleName(),
                    argument != null ? argument.getClass().getSimpleName() : "None"));
            }
        }
    }

}
