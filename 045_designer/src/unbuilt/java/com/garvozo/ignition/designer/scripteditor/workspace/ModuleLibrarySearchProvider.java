/*
 * Lets the Designer's find and replace search the text of every module library script in the
 * project and write replacements back. retrieveSearchableObjects reads each module library
 * resource into a ModuleSearchObject holding its script text, and setText on one of those stores
 * new text through saveResource. The provider offers no categories and no selectable objects, and
 * the retrieval ignores its category and object arguments, so each search covers all such
 * resources. Every result's locate runs the single callback given at construction.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ModuleLibrarySearchProvider extends AbstractSearchProvider {
	private DesignerContext context;
	private String providerName;
	private Runnable locateFunc;
	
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
		// No categories are offered; retrieveSearchableObjects ignores its categories argument in
		// any case.
		return null;
	}

	@Override
	public boolean hasSelectableObjects() {
		return false;
	}

	@Override
	public void selectObjects(SearchProvider.SelectedObjectsHandler handler) { }

	@Override
	protected String getSelectableObjectBaseKey() {
		return null;
	}

	@Override
	public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
	                                                        List<Object> searchObjects,
	                                                        TaskProgressListener progress) {
			// return the resource objects
		Project proj = context.getProject();
		List<SearchObject> moduleObjects = new ArrayList<>();
		for(ProjectResource pr : proj.getResourcesOfType(ModuleLibrary.RESOURCE_TYPE)) {
			// Each result is named by the resource's folder path and holds the script text as it
			// was when the search began.
			moduleObjects.add(new ModuleSearchObject(pr, ModuleLibrary.deserializeScript(pr), pr.getFolderPath()));
		}
		return moduleObjects.iterator();
	}
	
	/**
	 * Updates the script of a module library.
	 * @param resource resource object
	 * @param script script text
	 * @return true if successful, false otherwise
	 */
	private boolean saveResource(ProjectResource resource, String script) {
			// do not modify resources that are not local to project
		try {
			byte[] data = script.getBytes(StandardCharsets.UTF_8);
			// Replaces the resource's code.py data with the UTF-8 bytes; the boolean from
			// modifyResourceIfLocal becomes the result.
			return context.getProject().modifyResourceIfLocal(resource.getResourcePath(), b -> b.putData("code.py", data));
		} catch(Exception ex) {
			// Any failure is shown in an error dialog and reported as false rather than thrown.
			ErrorUtil.showError("Error saving script module.", ex);
			return false;
		}
	}

	private class ModuleSearchObject implements SearchObject {
		private ProjectResource resource;
		private String script;
		private String name;

		ModuleSearchObject(ProjectResource resource, String script, String name) {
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
			// The cached text changes only after a successful save, so getText keeps returning the
			// last text loaded or saved.
			boolean success = saveResource(resource, value);
			if(success) {
				script = value;
			}
		}

		@Override
		public void locate() {
			// The callback receives no reference to this object, so every result locates the same
			// way; a null callback makes locate do nothing.
			if(locateFunc != null) {
				locateFunc.run();
			}
		}

		@Override
		public boolean isMutable() {
				// do not modify resources that are not local to project
			return context.getProject().isLocal(resource.getResourcePath());
		}

	}
}
