/*
 * Builds example discovery URLs from this gateway's own OPC UA server bind addresses and port, and
 * stores the typed URL in the model's tempDiscoveryUrl. next() normalizes that URL and runs
 * FindServers against it. It keeps only Server and ClientAndServer applications and stores them as
 * de-duplicated DiscoveryDescriptions in the shared model before it moves to
 * ChooseDiscoveryServerStep. If nothing is found or the call fails, it returns this same step, and
 * an error message is placed on the form.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.DiscoveryDescription;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.types.enumerated.ApplicationType;
import org.eclipse.milo.opcua.stack.core.types.structured.ApplicationDescription;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Wizard step in which users type in a discovery server to search for endpoints on. This looks up the OPC-UA servers
 * known to that discovery server.
 */
public class DiscoveryServerLookupStep extends AbstractDiscoveryWizardStep {

    private Form form;
    private EndpointDataModel model;

    public DiscoveryServerLookupStep(final EndpointDataModel dataModel, IWizard wizard) {
        // The null predecessor makes this the wizard's first step.
        super(null, BundleUtil.get().getString("opcua.config.discovery-lookup.title"), dataModel, wizard);
        this.model = dataModel;

        IgnitionWebApp webApp = (IgnitionWebApp) getApplication();
        // Read-only query for the single OPC UA server settings record; queryOne returns one
        // record.
        SQuery<OpcUaServerSettingsRecord> serverSettingsQuery = new SQuery<>(OpcUaServerSettingsRecord.META, SQueryMode.SREAD_ONLY);

        OpcUaServerSettingsRecord serverSettings = webApp.getContext()
                .getPersistenceInterface()
                .queryOne(serverSettingsQuery);

        StringBuilder endpointUrlExample = new StringBuilder();
        endpointUrlExample.append("Example");
        try{
            String[] bindAddressList = serverSettings.getBindAddressList().split(",");
            if(bindAddressList.length > 1) {
                // Only make it plural if necessary
                endpointUrlExample.append("s");
            }
            endpointUrlExample.append(": ");
            for(int i = 0; i < bindAddressList.length; i++){
                String bindAddress = bindAddressList[i];
                endpointUrlExample.append(String.format("opc.tcp://%s:%s/discovery", bindAddress,
                        serverSettings.getBindPort()));
                // The separator goes between entries only, never after the last one.
                if(bindAddressList.length != i + 1){
                    endpointUrlExample.append(", ");
                }
            }
        }
        catch(Exception ex){
            // The failure is only logged, so the label shows whatever text was built before the
            // failure, at least "Example".
            LoggerEx.newBuilder().build(getClass().getName()).error("Error getting OPC-UA server configuration:", ex);
        }

        add(new Label("example", Model.of(endpointUrlExample)));

        form = new Form("form");
        // Bound to tempDiscoveryUrl rather than discoveryUrl; discoveryUrl is set later by the
        // radio choice in ChooseDiscoveryServerStep.
        TextField<String> discoveryUrlField = new TextField<>("discovery-url",  new PropertyModel<>(model,"tempDiscoveryUrl"));
        discoveryUrlField.setLabel(new ResourceModel("opcua.config.discovery-url.name"));
        discoveryUrlField.setRequired(true);

        form.add(discoveryUrlField);

        add(form);
    }

    public Form getForm() {
        return form;
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        String discoveryUrl = model.getObject().getTempDiscoveryUrl();
        // findServers must fill the discovery list before the next step is built, because that
        // step reads the list in its constructor.
        if(findServers(discoveryUrl)) {
            return new ChooseDiscoveryServerStep(this, model, getWizard());
        }
        else{
            // Staying on this step lets the form error show and the user correct the URL.
            return this;
        }
    }

    private boolean findServers(String discoveryUrl) {
        List<DiscoveryDescription> serializableServer = new ArrayList<>();
        try {
            if (!discoveryUrl.startsWith("opc.tcp://")) {
                discoveryUrl = "opc.tcp://" + discoveryUrl;
            }
            model.getObject().setTempDiscoveryUrl(discoveryUrl);

            // Only bother with Servers and ClientAndServers - we want a server to attach to.
            List<ApplicationDescription> servers = DiscoveryClient.findServers(discoveryUrl).get()
                    .stream()
                    .filter(s -> ApplicationType.Server.equals(s.getApplicationType()) ||
                            ApplicationType.ClientAndServer.equals(s.getApplicationType()))
                    .collect(Collectors.toList());

            for (int i = 0; i < servers.size(); i++) {
                ApplicationDescription applicationDescription = servers.get(i);

                DiscoveryDescription desc = new DiscoveryDescription();
                desc.setDiscoveryUrls(applicationDescription.getDiscoveryUrls());

                // Falls back to "" when the localized name has no text, so the name is never null.
                String applicationName = applicationDescription.getApplicationName().getText() != null ? applicationDescription.getApplicationName().getText() : "";
                desc.setName(applicationName);

                // Skips a description equal to one already collected.
                if(!serializableServer.contains(desc)) {
                    serializableServer.add(desc);
                }
            }
            model.getObject().setDiscoveryList(serializableServer);
        } catch (Exception e) {
            // The exception message is HTML-escaped before it is rendered as a form error.
            form.error(StringEscapeUtils.escapeHtml4(e.getMessage()));
            LoggerEx.newBuilder().build(getClass().getName()).error("Error looking up servers", e);
        }
        // True only when at least one server was collected, so an exception or an empty result
        // keeps the user on this step.
        return !serializableServer.isEmpty();
    }
}
