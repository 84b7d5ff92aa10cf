/*
 * Shows the counts, timings and throughput of one StatMetric under headings built from localized
 * bundle text, with the noun keys filled in. A CompoundPropertyModel set on the panel lets the
 * bare labels "hits", "min", "avg", "max" and "throughput" read the matching properties of the
 * metric. A throughput of -1 means idle: the throughput label hides and an idle word shows in its
 * place.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StatMetricDisplay extends Panel {

    public StatMetricDisplay(String id, StatMetric metric, String nounKey, String nounPluralKey) {
        // Wraps the plain metric in a Model so both constructors share one setup path.
        this(id, new Model(metric), nounKey, nounPluralKey);
    }

    public StatMetricDisplay(String id, IModel<StatMetric> metric, String nounKey, String nounPluralKey) {
        super(id);

        CompoundPropertyModel model;
        // A Label made with only an id and no model of its own resolves that id as a property of
        // the nearest compound model, so this line is what feeds "hits", "min" and the other bare
        // labels.
        setDefaultModel(model = new CompoundPropertyModel(metric));

        BundleUtil bundle = BundleUtil.get();
        String noun = bundle.getString(getLocale(), nounKey);
        String nounP = bundle.getString(getLocale(), nounPluralKey);
        // If a noun key has no bundle entry, the raw key itself is used as the noun, so the
        // headings never receive a null.
        if (noun == null) {
            noun = nounKey;
        }
        if (nounP == null) {
            nounP = nounPluralKey;
        }

        // The total heading takes the plural noun, while the duration and throughput headings take
        // the singular.
        add(new Label("total-label", bundle.getString(getLocale(), "StatMetric.Total", nounP)));
        add(new Label("duration-label", bundle.getString(getLocale(), "StatMetric.Duration", noun)));
        add(new Label("throughput-label", bundle.getString(getLocale(), "StatMetric.Throughput", noun)));

        add(new Label("hits"));

        add(new Label("min"));
        add(new Label("avg"));
        add(new Label("max"));
        add(new Label("throughput") {
            @Override
            public boolean isVisible() {
                // This label's value is the metric's "throughput" property, so it is hidden
                // exactly when the idle label below is shown.
                return (Double)getDefaultModelObject() != -1;
            }
        });
        add(new Label("throughput-units", bundle.getString(getLocale(), "StatMetric.Throughput.Units", nounP.toLowerCase())));

        add(new Label("idle", new LenientResourceModel("words.idle")) {
            @Override
            public boolean isVisible() {
                // The idle label has its own resource model, so it reads the metric from the
                // parent panel's compound model instead.
                StatMetric metric = (StatMetric)getParent().getDefaultModelObject();
                return metric.getThroughput() == -1;
            }
        });


    }



}
