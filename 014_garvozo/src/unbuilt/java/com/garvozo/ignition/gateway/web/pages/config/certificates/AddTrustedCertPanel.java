/*
 * Configuration panel whose form takes an uploaded file, parses it as an X.509 certificate and
 * writes its encoded bytes into a per-subsystem folder under the data directory's certificates
 * folder. A radio choice offers the subsystems, with the gateway network entry as the only option
 * and preselected. On success the config page switches back to the parent page. Parse, naming and
 * write problems are reported as form errors and leave the panel in place.
 */
package com.garvozo.ignition.gateway.web.pages.config.certificates;

import com.googlecode.wicket.jquery.ui.form.button.Button;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.web.GanTabPage;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.Model;

/**
 * Panel to upload a trusted certificate.
 */
public class AddTrustedCertPanel extends ConfigPanel {
    /**
     * Bundle key shown as the choice and also used as its id. Its '.Desc' variant supplies the
     * description text.
     */
    private static final String GAN_SELECTION = "Config.Certificates.Subsystem.GAN";
    private static final String GAN_FOLDER = "gateway_network";

    private IConfigPage configPage;
    private IncomingConnectionsPage parentPage;

    private AbstractSingleSelectChoice<String> choice;
    /**
     * Subsystem whose folder receives the file. It is set to GAN_SELECTION in the constructor and
     * compared in onSubmitInternal to pick GAN_FOLDER.
     */
    private String subsystemSelection;

    public AddTrustedCertPanel(final IConfigPage configPage, final IncomingConnectionsPage parentPage) {
        super("Config.Certificates.NewCertPanel.Title");

        this.configPage = configPage;
        this.parentPage = parentPage;

        Form form = new CsrfPreventingForm("form") {
            @Override
            public void onSubmitInternal() {
                FileUploadField uploadField = (FileUploadField) get("uploadField");
                FileUpload upload = uploadField.getFileUpload();


                // With the GAN entry selected, the target folder is
                // <dataDir>/certificates/gateway_network.
                File dataDir = IgnitionGateway.get().getSystemManager().getDataDir();
                File certDir = new File(dataDir.getPath() + File.separator + "certificates");
                File subsystemDir = null;
                if (GAN_SELECTION.equals(subsystemSelection)) {
                    subsystemDir = new File(certDir.getPath() + File.separator + GAN_FOLDER);
                }

                InputStream is = null;
                X509Certificate cert = null;
                // Any parse failure, including an upload that is not a certificate, becomes a form
                // error and leaves cert null, so nothing is written. The stream is closed quietly
                // either way.
                try {
                    is = upload.getInputStream();
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate) cf.generateCertificate(is);
                } catch (Exception e) {
                    error("Certificate could not be loaded: " + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(is);
                }

                if (cert != null) {
                    // The stored file takes the client's file name, but its content is the
                    // re-encoded certificate rather than the raw upload bytes.
                    File newCertFile = new File(subsystemDir + File.separator + upload.getClientFileName());
                    // A name that resolves outside the subsystem folder is rejected before the
                    // existence check and never reaches the write.
                    if (!isWithinDir(new File(String.valueOf(subsystemDir)), newCertFile)) {
                        error("Certificate cannot be saved: invalid file name.");
                    } else if (newCertFile.exists()) {
                        error("A certificate with this name already exists!");
                    } else {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(newCertFile);
                            fos.write(cert.getEncoded());
                            fos.flush();

                            // Navigation back happens only after the write succeeds. On failure
                            // the panel stays with the error shown.
                            configPage.setConfigPanel(parentPage);
                        } catch (Exception e) {
                            error("Certificate cannot be saved: " + e.getMessage());
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                    }
                }
            }
        };
        // Multipart encoding is what lets the upload field receive the file contents.
        form.setMultiPart(true);
        add(form);

        FileUploadField uploadField = new FileUploadField("uploadField");
        form.add(uploadField);

        subsystemSelection = GAN_SELECTION;
        List<String> subsystems = new ArrayList<>(Arrays.asList(
                GAN_SELECTION));
        choice = new DescriptiveRadioChoice<>(
                "choice",
                Model.of(subsystemSelection),
                Model.ofList(subsystems),
                new IDescriptiveChoiceRenderer<String>() {
                    @Override
                    public Object getDescriptionValue(String choice) {
                        return BundleUtil.get().getString(choice + ".Desc");
                    }

                    @Override
                    public Object getDisplayValue(String s) {
                        return s;
                    }

                    @Override
                    public String getIdValue(String s, int i) {
                        // Using the select string as its ID because we're using strings, not enums as choices.
                        return s;
                    }
                }
        );
        // Because null is not allowed and a value is required, a submission must carry a subsystem
        // selection.
        choice.setNullValid(false);
        choice.setRequired(true);
        form.add(choice);

        Button submitBtn = new Button("submit");
        form.add(submitBtn);
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links, and requires the
     * file path to start with the folder path plus a separator. Example: folder
     * /data/certificates/gateway_network with name ../x.crt resolves to /data/certificates/x.crt,
     * which fails the prefix test. The added separator also keeps a sibling such as
     * gateway_network2 from matching. An IOException during resolution counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Places this panel under the same menu entry as the gateway network tab page.
        return GanTabPage.MENU_ENTRY.getMenuLocation();
    }
}
