/*
 * Decides which host the client will connect to: either the host from the discovery URL or one the
 * user types. next() stores that choice as the model's hostOverride and checks that the host
 * answers on the chosen endpoint's port. It then goes to ManageCertificateStep when the endpoint
 * presents a certificate that is not yet trusted, and to confirmation otherwise. An unreachable
 * host keeps the user on this step.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

public class EndpointHostOverrideStep extends AbstractDiscoveryWizardStep{

    /**
     * Bound to the radio group through a PropertyModel on this step, which uses the getter and
     * setter below; false, the default, means the discovery host.
     */
    private Boolean manualEndpointOverride = false;
    /**
     * Filled from the text field, and used only when manualEndpointOverride is true.
     */
    private String hostOverride = "";

    private EndpointDataModel dataModel;
    private Form form;

    public EndpointHostOverrideStep(final DynamicWizardStep prevStep, EndpointDataModel dataModel, IWizard wizard){
        super(prevStep, BundleUtil.get().getString("opcua.config.override-endpoint.title"), dataModel, wizard);

        this.dataModel = dataModel;
        form  = new Form<>("form");
        add(form);

        RadioGroup<Boolean> radioGroup = new RadioGroup<>("group", new PropertyModel<>(this, "manualEndpointOverride"));
        form.add(radioGroup);

        // Use the discovery IP
        WebMarkupContainer useDiscoveryIpContainer = new WebMarkupContainer("useDiscoveryIpContainer");
        useDiscoveryIpContainer.setOutputMarkupId(true);
        // Highlighted from the start to match the default radio value of false.
        useDiscoveryIpContainer.add(AttributeModifier.replace("class", "selected"));
        useDiscoveryIpContainer.add(this.addSelectedClassBehavior(useDiscoveryIpContainer.getMarkupId()));

        useDiscoveryIpContainer.add(new Radio<>("use-discovery-ip", Model.of(Boolean.FALSE), radioGroup));
        useDiscoveryIpContainer.add(new Label("use-discovery-ip-label",
                EndpointUtil.getHost(dataModel.getObject().getTempDiscoveryUrl())));
        radioGroup.add(useDiscoveryIpContainer);

        // Use manual override
        WebMarkupContainer manualOverrideContainer = new WebMarkupContainer("manualOverrideContainer");
        manualOverrideContainer.setOutputMarkupId(true);
        manualOverrideContainer.add(this.addSelectedClassBehavior(manualOverrideContainer.getMarkupId()));
        manualOverrideContainer.add(new Radio<>("override", Model.of(Boolean.TRUE), radioGroup));
        manualOverrideContainer.add(new TextField<>("host-override", new PropertyModel<>(this,"hostOverride")));
        radioGroup.add(manualOverrideContainer);
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        if(manualEndpointOverride){
            // Only the host override is stored; the chosen endpoint's URL itself is left
            // unchanged.
            dataModel.getObject().setHostOverride(hostOverride);
        }
        else{
            // Retrieve the host from the URL
            String tempDiscoveryUrl = dataModel.getObject().getTempDiscoveryUrl();
            dataModel.getObject().setHostOverride(EndpointUtil.getHost(tempDiscoveryUrl));
        }

        String address = dataModel.getObject().getHostOverride() ;
        int port = EndpointUtil.getPort(dataModel.getObject().getChosenEndpoint().getUrl());

        if(SelectEndpointStep.isHostReachable(address, port)){
            // Certificate management comes only when the endpoint has a certificate that is not
            // yet trusted; an endpoint without one goes straight to confirmation.
            if(!SelectEndpointStep.certificateAlreadyTrusted(dataModel.getObject().getChosenEndpoint())
                    && !dataModel.getObject().getChosenEndpoint().getCertificate().isNullOrEmpty()) {
                return new ManageCertificateStep(this, dataModel, getWizard());
            }
            else {
                return new ConfirmConnectionSettingsStep(this, dataModel, getWizard());
            }
        }
        else{
            // Just send users back to this step
            return this;
        }
    }
    /**
     * Public accessors are needed by the PropertyModels on "manualEndpointOverride" and
     * "hostOverride".
     */
    public Boolean getManualEndpointOverride() {
        return manualEndpointOverride;
    }

    public void setManualEndpointOverride(Boolean manualEndpointOverride) {
        this.manualEndpointOverride = manualEndpointOverride;
    }

    public String getHostOverride() {
        return hostOverride;
    }

    public void setHostOverride(String hostOverride) {
        this.hostOverride = hostOverride;
    }
}
