/*
 * Builds a form for entering the fields of an alert message: system, path, state name and a
 * required severity. Every input writes into one DefaultAlertMessage held by the panel, which both
 * the form's compound model and the severity dropdown point at.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.alert.DefaultAlertMessage;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.Arrays;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class GenerateAlertPanel extends Panel {
    
    private final DefaultAlertMessage alertMessage;

    public GenerateAlertPanel(String id) {
        super(id);
        // A new message is made for each panel instance, and flag 1 is set to true before the form
        // binds to it, so the object starts with that flag on.
        this.alertMessage = new DefaultAlertMessage();
        this.alertMessage.setAlertFlag(1, true);

        Form<AlertMessage> form = new Form<AlertMessage>("form") {
            @Override
            protected void onSubmit() {
            }
        };

        // With a compound property model, the text fields below that have no model of their own
        // read and write the alertMessage property matching their id, such as "path".
        form.setModel(new CompoundPropertyModel<AlertMessage>(alertMessage));
        
        form.add(new Label("systemLabel", new LenientResourceModel("Generate.System.Name")));
        form.add(new TextField("system"));

        form.add(new Label("pathLabel", new LenientResourceModel("Generate.Path.Name")));
        form.add(new TextField("path"));

        form.add(new Label("stateNameLabel", new LenientResourceModel("Generate.State.Name")));
        form.add(new TextField("stateName"));
        
        form.add(new Label("stateSeverityLabel", new LenientResourceModel("Generate.Severity.Name")));
        // This is bound explicitly to the same property, its choices are every AlertSeverity
        // constant, and setRequired makes a submit with no selection fail validation.
        form.add(new DropDownChoice<AlertSeverity>("stateSeverity", new PropertyModel<AlertSeverity>(alertMessage, "stateSeverity"),
                Arrays.asList(AlertSeverity.values())).setRequired(true));
        
        form.add(new Button("generate", Model.of("Register")));
        
        add(form);
        
    }
}
