/*
 * Panel showing a localized notice that is visible only when the gateway's license manager reports
 * a developer license. It re-renders itself on a timer, so its visibility follows the current
 * license.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Application;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.time.Duration;

/**
 * Shows a message while the gateway is running with a developer license.
 */
public class DeveloperPanel extends Panel {

    public DeveloperPanel(String id) {
        super(id);
        // A markup id is needed so the timer's Ajax response can target this panel.
        setOutputMarkupId(true);
        add(new Label("message", new LenientResourceModel("devpanel.message")));
        
        // Re-render every 10 seconds so the panel appears or disappears when the license changes elsewhere.
        add(new AbstractAjaxTimerBehavior(Duration.seconds(10)) {
            protected void onTimer(AjaxRequestTarget ajaxRequestTarget) {
                ajaxRequestTarget.add(DeveloperPanel.this);
            }
        });
    }
    
    @Override
    public boolean isVisible() {
        // The Application is cast to GatewayContext; a missing license manager or license counts
        // as not a developer license.
        GatewayContext context = (GatewayContext) Application.get();
        if (context != null && context.getLicenseManager() != null) {
            License license = context.getLicenseManager().getLicense();
            if (license != null) {
                return license.isDeveloperLicense();
            }
        }
        return false;
    }
}
