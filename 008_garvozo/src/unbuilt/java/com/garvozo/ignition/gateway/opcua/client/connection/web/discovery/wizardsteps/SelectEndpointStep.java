/*
 * Lists each discovered endpoint as a radio choice showing its security policy, mode and URL. The
 * selection is bound to the model's chosenEndpoint. Each radio carries its own freshly built
 * SimpleEndpointDescription rather than the list entry. On next(), the chosen URL's host and port
 * get a TCP probe. An unreachable host leads to EndpointHostOverrideStep. A reachable host with a
 * non-empty certificate that is not already trusted leads to ManageCertificateStep. Anything else
 * goes straight to ConfirmConnectionSettingsStep.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDiscoveryWizard;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.AttributeModifier;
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
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

public class SelectEndpointStep extends AbstractDiscoveryWizardStep {

    private Form form;
    /**
     * transient keeps the logger out of the page's serialized state.
     */
    private transient LoggerEx logger = LoggerEx.newBuilder().build(this.getClass().getName());

    private EndpointDataModel dataModel;

    public SelectEndpointStep(DynamicWizardStep previousStep, EndpointDataModel dataModel, IWizard wizard) {
        super(previousStep, BundleUtil.get().getString("opcua.config.select-endpoint.title"), dataModel, wizard);
        this.dataModel = dataModel;

        // add form to the panel
        form = new Form("form");
        add(form);

        RadioGroup<SimpleEndpointDescription> group = new RadioGroup<>(
                "endpoint-url", new PropertyModel<SimpleEndpointDescription>(dataModel, "chosenEndpoint"));
        // Required: submitting with no endpoint selected fails validation, and the resource label
        // names the field in the message.
        group.setRequired(true);
        group.setLabel(new ResourceModel("config.endpoint-url.name"));

        form.add(group);

        // The list is read from the model when this step is constructed.
        ListView listView = new ListView<SimpleEndpointDescription>("listView", dataModel.getObject().getEndpointList()) {
            @Override
            protected void populateItem(ListItem<SimpleEndpointDescription> item) {
                SimpleEndpointDescription sed = item.getModelObject();

                // If the policy URI is not recognised, UaException is logged and the rest of this
                // row's components are not added.
                try {
                item.add(new Label("policy", SecurityPolicy.fromUri(sed.getSecurityPolicyUri()).toString()));
                item.add(new Label("mode", MessageSecurityMode.from(sed.getSecurityMode()).name()));
                item.setOutputMarkupId(true);
                item.add(addSelectedClassBehavior(item.getMarkupId()));

                // Arrays.asList of a single URL gives a one-element list, so each endpoint row
                // renders exactly one radio.
                item.add(new ListView<String>("urls", Arrays.asList(sed.getUrl())) {
                    @Override
                    protected void populateItem(ListItem<String> innerItem) {
                        // A new object per radio makes the stored chosenEndpoint independent of
                        // the list entry. Fields not copied here keep whatever a new
                        // SimpleEndpointDescription holds.
                        SimpleEndpointDescription disc = new SimpleEndpointDescription();
                        disc.setEndpointOverrideUrl(sed.getEndpointOverrideUrl());
                        disc.setSecurityPolicyUri(sed.getSecurityPolicyUri());
                        disc.setSecurityMode(sed.getSecurityMode());

                        disc.setUrl(innerItem.getModelObject());
                        disc.setCertificate(sed.getCertificate());

                        Radio radio = new Radio<SimpleEndpointDescription>("endpoint", new Model(disc), group);
                        radio.setOutputMarkupId(true);

                        // check if this is the first item to select it
                        if (innerItem.getIndex() == 0 && item.getIndex() == 0) {
                            item.add(AttributeAppender.replace("class", "selected"));
                            radio.add(AttributeAppender.replace("checked", "checked"));
                        }

                        innerItem.add(radio);
                        Label label = new Label("label", new Model<String>(innerItem.getModelObject()));
                        // The label's for attribute uses the radio's rendered markup id, so
                        // clicking the URL text selects the radio.
                        label.add(new AttributeModifier("for", radio.getMarkupId()));

                        innerItem.add(label);
                    }
                });
                } catch (UaException e) {
                    logger.error("Error parsing security policy from URI", e);
                }
            }
        };

        group.add(listView);
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        SimpleEndpointDescription chosenEndpoint = dataModel.getObject().getChosenEndpoint();
        String url = chosenEndpoint.getUrl();
        String host = EndpointUtil.getHost(url);
        int port = EndpointUtil.getPort(url);

        if (isHostReachable(host, port)) {
            // The certificate page appears only when a certificate is present and is not already
            // in the client trust list.
            if (!certificateAlreadyTrusted(chosenEndpoint) && !chosenEndpoint.getCertificate().isNullOrEmpty()) {
                return new ManageCertificateStep(this, dataModel, getWizard());
            }

            // cert already trusted or absent, skip the certificate page
            return new ConfirmConnectionSettingsStep(this, dataModel, getWizard());
        } else {
            return new EndpointHostOverrideStep(this, dataModel, getWizard());
        }
    }

    /**
     * Opens a plain TCP socket with a 2000 ms connect timeout. Any exception, such as an unknown
     * host, a refused connection or a timeout, logs a warning and returns false.
     * try-with-resources closes the socket either way.
     */
    protected static boolean isHostReachable(String address, int port) {
        try (Socket socket = new Socket()) {
            // this will throw an exception if the host + port cannot be connected to
            socket.connect(new InetSocketAddress(address, port), 2000);
            return true;
        } catch (Exception e) {
            LoggerEx.newBuilder().build(EndpointDiscoveryWizard.class).warnf("Unable to reach host: %s at port: %s", address, port);
            return false;
        }
    }

    /**
     * Compares only the first decoded certificate against the trusted set. Empty bytes or a decode
     * failure count as not trusted.
     */
    protected static boolean certificateAlreadyTrusted(SimpleEndpointDescription chosenEndpoint) {
        try {
            byte[] certBytes = chosenEndpoint.getCertificate().bytes();
            if (certBytes == null || certBytes.length == 0){
                return false;
            }
            List<X509Certificate> certChain = CertificateUtil.decodeCertificates(certBytes);

            return OpcUaModule.clientTrustListManager.getTrustedCertificates().contains(certChain.get(0));
        } catch (UaException e) {
            return false;
        }
    }
}
