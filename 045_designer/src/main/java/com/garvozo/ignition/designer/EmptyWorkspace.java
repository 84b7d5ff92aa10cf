/*
 * A placeholder workspace with the key "empty" that shows one blank panel and returns null for its
 * frames, menu, toolbars and edit handler. Its reset, activation and deactivation hooks do
 * nothing.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EmptyWorkspace implements ResourceWorkspace {

	/**
	 * Created once per instance, so getWorkspace returns the same empty panel on every call.
	 */
	JPanel panel = new JPanel();
	
	@Override
	public EditActionHandler getEditActionHandler() {
		return null;
	}

	@Override
	public Collection<ResourceWorkspaceFrame> getFrames() {
		// Returns null rather than an empty collection, so any code that iterates the result must
		// check for null first.
		return null;
	}

	@Override
	public String getKey() {
		return "empty";
	}

	@Override
	public MenuBarMerge getMenu() {
		return null;
	}

	@Override
	public List<CommandBar> getToolbars() {
		return null;
	}

	@Override
	public JComponent getWorkspace() {
		return panel;
	}

	@Override
	public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
		
	}

	@Override
	public void onActivation() {
		
	}

	@Override
	public void onDeactivation() {
		
	}
}
