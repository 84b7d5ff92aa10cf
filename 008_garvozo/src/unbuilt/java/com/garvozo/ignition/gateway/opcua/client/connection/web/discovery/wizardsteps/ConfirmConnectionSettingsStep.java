/*
 * Final, read-only step that shows the collected settings: the discovery URL, the chosen endpoint
 * URL, the host override, and the endpoint's security mode and policy by name. isLastStep() is
 * true and next() returns null, so the wizard ends here.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

public class ConfirmConnectionSettingsStep extends AbstractDiscoveryWizardStep {
    public ConfirmConnectionSettingsStep(final DynamicWizardStep prevStep, final EndpointDataModel dataModel, IWizard wizard) {
        // Unlike the other steps, the title here is a literal string rather than a bundle key.
        super(prevStep, "Confirm Connection Settings", dataModel, wizard);

        add(new Label("discover-url-label", dataModel.getObject().getDiscoveryUrl()));

        // An earlier step must already have set the chosen endpoint, because its fields are read
        // straight away.
        SimpleEndpointDescription endpointDescription = dataModel.getObject().getChosenEndpoint();
        add(new Label("endpoint-url-label", endpointDescription.getUrl()));
        add(new Label("endpoint-override-label", dataModel.getObject().getHostOverride()));
        // Turns the numeric mode stored by ChooseDiscoveryServerStep back into its enum so the
        // name can be shown.
        add(new Label("endpoint-mode-label", MessageSecurityMode.from(endpointDescription.getSecurityMode()).name()));

        // "-" stays as the label when fromUri throws UaException for a URI that SecurityPolicy
        // does not recognise.
        String securityPolicy = "-";
        try {
             securityPolicy = SecurityPolicy.fromUri(endpointDescription.getSecurityPolicyUri()).toString();
         } catch (UaException ignored) {}

        add(new Label("endpoint-policy-label", securityPolicy));
    }

    @Override
    public boolean isLastStep() {
        return true;
    }

    @Override
    public IDynamicWizardStep next() {
        return null;
    }
}
