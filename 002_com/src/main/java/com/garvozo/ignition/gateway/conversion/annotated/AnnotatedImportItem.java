package com.garvozo.ignition.gateway.conversion.annotated;

import com.garvozo.conversion.exchange.ImportItem;

import java.util.List;

/**
 * Annotates and existing category export with additional information that will allow it to participate in wizard
 * interactions. In particular, the {@link #isSelected()} and {@link #getOverwrite()} methods indicate whether or not
 * the item should be included, or whether particular conflicts should be resolved through overwrite, and etc.
 */
public interface AnnotatedImportItem extends ImportItem {
    /**
     * Whether the wizard user chose to include this item in the import.
     */
    boolean isSelected();

    /**
     * Conflict resolution chosen for this item when it clashes with an existing one.
     */
    OverwriteOption getOverwrite();

    List<AnnotatedImportItem> getAnnotatedChildren();

    /**
     * The wrapped export item that this annotation decorates.
     */
    ImportItem getDelegateItem();

    /**
     * Looks up a descendant item by its path relative to this one.
     */
    AnnotatedImportItem findItem(String subPath);

    List<? extends ImportItem> getSelectedChildren();

    String getNewName();
}
