package com.garvozo.ignition.designer.gui;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;

/**
 *  A listmodel for the items not yet selected in a DoubleSidedListSelectionModel, the counterpart of
 *  {@link SelectedItemsListModel}: a live view paired with an update() method to easily respond to
 *  changes in the DoubleSidedListSelectionModel.
 */
public class AvailableItemsListModel extends AbstractListModel {
    DoubleSidedListSelectionModel selectionModel;

    public AvailableItemsListModel(DoubleSidedListSelectionModel listSelectionModel) {
        selectionModel = listSelectionModel;
    }

    /**
     * Recomputed on every call by a contains() check per item. For example, 100 items with 50
     * selected take up to 5,000 comparisons per call.
     */
    public int getSize() {
        return getAvailableItems().size();
    }

    public Object getElementAt(int index) {
        return getAvailableItems().get(index);
    }

    /**
     * All items of the selection model, in their order, less the selected ones.
     */
    private List<?> getAvailableItems() {
        List<?> selected = selectionModel.getSelectedItems();
        return selectionModel.getAllItems().stream()
            .filter(item -> !selected.contains(item))
            .collect(Collectors.toList());
    }

    /**
     * The whole range is reported, since the view keeps no record of which items moved.
     */
    public void update() {
        // Callers must call this after each selection change.
        this.fireContentsChanged(this, 0, getSize());
    }
}
