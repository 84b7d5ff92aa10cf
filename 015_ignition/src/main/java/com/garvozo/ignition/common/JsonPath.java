package com.garvozo.ignition.common;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class JsonPath implements Serializable {

    private final JsonPath parent;
    private final Object key;
    private final String stringPathPart;
    private final int depth;

    private JsonPath(JsonPath parent, Object key, String stringPathPart) {
        this.parent = parent;
        // ROOT has depth -1, so its direct children have depth 0 and depth equals an element's
        // index in getPathElements.
        this.depth = parent == null ? -1 : parent.depth + 1;
        this.key = key;
        this.stringPathPart = stringPathPart;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public int getDepth() {
        return depth;
    }

    public Object getKey() {
        return key;
    }

    protected String getStringPathPart() {
        return stringPathPart;
    }

    public JsonPath getParent() {
        return parent;
    }

    /**
     * Returns an array of all path elements from the root to the current element.
     * For example, a - > b - > c would return an array of length 3.
     *
     * @return an array of ordered path elements.
     */
    public JsonPath[] getPathElements() {
        // Length is depth + 1 because depths start at 0; for ROOT this gives an empty array.
        JsonPath[] elements = new JsonPath[getDepth() + 1];
        // Stops at the first parentless path, so a deserialized root ends the walk as well and
        // is never included.
        for (JsonPath e = this; !e.isRoot(); e = e.getParent()) {
            elements[e.getDepth()] = e;
        }
        return elements;
    }

    public LinkedList<JsonPath> getAsLinkedList() {
        LinkedList<JsonPath> list = new LinkedList<>();
        for (JsonPath e = this; !e.isRoot(); e = e.getParent()) {
            list.addFirst(e);
        }
        return list;
    }

    /**
     * Create a sublist of a path, starting at the element after the specified depth.
     *
     * @param startingDepth the start of the element list to start from.
     * @return A new path.
     */
    public JsonPath getSubPath(int startingDepth) {
        // Drops elements up to and including startingDepth; for a.b.c, getSubPath(0) gives b.c.
        return getSubPath(startingDepth + 1, depth + 1);
    }

    /**
     * Create a sub-path, starting with the starting index and terminating with the endingIndex.
     *
     * @param fromIndex the start element to start from (inclusive)
     * @param toIndex   the end element to go to (exclusive)
     * @return A new path.
     * @throws IndexOutOfBoundsException If the specified index is out of range
     * (fromIndex &lt; 0 || toIndex &gt; size)
     * @throws IllegalArgumentException  if fromIndex &gt; toIndex.
     */
    public JsonPath getSubPath(int fromIndex, int toIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
        List<JsonPath> list = getAsLinkedList().subList(fromIndex, toIndex);
        JsonPath newPath = JsonPath.ROOT;
        for (JsonPath element : list) {
            Object elementKey = element.getKey();
            if (elementKey instanceof String) {
                String stringKey = (String) elementKey;
                newPath = newPath.createChildPath(stringKey);
            } else {
                // Non-String keys are assumed to be Integer; any other key type throws
                // ClassCastException.
                newPath = newPath.createChildPath((Integer) elementKey);
            }
        }
        return newPath;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JsonPath) {
            JsonPath that = (JsonPath) obj;
            // Depth is compared first as a cheap check before walking up the parent chain
            // recursively.
            return this.depth == that.depth &&
                    Objects.equal(this.key, that.key) &&
                    Objects.equal(this.parent, that.parent);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes parent and key hashes, consistent with equals; depth follows from the parent
        // chain.
        int result = parent != null ? parent.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    public boolean isAncestorOf(JsonPath element) {
        // Iterate backwards
        for (JsonPath e = element.parent; e != null; e = e.parent) {
            // If we are the parent of the child element, return true
            if (this.equals(e)) {
                return true;
            }
        }
        // Reached null without reaching a key. Return false.
        return false;
    }

    public boolean isRelatedTo(JsonPath other) {
        // True when the paths are equal or one lies on the other's chain to ROOT.
        return equals(other) || isAncestorOf(other) || other.isAncestorOf(this);
    }

    private static Pattern validIdentifier = Pattern.compile("^[$A-Z_][0-9A-Z_$\\-]*$", Pattern.CASE_INSENSITIVE);

    public static boolean isValidIdentifier(String test) {
        return validIdentifier.matcher(test).matches();
    }

    public JsonPath createChildPath(String childKey) {
        String stringPathPart;
        if (isValidIdentifier(childKey)) {
            // Children of ROOT get no leading dot, so the first segment prints as "a" and not
            // ".a".
            String separator = isRoot() ? "" : ".";
            stringPathPart = separator + childKey;
        } else {
            // Keys that are not identifiers are quoted as-is; quotes inside the key are not
            // escaped here.
            stringPathPart = "['" + childKey + "']";
        }
        return new JsonPath(this, childKey, stringPathPart);
    }

    public JsonPath createChildPath(int index) {
        return new JsonPath(this, index, "[" + index + "]");
    }

    public JsonPath createChildPath(JsonPath subElement) {
        // Any Number key is cast to Integer, so a non-Integer Number throws ClassCastException.
        if (subElement.getKey() instanceof Number) {
            return createChildPath(((Integer) subElement.getKey()).intValue());
        } else {
            return createChildPath((String) subElement.getKey());
        }
    }

    @Override
    public String toString() {
        if (parent == null) {
            return "";
        } else if (parent.isRoot()) {
            return stringPathPart;
        } else {
            return parent + stringPathPart;
        }
    }

    /*
    JSON Path parser
     */
    private static Pattern subscript = Pattern.compile("\\[(\\d+)]$");
    /**
     * Matches a trailing ".name" segment; the dot is part of group(), so stringPathPart keeps it
     * and toString can concatenate parts directly.
     */
    private static Pattern subIdentifier = Pattern.compile("\\.([$A-Z_][0-9A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    private static Pattern rootIdentifier = Pattern.compile("^([$A-Z_][0-9A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    private static Pattern rootIdentifierWithSpace = Pattern.compile("^([$A-Z_][0-9 A-Z_$\\-]*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a trailing ['key'] or ["key"] segment; the closing quote must not follow a
     * backslash, so an escaped quote stays inside the key. The lazy group takes the shortest key
     * before that end.
     */
    private static Pattern quotedIdentifier = Pattern.compile(".*(\\[['\"](.*?)(?<![\\\\])['\"]]$)", Pattern.CASE_INSENSITIVE);
    // Allow for any character, unless preceded by an escape character (backslash)

    public static JsonPath parse(String path) {
        // Null, empty and whitespace-only input all yield ROOT, which also ends the recursion once
        // the whole path is consumed.
        if (StringUtils.isBlank(path)) {
            return ROOT;
        }
        Matcher matchRootWithSpace = rootIdentifierWithSpace.matcher(path);
        // A bare first segment gets no leading dot, matching what createChildPath writes for
        // children of ROOT.
        if (rootIdentifier.matcher(path).matches()) {
            return new JsonPath(ROOT, path, path);
        } else if (matchRootWithSpace.matches()) {
            String key = matchRootWithSpace.group(1);
            return new JsonPath(ROOT, key, "['" + key + "']");
        }

        Matcher matchIdent = subIdentifier.matcher(path);
        Matcher matchSubscript = subscript.matcher(path);
        Matcher matchQuoted = quotedIdentifier.matcher(path);

        // Segments are peeled from the right and the remainder parsed recursively, so each match
        // must be anchored at the end of the string. Subscript is tried first, then dotted
        // identifier, then quoted key.
        if (matchSubscript.find()) {
            // Digits only, so the key is a non-negative Integer; a digit run too long for int
            // makes parseInt throw NumberFormatException.
            Object key = Integer.parseInt(matchSubscript.group(1));
            String stringPathPart = matchSubscript.group();

            String remaining = path.substring(0, matchSubscript.start());
            return new JsonPath(parse(remaining), key, stringPathPart);
        } else if (matchIdent.find()) {
            Object key = matchIdent.group(1);
            String stringPathPart = matchIdent.group();

            String remaining = path.substring(0, matchIdent.start());
            return new JsonPath(parse(remaining), key, stringPathPart);
        } else if (matchQuoted.find()) {
            Object key = matchQuoted.group(2);
            String stringPathPart = matchQuoted.group(1);
            String remaining = path.substring(0, matchQuoted.start(1));
            return new JsonPath(parse(remaining), key, stringPathPart);
        } else {
            throw new IllegalArgumentException("Malformed path: " + path);
        }
    }

    /**
     * The ROOT of all elements is an empty JsonPath object.
     * This special instance is the only JsonPath that does not have a parent (null), and does not have a key (null)
     */
    public static final JsonPath ROOT = new JsonPath(null, null, null) {
        @Override
        public boolean isAncestorOf(JsonPath element) {
            // ROOT is an ancestor of every non-root path, since every chain ends at it.
            return !element.isRoot();
        }

        @Override
        public String toString() {
            return "";
        }
    };

}
