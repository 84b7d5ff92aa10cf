/*
 * Builds the certificate list from X.509 files in the data directory's
 * certificates/gateway_network folder and its quarantine subfolder. First it tries to load an
 * optional keystore file named cert-chain-store, then it passes that store, or null, to
 * GatewayCertificate.loadChain for every certificate it parses. Approved files are flagged false
 * and quarantined files true. A failure on one file is logged and that file is skipped, so the
 * rest still load. Without a certificates folder the list is empty.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayCertificate;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.model.LoadableDetachableModel;

public class CertificateModel extends LoadableDetachableModel<List<GatewayCertificate>> {
    private static final LoggerEx logger = LoggerEx.newBuilder().build(CertificateModel.class);

    @Override
    protected List<GatewayCertificate> load() {
        List<GatewayCertificate> allCerts = new ArrayList<>();
        File dataDir = (IgnitionGateway.get()).getSystemManager().getDataDir();
        File certDir = new File(dataDir.getPath() + File.separator + "certificates");
        // With no certificates folder nothing is read and the empty list is returned.
        if (certDir.exists()) {
            // The keystore password comes from a system property and falls back to a built-in
            // default.
            String metroKeystorePW = System.getProperty("metro.keystore.password", "metro");
            File certChainKeystore = new File(dataDir + File.separator + "certificates" + File.separator + "cert-chain-store");
            KeyStore outStore = null;
            // If the chain store is missing or fails to load, outStore stays null and loadChain
            // receives null.
            if (certChainKeystore.exists()) {
                FileInputStream storeFis = null;
                try {
                    storeFis = new FileInputStream(certChainKeystore);
                    // The JVM's default keystore type is used, so the file must be in that format
                    // to load.
                    outStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    outStore.load(storeFis, metroKeystorePW.toCharArray());
                } catch (Exception e) {
                    logger.errorf("Could not load certificate chain store from %s: %s", new Object[]{certChainKeystore.getAbsolutePath(), e.getMessage()});
                } finally {
                    IOUtils.closeQuietly(storeFis);
                }
            }

            File approvedCertsDir = new File(certDir.getPath() + File.separator + "gateway_network");
            // listFiles returns null when the folder is missing or unreadable, which the check
            // below handles by skipping the loop.
            File[] certs = approvedCertsDir.listFiles(new CertificateModel.FileOnlyFilter());
            if (certs != null) {
                File[] certFiles = certs;
                int certCount = certs.length;

                for (int i = 0; i < certCount; ++i) {
                    File certFile = certFiles[i];
                    FileInputStream fis = null;

                    try {
                        fis = FileUtils.openInputStream(certFile);
                        // A fresh factory is made for each file; one bad file throws inside the
                        // try and only that entry is lost.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                        // The folder label is gateway_network for every entry, and the false flag
                        // marks the entry as not quarantined.
                        GatewayCertificate gatewayCert = new GatewayCertificate(cert, approvedCertsDir.getName(), certFile, false);
                        GatewayCertificate.loadChain(outStore, gatewayCert);
                        allCerts.add(gatewayCert);
                    } catch (Exception e) {
                        logger.errorf("Could not process certificate file %s: %s\n", new Object[]{certFile.getAbsolutePath(), e.getMessage()});
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                }
            }

            // The quarantine folder is nested inside the approved folder, not beside it.
            File quarantineDir = new File(approvedCertsDir.getPath() + File.separator + "quarantine");
            if (quarantineDir.exists()) {
                File[] quarantineCerts = quarantineDir.listFiles(new CertificateModel.FileOnlyFilter());
                if (quarantineCerts != null) {
                    File[] quarantineFiles = quarantineCerts;
                    int quarantineCount = quarantineCerts.length;

                    for (int i = 0; i < quarantineCount; ++i) {
                        File qCertFile = quarantineFiles[i];
                        FileInputStream fis = null;

                        try {
                            fis = FileUtils.openInputStream(qCertFile);
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            X509Certificate qCert = (X509Certificate) cf.generateCertificate(fis);
                            // The same gateway_network label is used here too, and only the true
                            // flag tells quarantined entries apart.
                            GatewayCertificate quarantineCert = new GatewayCertificate(qCert, approvedCertsDir.getName(), qCertFile, true);
                            GatewayCertificate.loadChain(outStore, quarantineCert);
                            allCerts.add(quarantineCert);
                        } catch (Exception e) {
                            logger.errorf("Could not process certificate file %s: %s\n", new Object[]{qCertFile.getAbsolutePath(), e.getMessage()});
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                    }
                }
            }
        }

        return allCerts;
    }

    /**
     * Accepts every non-directory entry whatever its extension, so each plain file is tried as a
     * certificate.
     */
    private static class FileOnlyFilter implements FileFilter {
        private FileOnlyFilter() {
        }

        public boolean accept(File theFile) {
            return !theFile.isDirectory();
        }
    }
}
