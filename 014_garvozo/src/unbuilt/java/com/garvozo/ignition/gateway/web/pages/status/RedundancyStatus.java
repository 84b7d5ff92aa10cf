/*
 * Shows this gateway's redundancy state and peer connection, plus a list of redundancy metrics.
 * The labels read their values from a CompoundPropertyModel wrapped around a detachable model that
 * loads the RedundancyManager. An Ajax timer re-renders the whole panel every five seconds, and
 * that makes the detachable models load fresh data. TPutModel turns a rate into display text,
 * writing "idle" when no rate is known.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.util.List;

import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.time.Duration;

public class RedundancyStatus extends Panel {
	public RedundancyStatus(String id) {
		super(id);

		// The panel needs a markup id because the timer's Ajax response targets the panel itself.
		setOutputMarkupId(true);

		CompoundPropertyModel<RedundancyManager> model = new CompoundPropertyModel<RedundancyManager>(new LoadableDetachableModel<RedundancyManager>() {
			@Override
			protected RedundancyManager load() {
				return SRContext.get().getRedundancyManager();
			}
		});
		setDefaultModel(model);

		// Each label has no model of its own, so its id acts as a property path on the compound
		// model. For example, "currentState.role" resolves to getCurrentState().getRole().
		add(new Label("currentState.role"));
		add(new Label("currentState.activityLevel"));
		add(new Label("currentState.projState"));

		add(new Label("peerConnectionStatus.connected"));
		add(new Label("peerConnectionStatus.lastActivity"));
		add(new Label("peerConnectionStatus.peerId"));

		add(new ListView<MetricValue>("metrics", new LoadableDetachableModel<List<MetricValue>>() {
			@Override
			protected List<MetricValue> load() {
				return SRContext.get().getRedundancyManager().getMetrics();
			}
		}) {
			protected void populateItem(ListItem<MetricValue> item) {
				MetricValue mv = item.getModelObject();
				// The metric name and value are both rendered for the component's locale.
				item.add(new Label("stat-name", mv.getName().toString(getLocale())));
				item.add(new Label("stat", item.getModelObject().valueToString(getLocale())));
			}
		});

		add(new AbstractAjaxTimerBehavior(Duration.seconds(5)) {
			@Override
			protected void onTimer(AjaxRequestTarget target) {
				// Adding the panel re-renders every label and the metrics list.
				target.add(RedundancyStatus.this);
			}
		});
	}

	public RedundancyManager getRedundancyManager() {
		// Returns whatever the detachable model loaded for the current request, cast back from the
		// compound model's object.
		return (RedundancyManager)this.getDefaultModelObject();
	}

	private class TPutModel extends AlteringModel<Double, String> {
		public TPutModel(IModel<Double> model) {
			super(model);
		}

		@Override
		protected String alter(Double modelObject) {
			// Null or -1 shows "idle". Any other value is formatted to one decimal place in the
			// component's locale, so 12.345 becomes "12.3 per sec".
			if (modelObject == null || modelObject.doubleValue() == -1) {
				return "idle";
			} else {
				return String.format(getLocale(), "%.1f per sec", modelObject);
			}

		}
	}
}
