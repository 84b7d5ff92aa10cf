/*
 * Base for tag paths that builds text forms from getSource, getPathLength, getPathComponent and
 * getProperty, which subclasses supply. The full form adds a bracketed source and a non-Value
 * property, while the partial form holds components only. Both forms are built once and cached.
 * Equality, hashing, ordering and ancestry all ignore case.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTagPath implements TagPath {

    private static final long serialVersionUID = 1L;
    /**
     * Cached text is transient, so it is rebuilt after deserialization; it assumes the path's
     * parts no longer change once first read.
     */
    private transient String pathWithSourceLazy;
    private transient String pathWithoutSourceLaze;

    @Override
    public String toStringFull() {
        if (pathWithSourceLazy == null) {
            pathWithSourceLazy = _createPath(true);
        }
        return pathWithSourceLazy;
    }

    @Override
    public String toStringPartial() {
        if (pathWithoutSourceLaze == null) {
            pathWithoutSourceLaze = _createPath(false);
        }
        return pathWithoutSourceLaze;
    }

    /**
     * Overridden from the default Path method to account for the source of the TagPath.
     */
    @Override
    public boolean isAncestorOf(Path child) {
        // The child must be strictly longer, so a path is never its own ancestor; properties are
        // not compared.
        if (child.getPathLength() <= this.getPathLength() || !(child instanceof TagPath)) {
            return false;
        }

        TagPath childTP = (TagPath) child;

        String mySource = this.getSource();
        String theirSource = childTP.getSource();

        // Sources must both be null or match ignoring case; an empty source is not treated like
        // null here.
        if (mySource == null && theirSource != null || mySource != null && theirSource == null
                || mySource != null && theirSource != null && !mySource.equalsIgnoreCase(theirSource)) {
            return false;
        }

        // Only this path's own number of leading components is checked, so Tank is an ancestor of
        // tank/Pump.
        for (int i = this.getPathLength() - 1; i >= 0; i--) {
            if (!getPathComponent(i).equalsIgnoreCase(childTP.getPathComponent(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps the hash in step with the case-insensitive equals below.
        return this.toStringFull().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TagPath)) {
            return false;
        }

        TagPath that = (TagPath) obj;
        // Any TagPath implementation is compared by its full text, so source and property take
        // part in equality.
        return toStringFull().equalsIgnoreCase(that.toStringFull());
    }

    protected String _createPath(boolean full) {
        String source = getSource();
        int pathSize = getPathLength();
        Property<?> prop = getProperty();

        if (source == null) {
            source = "";
        }

        StringBuilder sb = new StringBuilder();

        // For example, source default with components Tank and Pump gives [default], then Tank,
        // separator, Pump; an empty source or the partial form drops the brackets.
        if (full && !"".equals(source)) {
            sb.append("[");
            sb.append(source);
            sb.append("]");
        }

        for (int i = 0; i < pathSize; i++) {
            sb.append(getPathComponent(i));

            if (i < pathSize - 1) {
                sb.append(TagPathParser.PATH_SEPARATOR);
            }
        }

        // A Value property and no property give the same text, so those two paths are equal.
        if (full && prop != null && prop != TagProp.Value) {
            sb.append(TagPathParser.PROPERTY_SEPARATOR);
            sb.append(prop.toString());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return toStringFull();
    }

    /** Compare two properties where null means "lower value" */
    public static int compareNullLow(Property<?> c1, Property<?> c2) {

        // Null sorts below any property; non-null properties order by name, case-sensitively.
        if (c1 == null && c2 == null) {
            return 0;
        }
        if (c1 == null) {
            return -1;
        }
        if (c2 == null) {
            return 1;
        }

        return c1.getName().compareTo(c2.getName());
    }

    @Override
    public int compareTo(TagPath that) {

        if (that == null) {
            return -1;
        }

        // Order is source, then length, then components, then property, so a two-part path sorts
        // before any three-part path with the same source.
        int cmpSource = compareStrings(this.getSource(), that.getSource());
        if (cmpSource == 0) {
            // same source, compare the path components
            int thisLen = this.getPathLength();
            int thatLen = that.getPathLength();
            if (thisLen == thatLen) {
                // same path length compare path components
                for (int i = 0; i < thisLen; i++) {
                    // Tank and tank tie here and fall through to the property.
                    int cmp = StringUtils.compareIgnoreCase(this.getPathComponent(i), that.getPathComponent(i));
                    if (cmp != 0) {
                        return cmp;
                    }
                }

                // now check the properties
                return compareNullLow(getProperty(), that.getProperty());
            } else {
                return thisLen < thatLen ? -1 : thisLen == thatLen ? 0 : 1;
            }
        } else {
            return cmpSource;
        }
    }

    /**
     * Null and empty strings tie and sort below any non-empty string.
     */
    private int compareStrings(String s1, String s2) {
        boolean s1Empty = TypeUtilities.isNullOrEmpty(s1);
        boolean s2Empty = TypeUtilities.isNullOrEmpty(s2);

        if (s1Empty && s2Empty) {
            return 0;
        }
        if (s1Empty) {
            return -1;
        }
        if (s2Empty) {
            return 1;
        }

        return s1.compareToIgnoreCase(s2);
    }
}
