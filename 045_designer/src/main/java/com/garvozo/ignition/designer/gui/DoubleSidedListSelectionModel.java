package com.garvozo.ignition.designer.gui;

import java.util.List;

/**
 * An interface that should be used by selection models that will be consumed by a {@link DoubleSidedListTable}.
 */
public interface DoubleSidedListSelectionModel {
    /** A List of all of the values to be displayed in the "Available" side of a DoubleSidedListTable */
    List<?> getAllItems();

    /** A List of all of the values to be displayed in the "Selected" side of a DoubleSidedListTable */
    List<?> getSelectedItems();
}
