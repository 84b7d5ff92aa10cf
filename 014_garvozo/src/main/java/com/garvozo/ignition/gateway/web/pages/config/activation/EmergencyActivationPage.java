/*
 * Configuration panel that renders a form with an emergency-code text field and an Activate
 * button, listed under an empty menu path.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;

public class EmergencyActivationPage extends ConfigPanel {
    private static final String[] menuPath = {};

    public EmergencyActivationPage() {
        super("Activation.EmergencyActivation.Title");

        Form form = new Form("emergency-form") {
            @Override
            protected void onSubmit() {
            }
        };

        // The untyped Model starts with no value, so the field renders blank and holds whatever
        // text is submitted.
        form.add(new TextField("emergency-code-field", new Model()));

        // The button's model supplies its caption.
        form.add(new Button("activate-button", new Model("Activate")));

        add(form);
    }

    @Override
    public String[] getMenuPath() {
        return menuPath;
    }
}
