/*
 * Builds a panel that shows a StatMetric's hit count, average duration and throughput. Each value
 * sits next to a localized caption, and each caption is formatted with the singular and plural
 * noun strings looked up from the given keys. The metric model is wrapped in a
 * CompoundPropertyModel set as the panel's default model, and the value labels bind to its hits,
 * avg and throughput properties, so they read the current metric at render time. With autoUpdate,
 * the inner container re-renders itself over Ajax every two seconds.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.web.util.NumberFormatModel;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

/**
 * Displays key information from a {@link StatMetric} object.
 */
public class StatMetricLabel extends Panel {
	
	public StatMetricLabel(String id, StatMetric metric, String nounKey, String nounPluralKey) {
		this(id, Model.of(metric), nounKey, nounPluralKey, false);
	}

	public StatMetricLabel(String id, IModel<StatMetric> metric, String nounKey, String nounPluralKey) {		
		this(id, metric, nounKey, nounPluralKey, false);
	}
	
	/**
	 * Both shorter constructors end here, passing autoUpdate as false.
	 */
	public StatMetricLabel(String id, IModel<StatMetric> metric, String nounKey, String nounPluralKey, boolean autoUpdate) {
		super(id);
		
		WebMarkupContainer c = new WebMarkupContainer("container"); //$NON-NLS-1$
		
		CompoundPropertyModel<StatMetric> model = new CompoundPropertyModel(metric);
		setDefaultModel(model);
		 
		BundleUtil bundle = BundleUtil.get();
		String noun = bundle.getString(getLocale(), nounKey);
		String nounP = bundle.getString(getLocale(), nounPluralKey);
		
		c.add(new Label("hits-label", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetricLabel.Total.Label", noun, nounP))); //$NON-NLS-1$
		c.add(new Label("avg-label",  bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetricLabel.AvgDuration.Label", noun, nounP))); //$NON-NLS-1$
		c.add(new Label("avg-units", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetricLabel.AvgDuration.Units", noun, nounP))); //$NON-NLS-1$
		c.add(new Label("throughput-label", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetricLabel.Throughput.Label", noun, nounP))); //$NON-NLS-1$
		c.add(new Label("throughput-units", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetricLabel.Throughput.Units", noun, nounP).toLowerCase()) { //$NON-NLS-1$
			@Override
			public boolean isVisible() {
				// Reads the panel's current model object on each render rather than a value
				// captured at construction, so the units caption hides whenever throughput is -1.
				return ((StatMetric)StatMetricLabel.this.getDefaultModelObject()).getThroughput() != -1;
			}
		});
		
		IModel<Number> hitsModel = model.bind("hits"); //$NON-NLS-1$
		IModel<Number> avgModel = model.bind("avg"); //$NON-NLS-1$
		
		c.add(new Label("hits", new NumberFormatModel.IntegerModel(hitsModel))); //$NON-NLS-1$
		c.add(new Label("avg", new NumberFormatModel.FloatModel(avgModel, 1))); //$NON-NLS-1$
		
		// Escaping is switched off, so markup produced by StatMetricTable.ThroughputModel reaches
		// the page as markup rather than as text.
		c.add(new Label("throughput", new StatMetricTable.ThroughputModel(model.bind("throughput"))).setEscapeModelStrings(false)); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (autoUpdate) {
			// The container needs a markup id so the timer behavior can replace it in each Ajax
			// response.
			c.setOutputMarkupId(true);
			c.add(new AjaxSelfUpdatingTimerBehavior(Duration.seconds(2)));
		}
		
		add(c);
	}	
}
