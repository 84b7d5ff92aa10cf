/*
 * Wraps an import item tree with the choices a user makes about each node: whether it is selected,
 * an optional replacement name and an overwrite option. The constructor mirrors the whole child
 * tree into wrappers once, and most getters pass straight through to the wrapped item. Choices
 * stay on the wrappers until getSelectedChildren copies any pending rename into the wrapped items
 * and returns them.
 */
package com.garvozo.ignition.gateway.web.pages.config.legacyupgrade;

import com.garvozo.conversion.exchange.ImportItem;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.conversion.annotated.AnnotatedImportItem;
import com.garvozo.ignition.gateway.conversion.annotated.OverwriteOption;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AnnotatedImportItemImpl implements AnnotatedImportItem {

    ImportItem item;
    /**
     * Items start selected, so a tree nobody touches imports everything.
     */
    boolean selected = true;
    /**
     * Null means no rename was chosen, so getName falls back to the wrapped item's name.
     */
    String newName = null;
    /**
     * Built once in the constructor from the wrapped item's children at that time, as a separate
     * list, so later changes to that list are not mirrored here.
     */
    List<AnnotatedImportItem> children;
    OverwriteOption overwrite = OverwriteOption.Keep_Existing;

    public AnnotatedImportItemImpl(ImportItem item) {
        this.item = item;
        children = new ArrayList<AnnotatedImportItem>(item.getChildren().size());
        for(ImportItem child: item.getChildren()) {
            children.add(new AnnotatedImportItemImpl(child));
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getNewName() {
        return newName;
    }

    public String getName() {
        return (newName != null)? newName: item.getName();
    }

    /**
     * Writes through to the wrapped item at once, unlike setNewName, which only records a pending
     * rename.
     */
    public void setName(String name) {
        item.setName(name);
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public OverwriteOption getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(OverwriteOption overwrite) {
        this.overwrite = overwrite;
    }

    public int getOptionFlags() {
        return item.getOptionFlags();
    }

    public ImportItem.UniqueNameSet getNameSet() {
        return item.getNameSet();
    }

    public List<ImportItem> getChildren() {
        return item.getChildren();
    }

    public List<AnnotatedImportItem> getAnnotatedChildren() {
        // Filters a copy, so callers get only selected children and can change the list without
        // touching the stored one.
        List<AnnotatedImportItem> copy = new ArrayList<AnnotatedImportItem>(children);
        ListIterator<AnnotatedImportItem> iter = copy.listIterator();
        while(iter.hasNext()) {
            if(!iter.next().isSelected())
                iter.remove();
        }
        return copy;
    }

    public List<ImportItem> getSelectedChildren() {
        List<ImportItem> list = new ArrayList<ImportItem>(children.size());

        for(AnnotatedImportItem item: children) {
            if(item.isSelected()) {
                // Copies a pending rename into the wrapped child before returning it, so this call
                // changes the wrapped items: a child named A with newName B comes back renamed B.
                if(item.getNewName() != null)
                    item.getDelegateItem().setName(item.getName());
                list.add(item.getDelegateItem());
            }
        }
        return list;
    }

    public String getImportDescription() {
        return item.getImportDescription();
    }

    public String getItemKey() {
        return item.getItemKey();
    }

    public ImportItem getDelegateItem() {
        return item;
    }

    /**
     * Searches direct children only and skips unselected ones, returning null when no selected
     * child has the key.
     */
    public AnnotatedImportItem findItem(String key) {
        for(AnnotatedImportItem child: children) {
            if(TypeUtilities.equals(key, child.getItemKey()) && child.isSelected())
               return child;
        }
        return null;
    }
}
