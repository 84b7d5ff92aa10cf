/*
 * Abstract source for the gallery panel: it lists categories, loads one category's items, searches
 * by text and returns all items for client-side filtering. Its change events make the panel reload
 * its categories.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import com.garvozo.ignition.common.util.AbstractChangeable;

import java.util.List;

public abstract class BrowsableLibrary<T extends Browsable, C extends Category> extends AbstractChangeable {
    public abstract List<T> getAllBrowsables();

    public abstract List<T> getSearchBrowsables(String searchText);

    public abstract List<C> getCategories();

    public abstract List<T> getBrowsables(C category);
}
