package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A HashMap that knows about which names are expected for keyword args.
 * Values are coerced to expected types when accessed via the 'getFooArg' convenience methods.
 */
public class PyArgumentMap extends HashMap<String,Object> {
    //map of name to expected type
    Map<String,Class<?>> argNames;

    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, Class<?> callingClass, String methodName) {
        Method[] methods = callingClass.getMethods();
        boolean nameFound = false;
        for (Method m : methods) {
            if (methodName.equals(m.getName())) {
                nameFound = true;
                KeywordArgs kwArgs = m.getAnnotation(KeywordArgs.class);
                if (kwArgs != null) {
                    return interpretPyArgs(args, keywords, kwArgs.names(), kwArgs.types());
                }
            }
        }

        // Tells apart a method that exists without the annotation from a name that matches no
        // public method.
        if (nameFound) {
            throw new IllegalArgumentException(callingClass.getSimpleName() + "." + methodName + " does not have the @KeywordArgs annotation.");
        } else {
            throw new IllegalArgumentException(callingClass.getSimpleName() + " does not have a method named \"" + methodName + "\"");
        }

    }

    /**
     * Utility method for turning Jython method arguments into something that can be accessed in Java
     * by keyword, without the type conversion hassles.
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, String[] expectedKeywords, Class<?>[] expectedTypes) {

        // The trailing keywords.length entries of args are the keyword values; the ones before
        // them are positional.
        assert (args.length >= keywords.length);
        assert (expectedKeywords.length == expectedTypes.length);

        Map<String,Class<?>> argNames = new HashMap<>();

        for (int i = 0; i < expectedKeywords.length; i++) {
            argNames.put(expectedKeywords[i], expectedTypes[i]);
        }

        PyArgumentMap values = new PyArgumentMap(argNames);

        //before we process any kwargs, we collect all the defined positional parameters
        int plainArgs = args.length - keywords.length;
        for (int i = 0; i < plainArgs; i++) {
            // Positional args bind to expected keywords by position; more positional args than
            // expectedTypes entries throw ArrayIndexOutOfBoundsException.
            Object javaValue = coerce(args[i], expectedTypes[i]);
            values.put(expectedKeywords[i], javaValue);
        }

        //now that we have the ordered args out of the way, collect the keyword args
        //but make sure they line up (by name) correctly with the expected keywords
        for (int i = plainArgs; i < args.length; i++) {
            // keywords[j] names args[plainArgs + j]; e.g. 5 args with 2 keywords gives 3
            // positional args, and keywords[0] names args[3].
            String keyword = keywords[i - plainArgs];
            Class type = null;

            //look through our expected keyword names and match ignoring case
            for (int k = 0; k < expectedKeywords.length; k++) {
                if (keyword.equalsIgnoreCase(expectedKeywords[k])) {
                    // The map key takes the declared spelling, so lookups by the declared name
                    // work whatever case the caller used.
                    keyword = expectedKeywords[k];
                    type = expectedTypes[k];
                    break;
                }
            }

            //type != null check to see if there was an unexpected keyword arg given
            if (type != null) {
                // Unknown keywords are dropped silently; a keyword naming a slot already filled by
                // position overwrites that value.
                Object javaValue = coerce(args[i], type);
                values.put(keyword, javaValue);
            }
        }

        return values;
    }

    private PyArgumentMap(Map<String,Class<?>> argNames) {
        this.argNames = argNames;
    }

    @SuppressWarnings("unchecked")
    private static Object coerce(PyObject pyValue, Class type) {
        Object javaValue;
        // Python None and a missing value both become null, which getArg later turns into the
        // caller's default.
        if (pyValue != Py.None && pyValue != null) {
            //the javaValue matters less than the type, it may be one of the helper classes
            //from TypeUtilities and should work just fine with java.lang.reflect.
            Object obj = pyValue.__tojava__(type);
            // When Jython cannot convert straight to the target type, the plain Java form is
            // passed on for TypeUtilities to coerce instead.
            if (obj == Py.NoConversion) {
                obj = pyValue.__tojava__(Object.class);
            }

            //We check each argument's desired type and
            //coerce and convert it to that type by using a bunch of tedious helper methods
            javaValue = TypeUtilities.coerce(obj, type);
        } else {
            javaValue = null;
        }
        return javaValue;
    }

    /**
     * Pass the String[] representing the method call's *args
     * @param name the name of the keyword argument matching the method's definition
     * @return a String[]
     */
    public String[] getStringArray(String name) {
        return (String[])getArg(name);
    }

    public String getStringArg(String name) {
        return (String) getArg(name);
    }

    public String getStringArg(String name, String def) {
        return (String) getArg(name, def);
    }

    public Integer getIntArg(String name) {
        return (Integer) getArg(name);
    }

    public Integer getIntArg(String name, Integer def) {
        return (Integer) getArg(name, def);
    }

    public Long getLongArg(String name) {
        return (Long) getArg(name);
    }

    public Long getLongArg(String name, Long def) {
        return (Long) getArg(name, def);
    }

    public Boolean getBooleanArg(String name) {
        return (Boolean) getArg(name);
    }

    public Boolean getBooleanArg(String name, Boolean def) {
        return (Boolean) getArg(name, def);
    }

    public Double getDoubleArg(String name) {
        return (Double) getArg(name);
    }

    public Double getDoubleArg(String name, Double def) {
        return (Double) getArg(name, def);
    }

    public Date getDateArg(String name) {
        return (Date) getArg(name);
    }

    public Date getDateArg(String name, Date def) {
        return (Date) getArg(name, def);
    }

    public Object getArg(String name) {
        return getArg(name, null);
    }

    public Object getArg(String name, Object defaultValue) {
        Object obj = get(name);
        // A null stored value and an absent key are treated the same, so the default is returned
        // in both cases.
        if (obj == null) {
            return defaultValue;
        } else {
            // Coerced again on read in case the value was put directly into the map rather than
            // through interpretPyArgs.
            return TypeUtilities.coerce(obj, argNames.get(name));
        }
    }
}
