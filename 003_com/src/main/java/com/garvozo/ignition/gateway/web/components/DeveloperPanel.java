/*
 * A Wicket panel showing a localized developer message, rendered only while the gateway's current
 * license is a developer license. Visibility is checked by looking up the license through the
 * running application's gateway context.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

public class DeveloperPanel extends Panel {
    public DeveloperPanel(String id) {
        super(id);
        // Gives the panel's markup an id so it can be targeted later, for example by Ajax
        // refreshes.
        setOutputMarkupId(true);
        add(new CSSAttributeAppender("developer-panel"));
        add(new Label("message", new LenientResourceModel("devpanel.message")));
    }

    @Override
    public boolean isVisible() {
        // Assumes the running Wicket application is an IgnitionWebApp; any other application type
        // makes this cast throw.
        IgnitionWebApp app = (IgnitionWebApp) Application.get();
        GatewayContext ctx = app.getContext();
        // A missing context, license manager or license hides the panel rather than failing.
        if (ctx != null && ctx.getLicenseManager() != null) {
            License license = ctx.getLicenseManager().getLicense();

            if (license != null) {
                return license.isDeveloperLicense();
            }
            return false;
        }
        return false;
    }
}
