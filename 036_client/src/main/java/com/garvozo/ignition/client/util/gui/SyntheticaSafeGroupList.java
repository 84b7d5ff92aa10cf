/*
 * A JIDE GroupList whose constructor replaces the superclass's cell renderer with a plain
 * DefaultListCellRenderer as soon as the list model is installed.
 */
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.list.GroupList;
import com.jidesoft.list.GroupableListModel;

import javax.swing.DefaultListCellRenderer;

/**
 * A GroupList that uses a plain DefaultListCellRenderer.
 */
public class SyntheticaSafeGroupList extends GroupList {
    public SyntheticaSafeGroupList(GroupableListModel listModel) {
        super(listModel);
        setCellRenderer(new DefaultListCellRenderer());
    }
}
