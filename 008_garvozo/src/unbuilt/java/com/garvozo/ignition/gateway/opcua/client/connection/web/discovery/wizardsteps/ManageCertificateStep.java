/*
 * Builds the wizard page that shows the chosen endpoint's server certificate and asks whether to
 * trust it. The yes/no radio writes straight into the chosen endpoint's trustCert property. The
 * constructor decodes the certificate bytes once and fills eight read-only labels with subject
 * fields, a SHA-1 digest and the expiry. If there is no certificate, or decoding fails, the labels
 * that were not yet filled stay empty. Moving forward always leads to
 * ConfirmConnectionSettingsStep.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;

public class ManageCertificateStep extends AbstractDiscoveryWizardStep {

    private EndpointDataModel dataModel;
    private Form form;
    /**
     * Assigned only in the constructor, and only when certificate bytes exist and decode.
     * getX500FieldValue reads it, so it must be set before those calls.
     */
    private X509Certificate cert;

    public ManageCertificateStep(DynamicWizardStep previousStep, EndpointDataModel dataModel, IWizard wizard) {
        super(previousStep, "Manage Certificate", dataModel, wizard);
        this.dataModel = dataModel;

        form = new Form("form");
        add(form);

        SimpleEndpointDescription chosenEndpoint = dataModel.getObject().getChosenEndpoint();

        // PropertyModel binds the selected Boolean to the endpoint's "trustCert" property, so the
        // decision is stored on the endpoint object held in dataModel.
        RadioGroup<Boolean> radioGroup = new RadioGroup<>("trustCertificateGroup", new PropertyModel<Boolean>(chosenEndpoint, "trustCert"));
        radioGroup.add(new Radio<>("no", Model.of(Boolean.FALSE), radioGroup));
        radioGroup.add(new Radio<>("yes", Model.of(Boolean.TRUE), radioGroup));

        form.add(radioGroup);

        // Empty defaults mean every label below is still added, with a blank value, when there is
        // no certificate or decoding throws.
        String certName = "";
        String certOrg = "";
        String certOrgUnit = "";
        String certLocality = "";
        String certState = "";
        String certCountry = "";
        String certSig = "";
        String certExp = "";

        // Any exception, including one from the digest, is caught and logged. Fields filled before
        // the failure keep their text; the rest stay empty.
        try {
            // only try if there's a cert
            if (chosenEndpoint.getCertificate().bytes() != null && chosenEndpoint.getCertificate().bytes().length > 0) {
                // Only the first certificate of the decoded list is shown.
                cert = CertificateUtil.decodeCertificates(chosenEndpoint.getCertificate().bytes()).get(0);

                certName = getX500FieldValue(BCStyle.CN);
                certOrg = getX500FieldValue(BCStyle.O);
                certOrgUnit = getX500FieldValue(BCStyle.OU);
                certLocality = getX500FieldValue(BCStyle.L);
                certState = getX500FieldValue(BCStyle.ST);
                certCountry = getX500FieldValue(BCStyle.C);
                // The digest covers the certificate's whole DER encoding, not just its signature
                // bytes.
                certSig = getSignatureDigest(cert);
                certExp = cert.getNotAfter().toString();
            }
        } catch (Exception e) {
            LoggerEx.newBuilder().build(getClass()).error("Error decoding certificate", e);
        }
        form.add((new Label("name", certName)));
        form.add(new Label("org", certOrg));
        form.add(new Label("orgunit", certOrgUnit));
        form.add(new Label("locality", certLocality));
        form.add(new Label("state", certState));
        form.add(new Label("country", certCountry));
        form.add(new Label("sig", certSig));
        form.add(new Label("exp", certExp));
    }

    @Override
    public boolean isLastStep() {
        // This step never ends the wizard; next() always adds the confirmation step.
        return false;
    }

    @Override
    public IDynamicWizardStep next() {
        return new ConfirmConnectionSettingsStep(this, dataModel, getWizard());
    }

    private String getX500FieldValue(ASN1ObjectIdentifier identifier) {
        // The subject is re-parsed from its RFC 2253 string on each call.
        X500Name name = new X500Name(cert.getSubjectX500Principal().getName());
        RDN[] rdns = name.getRDNs(identifier);
        // A missing attribute yields "". When an attribute appears more than once, for example two
        // OU entries, only the first RDN's first value is returned.
        return rdns == null || rdns.length == 0 ? "" : IETFUtils.valueToString(name.getRDNs(identifier)[0].getFirst().getValue());
    }

    /**
     * Returns the SHA-1 hash of the certificate's encoded form as a hex string. It throws
     * CertificateEncodingException if the encoding cannot be produced.
     */
    public static String getSignatureDigest(X509Certificate certificate) throws CertificateEncodingException {
        return DigestBuilder.sha1().update(certificate.getEncoded()).buildHexString();
    }
}
