/*
 * Holds the items currently shown in the thumbnail gallery, starting with an empty list, and
 * notifies listeners each time the collection is replaced. It keeps the caller's collection
 * itself, not a copy.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import com.garvozo.ignition.common.util.AbstractChangeable;

import java.util.Collection;
import java.util.Collections;

public class GalleryModel<T extends Browsable> extends AbstractChangeable {

    /**
     * This field is package-private, so a direct write to it skips the change event that
     * setBrowsables fires.
     */
    Collection<T> browsables = Collections.emptyList();

    public Collection<T> getBrowsables() {
        return browsables;
    }

    public void setBrowsables(Collection<T> browsables) {
        this.browsables = browsables;
        fireStateChanged();
    }
}
