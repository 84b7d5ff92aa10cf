/*
 * Makes the project's script library searchable by exposing its map of scripts through an
 * anonymous MapIterator. The iterator reads and writes the library map, so replacements go back
 * into the target object. Returns null when no library could be loaded, and ScriptSearchManager
 * skips null iterators.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptLibrarySearchProvider extends AbstractScriptSearchProvider<ScriptLibrary> {

    public ScriptLibrarySearchProvider(DesignerContext context, String name, ResourceType resourceType, Runnable locateFunc) {
        super(context, name, resourceType, locateFunc);
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories, List<Object> searchObjects, TaskProgressListener progress) {

        loadTargetObject();
        // A null result means no searchable library and no iterator.
        if (getTargetObject() == null) return null;

        return new MapIterator<String>() {

            @Override
            protected String getDisplayName() {
                return ScriptLibrarySearchProvider.this.getName();
            }

            @Override
            protected Map<String, String> getMap() {
                // Both the getter and the setter go through getTargetObject each time, so they act
                // on whatever library is loaded at that moment.
                return ScriptLibrarySearchProvider.this.getTargetObject().getScripts();
            }

            @Override
            protected void setMap(Map<String, String> value) {
                ScriptLibrarySearchProvider.this.getTargetObject().setScripts(value);
            }

            // For example, the key "a.b" is shown as "app.a.b".
            @Override
            protected String getNameForKey(String key) {
                // prefix the script path with app.
                return "app." + key;
            }
        };
    }
}
