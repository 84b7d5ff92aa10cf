/*
 * Contract for a source of searchable objects: it names itself, offers optional categories and
 * object selection, and supplies an iterator of SearchObjects for a given selection, categories
 * and progress listener. An executor and an async replace listener are optional, with defaults
 * that do nothing.
 */
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * The SearchProvider interface represents a provider of searchable objects in the designer.  
 *
 */
public interface SearchProvider {

	interface SelectedObjectsHandler {
		JComponent getSelectionComponent();
		void setSelectedObjects(List<Object> ids);
		List<Object> getPreviousSelection();
	}
	
	String getName();
	
	/**
	 * Defaults to the name, so two providers with the same name also share an id unless one
	 * overrides this.
	 */
	default String getId() { return getName(); }
	
	@Nullable List<Object> getCategories();

	boolean hasSelectableObjects();

	String selectedObjectsToString(List<Object> objectIds);

	void selectObjects(SelectedObjectsHandler provider);
	
	Iterator<SearchObject> retrieveSearchableObjects(
			Collection<Object> selectedObjects, 
			List<Object> selectedCategories, 
			TaskProgressListener progress);
	
	void notifySearchClosed();
	
	/**
	 * Defaults to empty, meaning the provider offers no SearchExecutor for the given predicate.
	 */
	default Optional<SearchExecutor> getExecutor(SearchObjectPredicate test) { return Optional.empty(); }
	
	default void addAsyncReplaceListener(AsyncReplaceListener listener) {}
}
