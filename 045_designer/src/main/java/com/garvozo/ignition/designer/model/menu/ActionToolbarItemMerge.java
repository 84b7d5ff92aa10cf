/*
 * Wraps one Action as an icon-only JideButton on a toolbar. Install builds and configures a new
 * button and appends it to the parent. Uninstall removes that button and detaches it from the
 * action.
 */
package com.garvozo.ignition.designer.model.menu;

import com.jidesoft.swing.JideButton;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;

public class ActionToolbarItemMerge implements IMenuMergeModel {

	Action action;
	JideButton item;

	public ActionToolbarItemMerge(Action action) {
		this.action = action;
	}

	@Override
	public JComponent install(JComponent menu) {
		// Each install makes a new button and stores it, so uninstall removes the button from the
		// latest install.
		item = new JideButton(action);
		configureButton(item, action);
		menu.add(item);

		return item;
	}

	@Override
	public void uninstall(JComponent menu) {
		menu.remove(item);
		// disconnect the button from its action
		item.setAction(null);
		item.removeAll();
		item = null;
	}

	// Sets the button up as an icon-only toolbar button
	protected void configureButton(AbstractButton button, Action action) {
		// The text is blanked and the hideActionText property is set so that the action's name is
		// not shown next to the icon.
		button.setText(""); // $NON-NLS-1$
		button.setFocusable(false);
		button.putClientProperty("hideActionText", Boolean.TRUE); //$NON-NLS-1$
		// Index -1 and mnemonic 0 clear any underline and keyboard shortcut the action supplied.
		button.setDisplayedMnemonicIndex(-1);
		button.setMnemonic(0);
	}

}
