package com.garvozo.ignition.designer.findreplace;

import javax.swing.Icon;

/**
 * One piece of searchable text that a {@link SearchProvider} hands to find/replace: a script body,
 * a name, a tag property. The results table shows its owner, name and text; replacing writes the
 * new text back through {@link #setText(String)}.
 */
public interface SearchObject {

    /**
     * Icon shown beside the owner name in the results table.
     */
    Icon getIcon();

    /**
     * The thing this text belongs to, for example a resource or tag path.
     */
    String getOwnerName();

    /**
     * What this text is within its owner, for example "Script Code" or "Name".
     */
    String getName();

    /**
     * The current text that is searched.
     */
    String getText();

    /**
     * Writes replaced text back to the owner.
     *
     * @throws IllegalArgumentException if the owner does not accept the value
     */
    void setText(String value) throws IllegalArgumentException;

    /**
     * Whether {@link #setText(String)} may be called. Objects that are read-only override this.
     */
    default boolean isMutable() {
        // Writable by default; a read-only object must override this, or a replace will call
        // setText on it.
        return true;
    }

    /**
     * Brings the owner of this text into view in the designer.
     */
    void locate();
}
