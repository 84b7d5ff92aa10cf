/*
 * Renders a status panel for one database datasource: its connection status, query statistics, a
 * connection-usage bar, an admin-only list of running queries with per-query cancel links, and a
 * problem panel when faulted. The panel's CompoundPropertyModel wraps a DatasourceModel that
 * fetches the datasource again by name after each detach. The active-query, connection-count and
 * progress-bar models chain off that model, so each render reads fresh values. The statistics
 * section shows only while the status is VALID and the problem panel only while it is FAULTED.
 * getChartData answers a JSON call with recent throughput history for the same datasource.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.datasource.ActiveQuery;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.metrics.Datapoint;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ProblemPanel;
import com.garvozo.ignition.gateway.web.components.ProgressBar;
import com.garvozo.ignition.gateway.web.components.StatMetricLabel;
import com.garvozo.ignition.gateway.web.components.StatusLabel;
import com.garvozo.ignition.gateway.web.components.react.InvokableJSON;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatasourceDisplay extends Panel {

    /**
     * Holds the list most recently returned by ActiveQueriesModel.load, which is the same list the
     * ListView renders, so a cancel click can drop the cancelled entry from it.
     */
    List<ActiveQuery> activeQueries = new ArrayList<ActiveQuery>();

    @SuppressWarnings("unchecked")
    public DatasourceDisplay(String id, Datasource datasource) {
        super(id);

        DatasourceModel model = new DatasourceModel(datasource);
        // The CompoundPropertyModel lets children whose ids match Datasource properties, such as
        // "status", take their values without explicit models.
        setDefaultModel(new CompoundPropertyModel<Datasource>(model));

        add(new StatusLabel<DatasourceStatus>("status") {
            @Override
            protected Status getStatus(DatasourceStatus status) {
                // CONNECTING shows as pending, VALID as good, and every other status as bad.
                switch (status) {
                    case CONNECTING:
                        return PENDING;
                    case VALID:
                        return GOOD;
                    default:
                        return BAD;
                }
            }
        });

        // Statistics, connection count and active queries sit in this container, which is hidden
        // unless the datasource status is VALID.
        WebMarkupContainer cnt = new WebMarkupContainer("stats-cnt") {
            public boolean isVisible() {
                return isGood();
            }
        };
        add(cnt);

        // bind resolves the "statistics" property of the currently loaded datasource each time the
        // model is read.
        IModel<StatMetric> stats = model().bind("statistics");
        cnt.add(new StatMetricLabel("stats", stats, "words.query", "words.queries", false));

        IModel<ConnectionCount> countModel = new ActiveMaxModel(model);
        // StringResourceModel fills the Status.Database.ConnectionCount resource from the
        // ConnectionCount object, whose getActive and getMax getters expose its two values.
        cnt.add(new Label("connections-label", new StringResourceModel("Status.Database.ConnectionCount", countModel, new Object[0])));
        cnt.add(new ProgressBar("connections-pbar", new ConnectionsModel(countModel)));

        WebMarkupContainer queriesContainer = new WebMarkupContainer("active-queries") {
            @Override
            public boolean isVisible() {
                return IgnitionSession.get().isAdmin(); // only allow admins to see queries
            }
        };
        cnt.add(queriesContainer);

        final ListView<ActiveQuery> queriesListView = new ListView<ActiveQuery>("queries", new ActiveQueriesModel(model)) {

            @Override
            protected void populateItem(final ListItem<ActiveQuery> item) {
                // Numbers rows from 1 rather than from the zero-based list index.
                item.add(new Label("idx", Model.of(item.getIndex() + 1)));
                // No model is given here; the label takes the row's "query" property through the
                // CompoundPropertyModel built in getListItemModel.
                item.add(new Label("query"));
                item.add(new Label("age", new AlteringModel<ActiveQuery, String>(item.getModel()) {
                    @Override
                    protected String alter(ActiveQuery modelObject) {
                        // Age is worked out at render time as the current time minus the start
                        // time, so each repaint shows a larger value.
                        return FormatUtil.formatDuration(getLocale(), System.currentTimeMillis() - modelObject.getStartTime());
                    }
                }));
                item.add(new AjaxLink<Void>("cancel-link") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        ActiveQuery selectedQuery = item.getModelObject();

                        // Cancels on the datasource the panel's model currently holds, using the
                        // statement id of the clicked row.
                        DatasourceDisplay.this.getModelObjectAsDatasource().cancelStatement(selectedQuery.getStatementId());
                        // Removes the entry from the list held in activeQueries, which
                        // ActiveQueriesModel returned on load.
                        activeQueries.remove(selectedQuery);

                        // Repaints the whole queries container through Ajax, including the
                        // no-queries marker, which depends on its output markup id being set
                        // below.
                        target.add(queriesContainer);
                    }
                });
                item.setOutputMarkupId(true);
            }

            @Override
            protected IModel<ActiveQuery> getListItemModel(IModel<? extends List<ActiveQuery>> listViewModel, int index) {
                // Wraps each row's model so that child components bind to ActiveQuery properties
                // through their ids.
                return new CompoundPropertyModel<ActiveQuery>(super.getListItemModel(listViewModel, index));
            }
        };

        queriesContainer.add(queriesListView);
        queriesContainer.add(new WebMarkupContainer("no-queries") {
            public boolean isVisible() {
                // Shown only when the ListView's current list is empty.
                return queriesListView.getList().isEmpty();
            }
        });

        // The markup ids are needed for the Ajax repaint that the cancel link triggers.
        queriesContainer.setOutputMarkupId(true);
        queriesListView.setOutputMarkupId(true);

        IModel<Throwable> problem = model().bind("problem");
        // Displays the bound "problem" throwable, only while the status is FAULTED.
        add(new ProblemPanel("problem", problem) {
            public boolean isVisible() {
                return isFaulted();
            }
        });
    }

    /**
     * Builds the metric path from the datasource name and asks the metric history manager for its
     * most recent entries, with 15 as the second argument. It returns them as {"datapoints":
     * [...]}, where org.json builds each JSONObject from the datapoint's bean getters. If the
     * lookup throws SQLException, the stack trace is printed and the list stays empty, so the
     * reply is {"datapoints": []}.
     */
    @InvokableJSON
    public JSONObject getChartData(JSONObject arg) throws JSONException {
        IgnitionGateway context = IgnitionGateway.get();
        IModel<?> cpm = this.getDefaultModel();
        Datasource ds = (Datasource) cpm.getObject();
        // For a datasource named MainDB this gives Gateway.Datasource.MainDB.Throughput.
        String metricPath = String.format("Gateway.Datasource.%s.Throughput", ds.getName());
        // Create data point store for the chart:
        List<Datapoint> datapoints = new ArrayList<Datapoint>();
        try {
            datapoints = context.getMetricHistoryManager().historyMostRecent(metricPath, 15);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        JSONArray entries = new JSONArray();
        for (int i = 0; i < datapoints.size(); i++) {
            Datapoint datapoint = datapoints.get(i);
            JSONObject tempData = new JSONObject(datapoint);
            entries.put(tempData);
        }

        JSONObject json = new JSONObject();
        json.put("datapoints", entries);

        return json;
    }

    Datasource getModelObjectAsDatasource() {
        return (Datasource) getDefaultModelObject();
    }

    /**
     * The cast holds because the constructor installs a CompoundPropertyModel as the default
     * model.
     */
    CompoundPropertyModel<Datasource> model() {
        return (CompoundPropertyModel<Datasource>) getDefaultModel();
    }

    /**
     * True only when a datasource is loaded and its status is VALID; this controls whether the
     * stats container is visible.
     */
    private boolean isGood() {
        Datasource ds = (Datasource) getDefaultModelObject();
        return ds != null && ds.getStatus() == DatasourceStatus.VALID;
    }

    /**
     * True only when a datasource is loaded and its status is FAULTED; this controls whether the
     * problem panel is visible.
     */
    private boolean isFaulted() {
        Datasource ds = (Datasource) getDefaultModelObject();
        return ds != null && ds.getStatus() == DatasourceStatus.FAULTED;
    }

    /**
     * A LoadableDetachableModel that will load a Datasource object from the Gateway
     * when needed.
     */
    private static class DatasourceModel extends LoadableDetachableModel<Datasource> {
        /**
         * Only the name is kept across detaches, and load looks the datasource up again by it from
         * the datasource manager.
         */
        String name;

        public DatasourceModel(Datasource ds) {
            // super(ds) seeds the model with the given instance, so the first read needs no
            // lookup.
            super(ds);
            name = ds.getName();
        }

        @Override
        protected Datasource load() {
            return IgnitionGateway.get().getDatasourceManager().getDatasource(name);
        }
    }
    
    /**
     * Non-static so that load can store its result in the panel's activeQueries field.
     */
    private class ActiveQueriesModel extends LoadableDetachableModel<List<ActiveQuery>> {

        IModel<Datasource> model;

        public ActiveQueriesModel(IModel<Datasource> model) {
            this.model = model;
        }

        @Override
        protected List<ActiveQuery> load() {
            activeQueries = model.getObject().getActiveQueries();
            return activeQueries;
        }
    }

    private static class ActiveMaxModel extends LoadableDetachableModel<ConnectionCount> {

        IModel<Datasource> model;

        public ActiveMaxModel(IModel<Datasource> model) {
            this.model = model;
        }

        @Override
        protected ConnectionCount load() {
            Datasource ds = model.getObject();
            // With no datasource loaded it reports 0 of 0 connections, which ConnectionsModel
            // turns into an empty bar.
            if (ds != null) {
                return new ConnectionCount(ds.getActiveConnections(), ds.getMaxConnections());
            }
            return new ConnectionCount(0, 0);
        }
    }

    private static class ConnectionsModel extends LoadableDetachableModel<List<ProgressBar.IProgressBarSection>> {

        IModel<ConnectionCount> model;

        public ConnectionsModel(IModel<ConnectionCount> model) {
            this.model = model;
        }

        public List<ProgressBar.IProgressBarSection> load() {
            ConnectionCount pt = model.getObject();
            List<ProgressBar.IProgressBarSection> ret = new ArrayList<ProgressBar.IProgressBarSection>(1);

            // The section is skipped when max is 0, so no 0/0 or x/0 fraction is computed;
            // otherwise the fill is active/max capped at 1, e.g. 3 of 10 gives 0.3 and 12 of 10
            // gives 1.
            if (pt.max > 0) {
                float pct = Math.min(1, (float) pt.active / (float) pt.max);
                ret.add(new ProgressBar.ProgressBarSection(pct, ProgressBar.SectionStyle.GOOD));
            }
            return ret;
        }
    }

    private static class ConnectionCount implements Serializable {
        int active;
        int max;

        public ConnectionCount(int active, int max) {
            this.active = active;
            this.max = max;
        }

        public int getActive() {
            return active;
        }

        public int getMax() {
            return max;
        }
    }
}
