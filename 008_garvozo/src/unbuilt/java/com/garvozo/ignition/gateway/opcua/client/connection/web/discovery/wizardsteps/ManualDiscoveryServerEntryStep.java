/*
 * Builds the wizard page shown when the discovery URL could not be reached. It offers a radio
 * choice between reusing the saved temporary discovery URL and typing an override. On next(), the
 * chosen URL is written into the model's discoveryUrl, and the endpoints at that URL are fetched
 * synchronously with Milo's DiscoveryClient and stored in the model. The wizard moves to
 * SelectEndpointStep only if at least one endpoint came back; otherwise it stays on this step.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class ManualDiscoveryServerEntryStep extends AbstractDiscoveryWizardStep {

    /**
     * Bound by name through PropertyModel, so the field and its getter/setter names must stay in
     * step. The false default selects the "use discovery IP" option.
     */
    private Boolean useManualDiscoveryAddress = false;
    /**
     * Filled from the host-override text field, through PropertyModel by property name.
     */
    private String discoveryUrlOverride = "";
    private EndpointDataModel dataModel;
    private Form form;

    public ManualDiscoveryServerEntryStep(DynamicWizardStep previousStep, EndpointDataModel dataModel, IWizard wizard) {
        super(previousStep, BundleUtil.get().getString("opcua.config.manual-discovery-server.title"), dataModel, wizard);
        this.dataModel = dataModel;

        // add form to the panel
        form = new Form("form");
        add(form);

        RadioGroup<Boolean> radioGroup = new RadioGroup("group", new PropertyModel(this, "useManualDiscoveryAddress"));
        form.add(radioGroup);
        // Formatted once at construction, so it shows the discoveryUrl as it was when this page
        // was built.
        form.add(new Label("message", Model.of(String.format("The URL '%s' was unreachable. Please select an alternative below.", dataModel.getObject().getDiscoveryUrl()))));

        WebMarkupContainer useDiscoveryIpContainer = new WebMarkupContainer("useDiscoveryIpContainer");
        useDiscoveryIpContainer.setOutputMarkupId(true);
        // The first container starts highlighted, matching the false default of
        // useManualDiscoveryAddress.
        useDiscoveryIpContainer.add(AttributeModifier.replace("class", "selected"));
        // setOutputMarkupId(true) above makes the container's markup id render, and that id is
        // passed to the base-class behavior.
        useDiscoveryIpContainer.add(addSelectedClassBehavior(useDiscoveryIpContainer.getMarkupId()));

        // Model value FALSE is the "use discovery IP" choice; TRUE below is the manual override.
        useDiscoveryIpContainer.add(new Radio<Boolean>("use-discovery-ip", Model.of(Boolean.FALSE), radioGroup));
        // Shows tempDiscoveryUrl, the value that next() restores when this option is chosen.
        useDiscoveryIpContainer.add(new Label("use-discovery-ip-label", dataModel.getObject().getTempDiscoveryUrl()));
        radioGroup.add(useDiscoveryIpContainer);

        WebMarkupContainer manualOverrideContainer = new WebMarkupContainer("manualOverrideContainer");
        manualOverrideContainer.setOutputMarkupId(true);
        manualOverrideContainer.add(addSelectedClassBehavior(manualOverrideContainer.getMarkupId()));

        manualOverrideContainer.add(new Radio<Boolean>("override", Model.of(Boolean.TRUE), radioGroup));
        manualOverrideContainer.add(new TextField<String>("host-override", new PropertyModel<>(this, "discoveryUrlOverride")));
        radioGroup.add(manualOverrideContainer);
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        // TRUE means the user picked the override, whose text is used exactly as entered.
        if (useManualDiscoveryAddress == true) {
            dataModel.getObject().setDiscoveryUrl(getDiscoveryUrlOverride());
        } else {
            // just restore what was there from previously
            dataModel.getObject().setDiscoveryUrl(dataModel.getObject().getTempDiscoveryUrl());
        }

        // Returning this keeps the wizard on the same page, so the user can pick again.
        if (getEndpoints()) {
            return new SelectEndpointStep(this, dataModel, getWizard());
        }

        return this;
    }

    private boolean getEndpoints() {
        // Starts empty, so any exception during lookup leaves it empty and the method returns
        // false.
        List<SimpleEndpointDescription> availableEndpoints = new ArrayList<>();
        try {
            List<EndpointDescription> endpointDescriptions =
                    DiscoveryClient.getEndpoints(dataModel.getObject().getDiscoveryUrl()).get();

            for (EndpointDescription endpoint : endpointDescriptions) {
                SimpleEndpointDescription sed = new SimpleEndpointDescription();
                sed.setUrl(endpoint.getEndpointUrl());
                // Stores the numeric value of the security mode; SelectEndpointStep turns it back
                // with MessageSecurityMode.from.
                sed.setSecurityMode(endpoint.getSecurityMode().getValue());
                sed.setSecurityPolicyUri(endpoint.getSecurityPolicyUri());
                sed.setCertificate(endpoint.getServerCertificate());

                availableEndpoints.add(sed);
            }

            // The model's list is replaced only on success; after a failure, whatever list was
            // there before remains.
            dataModel.getObject().setEndpointList(availableEndpoints);
        } catch (Exception e) {
            // Attaches a visible error to the form, which shows on the redisplayed page.
            form.error("Error getting endpoint");
            LoggerEx.newBuilder().build(this.getClass().getName()).error("Error looking up endpoint", e);
        }

        // A server that answers with zero endpoints also gives false, but without the form error.
        return !availableEndpoints.isEmpty();
    }

    /**
     * These accessors are what the PropertyModels above use to read and write the fields.
     */
    public Boolean getUseManualDiscoveryAddress() {
        return useManualDiscoveryAddress;
    }

    public void setUseManualDiscoveryAddress(Boolean useManualDiscoveryAddress) {
        this.useManualDiscoveryAddress = useManualDiscoveryAddress;
    }

    public String getDiscoveryUrlOverride() {
        return discoveryUrlOverride;
    }

    public void setDiscoveryUrlOverride(String discoveryUrlOverride) {
        this.discoveryUrlOverride = discoveryUrlOverride;
    }
}
