/*
 * Wraps one Action so a merge can add it to a JMenu as an item and later remove that same item.
 */
package com.garvozo.ignition.designer.model.menu;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;

public class ActionMenuItemMerge implements IMenuMergeModel {

	Action action;
	JComponent item;

	public ActionMenuItemMerge(Action action) {
		this.action = action;
	}

	@Override
	public JComponent install(JComponent menu) {
		// The cast means any parent other than a JMenu throws ClassCastException;
		// JMenu.add(Action) builds the item, which is kept for uninstall.
		item = ((JMenu)menu).add(action);
		return item;
	}

	@Override
	public void uninstall(JComponent menu) {
		// Uninstall does nothing if install never ran or uninstall already ran, because item is
		// reset to null.
		if (item != null) {
			menu.remove(item);

			if (item instanceof AbstractButton) {
				// disconnect the item from its action
				((AbstractButton) item).setAction(null);
			}
			item.removeAll();
			item = null;
		}
	}

}
