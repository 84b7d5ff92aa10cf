package com.garvozo.ignition.designer.gui;

import javax.swing.AbstractListModel;

/**
 *  A listmodel for the currently selected items in a DoubleSidedListSelectionModel. Just a default listModel paired with
 *  an update() method to easily respond to changes in the DoubleSidedListSelectionModel.
 *
 *
 */
public class SelectedItemsListModel extends AbstractListModel {
    DoubleSidedListSelectionModel selectionModel;

    public SelectedItemsListModel(DoubleSidedListSelectionModel listSelectionModel) {
        selectionModel = listSelectionModel;
    }

    public int getSize() {
        // The size is read live from the selection model; nothing is copied.
        return selectionModel.getSelectedItems().size();
    }

    public Object getElementAt(int index) {
        return selectionModel.getSelectedItems().get(index);
    }

    public void update() {
        // Callers must call this after each selection change. The range 0..getSize() covers one
        // past the last index.
        this.fireContentsChanged(this, 0, getSize());
    }
}
