/*
 * Shows a demo-mode countdown whose text, time and reset link are recomputed from the gateway's
 * license manager on each render. An Ajax timer re-renders the whole panel every second, so the
 * countdown label, the explanatory text and the reset link's visibility all refresh without a page
 * reload. The panel hides itself when the countdown state is NoneInDemo.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.wicket.Application;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.util.time.Duration;

public class DemoTimerCountdownPanel extends Panel
{
	public DemoTimerCountdownPanel(String id)
	{
		super(id);
		// Needed so the Ajax timer can target this panel by its markup id.
		setOutputMarkupId(true);
		Link<String> resetLink = new Link<String>("reset")
		{
			@Override
			public void onClick()
			{
				// Clicking the link resets the trial through the gateway's module manager.
				SRContext gateway = (SRContext) Application.get();
				gateway.getModuleManager().resetTrial();
			}

			@Override
			public boolean isVisible()
			{
				// Returns 0 if already expired.
				return DemoTimerCountdownPanel.this.getTimeRemaining() == 0;
			}
		};

		Label countdownLabel = new Label("countdown", new AbstractReadOnlyModel<String>()
		{
			@Override
			public String getObject()
			{
				int timeRemaining = DemoTimerCountdownPanel.this.getTimeRemaining();

				// Splits the seconds into hours, minutes and seconds; for example, 3725 gives 1
				// hour, (3725/60)%60 = 62%60 = 2 minutes, and 3725%60 = 5 seconds.
				int hours = timeRemaining / 60 / 60;
				int minutes = (timeRemaining / 60) % 60;
				int seconds = timeRemaining % 60;

				String countdown = BundleUtil.get().getString(getLocale(), "Config.System.Status.DemoReset.Title",
						hours, minutes, seconds);

				return countdown;
			}
		});

		add(new Label("text", new AbstractReadOnlyModel<String>()
		{
			@Override
			public String getObject()
			{
				SRContext gateway = (SRContext) Application.get();
				DemoCountdownState state = gateway.getLicenseManager().getDemoCountdownState();

				// Chooses the Text1 key when the state is AllInDemo and the Text2 key for any
				// other state.
				String key = "Config.System.Status.DemoReset.Text" + (state == DemoCountdownState.AllInDemo ? "1" :
						"2");

				return BundleUtil.get().getString(getLocale(), key);
			}
		}).setRenderBodyOnly(true));

		// Refresh the whole panel every second.
		add(new AbstractAjaxTimerBehavior(Duration.seconds(1))
		{
			@Override
			protected void onTimer(AjaxRequestTarget target)
			{
				// Adding the panel itself to the target re-renders all of its children.
				target.add(DemoTimerCountdownPanel.this);
			}
		});

		add(countdownLabel);
		add(resetLink);
	}

	/**
	 * Gets the time remaining on the demo timer.
	 *
	 * @return the time remaining, in seconds
	 */
	private int getTimeRemaining()
	{
		// Reads the seconds left on the demo timer fresh from the license manager on each call.
		GatewayContext gateway = (GatewayContext) Application.get();

		int timeRemaining = gateway.getLicenseManager().getDemoTimeRemaining();

		return timeRemaining;
	}

	@Override
	public boolean isVisible()
	{
		SRContext gateway = (SRContext) Application.get();
		DemoCountdownState state = gateway.getLicenseManager().getDemoCountdownState();

		// Any state other than NoneInDemo shows the panel.
		if (state == DemoCountdownState.NoneInDemo)
		{
			return false;
		}

		return true;
	}
}
