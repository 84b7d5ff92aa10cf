/*
 * Configuration panel where a user types a cd-key and activates the gateway online. The required
 * text field writes the key into the cdKey field through getCdKey/setCdKey. On submit, the key
 * plus this system's id and details become an ActivationRequest, sent as Base64 to the licensing
 * web service. A returned license is Base64-decoded and handed to SRContext, then the user is
 * redirected to the licensing config page. Failures route to ActivationErrorPage, or to
 * OfflineActivationPage when the service cannot be reached.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.IAAjaxIndicatorButton;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.pages.config.activation.ws.ActivationProxy;
import com.garvozo.ignition.licensing.common.LicensingException;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class EnterCDKeyPage extends ConfigPanel {
    private static final String[] menuPath = {"system","licensing"};

    /**
     * Holds the submitted key; it is bound by name through the PropertyModel below, so renaming it
     * or its accessors breaks the binding.
     */
    private CDKey cdKey;

    public EnterCDKeyPage() {
        super("Activation.EnterCDKey.Title");

        Form form = new Form<Object>("activate-form") {
            @Override
            protected void onSubmit() {
                ActivationRequest request = null;

                GatewayContext gatewayContext = (GatewayContext) Application.get();

                // Any failure building the request ends the submit here, since nothing can be sent
                // without it.
                try {
                    request = new ActivationRequest(cdKey, SystemInfo.get().getSystemId(), SystemInfo.get().getSystemDetails());
                } catch (Exception e) {
                    final String message = "Error creating ActivationRequest.";
                    log().error(message, e);
                    gatewayContext.setResponseConfigPanel(new ActivationErrorPage(message));

                    return;
                }

                final String serviceUrl = "http://licensing.example/services/Activation";

                ActivationProxy proxy = new ActivationProxy(serviceUrl);

                try {
                    // The request is serialized as Base64 for the service call, and the reply is
                    // itself a Base64 license string.
                    String licenseString = proxy.activateKey(request.toBase64());

                    try {
                        // set it
                        SRContext.get().activate(Base64.decode(licenseString));

                        // redirect to licensing page
                        setResponsePage(new Config(new PageParameters().add("path", "system.licensing")));
                    } catch (IOException e) {
                        log().error("Error activating cd-key.", e);
                        gatewayContext.setResponseConfigPanel(new ActivationErrorPage("Error activating cd-key."));

                        return;
                    }
                } catch (LicensingException e) {
                    log().error("Error activating cd-key.", e);
                    // A licensing refusal shows the description of the service's response code as
                    // the error details.
                    gatewayContext.setResponseConfigPanel(new ActivationErrorPage(e.getResponseCode().getDesc()));
                } catch (RemoteException e) {
                    // service unreachable, fall back to offline activation
                    log().error("Error activating cd-key.", e);
                    // The same cdKey is passed on so the offline page can build its own request
                    // file.
                    gatewayContext.setResponseConfigPanel(new OfflineActivationPage(cdKey));
                }
            }
        };

        TextField<CDKey> cdKeyTextField = new TextField<CDKey>("cdkey-field", (IModel<CDKey>) new PropertyModel<CDKey>(this, "cdKey"));
        // Because the field is required, Wicket skips onSubmit while it is empty, so cdKey has
        // been set whenever the request is built.
        cdKeyTextField.setRequired(true);

        form.add(cdKeyTextField);

        // The button reports through the feedback component inherited from ConfigPanel.
        form.add(new IAAjaxIndicatorButton("activate-button", (IModel) new LenientResourceModel("Activation.EnterCDKey.Button"), feedback));

        add(form);

        add(new NotePanel("notepanel", (IModel) new LenientResourceModel("Activation.EnterCDKey.Note")));
    }

    public CDKey getCdKey() {
        return cdKey;
    }

    public void setCdKey(CDKey cdKey) {
        this.cdKey = cdKey;
    }

    @Override
    public String[] getMenuPath() {
        return menuPath;
    }
}
