/*
 * Dynamic wizard model that starts at the given step and hides the Cancel button from the start.
 */
package com.garvozo.ignition.gateway.web.components.wizard;

import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardModel;

public class GatewayWizardModel extends DynamicWizardModel
{

    public GatewayWizardModel(GatewayWizardStep firstStep)
    {
        super(firstStep);

        setCancelVisible(false);
    }
}
