package com.garvozo.ignition.designer.gui;

import java.util.Map;

import javax.swing.ComboBoxModel;

/**
 * Combo box over the sorted keys of a map; the selection is held separately and need not be one of
 * the keys.
 */
public class MapComboBoxModel extends MapListModel implements ComboBoxModel {

    private Object selectedItem;

    public MapComboBoxModel(final Map map) {
        super(map);
    }

    /**
     * Returns the selected item
     *
     * @return The selected item or null if there is no selection
     */
    public Object getSelectedItem() {
        return selectedItem;
    }

    /**
     * Set the selected item.  The implementation of this method should notify all registered
     * ListDataListeners that the contents have changed.
     *
     * @param anItem the list object to select or null to clear the selection
     */
    public void setSelectedItem(final Object anItem) {
        selectedItem = anItem;
        // Indices of -1 follow the Swing convention for a selection change rather than a content
        // change.
        fireContentsChanged(this, -1, -1);
    }
}
