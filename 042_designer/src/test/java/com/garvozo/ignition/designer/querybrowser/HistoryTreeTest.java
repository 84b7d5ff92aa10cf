/*
 * Checks that clearing a history tree with one entry selected leaves its list with no selection,
 * index -1.
 */
package com.garvozo.ignition.designer.querybrowser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HistoryTreeTest {

    @Test
    void clearHistoryDropsTheSelection() {
        HistoryTree tree = new HistoryTree(null);
        tree.add("SELECT 1");
        tree.list.setSelectedIndex(0);

        tree.clearHistory();

        assertEquals(-1, tree.list.getSelectedIndex());
    }
}
