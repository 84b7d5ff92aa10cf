/*
 * An abstract collapsible category pane whose contents a string filter can narrow;
 * PaletteFilterField uses the boolean that filter returns to decide whether the pane stays
 * visible.
 */
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.designer.gui.DefaultCollapsiblePane;
import com.jidesoft.filter.Filter;

public abstract class FilterableCategoryPane extends DefaultCollapsiblePane {

	public FilterableCategoryPane(String title) {
		super(title);
	}

	public abstract boolean filter(Filter<String> f);

	public abstract void clearFilter();
}
