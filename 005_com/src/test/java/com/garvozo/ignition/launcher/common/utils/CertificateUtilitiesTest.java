/*
 * Checks that a PEM file holding two certificates, written into the certificates folder under a
 * temporary app home, shows up as two list entries. It also checks that the file is deleted only
 * once the last of its certificates is removed from the observable list. The certificates come
 * from the running JDK's cacerts store, so that store must hold at least two entries.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.ui.DesignerLauncherApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The launcher's trusted certificates, kept as files in its certificates folder.
 */
class CertificateUtilitiesTest {

    @TempDir
    Path dataDir;

    @Test
    void bundleFileIsDeletedOnceNoneOfItsCertificatesIsKept() throws Exception {
        // a file holding two certificates, put in the certificates folder by hand
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        StringBuilder pem = new StringBuilder();
        // subList(0, 2) throws if the store has fewer than two aliases; the first two in
        // enumeration order are used.
        for (String alias : Collections.list(cacerts.aliases()).subList(0, 2)) {
            // The MIME encoder breaks the Base64 body into 76-character lines, as PEM bodies
            // usually are.
            pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(Base64.getMimeEncoder().encodeToString(cacerts.getCertificate(alias).getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
        }
        // Set first, so that the certificates folder looked up on the next line is under the
        // temporary directory.
        BaseLauncher.APP_HOME = dataDir + File.separator;
        Path bundle = Files.writeString(CertificateUtilities.getCertificatesDirectory().toPath().resolve("chain.pem"), pem);
        // the first launcher config set up sets up the trust store, as at the launcher's start
        DesignerLauncherApplication.setLauncherConfigBean(new DesignerLauncherBean(new GlobalLaunchConfigBean()));

        ObservableList<X509Certificate> certificates = CertificateUtilities.getObservableCertificates();
        assertEquals(2, certificates.size());
        // After this removal, one certificate of the file is still in the list.
        certificates.remove(0);
        assertTrue(Files.exists(bundle), "the other certificate of the file is kept");
        certificates.remove(0);
        // The file goes only when none of its certificates is left.
        assertFalse(Files.exists(bundle));
    }
}
