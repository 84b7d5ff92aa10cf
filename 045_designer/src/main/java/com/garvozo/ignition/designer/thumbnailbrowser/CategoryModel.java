/*
 * Groupable list model over a list of categories, where each row's group is its category's
 * getGroup value and a separate array sets the group order. Both setters replace the stored
 * reference and fire a group-changed event, so the grouped list rebuilds. The panel reads the
 * first row to choose which category to load by default.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import com.jidesoft.list.AbstractGroupableListModel;

import java.util.List;

public class CategoryModel<C extends Category> extends AbstractGroupableListModel {

    private List<C> categories;
    private Object[] groups;

    /**
     * Stores both references as given; a later change to the caller's list shows up here without
     * any event.
     */
    public CategoryModel(Object[] groups, List<C> categories) {
        this.groups = groups;
        this.categories = categories;
    }

    @Override
    public C getElementAt(int index) {
        return categories.get(index);
    }

    public int getSize() {
        return categories.size();
    }

    public Object getGroupAt(int index) {
        // Returns the group key of a row, which is matched against the group array to place the
        // row under its header.
        return categories.get(index).getGroup();
    }

    public Object[] getGroups() {
        return groups;
    }

    public void setCategories(List<C> categories) {
        this.categories = categories;
        fireGroupChanged(this);
    }

    public void setGroups(Object[] groups) {
        this.groups = groups;
        fireGroupChanged(this);
    }

    /**
     * Returns the category at index 0 in list order, or null when the list is empty. The list
     * itself must not be null.
     */
    public C firstCategory() {
        if (!categories.isEmpty()) {
            return categories.get(0);
        } else {
            return null;
        }
    }
}
