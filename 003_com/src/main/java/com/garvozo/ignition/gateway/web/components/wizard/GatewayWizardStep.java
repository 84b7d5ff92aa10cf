/*
 * Base dynamic wizard step that uses a shared data model as its default model; each subclass
 * decides whether it ends the wizard and which step follows.
 */
package com.garvozo.ignition.gateway.web.components.wizard;

import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.model.IModel;

public abstract class GatewayWizardStep extends DynamicWizardStep
{

    public GatewayWizardStep(DynamicWizardStep previousStep, String title, IModel dataModel)
    {
        // The summary is passed as null, so a step has no summary text.
        super(previousStep, title, null);

        setDefaultModel(dataModel);
    }


    public abstract boolean isLastStep();

    @SuppressWarnings({"unchecked"})
    public abstract IDynamicWizardStep next();

}
