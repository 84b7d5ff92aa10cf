/*
 * A Wicket link that, when clicked, replaces the config page's panel with a ConfirmationPanel
 * whose confirm action is a RedundantStatusPanelClosure5x1 built around this link, with a
 * localized title and message. The link is shown only while the status panel's RedundancyManager
 * reports a connected peer, and it is disabled while the status panel reports a sync request as
 * pending.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.link.Link;

/**
 * Asks the peer for a sync, after confirmation.
 * 
 */
@SuppressWarnings("serial")
class SyncRequestLink extends Link<String>
{
	final IConfigPage configPage;
	final ConfigPanel owner;
	final RedundantStatusPanel statusPanel;

	SyncRequestLink(RedundantStatusPanel statusPanel, String id, IConfigPage page, ConfigPanel panel)
	{
		super(id);
		this.statusPanel = statusPanel;
		configPage = page;
		owner = panel;
	}

	@Override
	public void onClick()
	{
		configPage.setConfigPanel(new ConfirmationPanel(configPage, owner,
			new RedundantStatusPanelClosure5x1(this),
			new LenientResourceModel("Cluster.RequestSync.Confirm.Title"),
			new LenientResourceModel("Cluster.RequestSync.Confirm.Message")));
	}

	@Override
	public boolean isVisible()
	{
		// Hide if peer is not connected
		RedundancyManager rm = statusPanel.getRedundancyManager();
		return rm.getPeerConnectionStatus().isConnected();
	}

	@Override
	public boolean isEnabled()
	{
		// Wicket checks this each time the link renders, so the link becomes clickable again once
		// the status panel stops reporting a pending sync request.
		return !statusPanel.isSyncRequestPending();
	}

}
