/*
 * Second discovery step: shows each server found by the lookup step, with one radio per distinct
 * discovery URL, and binds the choice to the model's discoveryUrl while tracking the matching
 * server name. next() then asks the chosen URL for its endpoints, stores de-duplicated copies in
 * the shared model, and goes on to SelectEndpointStep. When no endpoint comes back, including
 * after any lookup error, it goes to ManualDiscoveryServerEntryStep instead.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.DiscoveryDescription;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class ChooseDiscoveryServerStep extends AbstractDiscoveryWizardStep {

    private Form<DiscoveryDescription> form;
    private EndpointDataModel model;

    public ChooseDiscoveryServerStep(final DynamicWizardStep prevStep, final EndpointDataModel dataModel, IWizard wizard) {
        super(prevStep, BundleUtil.get().getString("opcua.config.choose-discovery-server.title"), dataModel, wizard);
        this.model = dataModel;

        form = new Form<>("form");
        form.setOutputMarkupId(true);
        add(form);

        // The radio group writes straight into the shared model's discoveryUrl; setRequired keeps
        // the wizard from advancing until a URL is picked.
        RadioGroup<String> group = new RadioGroup<>("discovery-url", new PropertyModel(dataModel, "discoveryUrl"));
        group.setLabel(new ResourceModel("opcua.config.discovery-url.name"));
        group.setRequired(true);
        form.add(group);

        // Read once, at construction; DiscoveryServerLookupStep.findServers fills this list before
        // it builds this step.
        List<DiscoveryDescription> discoveryServers = dataModel.getObject().getDiscoveryList();
        ListView<DiscoveryDescription> listView = new ListView<DiscoveryDescription>("listView", discoveryServers) {

            @Override
            protected void populateItem(ListItem<DiscoveryDescription> item) {

                item.setOutputMarkupId(true);
                item.add(new Label("serverName", item.getModelObject().getName()));

                // A server may report the same URL more than once; distinct() keeps one radio per
                // URL in first-seen order, so [a, b, a] gives [a, b].
                List<String> discoveryUrls = Arrays.stream(item.getModelObject().getDiscoveryUrls())
                        .distinct()
                        .collect(Collectors.toList());
                // A change on any radio inside this row reaches the row's behavior, which
                // highlights the whole server entry.
                item.add(addSelectedClassBehavior(item.getMarkupId()));
                item.add(new ListView<String>("discoveryServers", discoveryUrls) {
                    @Override
                    protected void populateItem(ListItem<String> innerItem) {
                        Radio<String> radio = new Radio<>("radio", new Model<>(innerItem.getModelObject()), group);
                        radio.setOutputMarkupId(true);
                        radio.add(new AjaxEventBehavior("change") {
                            @Override
                            protected void onEvent(AjaxRequestTarget ajaxRequestTarget) {
                                // The radio group stores only the URL, so the server name is
                                // recorded here on change: picking any URL under server X sets
                                // serverName to X's name.
                                model.getObject().setServerName(item.getModel().getObject().getName());
                            }
                        });
                        // While no URL is chosen yet, the first URL of the first server is checked by
                        // default. No change event fires for a default choice, so its server name is set directly.
                        String chosenUrl = model.getObject().getDiscoveryUrl();
                        // Only the first URL of the first server qualifies, and only while no URL
                        // has been chosen.
                        if (innerItem.getIndex() == 0 && item.getIndex() == 0
                                && (chosenUrl == null || chosenUrl.isEmpty())) {
                            model.getObject().setServerName(item.getModel().getObject().getName());
                            // replace sets the row's class to exactly "selected", the same class
                            // the client-side behavior toggles.
                            item.add(AttributeAppender.replace("class", "selected"));
                            radio.add(AttributeAppender.replace("checked", "checked"));
                        }
                        innerItem.add(radio);
                        innerItem.add(new Label("label", Model.of(innerItem.getModelObject()))
                                .add(new AttributeAppender("for", radio.getMarkupId())));
                    }
                });
            }
        };

        group.add(listView);
    }

    public Form<DiscoveryDescription> getForm() {
        return form;
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        // The endpoint lookup runs synchronously, so the request waits until the discovery call
        // finishes or fails.
        if(getEndpoints(this.model)) {
            return new SelectEndpointStep(this, model, getWizard());
        }
        else{
            return new ManualDiscoveryServerEntryStep(this, model, getWizard());
        }
    }

    /**
     * Given a model with a valid discoveryUrl, create a list of endpoints to connect to
     */
    private boolean getEndpoints(final EndpointDataModel model){
        // Declared before the try so that the return can still test it after an exception; a
        // failure before any endpoint is collected leaves it empty.
        List<SimpleEndpointDescription> availableEndpoints = new ArrayList<>();
        try{
            String discoveryUrl = model.getObject().getDiscoveryUrl();
            // get() blocks on the future; a failed or interrupted call throws here and lands in
            // the catch below.
            List<EndpointDescription> endpointDescriptions = DiscoveryClient.getEndpoints(discoveryUrl).get();

            for(EndpointDescription endpoint : endpointDescriptions){

                SimpleEndpointDescription sed = new SimpleEndpointDescription();

                sed.setUrl(endpoint.getEndpointUrl());
                // Stored as the numeric value; ConfirmConnectionSettingsStep turns it back into an
                // enum with MessageSecurityMode.from.
                sed.setSecurityMode(endpoint.getSecurityMode().getValue());
                sed.setSecurityPolicyUri(endpoint.getSecurityPolicyUri());
                sed.setCertificate(endpoint.getServerCertificate());

                // Skip duplicate endpoints
                if(!availableEndpoints.contains(sed)) {
                    availableEndpoints.add(sed);
                }
            }
            // Reached only when the whole loop completes; after an exception the model's earlier
            // endpoint list is left as it was.
            this.model.getObject().setEndpointList(availableEndpoints);
        }
        catch (Exception e){
            // The error is logged only, not put on the form.
            LoggerEx.newBuilder().build(getClass().getName()).error("Error looking up endpoint", e);
        }
        // True exactly when at least one endpoint was collected.
        return !availableEndpoints.isEmpty();
    }

}
