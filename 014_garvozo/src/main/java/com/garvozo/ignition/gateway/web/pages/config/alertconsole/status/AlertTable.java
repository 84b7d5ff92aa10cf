/*
 * Renders the current alerts matching a WicketAlertFilter as a list. The rows reload on every
 * request through a detachable model, and by default the panel refreshes itself once a second over
 * AJAX. getTableModel supplies the rows and initAjax wires the refresh; the constructor calls
 * both, so a subclass that overrides them changes the data source or the refresh while keeping
 * this row layout. Query errors are recorded as feedback messages on this panel, and the timer
 * pushes the shared feedback component along with the table whenever such a message exists.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.status;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.string.Strings;
import org.apache.wicket.util.time.Duration;

public class AlertTable extends Panel {

    Component feedback;
    ListView listView;

    protected final StatusPage.WicketAlertFilter filter;

    @SuppressWarnings("deprecation")
    public AlertTable(String id, final StatusPage.WicketAlertFilter filter, Component feedback) {
        super(id);

        this.filter = filter;
        this.feedback = feedback;

        // The feedback component can only be replaced by AJAX if it has a markup id. The
        // placeholder tag keeps its slot in the page while it is hidden, so it can appear on a
        // later refresh.
        if(this.feedback != null) {
            this.feedback.setOutputMarkupId(true);
            this.feedback.setOutputMarkupPlaceholderTag(true);
        }

        WebMarkupContainer wrapper = new WebMarkupContainer("wrapper");

        // Called from this constructor, so an override runs before any subclass constructor body
        // and must not rely on subclass fields.
        IModel<List<AlertEvent>> model = getTableModel();

        wrapper.add(listView = new ListView<AlertEvent>("alerts", model) {
            @Override
            protected void populateItem(ListItem<AlertEvent> item) {

                // These labels have no model of their own; the CompoundPropertyModel from
                // getListItemModel resolves each one to the AlertEvent property named by its id.
                item.add(new Label("system"));
                item.add(new Label("path"));
                item.add(new Label("stateName"));
                item.add(new Label("stateSeverity"));

                // alter receives the row's event. It shows the activation time as 12-hour time
                // with seconds and AM/PM, a non-breaking space, then the year-month-day date. When
                // there is no activation time it shows the localized word for no in lower case.
                // Escaping is off so the &nbsp; entity renders.
                item.add(new Label("active", new AlteringModel<AlertEvent, String>(item.getModel()) {
                    @Override
                    protected String alter(AlertEvent alertEvent) {
                        if(alertEvent.getActiveTimestamp() == null) {
                            return getString("words.no").toLowerCase();
                        } else {
                            return String.format("%1$tr&nbsp;%1$tF", alertEvent.getActiveTimestamp());
                        }
                    }
                }).setEscapeModelStrings(false));

                item.add(new Label("cleared", new AlteringModel<AlertEvent, String>(item.getModel()) {
                    @Override
                    protected String alter(AlertEvent alertEvent) {
                        if(alertEvent.getClearedTimestamp() == null) {
                            return getString("words.no").toLowerCase();
                        } else {
                            return String.format("%1$tr&nbsp;%1$tF", alertEvent.getClearedTimestamp());
                        }
                    }
                }).setEscapeModelStrings(false));

                item.add(new Label("acked", new AlteringModel<AlertEvent, String>(item.getModel()) {
                    @Override
                    protected String alter(AlertEvent alertEvent) {
                        if(alertEvent.getAcknowledgedTimestamp() == null) {
                            return getString("words.no").toLowerCase();
                        } else {
                            // The user name is escaped by hand because escaping is switched off
                            // for the whole label.
                            return String.format("%1$tr&nbsp;%1$tF&nbsp;(%2$s)", alertEvent.getAcknowledgedTimestamp(), Strings.escapeMarkup(alertEvent.getUser()));
                        }
                    }
                }).setEscapeModelStrings(false));
            }

            @SuppressWarnings("unchecked")
            @Override
            protected IModel<AlertEvent> getListItemModel(IModel<? extends List<AlertEvent>> listViewModel, int index) {
                // Wraps each row model so the child components bind by id to that row's
                // AlertEvent.
                return new CompoundPropertyModel<AlertEvent>(super.getListItemModel(listViewModel, index));
            }
        });

        // Exactly one of count and none is visible: count when the list has rows, none when it is
        // empty.
        wrapper.add(new Label("count", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                return listView.getList().size() + " alerts";
            }
        }) {
            @Override
            public boolean isVisible() {
                return !listView.getList().isEmpty();
            }
        });


        wrapper.add(new WebMarkupContainer("none") {
            @Override
            public boolean isVisible() {
                return listView.getList().isEmpty();
            }
        });

        initAjax(wrapper);

        add(wrapper);
    }

    protected void initAjax(Component wrapper) {
        wrapper.setOutputMarkupId(true);
        // Re-renders the wrapper every second; because the table model is detachable, each tick
        // runs the alarm query again.
        wrapper.add(new AjaxSelfUpdatingTimerBehavior(Duration.ONE_SECOND) {
            @Override
            protected void onPostProcessTarget(AjaxRequestTarget target) {
                // A query error lands on this panel through error(e). The feedback component lives
                // outside the wrapper, so it must be added to the target for the message to show.
                if(AlertTable.this.hasFeedbackMessage() && feedback != null)
                    target.add(feedback);
            }
        });
    }

    protected IModel<List<AlertEvent>> getTableModel() {
        return new LoadableDetachableModel<List<AlertEvent>>() {
            @Override
            protected List<AlertEvent> load() {
                GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();

                List<AlertEvent> alerts = new ArrayList<AlertEvent>();

                try {
                    // Turns the current filter fields into an alarm filter, queries the gateway's
                    // alarm manager and converts the results to AlertEvents.
                    alerts = AlertEventAlarmAdapter.toAlertEvent(context.getAlarmManager().queryStatus(FilterUtilities.toAlarmFilter(filter.getFilterParams(), false)));

                    // Orders by system, then path, then severity, so rows from the same source
                    // stay together.
                    Collections.sort(alerts, new Comparator<AlertEvent>() {
                        @Override
                        public int compare(AlertEvent o1, AlertEvent o2) {
                            int compare = o1.getSystem().compareTo(o2.getSystem());
                            if(compare == 0) {
                                compare = o1.getPath().compareTo(o2.getPath());
                                if(compare == 0) {
                                    compare = o1.getStateSeverity().compareTo(o2.getStateSeverity());
                                }
                            }
                            return compare;
                        }
                    });
                } catch (Exception e) {
                    // Records the exception as a feedback message on this panel and returns the
                    // list as it stood, which is empty if the query itself threw.
                    error(e);
                }

                return alerts;
            }
        };
    }
}
