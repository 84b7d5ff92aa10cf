package com.garvozo.ignition.common.script;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.FilteredTagChangeListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Data structure class for representing a TagChangeScript.
 */
public class TagChangeScript implements Comparable<TagChangeScript> {
    private String name;
    private List<String> paths;
    private String script;
    /**
     * New scripts start enabled and react to every change type unless told otherwise.
     */
    private boolean enabled = true;
    private EnumSet<FilteredTagChangeListener.TagChangeType> changeTypes =
            EnumSet.allOf(FilteredTagChangeListener.TagChangeType.class);

    /**
     * Constructs an empty tag change script.
     *
     * @deprecated
     */
    @Deprecated
    public TagChangeScript() {
        // No-Op
    }

    /**
     * Constructs a new tag change script with the given path and change script string.
     * The path is also used as the name.
     *
     * @param path   the path that should trigger the script
     * @param script the script to execute when the path changes
     */
    public TagChangeScript(String path, String script) {
        // The single path becomes both the name and the only trigger path.
        this(path, Lists.newArrayList(path), script);
    }

    /**
     * Constructs a new, empty tag change script with the given name, no paths and an empty script.
     *
     * @param name the name of the script
     */
    public TagChangeScript(String name) {
        // The list is mutable so paths can be added to it later.
        this(name, new ArrayList<>(), "");
    }

    /**
     * Constructs a new tag change script that triggers on any of the specified paths and executes the given script.
     *
     * @param name   the name of the script
     * @param paths  the paths that should trigger the script
     * @param script the script to execute when any of the given paths changes
     */
    public TagChangeScript(String name, List<String> paths, String script) {
        this.name = name;
        // The list is kept as given, not copied, so later changes by the caller show through
        // getPaths.
        this.paths = paths;
        this.script = script;
    }

    /**
     * Creates a copy of the given tag change script, including all attributes.
     *
     * @param copy the script to copy
     */
    public TagChangeScript(TagChangeScript copy) {
        this.name = copy.getName();
        // Paths are copied into a new list, but changeTypes below is the same EnumSet instance, so
        // changing one script's set in place also changes the other's.
        this.paths = Lists.newArrayList(copy.getPaths());
        this.script = copy.getScript();
        this.enabled = copy.isEnabled();
        this.changeTypes = copy.getChangeTypes();
    }

    /**
     * Retrieves the name of this script.
     *
     * @return the name of this script
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * Changes the name of this script.
     *
     * @param name the new name of the script
     */
    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Retrieves the paths used by this tag change script.
     *
     * @return the paths that trigger the reaction code
     */
    public synchronized List<String> getPaths() {
        // Returns the live list; callers that modify it change this script's paths directly.
        return paths;
    }

    /**
     * Sets the paths used by this tag change script
     *
     * @param paths the new paths that should trigger the reaction code
     */
    public synchronized void setPaths(List<String> paths) {
        this.paths = paths;
    }

    /**
     * Retrieves the script contents.
     *
     * @return the script to be executed when the path changes
     */
    public synchronized String getScript() {
        return script;
    }

    /**
     * Sets the script contents.
     *
     * @param script the new script to be executed when the path changes
     */
    public synchronized void setScript(String script) {
        this.script = script;
    }

    public synchronized EnumSet<FilteredTagChangeListener.TagChangeType> getChangeTypes() {
        return changeTypes;
    }

    public synchronized void setChangeTypes(EnumSet<FilteredTagChangeListener.TagChangeType> changeTypes) {
        this.changeTypes = changeTypes;
    }

    /**
     * Returns a joined string representation of the paths.
     *
     * @return tag paths joined by \n
     */
    public String getPathsFlattened() {
        // Paths are joined with newlines, e.g. ["a","b"] gives "a\nb"; compareTo uses this string
        // as a tie-breaker.
        return StringUtils.join(getPaths(), "\n");
    }

    @Override
    public int compareTo(TagChangeScript o) {
        // Orders by name, ignoring case and tolerating nulls, and only then by the joined paths,
        // so "Foo" and "foo" with the same paths compare equal.
        int nc = TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(getName(), o.getName());
        if (nc == 0) {
            return getPathsFlattened().compareTo(o.getPathsFlattened());
        } else {
            return nc;
        }
    }
}
