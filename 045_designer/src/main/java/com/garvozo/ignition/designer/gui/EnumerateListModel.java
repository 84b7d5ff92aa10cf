package com.garvozo.ignition.designer.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that takes an object list and enumerates it for human consumption.
 * Allows for dynamic switching of the input list at any time.
 */
public class EnumerateListModel extends AbstractListModel {

    List list;
    String prefix = "Element ";

    public EnumerateListModel(List list, String prefix) {
        // A null list is treated as empty.
        if ( list == null ) list = new ArrayList(0);
        this.list = list;
        this.prefix = prefix;
    }

    public void setList(List list) {
        this.list = list;
        update();
    }

    @Override
    public int getSize() {
        return list.size();
    }

    @Override
    public Object getElementAt(int index) {
        // Elements are labels built from a 1-based index, not the list's contents. For example,
        // index 0 with prefix "Element " gives "Element 1".
        return prefix + (index + 1);
    }

    public void update() {
        fireContentsChanged(this, 0, list.size());
    }
}
