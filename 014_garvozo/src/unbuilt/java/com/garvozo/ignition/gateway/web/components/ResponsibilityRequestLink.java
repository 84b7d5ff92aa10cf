package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.link.Link;

/**
 * Asks the peer for master or failover privileges.
 */
@SuppressWarnings("serial")
class ResponsibilityRequestLink extends Link<String>
{
	final IConfigPage configPage;
	final ConfigPanel owner;
	final RedundantStatusPanel statusPanel;

	ResponsibilityRequestLink(RedundantStatusPanel statusPanel, String id, IConfigPage page, ConfigPanel panel)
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
			new RedundantStatusPanelClosure3x1(this),
			new LenientResourceModel("Cluster.RequestFailover.Confirm.Title"),
			new LenientResourceModel("Cluster.RequestFailover.Confirm.Message")));

	}

	@Override
	public boolean isEnabled()
	{
		// Disable if we have sent a request that has not yet expired
		return !statusPanel.isFailoverRequestPending(statusPanel.getRedundancyManager().getCurrentState().getActivityLevel());
	}

	@Override
	public boolean isVisible()
	{
		// Hide if peer is not connected or a sync request is pending
		RedundancyManager rm = statusPanel.getRedundancyManager();
		// Also hidden while a sync is pending, so a responsibility change cannot be started in the
		// middle of a sync.
		return rm.getPeerConnectionStatus().isConnected() && !statusPanel.isSyncRequestPending();
	}

}
