/*
 * Base for the discovery wizard's steps. Each step is built with its predecessor, a title, the
 * shared model and the owning wizard, and gets a button bar. It also offers a client-side behavior
 * that moves a "selected" CSS class between list entries. Subclasses use getWizard() to build the
 * step that follows.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointWizardButtonBar;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardStep;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.model.IModel;

public abstract class AbstractDiscoveryWizardStep extends GatewayWizardStep {

    private IWizard wizard;

    public AbstractDiscoveryWizardStep(DynamicWizardStep previousStep, String title, IModel model, IWizard wizard) {
        super(previousStep, title, model);
        this.wizard = wizard;
        // isLastStep() is called while the subclass is still being constructed, so overrides must
        // return a constant that does not depend on the subclass's own fields.
        add(new EndpointWizardButtonBar("button-bar", wizard, isLastStep()));
    }


    /**
     * On each change event, removes "selected" from every li in any .choicelist, then adds it to
     * the element whose id is markupId; the id goes straight into a CSS selector, so it must be
     * the rendered markup id.
     */
    public AjaxEventBehavior addSelectedClassBehavior(String markupId){
        return new AjaxEventBehavior("change") {
            @Override
            protected void onEvent(AjaxRequestTarget target) {
                target.appendJavaScript("$('.choicelist li').removeClass('selected');");
                target.appendJavaScript(String.format("$('#%s').addClass('selected');", markupId));
            }
        };
    }

    protected IWizard getWizard() {
        return wizard;
    }
}
