/*
 * Runs the endpoint discovery steps, starting with a discovery server lookup. On finish it copies
 * the collected data into the server and connection settings records, then opens a record edit
 * form for them. The records array is expected to hold the server record at index 0 and, when
 * present, the connection settings at index 1. Certificate handling runs only inside the edit
 * form's submit, after that form's own submit. If the user asked for trust, the chosen endpoint's
 * certificate is trusted and its copies in the client's rejected directory are deleted. The
 * standard wizard button bar is hidden.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps.DiscoveryServerLookupStep;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps.ManageCertificateStep;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizard;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardModel;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;

public class EndpointDiscoveryWizard extends GatewayWizard {

    /**
     * The panel passed to the record edit form built in onFinish.
     */
    private ConfigPanel parent;
    private transient LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());
    /**
     * Keeps the records for onFinish, which rebuilds an array from this list.
     */
    private final DirectRecordListModel<PersistentRecord> recordModel;

    public EndpointDiscoveryWizard(String id, IConfigPage configPage, ConfigPanel parent, EndpointDataModel dataModel, PersistentRecord[] records) {
        super(id, configPage, dataModel);
        this.parent = parent;
        // With a connection settings record present, its saved discovery URL seeds the wizard's
        // temporary discovery URL; a lone server record leaves that value empty.
        if (records.length > 1) {
            OpcUaConnectionSettingsRecord settings = ((OpcUaConnectionSettingsRecord) records[1]);
            ((EndpointDataModel.EndpointData) dataModel.getObject()).setTempDiscoveryUrl(settings.getDiscoveryUrl());
        }
        this.recordModel = new DirectRecordListModel<PersistentRecord>(Arrays.asList(records));
        // The wizard model starts at the discovery server lookup step, which receives the shared
        // data model and this wizard.
        initWizardModel(new GatewayWizardModel(new DiscoveryServerLookupStep(dataModel, this)));
    }

    @Override
    public void onFinish(IModel dataModel, IConfigPage configPage) {
        final EndpointDataModel model = (EndpointDataModel) dataModel;
        // Index 0 is the server record and index 1 the connection settings, if present; toArray
        // sizes the array to the list.
        final PersistentRecord[] records = recordModel.getObject().toArray(new PersistentRecord[0]);
        final OpcUaConnectionSettingsRecord settings = records.length > 1 ? (OpcUaConnectionSettingsRecord) records[1] : null;
        EndpointDataModel.EndpointData modelData = (EndpointDataModel.EndpointData) model.getObject();
        final SimpleEndpointDescription chosenEndpoint = modelData.getChosenEndpoint();

        // Index 0 is cast to the server record type, so any other record there fails with
        // ClassCastException.
        OPCServerSettingsRecord server = (OPCServerSettingsRecord) (Object) records[0];
        server.setName(modelData.getServerName());

        if (settings != null) {
            settings.setDiscoveryUrl(modelData.getDiscoveryUrl());
            settings.setEndpointUrl(chosenEndpoint.getUrl());
            settings.setVersion(2);
            // A blank override, such as the default empty string or only spaces, leaves the
            // record's existing host override unchanged.
            if (!modelData.getHostOverride().isBlank()) {
                settings.setHostOverride(modelData.getHostOverride());
            }
            // The endpoint stores its mode as an int, which from turns back into the enum; the
            // default endpoint's value maps to None.
            MessageSecurityMode mode = MessageSecurityMode.from(chosenEndpoint.getSecurityMode());
            settings.setSecurityMode(mode);
            // If fromUri throws, the error is logged and the record keeps its previous security
            // policy, while the settings already set above stay applied.
            try {
                settings.setSecurityPolicy(SecurityPolicy.fromUri(chosenEndpoint.getSecurityPolicyUri()));
            } catch (Exception e) {
                logger.error("Error setting security policy", e);
            }
        }

        // The overridden onSubmit calls super first, so the form's own submit handling runs before
        // any certificate work.
        final RecordEditForm recordEditForm = new RecordEditForm(configPage, parent, Model.of("OPC-UA Connection"), records) {
            @Override
            protected void onSubmit() {
                super.onSubmit();
                // Certificate handling needs non-empty bytes; an endpoint with the default empty
                // certificate falls through to the warning at the end.
                if (chosenEndpoint.getCertificate().bytes() != null && chosenEndpoint.getCertificate().bytes().length > 0) {
                    if (chosenEndpoint.getTrustCert()) {
                        // Files in the rejected dir that can't be decoded are skipped
                        List<Pair<File, X509Certificate>> rejectedCerts = Arrays.stream(Objects.requireNonNull(OpcUaModule.clientTrustListManager.getRejectedDir().listFiles())).map(file -> {
                            try (FileInputStream in = new FileInputStream(file)) {
                                X509Certificate certificate = CertificateUtil.decodeCertificate(in);
                                return new ImmutablePair<>(file, certificate);
                            } catch (Exception e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).collect(Collectors.toList());


                        try {
                            // Only the first certificate decoded from the endpoint's bytes is
                            // compared and trusted.
                            X509Certificate cert = CertificateUtil.decodeCertificates(chosenEndpoint.getCertificate().bytes()).get(0);
                            // Remove the rejected copy of the certificate being trusted
                            rejectedCerts.forEach(r -> {
                                X509Certificate rejCert = r.getRight();
                                try {
                                    // Files are matched by signature digest rather than by name.
                                    // Each rejected file with the same digest is deleted, and a
                                    // failure on one file is ignored.
                                    if (ManageCertificateStep.getSignatureDigest(rejCert).equals(ManageCertificateStep.getSignatureDigest(cert))) {
                                        Files.delete(r.getLeft().toPath());
                                    }
                                } catch (CertificateEncodingException | IOException ignore) {
                                }
                            });
                            // Added to the trust list after the rejected copies are removed, and
                            // also when no rejected copy was found.
                            OpcUaModule.clientTrustListManager.addTrustedCertificate(cert);
                            LoggerEx.newBuilder().build(getClass()).infof("Certificate has been trusted from: '%s'", cert.getSubjectX500Principal().getName());
                        } catch (UaException e) {
                            LoggerEx.newBuilder().build(getClass()).error("Error decoding certificate", e);
                        }
                    } else {
                        // Reached when the endpoint has a certificate but its trust flag is false.
                        LoggerEx.newBuilder().build(getClass()).warnf("Certificate has not been trusted. Connection to OPC server may not work properly.");
                    }
                } else {
                    LoggerEx.newBuilder().build(getClass()).warnf("No certificate provided by selected endpoint \"%s\"", chosenEndpoint.getUrl());
                }
            }
        };

        configPage.setConfigPanel(recordEditForm);
    }


    @Override
    protected Component newButtonBar(String id) {
        // Hides the default button bar by always reporting the container as invisible.
        return new WebMarkupContainer(id) {
            @Override
            public boolean isVisible() {
                return false;
            }
        };
    }

}
