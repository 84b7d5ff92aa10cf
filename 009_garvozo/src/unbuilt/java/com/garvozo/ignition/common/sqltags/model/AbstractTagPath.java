package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Skeletal implementation for TagPath objects that caches the string forms of the path.
 */
public abstract class AbstractTagPath implements TagPath {

    /**
     * Fixed so that serialized paths stay readable after compatible class changes.
     */
    private static final long serialVersionUID = -6927030423551417190L;

    /**
     * Transient caches, rebuilt lazily after deserialization. They are never cleared once set, so
     * a string form reflects the path as it was at the first call.
     */
    private transient String _strWithSource, _strWOSource;


    public String toStringFull() {
        if (_strWithSource == null)
            _strWithSource = _createPath(true);
        return _strWithSource;
    }

    public String toStringPartial() {
        if (_strWOSource == null)
            _strWOSource = _createPath(false);
        return _strWOSource;
    }

    public boolean isAncestorOf(Path child) {
        // A path is never its own ancestor; the child must be strictly longer.
        if (child.getPathLength() <= this.getPathLength() || !(child instanceof TagPath))
            return false;
        TagPath childTP = (TagPath) child;

        // Sources must both be absent, or match ignoring case
        if ((getSource() != null || childTP.getSource() != null) && (getSource() == null || childTP.getSource() == null || !getSource().equalsIgnoreCase(childTP.getSource())))
            return false;

        // Compares only as many components as this path has, deepest first, ignoring case.
        for (int i = getPathLength() - 1; i >= 0; i--) {
            if (!getPathComponent(i).equalsIgnoreCase(childTP.getPathComponent(i)))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Lower-cases the full string so that paths equal under equalsIgnoreCase hash alike.
        return toStringFull().toLowerCase().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof TagPath))
            return false;
        TagPath _o = (TagPath) obj;
        return toStringFull().equalsIgnoreCase(_o.toStringFull());
    }

    /**
     *
     * Formats a tagpath, optionally with the source, system and property.
     *
     * @param full If true, the path will include the bracketed source and system, and any property other than Value.
     * @return A properly formatted path string.
     */
    protected String _createPath(boolean full) {
        String _source = getSource();
        String _remote = getSystem();
        int _pl = getPathLength();
        TagProp _prop = getProperty();
        if (_source == null) {
            _source = "";
        }
        if (_remote == null) {
            _remote = "";
        }
        StringBuilder sb = new StringBuilder();
        // Brackets appear only when a source or system is present. The partial form never has
        // them, nor the property.
        if (full && (!"".equals(_source) || !"".equals(_remote))) {
            sb.append("[");
            sb.append(_source);
            if (!"".equals(_remote)) {
                sb.append(TagPathParser.PATH_SEPARATOR).append(_remote);
            }
            sb.append("]");
        }

        // Skips the property and places it at the end
        for (int i = 0; i < _pl; i++) {
            sb.append(getPathComponent(i));
            if (i < _pl - 1) {
                sb.append(TagPathParser.PATH_SEPARATOR);
            }
        }
        // Value is the implied default property, so it is left off.
        if (full && _prop != null && _prop != TagProp.Value) {
            sb.append(TagPathParser.PROPERTY_SEPARATOR).append(_prop.toString());
        }
        String ret = sb.toString();
        return ret;
    }

    @Override
    public String toString() {
        return toStringFull();
    }

    /**
     * Compares TagPath objects. First compares data source then system then each path component, then the property.
     * 
     * @param that
     *            a TagPath object
     */
    public int compareTo(TagPath that) {
        // A null argument sorts after this path.
        if (that == null)
            return -1;

        int cmpSource = _cmpSrc(this.getSource(), that.getSource());
        if (cmpSource == 0) {
            int cmpSystem = _cmpSrc(this.getSystem(), that.getSystem());
            if (cmpSystem == 0) {
                int thisLen = this.getPathLength();
                int thatLen = that.getPathLength();

                if (thisLen == thatLen) {
                    for (int i = 0; i < thisLen; i++) {
                        int cmp = this.getPathComponent(i).compareToIgnoreCase(that.getPathComponent(i));
                        if (cmp != 0)
                            return cmp;
                    }

                    // With equal components, paths order by property, with null first.
                    return TypeUtilities.compareNullLow(this.getProperty(), that.getProperty());
                } else {
                    // Lengths differ here, so shorter paths sort first whatever their components.
                    return (thisLen < thatLen ? -1 : (thisLen == thatLen ? 0 : 1));
                }
            } else {
                return cmpSystem;
            }
        } else {
            return cmpSource;
        }
    }

    private int _cmpSrc(String s1, String s2) {
        boolean s1Empty = TypeUtilities.isNullOrEmpty(s1);
        boolean s2Empty = TypeUtilities.isNullOrEmpty(s2);

        // Null and empty count as the same and sort before any named source.
        if (s1Empty && s2Empty)
            return 0;
        if (s1Empty)
            return -1;
        if (s2Empty)
            return 1;

        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Create a CRC from the sorted hash codes of the given set of TagPaths, so that the result does not depend
     * on iteration order.
     */
    public static long calculateCRC(Set<TagPath> paths) {
        // A null set gives 0.
        if (paths == null)
            return 0;

        int[] hashCodes = new int[paths.size()];
        int idx = 0;
        for (TagPath p : paths)
            hashCodes[idx++] = p.hashCode();
        // Sorting removes dependence on set iteration order, so equal sets give the same CRC.
        Arrays.sort(hashCodes);

        CRC32 crc = new CRC32();

        for (idx = 0; idx < hashCodes.length; idx++) {
            int v = hashCodes[idx];
            // Feeds each hash big-endian: 0x01020304 contributes bytes 1, 2, 3, 4.
            crc.update((v >>> 24) & 0xFF);
            crc.update((v >>> 16) & 0xFF);
            crc.update((v >>> 8) & 0xFF);
            crc.update((v >>> 0) & 0xFF);
        }

        return crc.getValue();
    }

}
