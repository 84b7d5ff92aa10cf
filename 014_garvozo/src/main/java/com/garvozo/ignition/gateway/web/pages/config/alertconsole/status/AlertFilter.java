/*
 * Builds the filter form for the live alert status view. Each field and drop-down is bound by a
 * PropertyModel straight onto the shared StatusPage.WicketAlertFilter. A submit therefore writes
 * the user's choices into that object, and AlertTable reads it on its next load.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.status;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.Arrays;

import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;

public class AlertFilter extends Panel {


    public AlertFilter(String id, final StatusPage.WicketAlertFilter filter) {
        super(id);

        Form form = new Form("form");

        form.add(new TextField("system", new PropertyModel(filter, "system")));
        form.add(new TextField("path", new PropertyModel(filter, "path")));
        form.add(new TextField("stateName", new PropertyModel(filter, "stateName")));

        // Each severity list offers all AlertSeverity constants, and the two choices are stored
        // independently of each other.
        form.add(new DropDownChoice("minSeverity", new PropertyModel(filter, "minSeverity"),  Arrays.asList(AlertSeverity.values())));
        form.add(new DropDownChoice("maxSeverity", new PropertyModel(filter, "maxSeverity"),  Arrays.asList(AlertSeverity.values())));

        // Required, so a submit can't leave active or acked null; Any is the value that means no
        // restriction.
        form.add(new DropDownChoice("active", new PropertyModel(filter, "active"), Arrays.asList(BooleanTriChoice.values())).setRequired(true));
        form.add(new DropDownChoice("acked", new PropertyModel(filter, "acked"), Arrays.asList(BooleanTriChoice.values())).setRequired(true));

        form.add(new Button("submit", new ResourceModel("Button.Filter", "Filter")));

        add(form);
    }

}
