package com.garvozo.ignition.common.sqltags.model.event;

import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.util.EventListener;

/**
 * Legacy listener for changes to a tag, notified with a {@link TagChangeEvent}.
 */
public interface TagChangeListener extends EventListener {

    /**
     * Called whenever the tag (or the property this listener is for) changes.
     */
    void tagChanged(TagChangeEvent e);

    /**
     * @return the property this listener wants changes of, or null for changes of any property.
     */
    default TagProp getTagProperty() {
        // Leaving this default subscribes the listener to every property's changes; override it to
        // narrow them to one.
        return null;
    }
}
