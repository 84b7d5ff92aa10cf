/*
 * Builds a panel listing a StatMetric's hits, minimum, average, maximum and throughput, with
 * captions formatted from bundle strings and the noun or plural noun looked up from the given
 * keys. The metric model is wrapped in a CompoundPropertyModel set as the default model, so the
 * value labels, created without models, take their text from the properties named by their ids.
 * When throughput is -1, the throughput value is hidden and an idle word is shown in its place.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Displays key information from a {@link StatMetric} object.
 */
public class StatMetricDisplay extends Panel {
	
	public StatMetricDisplay(String id, StatMetric metric, String nounKey, String nounPluralKey) {
		this(id, new Model<StatMetric>(metric), nounKey, nounPluralKey);
	}

	public StatMetricDisplay(String id, IModel<StatMetric> metric, String nounKey, String nounPluralKey) {		
		super(id);
		
		CompoundPropertyModel model = new CompoundPropertyModel(metric);
		setDefaultModel(model);
		 
		BundleUtil bundle = ((GatewayContext)Application.get()).getBundle();
		String noun = bundle.getString(getLocale(), nounKey);
		String nounP = bundle.getString(getLocale(), nounPluralKey);
		
		// if the translation failed, just default to the passed-in text so we don't break with 
		// missing properties.
		if (noun == null) {
			noun = nounKey;
		}
		if (nounP == null) {
			nounP = nounPluralKey;
		}
		
		add(new Label("total-label", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetric.Total", nounP))); //$NON-NLS-1$
		add(new Label("duration-label",  bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetric.Duration", noun))); //$NON-NLS-1$
		add(new Label("throughput-label", bundle.getString( //$NON-NLS-1$
				getLocale(), "StatMetric.Throughput", noun))); //$NON-NLS-1$
		
		add(new Label("hits")); //$NON-NLS-1$
		add(new Label("min")); //$NON-NLS-1$
		add(new Label("avg")); //$NON-NLS-1$
		add(new Label("max")); //$NON-NLS-1$
		add(new Label("throughput") { //$NON-NLS-1$
			@Override
			public boolean isVisible() {
				// This label's model object is the throughput property inherited through the
				// compound model, cast to Double; a value of -1 hides it.
				return ((Double)getDefaultModelObject()).doubleValue() != -1;
			}
		});
		add(new Label("throughput-units", bundle.getString( //$NON-NLS-1$
			getLocale(), "StatMetric.Throughput.Units", nounP.toLowerCase()))); //$NON-NLS-1$
		
		add(new Label("idle", new LenientResourceModel("words.idle")) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public boolean isVisible() {
				// Reads the metric through the parent panel's model and applies the opposite test
				// on throughput, so for a given value only one of the throughput and idle labels
				// shows.
				return ((StatMetric)getParent().getDefaultModelObject()).getThroughput() == -1;
			}			
		});
	}

}
