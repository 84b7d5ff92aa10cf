package com.garvozo.ignition.designer.tags.tree.selection;

/**
 * TagSelection factory for creating more custom and non singleton tag selection components
 *
 */
public interface TagReferenceSelectionFactory {

    /**
     * Each call should return a new component rather than a shared one.
     */
    TagSelectionComponent createComponent();
}
