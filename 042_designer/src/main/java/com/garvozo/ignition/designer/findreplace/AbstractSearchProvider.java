package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

public abstract class AbstractSearchProvider implements SearchProvider {

	@Override
	public String selectedObjectsToString(List<Object> selectedObjects) {
		// The key ends in ".Default" for null or empty, ".One" for exactly one, and ".Many" for
		// two or more.
		String baseKey = getSelectableObjectBaseKey();
		if (selectedObjects == null || selectedObjects.isEmpty()) {
			return BundleUtil.i18n(baseKey + ".Default", new Object[0]);
		}
		else {
			String key = baseKey + (selectedObjects.size() > 1 ? ".Many" : ".One");
			// The count becomes placeholder {0}; with three selected objects the ".Many" text gets
			// 3.
			return BundleUtil.i18n(key, new Object[]{selectedObjects.size()});
		}
	}
	
	/**
	 * Subclasses should override this method to return the base Resources key for the 
	 * label used to show selected objects for the search provider.
	 * 
	 * It will be postfixed with either .Default, .One, or .Many depending on whether no objects
	 * are selected, one object is selected, or multiple objects are selected, respectively.
	 * 
	 * Subclasses that care about internationalization must ensure that these resources entries
	 * exist for all languages:
	 * <code>{base}.Default   {base}.One   {base}.Many</code>
	 * 
	 * For "One", "Many" label text, use placeholder {0} to show count of selected objects.
	 * "Many" may use markup to add a cursor/hand change onMouseEnter, e.g.:
	 * <code>"&lt;html&gt;&lt;a href='#'&gt;{0} Tags"</code>
	 */
	protected abstract String getSelectableObjectBaseKey();

	/**
	 * Does nothing by default; subclasses override to release state when the search closes.
	 */
	@Override
	public void notifySearchClosed() {
	}
	
	@Override
	public String toString() {
		// Returns the provider name, so list or combo box displays show that name.
		return getName();
	}

}
