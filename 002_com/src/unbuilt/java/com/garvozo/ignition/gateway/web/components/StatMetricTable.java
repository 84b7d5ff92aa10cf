/*
 * Renders a table of timing statistics, one row per metric registered through addMetric, each row
 * showing a localized name, hit count, minimum, average, maximum and throughput. Header keys and
 * metric models are kept in two parallel lists. The Loop reads the row count from the key list on
 * each render, so metrics added later appear on the next render. Each row binds its labels to the
 * metric's properties through a CompoundPropertyModel.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.NumberFormatModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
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

    private List<String> headerKeys = new ArrayList<>();
    private List<IModel<StatMetric>> metricModels = new ArrayList<>();

    public StatMetricTable(String id) {
        super(id);

        Loop loop = new Loop("stats", new AbstractReadOnlyModel<Integer>() {
            @Override
            public Integer getObject() {
                return headerKeys.size();
            }
        }) {
            @Override
            protected void populateItem(LoopItem item) {
                // Both lists grow together in addMetric, so the same index selects a row's metric
                // and its header key.
                CompoundPropertyModel model = new CompoundPropertyModel(metricModels.get(item.getIndex()));
                item.setDefaultModel(model);
                item.add(new Label("name", new LenientResourceModel(headerKeys.get(item.getIndex()))));
                item.add(new Label("hits", new NumberFormatModel.IntegerModel(model.bind("hits"))));
                item.add(new Label("min", new NumberFormatModel.FloatModel(model.bind("min"), 1)));
                item.add(new Label("avg", new NumberFormatModel.FloatModel(model.bind("avg"), 1)));
                item.add(new Label("max", new NumberFormatModel.FloatModel(model.bind("max"), 1)));
                // Escaping is turned off so the idle markup returned by ThroughputModel reaches
                // the page as HTML.
                item.add(new Label("throughput", new ThroughputModel(model.bind("throughput"))).setEscapeModelStrings(false));
            }
        };
        add(loop);
    }

    public void addMetric(String headerKey, StatMetric metric) {
        addMetric(headerKey, Model.of(metric));
    }

    public void addMetric(String headerKey, IModel<StatMetric> metricModel) {
        headerKeys.add(headerKey);
        metricModels.add(metricModel);
    }

    @Override
    public void detachModels() {
        super.detachModels();

        // The metric models are held in a field list, so they are detached here at the end of each
        // request, along with the component's own model.
        for (IModel model : metricModels) {
            model.detach();
        }
    }

    public static class ThroughputModel implements IModel {

        IModel wrapped;

        public ThroughputModel(IModel wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Object getObject() {
            Object obj = wrapped.getObject();
            // The value must be a non-null Double; -1 means no throughput and shows the localized
            // word for idle in lowercase inside an em tag.
            if ((Double) obj == -1) {
                return "<em class=\"idle\">" +
                        BundleUtil.get().getString(Session.get().getLocale(), "words.idle").toLowerCase() +
                        "</em>";
            } else {
                // Formats with the default locale, so 12.345 becomes "12.3" in an English locale.
                return String.format("%.1f", obj);
            }
        }

        @Override
        public void setObject(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void detach() {
            wrapped.detach();
        }
    }
}
