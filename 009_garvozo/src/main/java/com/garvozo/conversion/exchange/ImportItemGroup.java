/*
 * Holds keyed child import items under a fixed description; addChild fills the list and
 * getChildren exposes it read-only.
 */
package com.garvozo.conversion.exchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A keyed, non-selectable group of import items with a fixed description.
 **/
public class ImportItemGroup extends AbstractImportItem {
    String key, description;
    List<ImportItem> children = new ArrayList<ImportItem>();

    public ImportItemGroup(String key, String description) {
        this.description = description;
        this.key = key;
    }

    public String getImportDescription() {
        return this.description;
    }

    public List<ImportItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(ImportItem item) {
        children.add(item);
    }

    public String getItemKey() { return this.key;}

    /**
     * Zero clears every option bit, including OPTION_SELECTABLE, which the base class would
     * return, so the group is not selectable.
     */
    public int getOptionFlags() { return 0; }
}
