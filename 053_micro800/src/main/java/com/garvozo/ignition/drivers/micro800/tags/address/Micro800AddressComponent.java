package com.garvozo.ignition.drivers.micro800.tags.address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;

/**
 * One part of a parsed address: a symbol name ("motor") or the array index that follows it
 * ("[1,2]"). Each part contributes its segments to the tag's CIP path.
 */
public abstract class Micro800AddressComponent {

    protected final String value;

    protected Micro800AddressComponent(String value) {
        this.value = value;
    }

    /**
     * The component as written in the address, e.g. "motor" or "[1,2]".
     */
    public String getValue() {
        return value;
    }

    /**
     * The CIP path segments that address this component.
     */
    public abstract List<EPathSegment> getPathSegment();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a NameComponent and an IndexComponent with the same text
        // are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        return value.equals(((Micro800AddressComponent) o).value);
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash to match equals, which also compares classes.
        return 31 * getClass().hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * A symbol name, addressed by an ANSI extended symbolic segment.
     */
    public static class NameComponent extends Micro800AddressComponent {

        public NameComponent(String name) {
            super(name);
        }

        @Override
        public List<EPathSegment> getPathSegment() {
            return List.of(new DataSegment.AnsiDataSegment(value));
        }
    }

    /**
     * Bracketed, comma-separated array indices, e.g. "[1,2]"; each index is addressed by an
     * element (member id) logical segment, in order.
     */
    public static class IndexComponent extends Micro800AddressComponent {

        private final int[] indices;

        public IndexComponent(String value) {
            super(value);

            // The brackets are stripped only when present, so "1,2" parses the same as "[1,2]".
            String inner = value.trim();
            if (inner.startsWith("[")) inner = inner.substring(1);
            if (inner.endsWith("]")) inner = inner.substring(0, inner.length() - 1);

            // Each comma-separated index is trimmed before parsing. An empty or non-numeric index,
            // as in "[]" or "[a]", makes the constructor throw NumberFormatException.
            this.indices = Arrays.stream(inner.split(","))
                .map(String::trim)
                .mapToInt(Integer::parseInt)
                .toArray();
        }

        public int[] getIndices() {
            // A copy is returned, so callers cannot change the indices that getPathSegment builds
            // from.
            return indices.clone();
        }

        @Override
        public List<EPathSegment> getPathSegment() {
            List<EPathSegment> segments = new ArrayList<>(indices.length);
            for (int index : indices) {
                // Order is kept: "[1,2]" gives member id 1, then member id 2.
                segments.add(new LogicalSegment.MemberId(index));
            }
            return segments;
        }
    }
}
