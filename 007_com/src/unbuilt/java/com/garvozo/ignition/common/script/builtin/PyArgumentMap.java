package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Wrapper class for a {@link Map} that contains statically typed values for a known list of named arguments.
 * Does not provide any defaults for missing arguments - this is a map of exactly what was passed to the method.
 */
public class PyArgumentMap extends HashMap<String, Object> {

    private Map<String, Class<?>> argNames;


    /**
     * Interpret Jython PyObjects for a given method whose arguments are defined via the {@link KeywordArgs}
     * annotation.
     * @throws IllegalArgumentException If the method does not exist, or the method does not define its arguments
     * using the {@link KeywordArgs} annotation.
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, Class<?> callingClass,
                                                String methodName) {
        // getMethods covers public and inherited methods only. Among overloads with this name, the
        // first one carrying @KeywordArgs is used and the others are skipped.
        Method[] methods = callingClass.getMethods();
        boolean nameFound = false;
        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                nameFound = true;
                KeywordArgs kwArgs = m.getAnnotation(KeywordArgs.class);
                if (kwArgs != null) {
                    return interpretPyArgs(args,
                        keywords,
                        kwArgs.names(),
                        kwArgs.types());

                }
            }
        }
        // Tells apart a method that exists but lacks the annotation from a method that does not
        // exist.
        if (nameFound) {
            throw new IllegalArgumentException(callingClass.getSimpleName() + "." + methodName + " does not have the @KeywordArgs annotation.");
        } else {
            throw new IllegalArgumentException(callingClass.getSimpleName() + " does not have a method named \"" + methodName + "\"");
        }
    }

    /**
     * Convert Jython PyObjects to Java objects of the expected types.
     * PyObjects are converted to Java types and mapped to the expected names
     * Used on Python functions whose arguments are declared with the @KeywordArgs annotation
     *
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, String[] expectedKeywords,
                                                Class<?>[] expectedTypes) {
        // Positional values come first in args and keyword values last, with keywords naming only
        // that tail. These asserts run only when assertions are enabled.
        assert args.length >= keywords.length;
        assert expectedKeywords.length == expectedTypes.length;

        Map<String, Class<?>> argNames = new HashMap<>();
        for (int i = 0; i < expectedKeywords.length; i++) {
            argNames.put(expectedKeywords[i], expectedTypes[i]);
        }

        // Counts positional and keyword values together, so 3 expected names and 4 passed values
        // raise a TypeError.
        if (args.length > expectedKeywords.length) {
            throw Py.TypeError(String.format("expected at most %s arguments, got %s",
                expectedKeywords.length, args.length));
        }
        PyArgumentMap values = new PyArgumentMap(argNames);

        // Handle the non-keyword arguments - convert to Java types and map to expected names
        Object javaValue;
        // With 5 args and 2 keywords, args[0..2] map in order to the first 3 expected names.
        int plainArgs = args.length - keywords.length;
        for (int i = 0; i < plainArgs; i++) {
            javaValue = coerce(args[i], expectedTypes[i]);
            values.put(expectedKeywords[i], javaValue);
        }

        // Handle the keyword arguments - convert to Java types and map to specified names
        for (int i = plainArgs; i < args.length; i++) {
            // Shifts the index into keywords, so args[3] pairs with keywords[0] when plainArgs is
            // 3.
            String keyword = keywords[i - plainArgs];
            Class type = null;
            // Check for keyword in the expected keywords - allowing regardless of case
            for (int k = 0; k < expectedKeywords.length; k++) {
                if (keyword.equalsIgnoreCase(expectedKeywords[k])) {
                    // Stored under the declared spelling, so getters find "Timeout" even when the
                    // script passed "timeout".
                    keyword = expectedKeywords[k];
                    type = expectedTypes[k];
                    break;
                }
            }

            // Ignore extraneous keywords
            if (type != null) {
                javaValue = coerce(args[i], type);
                values.put(keyword, javaValue);
            }
        }

        return values;
    }

    /**
     * Obtain an empty arguments map. Is useful for indicating that there are no arguments to pass to the function.
     *
     * @return an empty Argument map
     */
    public static PyArgumentMap empty() {
        // No argument types are declared, so every lookup on this map finds nothing.
        return new PyArgumentMap(Collections.emptyMap());
    }

    private PyArgumentMap(Map<String, Class<?>> argNames) {
        this.argNames = argNames;
    }

    /**
     * Coerce a Python object into the correct Java type.
     */
    private static Object coerce(PyObject pyValue, Class type) {
        Object javaValue;
        // None and null both become null, and getArg then treats them as missing and returns the
        // default.
        if (pyValue == Py.None || pyValue == null) {
            javaValue = null;
        } else if (type == PyObject.class) {
            // A PyObject target keeps the raw Python object with no conversion.
            javaValue = pyValue;
        } else {
            Object obj = pyValue.__tojava__(type);
            if (obj == Py.NoConversion) {
                // If direct conversion to the target type fails, take the generic Java form and
                // let TypeUtilities coerce it.
                obj = pyValue.__tojava__(Object.class);
            }
            javaValue = TypeUtilities.coerce(obj, type);
        }

        return javaValue;
    }

    // ======================================== Getters ========================================
    @Nullable
    public String[] getStringArray(String name) {
        // These casts throw ClassCastException when the type declared in @KeywordArgs differs from
        // the getter's type.
        return (String[]) getArg(name);
    }

    @Nullable
    public String[] getStringArray(String name, String[] def) {
        return (String[]) getArg(name, def);
    }

    @Nullable
    public String getStringArg(String name) {
        return (String) getArg(name);
    }

    @Nullable
    public String getStringArg(String name, String def) {
        return (String) getArg(name, def);
    }

    @Nullable
    public Integer getIntArg(String name) {
        return (Integer) getArg(name);
    }

    @Nullable
    public Integer getIntArg(String name, Integer def) {
        return (Integer) getArg(name, def);
    }

    @Nullable
    public Long getLongArg(String name) {
        return (Long) getArg(name);
    }

    @Nullable
    public Long getLongArg(String name, Long def) {
        return (Long) getArg(name, def);
    }

    @Nullable
    public Boolean getBooleanArg(String name) {
        return (Boolean) getArg(name);
    }

    @Nullable
    public Boolean getBooleanArg(String name, Boolean def) {
        return (Boolean) getArg(name, def);
    }

    @Nullable
    public Double getDoubleArg(String name) {
        return (Double) getArg(name);
    }

    @Nullable
    public Double getDoubleArg(String name, Double def) {
        return (Double) getArg(name, def);
    }

    @Nullable
    public Date getDateArg(String name) {
        return (Date) getArg(name);
    }

    @Nullable
    public Date getDateArg(String name, Date def) {
        return (Date) getArg(name, def);
    }

    @Nullable
    public Object getArg(String name) {
        return getArg(name, null);
    }

    @Nullable
    public Object getArg(String name, Object defaultValue) {
        Object obj = get(name);
        // An absent name and a stored null both yield defaultValue.
        if (obj == null) {
            return defaultValue;
        }
        return TypeUtilities.coerce(obj, argNames.get(name));
    }

    /**
     * Gets the value of the specified argument on the map<p>
     * Pass the value into the specified cast function, which is generics
     * to provide a type of the result of that cast function. If the cast function
     * fails with an {@link Exception}, an empty optional is returned.
     *
     * @return The Optional containing the argument if present and casted
     * to generic type T
     */
    public <T> Optional<T> getAndCast(String name, Function<Object, T> castFunction) {
        T result;
        try {
            result = castFunction.apply(get(name));
        } catch (Exception ignored) {
            result = null;
        }

        return Optional.ofNullable(result);
    }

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
