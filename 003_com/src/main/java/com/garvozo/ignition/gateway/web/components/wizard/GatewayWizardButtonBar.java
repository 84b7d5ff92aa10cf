/*
 * Button bar that adds nothing to Wicket's stock wizard bar; GatewayWizard installs it as its
 * button bar.
 */
package com.garvozo.ignition.gateway.web.components.wizard;

import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.WizardButtonBar;

public class GatewayWizardButtonBar extends WizardButtonBar
{
    public GatewayWizardButtonBar(String id, IWizard wizard)
    {
        super(id, wizard);
    }
}
