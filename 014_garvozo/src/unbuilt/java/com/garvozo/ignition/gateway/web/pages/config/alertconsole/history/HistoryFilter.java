/*
 * Builds the search form for stored alert history. The form's CompoundPropertyModel binds each
 * component that lacks its own model to the WicketHistoryFilter property named by its id. Active
 * and acked instead use explicit property models on the same object. The storage profile choices
 * are read from the persistence layer once, when the panel is constructed, and each is wrapped in
 * a serializable holder carrying only its id and name.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.history;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageProfileRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.pages.config.alertconsole.status.BooleanTriChoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.extensions.yui.calendar.DateTimeField;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;

import fenmevik.dataset.SQuery;

public class HistoryFilter extends Panel {

    @SuppressWarnings("deprecation")
    public HistoryFilter(String id, final HistoryPage.WicketHistoryFilter filter) {
        super(id);

        Form<HistoryPage.WicketHistoryFilter> filterForm = new Form<HistoryPage.WicketHistoryFilter>("form", new CompoundPropertyModel<HistoryPage.WicketHistoryFilter>(filter));

        DropDownChoice<StorageProfileHolder> profileDropDown = new DropDownChoice<StorageProfileHolder>("profile", getStorageProfileList());
        profileDropDown.setRequired(true);
        // Shows the profile name and uses its id as the option value, so the submitted value is
        // matched back to a holder by id.
        profileDropDown.setChoiceRenderer(new IChoiceRenderer<StorageProfileHolder>() {
            @Override
            public Object getDisplayValue(StorageProfileHolder holder) {
                return holder.getName();
            }

            @Override
            public String getIdValue(StorageProfileHolder holder, int index) {
                return holder.getId().toString();
            }
        });
        filterForm.add(profileDropDown);


        filterForm.add(new TextField("system"));
        filterForm.add(new TextField("path"));
        filterForm.add(new TextField("stateName"));

        // No model argument: these take the minSeverity and maxSeverity properties from the form's
        // compound model.
        filterForm.add(new DropDownChoice("minSeverity", Arrays.asList(AlertSeverity.values())));
        filterForm.add(new DropDownChoice("maxSeverity", Arrays.asList(AlertSeverity.values())));

        // Bound by an explicit PropertyModel on the filter rather than through the form model;
        // unlike the status form, these are not marked required.
        filterForm.add(new DropDownChoice("active", new PropertyModel<BooleanTriChoice>(filter, "active"), Arrays.asList(BooleanTriChoice.values())));
        filterForm.add(new DropDownChoice("acked", new PropertyModel<BooleanTriChoice>(filter, "acked"), Arrays.asList(BooleanTriChoice.values())));

        // Both ends of the time range are required, since the table passes them straight to the
        // storage query.
        filterForm.add((new DateTimeField("startTime")).setRequired(true));
        filterForm.add((new DateTimeField("endTime")).setRequired(true));

        filterForm.add(new Button("submit", new ResourceModel("Button.Submit", "Submit")));

        add(filterForm);
    }


    /**
     * Queries every AlertStorageProfileRecord and copies each one's id and name into a holder, so
     * the drop-down keeps only serializable holders; no records yields an empty list.
     */
    private List<StorageProfileHolder> getStorageProfileList() {
        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();

        List<StorageProfileHolder> holders = new ArrayList<StorageProfileHolder>();

        List<AlertStorageProfileRecord> records = context.getPersistenceInterface().query(new SQuery<AlertStorageProfileRecord>(AlertStorageProfileRecord.META));
        for(AlertStorageProfileRecord record : records) {
            holders.add(new StorageProfileHolder(record.getId(), record.getName()));
        }

        return holders;
    }

    /**
     * Serializable so the selected holder can live in the filter and in the choice list across
     * requests.
     */
    public static class StorageProfileHolder implements Serializable {
        private Long id;
        private String name;

        public StorageProfileHolder(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
