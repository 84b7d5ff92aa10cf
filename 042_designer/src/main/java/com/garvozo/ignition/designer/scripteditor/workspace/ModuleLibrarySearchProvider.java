/*
 * Lets the designer's find and replace search the text of every script module in the current
 * project. Each call to retrieveSearchableObjects reads the project's module library resources and
 * turns each one into script text. It wraps that text in a ModuleSearchObject named by the
 * resource's folder path. These objects share the provider's context, name and locate callback. A
 * replace goes through setText, which writes back through saveResource. The provider offers no
 * categories and no selectable objects.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ModuleLibrarySearchProvider extends AbstractSearchProvider {

    private final DesignerContext context;
    private final String providerName;
    /**
     * Run by locate() on every result; when null, locating does nothing.
     */
    private final Runnable locateFunc;

    public ModuleLibrarySearchProvider(DesignerContext context, String name, Runnable locateFunc) {
        this.context = context;
        this.providerName = name;
        this.locateFunc = locateFunc;
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public List<Object> getCategories() {
        return null;
    }

    @Override
    public boolean hasSelectableObjects() {
        return false;
    }

    @Override
    public void selectObjects(SearchProvider.SelectedObjectsHandler handler) {
    }

    @Override
    protected String getSelectableObjectBaseKey() {
        return null;
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
                                                            List<Object> searchObjects,
                                                            TaskProgressListener progress) {

        // The project is read on each call, so each search sees the resources as they are at that
        // moment.
        ResourceCollection proj = context.getProject();

        List<SearchObject> moduleObjects = new ArrayList<>();
        for (Resource pr : proj.getResourcesOfType(ModuleLibrary.RESOURCE_TYPE)) {

            // The script text is decoded now and cached in the object, so getText does not show
            // edits made elsewhere until the next retrieval.
            moduleObjects.add(new ModuleSearchObject(pr, ModuleLibrary.deserializeScript(pr), pr.getFolderPath()));
        }

        return moduleObjects.iterator();
    }

    /**
     * Re-serializes the text with the resource's existing scope, so a replace keeps that scope.
     * Returns the result of modifyResourceIfLocal. Any exception shows an error dialog and returns
     * false.
     */
    private boolean saveResource(Resource resource, String script) {
        try {
            return context.getProject().modifyResourceIfLocal(resource.getResourcePath(),
                ModuleLibrary.serializeScript(script, ModuleLibrary.getScope(resource)));

        } catch (Exception ex) {
            ErrorUtil.showError("Error saving script module.", ex);
            return false;
        }
    }

    // Mutable only when the resource is local to the project.
    private class ModuleSearchObject implements SearchObject {

        private Resource resource;
        private String script;
        private String name;

        ModuleSearchObject(Resource resource, String script, String name) {
            this.resource = resource;
            this.script = script;
            this.name = name;
        }

        @Override
        public Icon getIcon() {
            return NavTreeIcon.createIcon("nav/script.png");
        }

        @Override
        public String getOwnerName() {
            return providerName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getText() {
            return script;
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            // The cached text changes only after a successful save, so getText keeps matching what
            // was persisted.
            if (saveResource(resource, value)) {
                script = value;
            }
        }

        @Override
        public void locate() {
            if (locateFunc != null) {
                locateFunc.run();
            }
        }

        @Override
        public boolean isMutable() {
            // Checked on every call, so mutability follows the project's current local or
            // inherited state.
            return context.getProject().isLocal(resource.getResourcePath());
        }
    }
}
