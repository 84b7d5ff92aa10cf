/*
 * Base Wicket wizard that keeps a config page and a data model, and when the user finishes hands
 * both to the subclass's onFinish hook. It hides the inherited feedback panel and installs
 * GatewayWizardButtonBar. Callers pass a wizard model to initWizardModel, which forwards it to
 * Wizard.init so the inherited wizard can build its steps.
 */
package com.garvozo.ignition.gateway.web.components.wizard;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.IWizardModel;
import org.apache.wicket.extensions.wizard.Wizard;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;

public abstract class GatewayWizard extends Wizard
{
    private IConfigPage configPage;

    public GatewayWizard(String id, IConfigPage configPage, IModel dataModel)
    {
        super(id);

        this.configPage = configPage;

        setDefaultModel(dataModel);
    }

    public abstract void onFinish(IModel model, IConfigPage configPage);

    @Override
    public void onFinish()
    {
        IModel<?> dataModel = getDefaultModel();
        // The default model is the data model given to the constructor, unless something replaced
        // it since.
        onFinish(dataModel, configPage);
    }

    public void initWizardModel(IWizardModel model)
    {
        init(model);
    }

    @Override
    protected Component newFeedbackPanel(String id)
    {
        return new FeedbackPanel(id)
        {
            @Override
            public boolean isVisible()
            {
                // The panel is still created, but it always reports itself invisible, so feedback
                // messages are not shown inside the wizard.
                return false;
            }
        };
    }

    @Override
    protected Component newButtonBar(String id)
    {
        return new GatewayWizardButtonBar(id, this);
    }

}
