package com.garvozo.ignition.client.util.gui.table;

import javax.swing.DefaultListSelectionModel;

/**
 * A selection model that never selects anything, for tables and lists that are shown read-only:
 * every attempt to select is ignored and the selection stays empty.
 */
public class NoListSelectionModel extends DefaultListSelectionModel {

    @Override
    public void setSelectionInterval(int index0, int index1) {
        // Every attempt, whatever its indices, leaves the selection empty.
        super.clearSelection();
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        // Adding to the selection clears it as well, so no series of calls can build up a
        // selection.
        super.clearSelection();
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex) {
        // no lead, since no row can be selected
    }

    @Override
    public void setAnchorSelectionIndex(int anchorIndex) {
        // no anchor, since no row can be selected
    }
}
