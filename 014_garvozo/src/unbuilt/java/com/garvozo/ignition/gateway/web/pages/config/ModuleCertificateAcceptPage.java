/*
 * Shows the signing certificate of an uploaded module file and asks the user to accept it before
 * installing. The constructor sorts the chain into a trust level: 0 with no signature or chain, 1
 * when it looks self-signed or fails validation, and 2 when validateSigningCertificates accepts
 * it. It then fills the info label, button text and checkbox text to match, and flags any
 * certificate outside its validity window. The install link stays disabled until the agreed
 * checkbox is ticked. Clicking it stores the first certificate's thumbprint and subject name, then
 * installs the temporary file and returns to the module page.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.modules.CertificateRecord;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleVerificationException;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class ModuleCertificateAcceptPage extends ConfigPanel {

    /**
     * Bound by name to the checkbox through a PropertyModel. The install link reads it both to
     * enable itself and to guard onClick.
     */
    boolean agreed = false;

    private AjaxCheckBox checkBox;

    private Link installButton;

    /**
     * Temporary module file handed to the module manager on install.
     */
    private File file;

    private ViewCertificatePanel certificatePanel;

    /**
     * Stays null when there is no signed chain or the thumbprint cannot be computed;
     * saveCertThumbprint then stores nothing.
     */
    private byte[] thumbprint;

    /**
     * Passed to the certificate panel even for unsigned modules, where it keeps this single space.
     */
    private String subjectName = " "; // default if there is no cert info.


    public ModuleCertificateAcceptPage(
        IConfigPage configPage,
        final ModulePage returnPage,
        final String moduleFilename,
        File tempModuleFile,
        @Nullable List<X509Certificate> chain,
        boolean signaturePresent) throws IOException {
        super("Config.Modules.Cert.Title");

        Date validDate = null; // start
        Date expireDate = null; // end
        String issuerName = " ";

        boolean allowUnsigned = IgnitionGateway.get().getModuleManager().isAllowUnsigned();

        int trustLevel = 0; // 0=none, 1=untrusted or self-signed, 2=verified.

        this.file = tempModuleFile;

        Model<String> certInfoModel = Model.of("Default message");
        Label certLabel = new Label("certinfo", certInfoModel);
        // Model text is written into the page as markup rather than escaped.
        certLabel.setEscapeModelStrings(false);
        add(certLabel);

        Model<String> installButtonModel = Model.of("Default text");
        installButton = new Link("installButton") {
            @Override
            public void onClick() {
                // The thumbprint is saved before installing, so a failed install still leaves the
                // certificate record stored.
                if (agreed) {
                    saveCertThumbprint(thumbprint, moduleFilename, subjectName);
                    installModule(configPage, returnPage, moduleFilename);
                }
            }

            @Override
            public boolean isEnabled() {
                return agreed;
            }
        };

        installButton.add(new Label("buttonText", installButtonModel));
        installButton.setOutputMarkupId(true);
        add(installButton);

        Model checkboxTextModel = Model.of("Default text");
        Label checkboxText = new Label("checkboxText", checkboxTextModel);
        checkBox = new AjaxCheckBox("checkbox", new PropertyModel(this, "agreed")) {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Re-rendering the install link re-evaluates isEnabled after the checkbox changes
                // agreed.
                target.add(installButton);
            }
        };

        checkBox.add(checkboxText);
        add(checkBox);

        // cancel/back
        add(new Link("back") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPage);
            }
        });

        boolean invalidDate = false;

        // generate lots of text...
        if (signaturePresent && chain != null) {
            StringBuilder certInfoString = new StringBuilder();
            StringBuilder bannerText = new StringBuilder();

            // The first chain entry is taken as the signing certificate. Its names and validity
            // dates feed every message below.
            X509Certificate subjectCertificate = chain.get(0);
            validDate = subjectCertificate.getNotBefore();
            expireDate = subjectCertificate.getNotAfter();

            X500Principal issuer = subjectCertificate.getIssuerX500Principal();
            subjectName = GatewayUtils.getCertCommonName(subjectCertificate, false);
            issuerName = GatewayUtils.getCertCommonName(subjectCertificate, true);

            try {
                thumbprint = SecurityUtils.getCertificateThumbprintBytes(subjectCertificate);
            } catch (Exception e) {
                // A thumbprint failure does not stop the page; only the later certificate save is
                // skipped.
                thumbprint = null;
                LogUtil.getLogger("Gateway.Modules.Install").warnf("Thumbprint not available for certificate", e);
            }

            String installButtonText;
            String checkBoxButtonText;

            // The chain is treated as CA-issued only when the issuer name is not blank and its
            // common name differs from the subject's, ignoring case. For example, equal subject
            // and issuer common names take the self-signed branch.
            if (issuer != null && !StringUtils.isBlank(issuer.getName()) &&
                !StringUtils.equalsIgnoreCase(subjectName, issuerName)) {
                try {
                    // Throws when the chain fails validation, which drops to trust level 1 with
                    // the untrusted wording.
                    ModuleManagerImpl.validateSigningCertificates(chain);
                    installButtonText = BundleUtil.i18n("Config.Modules.Cert.AddCert");
                    bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Trusted.Warn"));
                    checkBoxButtonText = BundleUtil.i18n("Config.Modules.Cert.Agreement");
                    certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Trusted"));
                    trustLevel = 2;
                } catch (Exception e) {
                    LogUtil.getLogger("Gateway.Modules.Install")
                        .warnf("Certificate for module %s not trusted", moduleFilename);
                    installButtonText = BundleUtil.i18n("Config.Modules.Cert.Install");
                    bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted.Warn"));
                    checkBoxButtonText = BundleUtil.i18n("Config.Modules.Cert.Untrusted.Agree");
                    certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted"));
                    trustLevel = 1;
                }

            } else {
                // self-signed

                installButtonText = BundleUtil.i18n("Config.Modules.Cert.AddCert");
                bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted.Warn"));
                checkBoxButtonText = BundleUtil.i18n("Config.Modules.Cert.Untrusted.Agree");
                certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted"));
                trustLevel = 1;
            }

            // test date validity.  Append to both info window and cert type alert panel
            for (X509Certificate cert : chain) {
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    LogUtil.getLogger("Gateway.Modules.Install")
                        .warnf("Certificate for module %s not valid", moduleFilename);
                    DateFormat format = SimpleDateFormat.getDateTimeInstance();
                    certInfoString.append("\n\n")
                        .append(BundleUtil.i18n("Config.Modules.Cert.Expired",
                            format.format(validDate),
                            format.format(expireDate)));
                    bannerText.append("\n").append(BundleUtil.i18n("Config.Modules.Cert.Expired.Warn"));
                    invalidDate = true;
                }
            }

            certInfoModel.setObject(certInfoString.toString());
            installButtonModel.setObject(installButtonText);
            checkboxTextModel.setObject(checkBoxButtonText);

        } else {
            // no certificate.  Adjust the label text based on allowUnsigned
            String certInfoStr;
            // allowUnsigned decides whether the agreement checkbox can be ticked at all. Without
            // it, agreed stays false and the install link never enables.
            if (allowUnsigned) {
                certInfoStr = BundleUtil.i18n("Config.Modules.Cert.Unsigned.Dev");
            } else {
                certInfoStr = BundleUtil.i18n("Config.Modules.Cert.Unsigned.NotDev");
            }
            certInfoModel.setObject(certInfoStr);
            installButtonModel.setObject(BundleUtil.i18n("Config.Modules.Cert.Install"));
            checkBox.setEnabled(allowUnsigned);
            checkboxTextModel.setObject(BundleUtil.i18n("Config.Modules.Cert.Unsigned.Agree"));
        }

        // chain may be null here. The panel is hidden unless a signature was present.
        certificatePanel = new ViewCertificatePanel("viewCertPanel", chain, subjectName, trustLevel, invalidDate);
        add(certificatePanel);
        certificatePanel.setVisible(signaturePresent);
    }

    private void installModule(IConfigPage configPage, ModulePage returnPage, String moduleFilename) {
        try {
            // On success an info message is queued on the session before returning to the module
            // page.
            IgnitionGateway.get().getModuleManager().installModule(moduleFilename, file);
            IgnitionSession.get().info(getString("Config.Modules.Install.Success"));
            configPage.setConfigPanel(returnPage);
        } catch (Exception ex) {
            // A ModuleVerificationException found as the cause gets the unsigned-module message,
            // and any other failure is reported as is. Every path returns to the module page.
            if (ex.getCause() instanceof ModuleVerificationException) {
                IgnitionSession.get().error(getString("Config.Modules.Install.Unsigned"));
                configPage.setConfigPanel(returnPage);
            } else {
                IgnitionSession.get().error(ex);
                configPage.setConfigPanel(returnPage);
            }
        }
    }

    private void saveCertThumbprint(byte[] thumbprint, String moduleFilename, String subjectName) {
        // save the certificate thumbprint to the database.
        if (thumbprint != null && thumbprint.length > 0) {
            try {
                IgnitionGateway context = IgnitionGateway.get();
                PersistenceInterface pi;
                if (context.getRedundancyManager().isMaster()) {
                    // if we are a master, save to the master database
                    pi = context.getPersistenceInterface();
                } else {
                    // slave, save to local database directly.
                    pi = context.getLocalPersistenceInterface();
                }

                CertificateRecord record = pi.createNew(CertificateRecord.META);
                record.setBytes(CertificateRecord.Thumbprint, thumbprint);
                record.setString(CertificateRecord.SubjectName, subjectName);
                pi.save(record);
                // The record is saved first, and listeners are then told a certificate record was
                // added.
                pi.notifyRecordAdded(record);
            } catch (Exception ex) {
                LogUtil.getLogger("Gateway.Modules.Install")
                    .warnf("Encountered error when saving certificate thumbprint for module %s",
                        moduleFilename,
                        ex);
                // A failed save is logged and shown to the user, but the install that follows
                // still runs.
                IgnitionSession.get().error(ex);
            }
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return ModulePage.MENU_ENTRY.getMenuLocation();
    }
}
