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

/*
The resolver builds up internal mappings based on what anyone tries to serialize.
First, it checks its name cache. If a class is in the cache, its associated name is returned and we're done.
If it's not in the cache...
- Check it is an array. If it is an array, determine the name of the component type. Return something like
		"[clr", for an array of color.
- Finally, return the class' name. IE, what Class.getName() returns.
When it comes time to deserialize, the process is reversed.
First, the cache is checked. If the cache has the entry, the linked class is returned.
If the cache misses, we attempt to find the classname as given. IE, the result of Class.forName(name).
If that doesn't work, we iterate through the backup search path and try to find the class based on each prefix in 
turn, finally returning the class if we succeed.

You don't really want to add to the search path, instead you ought to specify full names. IE, "java.awt.Color" is 
preferable to "Color".*/

public class ClassNameResolver {

    /**
     * Maps alias to class. Several aliases may map to one class.
     */
    Map<String, Class> aliasMap;
    /**
     * Maps class to the alias getName returns. The first alias registered for a class wins.
     */
    Map<Class, String> classMap;
    List<String> searchPaths;
    Logger log = Logger.getLogger(getClass());

    public ClassNameResolver() {
        this.aliasMap = new HashMap<String, Class>();
        this.classMap = new HashMap<Class, String>();
        this.searchPaths = new ArrayList<String>();
    }

    public static ClassNameResolver createBasic() {
        ClassNameResolver resolver = new ClassNameResolver();
        resolver.addDefaults();
        return resolver;
    }

    /**
     * Search paths are tried in insertion order, so a short name such as "List" resolves to
     * java.util.List before java.awt.List. getName returns the aliases below, so renaming one
     * changes output, and names already written may no longer resolve.
     */
    public void addDefaults() {
        addSearchPath("java.util");
        addSearchPath("java.lang");
        addSearchPath("java.awt");
        addSearchPath("javax.swing");
        addSearchPath("java.beans");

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
     * Registering an alias that is already in use always throws, even for the same class.
     */
    public void addAlias(Class clazz, String alias) {
        if (aliasMap.containsKey(alias))
            throw new IllegalArgumentException("Alias \"" + alias + "\" is already in use.");

        aliasMap.put(alias, clazz);
        //We want the first one to win, so check for a class that we want to try to be canonical about.
        //In this case, if someone already has the canonical class, don't override it.
        if (classMap.containsKey(clazz))
            return;
        classMap.put(clazz, alias);
    }

    /**
     * Search paths are deprecated; full class names should be used instead.
     */
    @Deprecated
    public void addSearchPath(String path) {
        searchPaths.add(path);
    }

    public String getName(Class clazz) {
        if (classMap.containsKey(clazz)) {
            return classMap.get(clazz);
        } else if (clazz.isArray()) {
            // Array names are built recursively from the component type: Color[] becomes "[clr"
            // and int[][] becomes "[[i". The result is cached as an alias.
            String arrayName = '[' + getName(clazz.getComponentType());
            addAlias(clazz, arrayName);
            return arrayName;
        } else {
            String fullName = clazz.getName();
            // Registers the full name so later lookups hit the cache.
            addAlias(clazz, fullName);
            return fullName;
        }
    }

    public final Class classForName(String name) throws ClassNotFoundException {
        Class clazz = aliasMap.get(name);
        if (clazz == null) {
            // Strips one "[" per level, reversing getName, so "[[i" yields int[][].
            if (name.startsWith("[")) {
                //Get the component type
                Class componentClass = classForName(name.substring(1));
                // A zero-length instance is created only to obtain the array class.
                clazz = Array.newInstance(componentClass, 0).getClass();
            } else {
                try {
                    clazz = classForNameImpl(name);
                } catch (ClassNotFoundException e) {
                    // Reached only when the name as given is not a loadable class.
                    for (String path : searchPaths) {
                        try {
                            clazz = classForNameImpl(path + "." + name);
                            if (log.isDebugEnabled()) {
                                log.debug("Resolved \"" + name + "\" to class: \"" + clazz
                                        + "\" using [deprecated]search paths.");
                            }
                            break; //we will only break if we found the class.
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                    // If no search path matched, the exception for the name as given is rethrown.
                    if (clazz == null) {
                        throw e;
                    }
                }
            }
            // Caches the name as an extra alias. classMap keeps its first entry, so "Color"
            // resolved through java.awt is read correctly but is still written as "clr".
            addAlias(clazz, name);
        }

        return clazz;
    }

    /**
     * Overridable hook for loading a class by its full name.
     */
    protected Class classForNameImpl(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

}
