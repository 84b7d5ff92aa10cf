/*
 * Maps classes to short string names and back, for naming types in serialized output and resolving
 * those names when reading it. Two maps are kept in step by addAlias: aliasMap sends each alias to
 * its class, and classMap sends each class to the first alias it was given. getName and
 * classForName both fall back to computing a name or class when no alias exists, then register the
 * result so the next call is a plain map hit. Array names are built recursively as "[" plus the
 * component's name. Unresolved simple names are retried under a list of package prefixes.
 */
package com.garvozo.ignition.common.xmlserialization;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Mangler of names... class names, that is.
 */
public class ClassNameResolver {

    /**
     * Alias to class; one alias names exactly one class, which addAlias enforces by throwing on
     * reuse.
     */
    private final Map<String, Class> aliasMap;
    /**
     * Class to its preferred alias, which is the first one registered; later aliases for the same
     * class resolve through aliasMap but are never returned by getName.
     */
    private final Map<Class, String> classMap;
    private final List<String> searchPaths;

    private final Logger log = Logger.getLogger(getClass());

    public ClassNameResolver() {
        aliasMap = new HashMap<>();
        classMap = new HashMap<>();
        searchPaths = new ArrayList<>();
    }

    /**
     * Returns a resolver already loaded with the standard package prefixes and the short aliases
     * for primitives, their wrappers and common AWT and Swing types.
     */
    public static ClassNameResolver createBasic() {
        ClassNameResolver resolver = new ClassNameResolver();
        resolver.addDefaults();
        return resolver;
    }

    public void addDefaults() {

        // packages tried as prefixes when a name can't be resolved directly
        addSearchPath("java.util");
        addSearchPath("java.lang");
        addSearchPath("java.awt");
        addSearchPath("javax.swing");
        addSearchPath("java.beans");

        // Primitives get lower-case aliases and wrappers the upper-case form, so "i" and "I"
        // resolve to int and Integer respectively.
        addAlias(byte.class, "byt");
        addAlias(short.class, "s");
        addAlias(int.class, "i");
        addAlias(long.class, "l");
        addAlias(float.class, "f");
        addAlias(double.class, "d");
        addAlias(boolean.class, "b");

        addAlias(Byte.class, "Byt");
        addAlias(Short.class, "S");
        addAlias(Integer.class, "I");
        addAlias(Long.class, "L");
        addAlias(Float.class, "F");
        addAlias(Double.class, "D");
        addAlias(Boolean.class, "B");
        addAlias(Object.class, "O");

        addAlias(Color.class, "clr");
        addAlias(Date.class, "date");
        addAlias(Cursor.class, "cur");
        addAlias(Dimension.class, "dim");
        addAlias(Rectangle.class, "rect");
        addAlias(Point.class, "pt");
        addAlias(String.class, "str");
        addAlias(Border.class, "border");
    }

    /**
     * The first alias given to a class becomes its output name. For example, if Color gets "clr"
     * and later "Color", getName still returns "clr", while both strings resolve to Color.
     */
    public void addAlias(Class clazz, String alias) {
        if (aliasMap.containsKey(alias)) {
            throw new IllegalArgumentException("Alias \"" + alias + "\" is already in use.");
        }

        aliasMap.put(alias, clazz);
        if (!classMap.containsKey(clazz)) {
            classMap.put(clazz, alias);
        }
    }

    @Deprecated
    public void addSearchPath(String path) {
        searchPaths.add(path);
    }

    /**
     * Gives the registered alias if one exists. Otherwise it builds the name and registers it. For
     * example, int[][] resolves to "[" + getName(int[]), which is "[" + "[" + "i", giving "[[i".
     */
    public String getName(Class clazz) {
        if (classMap.containsKey(clazz)) {
            return classMap.get(clazz);
        }

        // If the clazz is an array... then the name is "[" + <name of the comp class>
        if (clazz.isArray()) {
            String arrayName = "[" + getName(clazz.getComponentType());
            addAlias(clazz, arrayName);
            return arrayName;
        }

        // Non-array classes without an alias use their fully qualified JVM name, which
        // classForName can load directly.
        String fullName = clazz.getName();
        addAlias(clazz, fullName);
        return fullName;
    }

    /**
     * Resolves names produced by getName and also plain or package-less class names. Any
     * successful resolution is stored as an alias, so a repeated name skips both loading and
     * searching.
     */
    public final Class classForName(String name) throws ClassNotFoundException {
        Class clazz = aliasMap.get(name);
        if (clazz == null) {
            // Name starts with '[' - this is an array class... the rest of the string should be the name of the
            // component class.
            if (name.startsWith("[")) {
                // Strips one "[" and resolves the rest, so "[[str" recurses twice down to String.
                // A zero-length array instance is created only to obtain its array Class, which
                // gives String[][].
                Class componentClass = classForName(name.substring(1));
                clazz = Array.newInstance(componentClass, 0).getClass();
            }
            else {
                try {
                    clazz = classForNameImpl(name);
                }
                catch (ClassNotFoundException cnf) {

                    // Prefixes are tried in the order they were added, and the first class that
                    // loads wins. For example, "ArrayList" fails as given, then succeeds as
                    // "java.util.ArrayList" on the first prefix.
                    for (String path : searchPaths) {
                        try {
                            clazz = classForNameImpl(path + "." + name);
                            if (log.isDebugEnabled()) log.debug("Resolved \"" + name + "\" to class: \"" + clazz + "\" using [deprecated]search paths.");
                            break;
                        }
                        catch (ClassNotFoundException cnfe) {
                            continue;
                        }
                    }

                    // When no prefix matches, the exception from the original unprefixed lookup is
                    // rethrown, not one from a prefixed attempt.
                    if (clazz == null) throw cnf;

                }
            }

            // The name was absent from aliasMap, so this registration cannot hit the
            // duplicate-alias exception.
            addAlias(clazz, name);
        }

        return clazz;
    }

    /**
     * This is the single loading hook behind every lookup, including the prefixed retries, so a
     * subclass overriding it changes how all names are loaded.
     */
    protected Class classForNameImpl(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
