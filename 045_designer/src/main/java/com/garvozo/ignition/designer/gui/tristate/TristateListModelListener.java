/*
 * Receives whole-list change notices and single-item state changes from a tristate list model.
 */
package com.garvozo.ignition.designer.gui.tristate;

import java.util.EventListener;

public interface TristateListModelListener extends EventListener {
	
	public void elementsChanged(TristateListModelEvent event);

	public void stateChanged(TristateListModelEvent event);
}
