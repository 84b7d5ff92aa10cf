package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.SRSession;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.util.time.Duration;

/**
 * Shows the trial countdown while the license manager's demo countdown state is AllInDemo. The
 * panel's model reads the remaining time from the license manager on each access. The labels and
 * the reset link take their text and visibility from that model. An Ajax timer re-renders the
 * whole panel every second so the countdown keeps moving. Once no time remains, the title switches
 * to the expired text and the reset link appears.
 */
public class DemoPanel extends Panel {

	public DemoPanel(String id) {
		super(id, new AbstractReadOnlyModel<Integer>() {
			public Integer getObject() {
				GatewayContext context = (GatewayContext) Application.get();
				LicenseManager mgr = context.getLicenseManager();
				// With no license manager the remaining time reads as 0, which counts as expired.
				return mgr == null ? 0 : mgr.getDemoTimeRemaining();
			}
		});

		// The panel needs a markup id so the timer can add it to the Ajax target.
		setOutputMarkupId(true);

		Label titleCountdownLabel = new Label("title", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject() {
				int timeRemaining = getModelObjectAsInt();
				if (timeRemaining > 0) {
					return BundleUtil.get().getString(getLocale(), "BasePage.Trial.MessageTitle");
				} else {
					return BundleUtil.get().getString(getLocale(), "BasePage.Trial.MessageTitleExpired");
				}
			}
		});

		Label timerLabel = new Label("timer", new AbstractReadOnlyModel<String>() {
			public String getObject() {

				// Negative values are clamped to 0 before splitting; for example 3725 gives 1
				// hour, 2 minutes and 5 seconds, which are passed as arguments to the
				// BasePage.Trial.Timer string.
				int timeRemaining = Math.max(0, getModelObjectAsInt());

				final int hours = timeRemaining / 60 / 60;
				final int minutes = (timeRemaining / 60) % 60;
				final int seconds = timeRemaining % 60;

				return BundleUtil.get().getString(getLocale(), "BasePage.Trial.Timer", hours, minutes, seconds);
			}
		});

		Link resetLink = new Link("reset") {
			public void onClick() {
				GatewayContext context = (GatewayContext) Application.get();
				// Admins reset the trial by calling resetTrial on the license manager through
				// reflection, and any failure is logged; other users are sent to the configure
				// page instead.
				if (SRSession.get().isAdmin()) {
					Object licMgr = context.getLicenseManager();
					try {
						Method reset = licMgr.getClass().getMethod("resetTrial");
						reset.invoke(licMgr);
					} catch (Exception ex) {
						Logger.getLogger(DemoPanel.class).error("Unable to reset trial.", ex);
					}
				} else {
					setResponsePage(context.getConfigurePage());
				}
			}
			
			public boolean isVisible() {
				// Shown only once the remaining time is 0 or less.
				return getModelObjectAsInt() <= 0;
			}
		};

		add(new AbstractAjaxTimerBehavior(Duration.seconds(1)) {
			protected void onTimer(AjaxRequestTarget target) {
				target.add(DemoPanel.this);
			}			
		});
		
		add(titleCountdownLabel);
		add(timerLabel);
		add(resetLink);
		add(new Link<String>("demo-link") {
			public void onClick() {
				((GatewayContext) Application.get()).startActivation();
			}
		});
	}
	
	public int getModelObjectAsInt() {
		return ((Integer) getDefaultModelObject()).intValue();
	}
	
	@Override
	public boolean isVisible() {
		GatewayContext context = (GatewayContext)Application.get();
		return context != null && 
			   context.getModuleManager() != null && 
			   context.getLicenseManager().getDemoCountdownState() == DemoCountdownState.AllInDemo;
	}
}
