/*
 * Provides one shared "Scripting" search provider that groups sub-providers registered under their
 * lowercased names. The registered providers themselves are handed out as the search categories. A
 * search then asks each selected category for its iterator and joins the non-null ones in order.
 * The class offers no selectable objects of its own.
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

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls build only
     * one manager.
     */
    private static ScriptSearchManager instance = null;

    /**
     * Keys are lowercased names, so registering a second provider named "Foo" replaces one named
     * "foo", and unregistering "FOO" removes it.
     */
    private final Map<String, SearchProvider> registeredProviders = new HashMap<>();

    private ScriptSearchManager() {
    }

    /**
     * Returns the shared ScriptSearchManager, creating it on first use.
     */
    public static synchronized ScriptSearchManager getInstance() {
        if (instance == null) {
            instance = new ScriptSearchManager();
        }
        return instance;
    }

    public void registerSubProvider(SearchProvider provider) {
        registeredProviders.put(provider.getName().toLowerCase(), provider);
    }

    public void unregisterSubProvider(String providerName) {
        registeredProviders.remove(providerName.toLowerCase());
    }

    @Override
    public String getName() {
        return "Scripting";
    }

    @Override
    public List<Object> getCategories() {
        // Returns a new list of the providers, so callers cannot change the registry through it;
        // its order follows the HashMap and is not the registration order.
        return new ArrayList<>(registeredProviders.values());
    }

    @Override
    public boolean hasSelectableObjects() {
        return false;
    }

    @Override
    public String selectedObjectsToString(List<Object> objects) { return null; }

    @Override
    public void selectObjects(SelectedObjectsHandler handler) { }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories, List<Object> searchObjects, TaskProgressListener progress) {
        // Concatenate the results of each selected category provider.
        if (categories==null || categories.isEmpty())
            return Collections.emptyIterator();

        List<Iterator<SearchObject>> ret = new ArrayList<>();
        for (Object c: categories) {
            // Each category is cast to SearchProvider and called with null categories and search
            // objects; a provider that returns null, such as one with no script library, is
            // skipped.
            Iterator<SearchObject> itr = ((SearchProvider)c).retrieveSearchableObjects(null, null, progress);
            if (itr!=null)
                ret.add(itr);
        }

        // An empty iterator is returned when no provider produced results; otherwise the iterators
        // are chained lazily in category order.
        Iterator<SearchObject> finalRet = Collections.emptyIterator();
        if (!ret.isEmpty())
            finalRet = Iterators.concat(ret.iterator());
        return finalRet;
    }

    @Override
    public void notifySearchClosed() {
    }

}
