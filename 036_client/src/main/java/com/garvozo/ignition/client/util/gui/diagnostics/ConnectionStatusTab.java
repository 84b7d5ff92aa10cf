/*
 * Diagnostics tab that shows the connection status panel with ping charts and keeps it registered
 * for gateway connection events only while the tab is open.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BundleUtil;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ConnectionStatusTab extends AbstractTabOption {
	private static final String NAME = BundleUtil.get().getString("Diagnostics.ConnectionStatus.Title");
	private static final String DESC = BundleUtil.get().getString("Diagnostics.ConnectionStatus.Subtitle");
	public static final ImageIcon smallIcon = new ImageIcon(
			ConnectionStatusTab.class.getResource("images/server_network_16.png"));
	public static final ImageIcon largeIcon = new ImageIcon(
			ConnectionStatusTab.class.getResource("images/server_network_24.png"));
	private ConnectionStatusPanel statusPanel;
	
	public ConnectionStatusTab() {
		super(NAME, DESC, smallIcon, largeIcon);
	}

	@Override
	public JPanel getMainPanel() {
		// Built once, with ping charts, on first request and reused afterwards.
		if (statusPanel==null) {
			statusPanel = new ConnectionStatusPanel(true);
		}
		return statusPanel;
	}

	@Override
	public void notifyClosed() {
		// Unregistering stops status updates while the tab is closed; notifyOpened registers the
		// panel again.
		GatewayConnectionManager.getInstance().removeConnectionStatusListener(statusPanel);
	}

	@Override
	public void notifyOpened() {
		GatewayConnectionManager.getInstance().addConnectionStatusListener(statusPanel);
		// Fires the manager's listeners right after registering, so the newly added panel receives
		// an update without waiting for a change.
		GatewayConnectionManager.getInstance().triggerConnectionStatusListeners();
	}

	@Override
	public String getTip() {
		return null;
	}
}
