package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.ui.component.GatewayStatusListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A panel that is to be inside the tab container of the Launcher window.
 */
public abstract class TabPanel extends JPanel implements GatewayStatusListener {

	private static final long serialVersionUID = 1L;
	
	private boolean selected;
	private ActionListener saveBtnListener;
	
	public TabPanel() {
		setPreferredSize(ClientLauncher.INTERIOR_SIZE);
		// Ancestor events fire when this panel enters or leaves a visible hierarchy, e.g. on tab
		// switches, driving onShow and onHide.
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				onShow();
			}
			public void ancestorRemoved(AncestorEvent event) {
				onHide();
			}
			public void ancestorMoved(AncestorEvent event) {}
		});
	}
	
	//methods to override by subclasses
    public void onShow() {}
	public void onHide() {}
	
	/** Returns if this tab is selected. */
	protected boolean isSelected() {
		return selected;
	}
	
	protected void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/** Gets the width of the tab in pixels. */
	public abstract int getTabWidth();

	/**
	 * Created lazily and cached, so repeated calls return the same listener, and adding it twice
	 * to one button fires onSaveClose twice.
	 */
	protected ActionListener getSaveBtnListener() {
		if (saveBtnListener == null)
			saveBtnListener = new SaveButtonListener();
		return saveBtnListener;
	}
	
	private class SaveButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			onSaveClose();
		}
	}

	/** Overridable method to call when the save button is clicked. */
	public void onSaveClose() {
	}

	/** Overridden GatewayStatusListener method to do nothing on the gateway status change */
	public void onGatewayStatusChange(ConnectionStatus status) {}
}
