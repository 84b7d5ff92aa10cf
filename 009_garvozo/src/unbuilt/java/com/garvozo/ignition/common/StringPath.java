/*
 * Holds a path as an array of string components and builds, slices and extends it by copying into
 * new arrays. Text parsing splits on PATH_SEPARATOR, while toString joins with TagPathParser's
 * separator; equality and hashing use the joined text without regard to case.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

public class StringPath implements Path {

    public final static String PATH_SEPARATOR = "/";

    /**
     * May be null, which getPathLength and toString treat as an empty path; the array is stored
     * and returned as given.
     */
    String[] parts;

    public StringPath(String[] parts) {
        this.parts = parts;
    }

    public String[] getParts() {
        return parts;
    }



    public static StringPath of(String... parts) {

        return new StringPath(parts);
    }


    public static StringPath from(TagPath path) {

        // A null or zero-length tag path yields null, not an empty StringPath.
        if(path == null || path.getPathLength() == 0) return null;

        String[] parts = new String[path.getPathLength()];

        for(int i = 0; i < path.getPathLength(); i++){
            parts[i] = path.getPathComponent(i);
        }

        return StringPath.of(parts);
    }


    public static StringPath parse(String value) {

        // String.split drops trailing empty strings but keeps leading ones: "a/b/" gives [a, b]
        // and "/a" gives ["", a].
        String[] split = value == null ? null : value.split(PATH_SEPARATOR);
        return new StringPath(split);
    }

    public static StringPath extend(StringPath parent, String... subparts) {
        // A null parent counts as empty; for parent [a, b] and subparts [c], size is 3, offset is
        // 2, and the result is [a, b, c].
        int size = (parent == null ? 0 : parent.getPathLength()) + subparts.length;
        String[] retParts = new String[size];

        int offset = 0;
        if (parent != null && parent.getPathLength() > 0) {
            offset = parent.getPathLength();
            System.arraycopy(parent.parts, 0, retParts, 0, parent.getPathLength());
        }

        System.arraycopy(subparts, 0, retParts, offset, subparts.length);

        return new StringPath(retParts);
    }

    public static StringPath extend(StringPath parent, StringPath other) {
        // A null other returns parent itself rather than a copy.
        if (other == null) return parent;

        return extend(parent, other.parts);
    }

    @Override
    public int getPathLength() {
        return parts == null ? 0 : parts.length;
    }

    public StringPath subPath() {
        // Drops the first component, so [a, b, c] becomes [b, c]; paths of length zero or one are
        // rejected.
        if (getPathLength() <= 1) {
            throw new IllegalStateException("The specified path does not have sub components.");
        }

        String[] retParts = new String[parts.length - 1];
        System.arraycopy(parts, 1, retParts, 0, parts.length - 1);

        return new StringPath(retParts);
    }

    public StringPath subPath(int start, int len) {
        if (parts == null) {
            throw new IndexOutOfBoundsException("The specified bounds are not valid for the path.");
        }

        String[] retParts = new String[len];
        System.arraycopy(parts, start, retParts, 0, len);

        return new StringPath(retParts);
    }

    public StringPath getParentPath() {
        // A one-component path has an empty parent, and an empty path has none.
        return getPathLength() > 0 ? subPath(0, getPathLength() - 1) : null;
    }

    public StringPath getChildPath(String nextId) {
        return extend(this, nextId);
    }

    @Override
    public String getPathComponent(int i) {

        return parts[i];
    }

    @Override
    public String getLastPathComponent() {
        if(parts == null || parts.length == 0)
            return null;
        else
            return parts[parts.length-1];
    }

    @Override
    public boolean isAncestorOf(Path child) {
        // Only a strictly longer path can be a descendant; components are then compared without
        // regard to case, so [A, b] is an ancestor of [a, B, c] but not of [a, b].
        if (child.getPathLength() <= parts.length) {
            return false;
        }

        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equalsIgnoreCase(child.getPathComponent(i).toString())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        if(parts == null || parts.length == 0) return "";
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < parts.length; i++){
            b.append(parts[i]);
            if(i < parts.length - 1) b.append(TagPathParser.PATH_SEPARATOR);
        }

        return b.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && toString().equalsIgnoreCase(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

}
