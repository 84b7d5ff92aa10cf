package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * An argument map that holds arguments to scripting functions that use keyword arguments.
 * <p>
 * Similar to an {@link HashMap<String,Object>} with some additional convenience methods like instance
 * casting and getting without a default value.
 */
public class PyArgumentMap extends HashMap<String, Object> {


    private Map<String, Class<?>> argNames;

    /**
     * @return An empty PyArgumentMap that contains no arguments.
     */
    public static PyArgumentMap empty() {
        return new PyArgumentMap(Collections.emptyMap());
    }

    /**
     * Converts a set of PyObjects straight out of Jython into a more Java friendly ArgumentMap. It does
     * this by using the argument type information from the called method to coerce the PyObjects into Java
     * native object instances.
     *
     * @param args An array of arguments passed to the method.
     * @param keywords The names of keyword arguments (order agnostic).
     * @param callingClass The class that the method belongs to.
     * @param methodName The name of the method.
     * @return An ArgumentMap that maps the names of arguments to the coerced values passed to the method at call time.
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, Class<?> callingClass, String methodName) {
        // getMethods covers only public methods, including inherited ones, so a private or
        // protected method of this name is never matched.
        Method[] methods = callingClass.getMethods();

        boolean nameFound = false;

        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                nameFound = true;

                // Several overloads can share the name; the first one carrying @KeywordArgs wins,
                // and unannotated ones are skipped.
                KeywordArgs kwArgs = m.getAnnotation(KeywordArgs.class);
                if (kwArgs == null) {
                    // method matched name, but didn't have keyword info
                    // retry method matching in case another method with this
                    // name exists and has keyword info
                    continue;
                }

                return interpretPyArgs(args, keywords, kwArgs.names(), kwArgs.types());
            }
        }

        // Tells apart a name with no @KeywordArgs overload from a name that does not exist at all.
        if (nameFound) {
            throw new IllegalArgumentException(
                callingClass.getSimpleName() + "." + methodName + " does not have the @KeywordArgs annotation."
            );
        } else {
            throw new IllegalArgumentException(
                callingClass.getSimpleName() + " does not have a method named \"" + methodName + "\""
            );
        }
    }

    /**
     * Builds an argument map from the given PyObject arguments.
     *
     * @param args          An array of arguments passed to the method.
     * @param keywords      The names of keyword arguments (order agnostic).
     * @param expectedKeywords The keywords expected in the PyObject arguments
     * @param expectedTypes the types of the expected arguments, in the same order as expectedKeywords
     * @return A map of argument names to the coerced argument values.
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, String[] expectedKeywords, Class<?>[] expectedTypes) {
        // Keyword arguments are the tail of args, so there can never be more keywords than values.
        assert (args.length >= keywords.length);
        // names and types are parallel arrays: index i in one describes index i in the other.
        assert (expectedKeywords.length == expectedTypes.length);

        Map<String, Class<?>> argNames = new HashMap<>();

        for (int i = 0; i < expectedKeywords.length; i++) {
            argNames.put(expectedKeywords[i], expectedTypes[i]);
        }

        // Checked after building argNames but before coercing anything, so an overlong call fails
        // with no partial work done.
        if (args.length > expectedKeywords.length) {
            throw Py.TypeError(
                String.format("expected at most %s arguments, got %s", expectedKeywords.length, args.length)
            );
        }

        PyArgumentMap values = new PyArgumentMap(argNames);

        // Positional values come first. For example, 3 args with 1 keyword gives 2 positional
        // values, mapped to the first 2 declared names.
        int plainArgs = args.length - keywords.length;

        for (int i = 0; i < plainArgs; i++) {
            Object javaValue = coerce(args[i], expectedTypes[i]);
            values.put(expectedKeywords[i], javaValue);
        }

        // The remaining args pair up in order with keywords; args[plainArgs + j] goes with
        // keywords[j].
        for (int i = plainArgs; i < args.length; i++) {
            String keyword = keywords[i - plainArgs];

            Class<?> type = null;
            for (int k = 0; k < expectedKeywords.length; k++) {
                // Case is ignored when matching keywords, so "Path" and "path" both reach the
                // declared name.
                if (keyword.equalsIgnoreCase(expectedKeywords[k])) {
                    // Ensure the argument name keyword we insert into the return map always matches the declared keyword argument name
                    keyword = expectedKeywords[k];
                    type = expectedTypes[k];
                    break;
                }
            }

            // An unknown keyword is silently dropped instead of raising a TypeError.
            if (type != null) {
                Object javaValue = coerce(args[i], type);
                // A keyword that repeats a positional name overwrites the positional value.
                values.put(keyword, javaValue);
            }
        }

        return values;
    }

    private PyArgumentMap(Map<String, Class<?>> argNames) {
        this.argNames = argNames;
    }

    private static Object coerce(PyObject pyValue, Class<?> type) {
        final Object javaValue;
        // Python None and a missing value both become Java null, so getArg falls back to its
        // default for them.
        if (pyValue != Py.None && pyValue != null) {
            // The raw Jython object is kept, so callers that declared PyObject get it unconverted.
            if (type == PyObject.class) {
                return pyValue;
            }

            Object obj = pyValue.__tojava__(type);
            if (obj == Py.NoConversion) {
                // If we didn't get an exact conversion, try to at least convert to an object
                obj = pyValue.__tojava__(Object.class);
            }

            javaValue = TypeUtilities.coerce(obj, type);
        } else {
            javaValue = null;
        }
        return javaValue;
    }

    /**
     * Retrieves the given named argument as a Java array of Strings
     *
     * @param name The name of the argument
     * @return The value of the argument as a String array, {@code null} if no value exists
     */
    public @Nullable String[] getStringArray(String name) {
        return (String[]) getArg(name);
    }

    /**
     * Retrieves the given named argument as a Java array of Strings
     *
     * @param name The name of the argument
     * @param def  The default value to return if no value exists
     * @return The value of the argument as a String array, or {@code def} if no value exists
     */
    @Contract("_,!null->!null")
    public @Nullable String[] getStringArray(String name, String[] def) {
        return (String[]) getArg(name, def);
    }

    /**
     * Allows for retrieving arguments from PyArgumentMap without specifying a default value to replace nulls.
     *
     * @param name The name of the argument
     * @return The value of the argument, {@code null} if no value exists
     */
    public @Nullable String getStringArg(String name) {
        return (String) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable String getStringArg(String name, String def) {
        return (String) getArg(name, def);
    }

    public @Nullable Integer getIntArg(String name) {
        return (Integer) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable Integer getIntArg(String name, Integer def) {
        return (Integer) getArg(name, def);
    }

    public @Nullable Long getLongArg(String name) {
        return (Long) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable Long getLongArg(String name, Long def) {
        return (Long) getArg(name, def);
    }

    public @Nullable Boolean getBooleanArg(String name) {
        return (Boolean) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable Boolean getBooleanArg(String name, Boolean def) {
        return (Boolean) getArg(name, def);
    }

    public @Nullable Double getDoubleArg(String name) {
        return (Double) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable Double getDoubleArg(String name, Double def) {
        return (Double) getArg(name, def);
    }

    public @Nullable Date getDateArg(String name) {
        return (Date) getArg(name);
    }

    @Contract("_,!null->!null")
    public @Nullable Date getDateArg(String name, Date def) {
        return (Date) getArg(name, def);
    }

    public @Nullable Object getArg(String name) {
        return getArg(name, null);
    }

    @Contract("_,!null->!null")
    public @Nullable Object getArg(String name, Object defaultValue) {
        Object obj = get(name);
        if (obj == null) {
            return defaultValue;
        }
        // Converts again on read to the declared type. A name with no declared type passes null as
        // the target class to TypeUtilities.coerce.
        return TypeUtilities.coerce(obj, argNames.get(name));
    }

    public <T> Optional<T> getAndCast(String name, Function<Object, T> castFunction) {
        T result;
        try {
            // Uses the stored value as is, without getArg's type coercion; null or a failed
            // conversion gives an empty Optional.
            result = castFunction.apply(get(name));
        } catch (Exception ignored) {
            // If the value can't be cast, return an empty Optional
            result = null;
        }
        return Optional.ofNullable(result);
    }

    // Helper methods that return an empty Optional when the argument can't be cast to the requested type
    public Optional<String> getIfString(String name) {
        return getAndCast(name, String.class::cast);
    }

    public Optional<Boolean> getIfBoolean(String name) {
        return getAndCast(name, Boolean.class::cast);
    }

    public Optional<Integer> getIfInteger(String name) {
        return getAndCast(name, o -> TypeUtilities.toNumber(o).intValue());
    }

    public Optional<Long> getIfLong(String name) {
        return getAndCast(name, o -> TypeUtilities.toNumber(o).longValue());
    }

    public Optional<Float> getIfFloat(String name) {
        return getAndCast(name, o -> TypeUtilities.toNumber(o).floatValue());
    }

    public Optional<Double> getIfDouble(String name) {
        return getAndCast(name, o -> TypeUtilities.toNumber(o).doubleValue());
    }

    public Optional<PyObject> getIfPyObject(String name) {
        return getAndCast(name, PyObject.class::cast);
    }
}
