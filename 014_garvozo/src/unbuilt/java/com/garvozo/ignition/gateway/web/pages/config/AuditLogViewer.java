/*
 * Shows the audit records of one audit profile in a filterable table. The panel itself is the form
 * model: a CompoundPropertyModel wrapping this panel binds the date and filter fields by component
 * id to the matching getters and setters. AuditLogModel reads those same fields when it queries
 * the profile. Rows are rendered from each AuditRecord's properties, with two label subclasses
 * turning integer context and status codes into text, and a "none" marker is shown when the query
 * returns nothing.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.yui.calendar.DateTimeField;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.convert.IConverter;

public class AuditLogViewer extends ConfigPanel {

    /**
     * Looked up in the audit manager on every load; if no profile has this name the table is
     * simply empty.
     */
    private String profileName;

    private Date startDate;
    private Date endDate;

    /**
     * Filters start empty and are passed directly to the profile query.
     */
    private String actionFilter = "";
    private String actorFilter = "";
    private String targetFilter = "";

    private ListView<AuditRecord> list;

    /**
     * Builds no children and sets no model; those appear only once init is called.
     */
    public AuditLogViewer(@Nonnull String titleKey) {
        super(titleKey);
    }

    public AuditLogViewer(AuditProfileRecord profileRecord) {
        super("Config.Audit.LogViewer.Title");
        init(profileRecord);
    }

    public void init(AuditProfileRecord profileRecord) {
        profileName = profileRecord.getName();

        // With this model, each child whose id names a property, such as "startDate" or
        // "actorFilter", reads and writes that property of this panel.
        setDefaultModel(new CompoundPropertyModel<>(this));

        // set a default end date of end of today
        Calendar cal = Calendar.getInstance();
        // Only the time of day changes, so the date stays today; at 14:05 the end becomes 23:59:59
        // of the same day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        endDate = cal.getTime();

        // set a default start date
        cal = Calendar.getInstance();
        // add rolls across midnight: at 10:00 the start is 02:00 today, at 05:00 it is 21:00 the
        // day before.
        cal.add(Calendar.HOUR_OF_DAY, -8);
        startDate = cal.getTime();

        Form<Component> options = new Form<>("options");
        options.add(new DateTimeField("startDate"));
        options.add(new DateTimeField("endDate"));
        options.add(new TextField<String>("actorFilter"));
        options.add(new TextField<String>("actionFilter"));
        options.add(new TextField<String>("targetFilter"));
        add(options);

        // Because the model is loadable-detachable, the query result is cached until the model is
        // detached at the end of the request.
        list = new ListView<AuditRecord>("records", new AuditLogModel()) {
            @Override
            protected void populateItem(ListItem<AuditRecord> row) {
                row.add(new Label("timestamp"));
                row.add(new Label("actor"));
                row.add(new Label("actorHost"));
                row.add(new Label("action"));
                row.add(new Label("actionTarget"));
                row.add(new Label("actionValue"));
                row.add(new StatusCodeLabel("statusCode"));
                row.add(new Label("originatingSystem"));
                row.add(new ContextLabel("originatingContext"));

                // Indices start at 0, so the second, fourth and later even-positioned rows get the
                // "odd" class.
                if (row.getIndex() % 2 == 1) {
                    row.add(new CSSAttributeAppender("odd"));
                }

            }

            @Override
            protected IModel<AuditRecord> getListItemModel(IModel<? extends List<AuditRecord>> listViewModel, int index) {
                // Wrapping each row model lets the label ids above resolve to same-named
                // AuditRecord properties; "actorHost" reads the record's actorHost.
                return new CompoundPropertyModel<>(super.getListItemModel(listViewModel, index));
            }
        };

        add(list);

        add(new WebMarkupContainer("none") {
            @Override
            public boolean isVisible() {
                // Reads the same cached list as the table, so it shows both for a profile with no
                // matching records and after a failed query.
                return list.getList().isEmpty();
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return AuditPage.MENU_ENTRY.getMenuLocation();
    }


    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Runs the profile query with the panel's current filters and date range; the remaining
     * criteria are passed as null.
     */
    private class AuditLogModel extends LoadableDetachableModel<List<AuditRecord>> {
        @Override
        protected List<AuditRecord> load() {
            IgnitionGateway context = IgnitionGateway.get();

            try {
                AuditProfile profile = context.getAuditManager().getProfile(profileName);
                List<AuditRecord> ret = new ArrayList<>();
                // An unknown profile name gives an empty list instead of a query.
                if (profile != null) {
                    ret = profile.query(actorFilter,
                            actionFilter,
                            targetFilter,
                            null,
                            startDate,
                            endDate,
                            null,
                            null);
                }

                return ret;
            } catch (Exception e) {
                log().warn("Error running audit log query", e);
                error(e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Displays an integer context code as text: 4, 2 and 1 become the localized client, designer
     * and gateway names, null becomes "n/a", and any other value shows as, for example, "Unknown
     * (8)".
     */
    private static class ContextLabel extends Label {
        public ContextLabel(final String id) {
            super(id);
        }

        @Override
        public <C> IConverter<C> getConverter(Class<C> type) {
            // Only integer values get the custom converter; other types fall back to the label's
            // normal one.
            if (Integer.class.equals(type) || int.class.equals(type)) {
                @SuppressWarnings("unchecked") IConverter<C> converter = new IConverter<C>() {

                    @Override
                    public C convertToObject(String value, Locale locale) {
                        // The label is display only, so text-to-value conversion is refused.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public String convertToString(Object o, Locale locale) {
                        Integer value = (Integer) o;
                        if (value == null) {
                            return "n/a";
                        } else if (value == 4) {
                            return getString("client.name");
                        } else if (value == 2) {
                            return getString("designer.name");
                        } else if (value == 1) {
                            return getString("gateway.name");
                        } else {
                            return String.format("Unknown (%d)", value);
                        }
                    }
                };
                return converter;
            } else {
                return super.getConverter(type);
            }
        }
    }

    /**
     * Displays an integer status code through AuditStatus's text form, or "n/a" when the value is
     * null.
     */
    private static class StatusCodeLabel extends Label {
        public StatusCodeLabel(final String id) {
            super(id);
        }

        @Override
        public <C> IConverter<C> getConverter(Class<C> type) {
            if (Integer.class.equals(type) || int.class.equals(type)) {
                @SuppressWarnings("unchecked") IConverter<C> converter = new IConverter<C>() {

                    @Override
                    public C convertToObject(String value, Locale locale) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public String convertToString(Object o, Locale locale) {
                        Integer value = (Integer) o;
                        if (value == null) {
                            return "n/a";
                        } else {
                            return new AuditStatus(value).toString();
                        }
                    }
                };
                return converter;
            } else {
                return super.getConverter(type);
            }
        }
    }

    /**
     * These accessors are what the property model calls for the filter text fields.
     */
    public String getActionFilter() {
        return actionFilter;
    }

    public void setActionFilter(String actionFilter) {
        this.actionFilter = actionFilter;
    }

    public String getActorFilter() {
        return actorFilter;
    }

    public void setActorFilter(String actorFilter) {
        this.actorFilter = actorFilter;
    }

    public String getTargetFilter() {
        return targetFilter;
    }

    public void setTargetFilter(String targetFilter) {
        this.targetFilter = targetFilter;
    }
}
