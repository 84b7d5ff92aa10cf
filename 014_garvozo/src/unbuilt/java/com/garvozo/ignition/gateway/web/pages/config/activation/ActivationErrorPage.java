/*
 * Configuration panel that shows an activation failure message and offers a link back to cd-key
 * entry.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;

public class ActivationErrorPage extends ConfigPanel {
    private static final String[] menuPath = {};

    public ActivationErrorPage(String message) {
        super("Activation.ActivationError.Title");

        // The message is prefixed, so "Error activating cd-key." is shown as "Details: Error
        // activating cd-key.".
        add(new Label("error-message", String.format("Details: %s", message)));

        // Clicking swaps in a new EnterCDKeyPage; the cast assumes the running Wicket application
        // is the GatewayContext.
        add(new Link("enter-cdkey-link") {
            @Override
            public void onClick() {
                ((GatewayContext) Application.get()).setResponseConfigPanel(new EnterCDKeyPage());
            }
        });
    }

    @Override
    public String[] getMenuPath() {
        return menuPath;
    }
}
