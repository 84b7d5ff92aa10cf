/*
 * Lets find and replace search the scripts of a ScriptLibrary. retrieveSearchableObjects loads the
 * library through the base class, then returns a MapIterator over its name-to-script map. setMap
 * writes a changed map back into the library, and each key is shown with an "app." prefix.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptLibrarySearchProvider extends AbstractScriptSearchProvider<ScriptLibrary> {

    public ScriptLibrarySearchProvider(
        DesignerContext context,
        String name,
        ResourceType resourceType,
        Runnable locateFunc
    ) {
        super(context, name, resourceType, locateFunc);
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> searchObjects,
        TaskProgressListener progress
    ) {
        // Must run before getTargetObject, which otherwise has nothing loaded to return.
        loadTargetObject();

        if (getTargetObject() == null) {
            // Returns null rather than an empty iterator; ScriptSearchManager skips null iterators
            // from its sub-providers.
            return null;
        }
        return new MapIterator<String>() {
            @Override
            protected String getDisplayName() {
                return ScriptLibrarySearchProvider.this.getName();
            }

            @Override
            protected Map<String, String> getMap() {
                return ScriptLibrarySearchProvider.this.getTargetObject().getScripts();
            }

            @Override
            protected void setMap(Map<String, String> map) {
                ScriptLibrarySearchProvider.this.getTargetObject().setScripts(map);
            }

            @Override
            protected String getNameForKey(String key) {
                // For example, the key "util" is shown as "app.util".
                return "app." + key;
            }
        };
    }
}
