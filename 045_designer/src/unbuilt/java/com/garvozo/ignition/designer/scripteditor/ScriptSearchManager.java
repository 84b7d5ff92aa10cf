/*
 * Holds a single shared search provider named "Scripting" that groups script sub-providers
 * registered by name. Every registered provider is offered as a search category. A search over the
 * chosen categories asks each one for its objects and chains the results into one iterator. Names
 * are stored lower-cased, so registering and unregistering ignore case, and a second provider with
 * the same name replaces the first.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptSearchManager implements SearchProvider {

    private static ScriptSearchManager instance;

    private final Map<String, SearchProvider> registeredProviders = new HashMap<>();

    private ScriptSearchManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ScriptSearchManager getInstance() {
        if (instance == null) {
            instance = new ScriptSearchManager();
        }
        return instance;
    }

    public void registerSubProvider(SearchProvider searchProvider) {
        // Keyed by lower-cased name, so "Timers" and "timers" share one slot and the later
        // registration wins.
        registeredProviders.put(searchProvider.getName().toLowerCase(), searchProvider);
    }

    public void unregisterSubProvider(String name) {
        registeredProviders.remove(name.toLowerCase());
    }

    @Override
    public String getName() {
        return "Scripting";
    }

    @Override
    public List<Object> getCategories() {
        // Returns a new list each call. Callers pass these providers back as the categories of a
        // search.
        return new ArrayList<>(registeredProviders.values());
    }

    @Override
    public boolean hasSelectableObjects() {
        // Only categories are offered, not selectable objects, so selectedObjectsToString returns
        // null and selectObjects does nothing.
        return false;
    }

    @Override
    public String selectedObjectsToString(List<Object> list) {
        return null;
    }

    @Override
    public void selectObjects(SelectedObjectsHandler selectedObjectsHandler) {

    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> searchObjects,
        TaskProgressListener progress
    ) {
        // With no categories chosen, the search yields nothing rather than searching every
        // provider.
        if (categories == null || categories.size() == 0) {
            return Collections.emptyIterator();
        }

        List<Iterator<SearchObject>> ret = new ArrayList<>();
        for (Object category : categories) {
            // Each category must be a SearchProvider, as getCategories supplies. Each is asked
            // with null categories and objects, so it searches all of its own content.
            Iterator<SearchObject> itr = ((SearchProvider) category).retrieveSearchableObjects(null, null, progress);
            // A sub-provider with nothing to search returns null, as ScriptLibrarySearchProvider
            // does when no library loads, and is left out.
            if (itr != null) {
                ret.add(itr);
            }
        }

        // Iterators.concat chains the sub-iterators lazily, reading each in turn as the caller
        // advances.
        Iterator<SearchObject> finalRet = Collections.emptyIterator();
        if (ret.size() > 0) {
            finalRet = Iterators.concat(ret.iterator());
        }
        return finalRet;
    }

    @Override
    public void notifySearchClosed() {
    }
}
