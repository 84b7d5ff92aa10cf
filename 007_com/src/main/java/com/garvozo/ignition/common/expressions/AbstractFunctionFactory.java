package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Base class for objects that serve as factories for {@link Function} objects.
 */
public class AbstractFunctionFactory implements FunctionFactory {
    /**
     * Reference to the fallback function library, if set.
     * If the specified function cannot be found in this library, we will farm it out to the
     * parent library, if it exists.
     */
    protected FunctionFactory parent;

    /* List of functions stored in this library's lookup table. */
    protected Map<String, Function> functions;

    /* A map that organizes functions into categories.  Maps to a map that maps function names listed
    in that category to their associated Function object.*/
    protected Map<String, Map<String, Function>> categories;

    /**
     * A null parent ends the fallback chain, so lookups that miss here return null.
     */
    public AbstractFunctionFactory(FunctionFactory parent) {
        this.parent = parent;
        functions = new HashMap<String, Function>();
        categories = new TreeMap<String, Map<String, Function>>();
    }

    /**
     * Adds the function to the library, under the specified name. This function will then be
     * accessible from the expression language using the specified name.
     *
     * @param name     Name for looking up the function.
     * @param f        The Function object.
     * @param category A string indicating which category of functions this function belongs to.
     * @throws IllegalArgumentException Thrown if another function has been assigned the given name.
     */
    public void addFunction(String name, String category, Function f) throws IllegalArgumentException {
        addFunction(name, category, f, true);
    }


    /**
     * Adds the function to the library, under the specified name. This function will then be
     * accessible from the expression language using the specified name.
     *
     * @param name     Name for looking up the function.
     * @param f        The Function object.
     * @param category A string indicating which category of functions this function belongs to.
     * @param visible  If false, then this function will not be visible via the getCategories()
     *                 method, but will still be accessible via getFunction, getFunctionNames(), etc.
     * @throws IllegalArgumentException Thrown if another function has been assigned the given name.
     */
    protected void addFunction(String name, String category, Function f,
                               boolean visible) throws IllegalArgumentException {

        // Names are keyed in lower case so lookup is case-insensitive, and "Len" and "LEN" count
        // as duplicates.
        String lcaseName = name.toLowerCase();

        // The duplicate check covers only this library's own table, so a name may shadow one in
        // the parent.
        if (functions.containsKey(lcaseName)) {
            throw new IllegalArgumentException("Function with name '" + name + "' already exists.");
        }
        functions.put(lcaseName, f);

        // Hidden functions still go into the lookup table; they are only left out of the category
        // listings.
        if (visible) {
            Map<String, Function> catMap = categories.get(category);
            if (catMap == null) {
                catMap = new TreeMap<String, Function>();
                categories.put(category, catMap);
            }
            // Category listings keep the name as registered, not lower-cased.
            catMap.put(name, f);
        }
    }


    /**
     * Returns a Function instance that implements the named function.
     *
     * @param name Name of the function being requested (ie, "LEN", "SUBSTR").
     *             These are NOT case-sensitive.
     * @return Method reference for the associated function.
     */
    public Function getFunction(String name) {
        // Make the search case-insensitive
        Function f = functions.get(name.toLowerCase());
        // Each caller gets its own copy, so per-call state is never shared through the table.
        if (f != null) {
            return f.copy();
        } else {
            // The parent receives the name as given, with its original case, and applies its own
            // lookup rules.
            return parent == null ? null : parent.getFunction(name);
        }
    }

    /**
     * Returns the set of all valid categories.
     *
     * @return Set of category names.
     */
    public Set<String> getCategories() {
        // A set merges categories that both this library and the parent define into one entry
        // each.
        Set<String> cats = new HashSet<String>();
        if (parent != null) {
            cats.addAll(parent.getCategories());
        }
        cats.addAll(categories.keySet());

        return cats;
    }


    /**
     * Returns a set of the function names in a given category.
     * Each function name is exactly as registered, which means if you use the name with mixed cases,
     * it .will be returned that way. (In other words, is not converted to upper or lower case.)
     *
     * @param category The category to get a function list for.  Should be one of strings returned by getCategories().
     * @return Set A set of the names of all the functions currently in the given category.
     */
    public Set<String> getFunctionsInCategory(String category) {
        // Parent names come first; a name in both libraries appears once.
        Set<String> ret = new HashSet<String>();

        if (parent != null) {
            ret.addAll(parent.getFunctionsInCategory(category));
        }

        Map<String, Function> cat = categories.get(category);
        if (cat != null) {
            ret.addAll(cat.keySet());
        }

        return ret;
    }

    /**
     * Returns a set containing the names of all the functions currently supported by this library.
     * Names registered in this library are returned in lower case.
     *
     * @return Set A set containing the names of all functions currently supported by this library.
     */
    public Set<String> getFunctionNames() {
        // The parent's names keep its own casing, while this library adds its lower-cased keys.
        Set<String> funcs = new HashSet<String>();
        if (parent != null) {
            funcs.addAll(parent.getFunctionNames());
        }
        funcs.addAll(functions.keySet());

        return funcs;
    }

}
