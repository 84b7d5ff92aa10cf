/*
 * Renders a table with one row per metric added through addMetric, each row showing a localized
 * name, the hit count, min, avg, max and throughput. Header keys and metric models are held in two
 * lists kept index for index. The Loop reads its row count from the header list at render time, so
 * metrics added after construction still appear. ThroughputModel renders a throughput of -1 as an
 * emphasized, lowercased idle word instead of a number.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.NumberFormatModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Session;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StatMetricTable extends Panel {

    /**
     * Always the same length as metricModels; entry i names the metric at index i.
     */
    private List<String> headerKeys;
    private List<IModel<StatMetric>> metricModels;

    public StatMetricTable(String id) {
        super(id);

        headerKeys = new ArrayList<String>();
        metricModels = new ArrayList<IModel<StatMetric>>();

        // The count is recomputed each render, so the loop always matches the number of metrics
        // added so far.
        Loop loop = new Loop("stats", new AbstractReadOnlyModel<Integer>() {
            public Integer getObject() {
                return headerKeys.size();
            }
        }) {
            @Override
            protected void populateItem(LoopItem item) {
                // Each row gets a compound model over its metric, and bind turns each property
                // name into a model that the formatting models wrap.
                CompoundPropertyModel model = new CompoundPropertyModel(metricModels.get(item.getIndex()));
                item.setDefaultModel(model);

                item.add(new Label("name", new LenientResourceModel(headerKeys.get(item.getIndex()))));
                item.add(new Label("hits", new NumberFormatModel.IntegerModel(model.bind("hits"))));
                item.add(new Label("min", new NumberFormatModel.FloatModel(model.bind("min"), 1)));
                item.add(new Label("avg", new NumberFormatModel.FloatModel(model.bind("avg"), 1)));
                item.add(new Label("max", new NumberFormatModel.FloatModel(model.bind("max"), 1)));
                // Escaping is off because ThroughputModel may return an em element, which would
                // otherwise show up as literal text.
                item.add(new Label("throughput", new ThroughputModel(model.bind("throughput"))).setEscapeModelStrings(false));
            }
        };

        add(loop);
    }


    public void addMetric(String headerKey, StatMetric metric) {
        addMetric(headerKey, Model.of(metric));
    }

    public void addMetric(String headerKey, IModel<StatMetric> metricModel) {
        // Both lists grow together here; this is the only place entries are added, which keeps the
        // indexes aligned.
        headerKeys.add(headerKey);
        metricModels.add(metricModel);
    }


    @Override
    public void detachModels() {
        super.detachModels();

        // Detaches the metric models held by this table so any per-request state they cache is
        // released.
        for (IModel model : metricModels) {
            model.detach();
        }
    }

    /**
     * Read-only model that formats a Double throughput to one decimal place, or returns idle
     * markup for -1.
     */
    public static class ThroughputModel implements IModel {

        IModel wrapped;

        public ThroughputModel(IModel wrapped) {
            this.wrapped = wrapped;
        }

        public Object getObject() {
            Object obj = wrapped.getObject();
            // The wrapped value must be a non-null Double, because the cast and unboxing need one.
            if ((Double)obj == -1) {
                // The idle text is looked up with the session locale and lowercased, then wrapped
                // in an em element with the idle class.
                return "<em class=\"idle\">" + BundleUtil.get().getString(Session.get().getLocale(), "words.idle").toLowerCase() + "</em>";
            } else {
                // For example, 12.345 becomes "12.3".
                return String.format("%.1f", (Double)obj);
            }
        }

        public void setObject(Object object) {
            // The model is display-only, so any write is rejected.
            throw new UnsupportedOperationException();
        }

        /**
         * Passes the detach on so the bound property model releases its state.
         */
        public void detach() {
            wrapped.detach();
        }
    }
}
