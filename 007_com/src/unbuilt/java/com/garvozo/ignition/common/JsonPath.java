package com.garvozo.ignition.common;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A traversal path for navigating Json structures. Similar to a File, JsonPaths can be created independent
 * of the Json structure.
 * <p>
 * Paths are absolute in that there is a single root, and navigation is done by providing unique attributes
 * that identify a member of a container relative to its parent.
 * <p>
 * A JsonPath instance is lightweight.
 */
public class JsonPath implements Serializable {

    private final JsonPath parent;
    private final Object key;
    private final String stringPathPart;
    private final int depth;

    /**
     * Depth counts from the root at -1, so a first-level child is 0 and a grandchild is 1;
     * getPathElements and getSubPath size their arrays and lists from this.
     */
    private JsonPath(JsonPath parent, Object key, String stringPathPart) {
        this.parent = parent;
        this.depth = (parent == null) ? -1 : parent.depth + 1;
        this.key = key;
        this.stringPathPart = stringPathPart;
    }

    /**
     * Is this path the root path? Root paths cannot be part of the path to a descendant value
     * but are always tied to the root object.
     *
     * @return true if represents a root path.
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Depth of this path, relative to ROOT whose depth is defined to be -1.
     *
     * @return the depth of this path relative to the root of an object hierarchy
     * (zero being the first level of the hierarchy).
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Get the key of this path; the attribute that identifies this path in a container
     * relative to a parent. If this is a root path, this value is null.
     *
     * @return the attribute that identifies this path
     */
    public Object getKey() {
        return key;
    }

    /**
     * The String representation of the part of this path that references the current key.
     */
    protected String getStringPathPart() {
        return stringPathPart;
    }

    /**
     * Get the parent of this path.
     *
     * @return the path to the parent, or null if this is the root path.
     */
    public JsonPath getParent() {
        return parent;
    }

    /**
     * Return a path in root-to-leaf order leading to this path.
     *
     * @return an array of paths in root-to-leaf order
     */
    public JsonPath[] getPathElements() {
        JsonPath[] elements = new JsonPath[getDepth() + 1];
        for (JsonPath e = this; !e.isRoot(); e = e.getParent()) {
            elements[e.getDepth()] = e;
        }

        return elements;
    }

    /**
     * Returns the path as a {@link LinkedList} of elements from the root of the structure to this
     * node.
     * <p>
     * The element closest to the root will be the first element in the list.
     * </p>
     * @return a LinkedList&lt;JsonPath&gt; containing all elements from the root to this element.
     */
    public LinkedList<JsonPath> getAsLinkedList() {
        LinkedList<JsonPath> list = new LinkedList<JsonPath>();

        for(JsonPath e = this; !e.isRoot(); e = e.getParent()){
            list.addFirst(e);
        }
        return list;
    }

    /**
     * Gives a path relative to some depth within the current path, given a parent depth
     * as an integer.
     *
     * @param startingDepth - the depth to get the path under
     * @return A newly created JsonPath relative to the given depth
     */
    public JsonPath getSubPath(int startingDepth){
        // Elements at depths 0..startingDepth are dropped. For a.b.c (depth 2) and startingDepth
        // 0, the result is b.c rebuilt under ROOT; startingDepth -1 gives a copy of the whole
        // path.
        List<JsonPath> list = getAsLinkedList().subList(startingDepth + 1, this.depth + 1);

        JsonPath newPath = ROOT;

        for (JsonPath element : list) {
            Object key = element.getKey();

            if(key instanceof String) {
                newPath = newPath.createChildPath((String) key);
            } else {
                // Any non-String key is treated as an Integer index, as parse and
                // createChildPath(int) produce.
                newPath = newPath.createChildPath(((Integer) key).intValue());
            }
        }
        return newPath;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof JsonPath)) {
            return false;
        }

        JsonPath that = (JsonPath) obj;
        // Equality compares depth and key, then recurses up through the parents, so two separately
        // built paths with the same keys are equal.
        return this.depth == that.depth && Objects.equal(this.key, that.key) &&
                Objects.equal(this.parent, that.parent);
    }

    @Override
    public int hashCode() {
        // Depth is left out of the hash, which stays consistent with equals since equal paths
        // share every key up the chain.
        int result = (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    /**
     * Walk up from the element, testing for equality with this path.
     *
     * @param element to check for ancestry
     * @return true if this path is an ancestor of element.
     */
    public boolean isAncestorOf(JsonPath element) {
        // The walk starts at the parent, so a path is never its own ancestor.
        JsonPath e = element.parent;
        while (e != null) {
            if (this.equals(e)) {
                return true;
            }
            e = e.parent;
        }
        return false;
    }

    /**
     * Are these two paths related?
     *
     * @param other the other path
     * @return true if related, false if otherwise.
     */
    public boolean isRelatedTo(JsonPath other) {
        return (this.equals(other) || this.isAncestorOf(other) || other.isAncestorOf(this));
    }

    private static Pattern validIdentifier = Pattern.compile("^[$A-Z_][0-9A-Z_$\\-]*$", Pattern.CASE_INSENSITIVE);

    /**
     * Determine if the given String can be represented with property notation.
     *
     * @param test the String to check
     * @return true if the String matches the rules for a valid json identifier.
     */
    public static boolean isValidIdentifier(String test) {
        return validIdentifier.matcher(test).matches();
    }

    /**
     * Factory method for creating a new path with the given key as child of this path.
     *
     * @param childKey key to identify the child path element
     * @return a new path that identifies a child element with the given key.
     */
    public JsonPath createChildPath(String childKey) {
        String stringPathPart;
        // Keys that pass the identifier rule use dot notation, with no dot directly under the
        // root; anything else is wrapped as ['key'] with its quotes left unescaped.
        if (isValidIdentifier(childKey)) {
            String separator = isRoot() ? "" : ".";
            stringPathPart = separator + childKey;
        } else {
            stringPathPart = "['" + childKey + "']";
        }
        return new JsonPath(this, childKey, stringPathPart);
    }

    /**
     * Factory method for creating a new path with the given index as child of this path.
     *
     * @param index key to identify the child path element
     * @return a new path that identifies a child element with the given index.
     */
    public JsonPath createChildPath(int index) {
        return new JsonPath(this, index, "[" + index + "]");
    }

    /**
     * Factory method that creates a child path of this path using the key of the given path.
     *
     * @param subElement path whose key identifies the child path element
     * @return a new path that identifies a child element with the key of subElement.
     */
    public JsonPath createChildPath(JsonPath subElement){
        // Number keys are cast to Integer, so a key holding any other Number type throws
        // ClassCastException.
        if(subElement.getKey() instanceof Number) {
            return this.createChildPath(((Integer) subElement.getKey()).intValue());
        } else {
            return this.createChildPath((String) subElement.getKey());
        }

    }
    @Override
    public String toString() {
        if (parent == null) {
            return "";
        } else {
            // Children of the root skip the parent's text, which would be empty anyway.
            if (parent.isRoot()) {
                return stringPathPart;
            } else {
                return parent.toString() + stringPathPart;
            }
        }
    }

    private static Pattern subscript = Pattern.compile("\\[(\\d+)]$");
    private static Pattern subIdentifier = Pattern.compile("\\.([$A-Z_][0-9A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    private static Pattern rootIdentifier = Pattern.compile("^([$A-Z_][0-9A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    private static Pattern rootIdentifierWithSpace = Pattern.compile("^([$A-Z_][0-9 A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    /**
     * The quoted key is matched lazily up to a closing quote not preceded by a backslash, at the
     * end of the string; group 1 is the whole bracket part and group 2 the key. Escapes are kept
     * in the key as written.
     */
    private static Pattern quotedIdentifier = Pattern.compile(".*(\\[['\"](.+?)(?<![\\\\])['\"]]$)", Pattern.CASE_INSENSITIVE);

    /**
     * Parse a valid Json path expression into an absolute JsonPath object hierarchy.
     *
     * @param path to parse
     * @return the parsed path
     * @throws IllegalArgumentException if the given string is not a valid Json path.
     */
    public static JsonPath parse(String path) {
        if (StringUtils.isBlank(path)) {
            return ROOT;
        } else {
            Matcher matchRootWithSpace = rootIdentifierWithSpace.matcher(path);
            // A bare single identifier is stored with no leading dot, matching what
            // createChildPath builds under ROOT.
            if (rootIdentifier.matcher(path).matches()) {
                return new JsonPath(ROOT, path, path);
            }
            // A first-level name containing spaces is accepted without quotes and is given bracket
            // notation, so "my tag" prints as ['my tag'].
            if (matchRootWithSpace.matches()){
                String key = matchRootWithSpace.group(1);
                return new JsonPath(ROOT, key, "['" + key + "']");
            }
            Matcher matchIdent = subIdentifier.matcher(path);
            Matcher matchSubscript = subscript.matcher(path);
            Matcher matchQuoted = quotedIdentifier.matcher(path);
            // The last segment is peeled off the end and the remainder parsed recursively, so
            // "a.b[2]" becomes parse("a.b") plus index 2. Subscripts are tried before identifiers,
            // then quoted keys.
            if (matchSubscript.find()) {
                Object key = Integer.parseInt(matchSubscript.group(1));
                String stringPathPart = matchSubscript.group();
                String remaining = path.substring(0, matchSubscript.start());
                return new JsonPath(JsonPath.parse(remaining), key, stringPathPart);
            } else if (matchIdent.find()) {
                Object key = matchIdent.group(1);
                String stringPathPart = matchIdent.group();
                String remaining = path.substring(0, matchIdent.start());
                return new JsonPath(JsonPath.parse(remaining), key, stringPathPart);
            } else if (matchQuoted.find()) {
                Object key = matchQuoted.group(2);
                String stringPathPart = matchQuoted.group(1);
                // The remainder ends where the bracket part starts, so the key's text never
                // reaches the recursive parse.
                String remaining = path.substring(0, matchQuoted.start(1));
                return new JsonPath(JsonPath.parse(remaining), key, stringPathPart);
            } else {
                throw new IllegalArgumentException("Malformed path: " + path);
            }
        }

    }


    /**
     * ROOT is the single parentless path; getPathElements and getAsLinkedList stop at the first
     * parentless path they reach, so a deserialized root ends the walk as well.
     */
    public static final JsonPath ROOT = new JsonPath(null, null, null) {

        @Override
        public boolean isAncestorOf(JsonPath element) {
            // Every non-root path counts as a descendant of ROOT, so the walk up the parents is
            // skipped.
            return !element.isRoot();
        }

        @Override
        public String toString() {
            return "";
        }
    };

}
