/*
 * Adds a component that is already built to a parent on install and removes it on uninstall,
 * reusing the same instance each time.
 */
package com.garvozo.ignition.designer.model.menu;

import javax.swing.JComponent;

public class BasicItemMerge implements IMenuMergeModel {
	JComponent item;

	public BasicItemMerge(JComponent item) {
		this.item = item;
	}

	@Override
	public JComponent install(JComponent menu) {
		menu.add(item);
		return item;
	}

	@Override
	public void uninstall(JComponent menu) {
		menu.remove(item);
	}

}
