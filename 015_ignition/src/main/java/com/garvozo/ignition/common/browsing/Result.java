package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;

import java.io.Serializable;

/**
 * One item found by a browse. Implementations are serializable.
 */
public interface Result extends Serializable {

    /**
     * Get the display path to the item that was discovered.
     */
    Path getDisplayPath();

    /**
     * Get the qualified path to the item that was discovered.
     */
    QualifiedPath getPath();

    /**
     * Get the segment type, that indicates this segment's type, thus the contents.
     */
    String getType();

    /**
     * True if this result has a child. Implementations may provide this information or not.
     * The hasChildren response must only be used for application-level optimizations (so calling it doesn't give a guarantee).
     * Additionally, this value doesn't indicate if a given child will actually pass name filters on a results.
     */
    boolean hasChildren();

    /**
     * Get a set of metadata, or properties, for this result.
     * Not all browsers may support including metadata, so this provides a non-null empty instance by default.
     */
    default PropertySet getMetadata() {
        // Defaults to a shared empty set rather than null, so callers need no null check.
        return PropertySet.EMPTY;
    }
}
