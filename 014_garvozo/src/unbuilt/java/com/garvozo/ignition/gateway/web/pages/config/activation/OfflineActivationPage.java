/*
 * Configuration panel for activating without reaching the licensing service. It rebuilds an
 * ActivationRequest from the given cd-key and this system's id and details and offers it as a
 * downloadable text file. It then takes back an uploaded license through a multipart form, checks
 * it with validateLicenseFile, passes its bytes to SRContext activation, and redirects to the
 * licensing config page on success.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.Config;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ContentDisposition;
import org.apache.wicket.request.resource.ResourceStreamResource;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

public class OfflineActivationPage extends ConfigPanel {
    private static final String[] menuPath = {};

    /**
     * Kept as a field so onSubmit and validateLicenseFile can read the upload after the form is
     * processed.
     */
    private FileUploadField licenseUploadField;

    public OfflineActivationPage(CDKey cdKey) {
        super("Activation.OfflineActivation.Title");

        add(new NotePanel("notepanel", (IModel) new LenientResourceModel("Activation.OfflineActivation.Note")));

        try {
            ActivationRequest request = new ActivationRequest(cdKey, SystemInfo.get().getSystemId(), SystemInfo.get().getSystemDetails());

            add(new ResourceLink("download-link", new ActivationRequestResource(request)));
        } catch (Exception e) {
            // Failing to build the request swaps in ActivationErrorPage with a fixed message; the
            // cause goes only to the log.
            final String message = "Error creating ActivationRequest.";
            log().error(message, e);

            ((GatewayContext) Application.get()).setResponseConfigPanel(new ActivationErrorPage(message));
        }

        Form<?> form = new Form<Object>("activate-form") {
            @Override
            protected void onSubmit() {
                // activate with the uploaded license file
                if (validateLicenseFile()) {
                    try {
                        SRContext.get().activate(licenseUploadField.getFileUpload().getBytes());

                        // redirect to licensing page
                        setResponsePage(new Config(new PageParameters().add("path", "system.licensing")));
                    } catch (Exception e) {
                        // Any activation failure is reported through the session's error method
                        // and the page is left in place.
                        SRSession.get().error("Error writing license file.", e);
                    }
                } else {
                    // A missing, empty or wrongly named upload is flagged as a form error and
                    // activation is not attempted.
                    error("Please provide a license.ipl file.");
                }
            }
        };

        form.add(licenseUploadField = new FileUploadField("license-file-field"));

        form.add(new Button("activate-button", (IModel) new LenientResourceModel("words.activate")));

        // File upload fields need multipart encoding; without it the upload would not reach
        // getFileUpload.
        form.setMultiPart(true);

        add(form);
    }

    private boolean validateLicenseFile() {
        FileUpload file = licenseUploadField.getFileUpload();

        // All four checks must pass: an upload exists, it has at least one byte, it has a client
        // name, and that name ends with a dot plus the bundle's license extension. Only the client
        // name is lowercased, so MyLicense.IPL passes when the bundle value is ipl.
        return file != null && file.getSize() >= 1 && file.getClientFileName() != null && file.getClientFileName().toLowerCase().endsWith("." + BundleUtil.get().getString("Extensions.LicenseFile"));
    }

    /**
     * Download resource served as an attachment named activation_request.txt in UTF-8; as an inner
     * class it is tied to the page instance.
     */
    public class ActivationRequestResource extends ResourceStreamResource {
        private ActivationRequest request;

        public ActivationRequestResource(ActivationRequest request) {
            this.request = request;
            setFileName("activation_request.txt");
            setContentDisposition(ContentDisposition.ATTACHMENT);
            setTextEncoding("utf-8");
        }

        @Override
        public IResourceStream getResourceStream() {
            // The Base64 text is recomputed from the stored request each time the stream is
            // requested.
            return new StringResourceStream(request.toBase64(), "text/plain");
        }
    }

    @Override
    public String[] getMenuPath() {
        return menuPath;
    }
}
