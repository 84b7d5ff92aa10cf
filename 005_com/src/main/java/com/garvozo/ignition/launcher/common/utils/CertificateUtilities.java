/*
 * Keeps the launcher's user-trusted X.509 certificates in a certificates folder under the app home
 * and mirrors them into the trust store. getObservableCertificates lazily loads each parseable
 * file in that folder into a map from certificate to file name and exposes its keys as an
 * observable list. Adding to or removing from that list is what writes or deletes the PEM file and
 * updates the trust store, through a listener on the list. The import helpers only parse files and
 * return certificates, so callers must add them to the list to keep them.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.CoherentCertificate;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStore;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.bouncycastle.util.encoders.Hex;

public class CertificateUtilities {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder()
                                                           .build(CertificateUtilities.class.getSimpleName());
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launchercommon");

    private static final String CERTIFICATES_DIR = "certificates";
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * PEM body encoder: MIME Base64 wraps at 64 characters with the platform line separator, the
     * line length PEM uses, so an exported file needs only the BEGIN and END lines around it.
     */
    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(64,
                                                                            LINE_SEPARATOR.getBytes(StandardCharsets.UTF_8));

    /**
     * Certificate to file name in the certificates folder; certificates from a multi-certificate
     * file carry a _<index> suffix, which removal uses to find the shared file. Null until the
     * first getObservableCertificates call.
     */
    private static ObservableMap<X509Certificate, String> CERTIFICATE_TO_FILE_MAP;
    /**
     * List handed to callers; its listener keeps the map, the trust store and the folder in step
     * with it.
     */
    private static ObservableList<X509Certificate> CERTIFICATES;


    private CertificateUtilities() {
        throw new UnsupportedOperationException("Cannot instantiate a utility class");
    }

    /**
     * Synchronized so concurrent first calls build the map, list and listener only once. The
     * listener is registered after the initial fill, so loading existing files neither re-exports
     * them nor re-adds them to the trust store.
     */
    public static synchronized ObservableList<X509Certificate> getObservableCertificates() {
        if (CERTIFICATE_TO_FILE_MAP == null) {
            CERTIFICATE_TO_FILE_MAP = FXCollections.observableHashMap();
            parseX509Certificates(getCertificatesDirectory()).forEach((fileName, cert) -> CERTIFICATE_TO_FILE_MAP.put(cert, fileName));
            CERTIFICATES = FXCollections.observableArrayList(CERTIFICATE_TO_FILE_MAP.keySet());

            CERTIFICATES.addListener((ListChangeListener<Object>) c -> {
                // A change can hold several sub-changes; a replace reports both, and the removed
                // part is handled before the added part.
                while (c.next()) {
                    if (c.wasRemoved()) {
                        removeCertificates(c.getRemoved().toArray(new X509Certificate[c.getRemovedSize()]));
                    }
                    if (c.wasAdded()) {
                        addCertificates(c.getAddedSubList().toArray(new X509Certificate[c.getAddedSize()]));
                    }
                }
            });
        }
        return CERTIFICATES;
    }

    /**
     * Removing first means passing the same listener instance twice leaves one registration, not
     * two.
     */
    public static void addListener(ListChangeListener<X509Certificate> listChangeListener) {
        getObservableCertificates().removeListener(listChangeListener);
        getObservableCertificates().addListener(listChangeListener);
    }

    /**
     * The map entry is recorded before any trust-store or disk work, so it stays even if a later
     * step fails; each failure is logged and the loop moves on to the next certificate.
     */
    private static void addCertificates(X509Certificate... certificates) {
        for (X509Certificate certificate : certificates) {
            CERTIFICATE_TO_FILE_MAP.put(certificate, getExtensionlessFileName(certificate) + ".pem");
            try {
                TrustStoreContext.get().addTrustedCertificate(certificate);
                // getExtensionlessFileName runs again here, but since nothing has been written yet
                // it yields the same free name as the map entry; with host.pem present, both give
                // host_1.
                exportCertificate(getCertificatesDirectory(),
                                  certificate,
                                  getExtensionlessFileName(certificate));
            } catch (TrustStore.TrustStoreTypeException e) {
                LOGGER.errorf("Trust Store exception occurred.", e);
            } catch (CertificateEncodingException e) {
                LOGGER.warnf("Unable to encode certificate", e);
            } catch (IOException e) {
                LOGGER.warnf("Unable to save certificate to filesystem", e);
            } catch (Exception e) {
                LOGGER.warnf("Unable to retrieve keystore", e);
            }
        }
    }

    /**
     * Certificates missing from the map are skipped; for the rest the trust-store entry is removed
     * first and the file second.
     */
    private static void removeCertificates(X509Certificate... certificates) {
        for (X509Certificate certificate : certificates) {
            String file = CERTIFICATE_TO_FILE_MAP.remove(certificate);
            File savedCert = null;
            if (file != null) {
                try {
                    TrustStoreContext.get().removeCertificate(file, certificate);
                    savedCert = new File(getCertificatesDirectory(), file);
                    // A certificate read from a file holding several is keyed "<file>_<index>";
                    // that file is deleted once none of its certificates is kept.
                    String bundle = file.replaceFirst("_\\d+$", "");
                    if (!savedCert.exists() && CERTIFICATE_TO_FILE_MAP.values().stream().noneMatch(name -> name.startsWith(bundle + "_"))) {
                        savedCert = new File(getCertificatesDirectory(), bundle);
                    }
                    if (savedCert.exists()) {
                        Files.delete(savedCert.toPath());
                    }
                } catch (TrustStore.TrustStoreTypeException e) {
                    LOGGER.errorf("TrustStore exception occurred.", e);
                } catch (KeyStoreException e) {
                    LOGGER.errorf("Keystore exception occurred.", e);
                } catch (IOException e) {
                    // When Files.delete fails, File.delete is tried, and if that fails too the
                    // file is scheduled for deletion when the JVM exits.
                    if (savedCert.exists() && !savedCert.delete()) {
                        LOGGER.warnf("Unable to delete certificate. An attempt will be made to delete on exit", e);
                        savedCert.deleteOnExit();
                    }
                }
            }
        }
    }

    /**
     * Offers certificate extensions, starts in the user's home folder and hands the chosen files
     * to importFromFiles; cancelling gives null and so an empty list. Nothing is added to the
     * trusted list here.
     */
    public static List<X509Certificate> importFileChooser(Window window) {

        FileChooser chooser = new FileChooser();
        chooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Certificates",
                                                                           ".pem",
                                                                           ".cer",
                                                                           ".crt",
                                                                           ".der",
                                                                           ".key"));
        chooser.setTitle(BUNDLE.getString("Launcher.Config.Certificate.Import.File"));
        chooser.setInitialDirectory(new File(System.getProperty("user.home")));

        return importFromFiles(chooser.showOpenMultipleDialog(window));
    }

    /**
     * Takes only the first certificate of each file. A file that cannot be read or parsed, or that
     * holds none so that get(0) throws IndexOutOfBoundsException, is logged and skipped, so the
     * result can be shorter than the input.
     */
    public static List<X509Certificate> importFromFiles(List<File> files) {
        if (files == null || files.isEmpty()) {
            return Collections.emptyList();
        }

        List<X509Certificate> certificates = new ArrayList<>();

        files.forEach(file -> {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                certificates.add(parseX509Certificates(inputStream).get(0));
            } catch (IOException | CertificateException | IndexOutOfBoundsException e) {
                LOGGER.warnf("Unable to parse certificate file %s", file.getName(), e);
            }
        });
        return certificates;

    }

    /**
     * A PEM bundle file is one in which there is more than one PEM certificate, one after the other
     * (generally, it's a full certificate chain, but doesn't have to be)
     */
    public static List<X509Certificate> readPemBundleCertificates(File pemBundle) {
        // A null or missing file gives an empty list; a parse failure is logged and also gives an
        // empty list, since the exception comes before addAll.
        if (pemBundle == null || !pemBundle.exists()) {
            return Collections.emptyList();
        }

        List<X509Certificate> certificates = new ArrayList<>();
        try (FileInputStream inputStream = new FileInputStream(pemBundle)) {
            certificates.addAll(parseX509Certificates(inputStream));
        } catch (IOException | CertificateException | IndexOutOfBoundsException e) {
            LOGGER.warnf("Unable to parse certificate PEM file %s", pemBundle.getName(), e);
        }
        return certificates;
    }

    /**
     * Suggests the certificate's display name plus .pem. The chosen name is written with each *
     * replaced by WC, and exportCertificate adds .pem and a _<n> suffix when the file already
     * exists rather than overwriting it.
     */
    public static void exportFileChooser(X509Certificate certificate, Window window) {
        FileChooser chooser = new FileChooser();

        chooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Certificates", ".pem"));
        chooser.setTitle(BUNDLE.getString("Launcher.Config.Certificate.Export.File"));
        chooser.setInitialDirectory(new File(System.getProperty("user.home")));
        chooser.setInitialFileName(new CoherentCertificate(certificate).getCertificateName() + ".pem");

        File selected = chooser.showSaveDialog(window);
        if (selected != null) {
            // The parent folder is created first if it does not exist.
            if (!selected.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                selected.getParentFile().mkdirs();
            }
            try {
                exportCertificate(selected.getParentFile(),
                                  certificate,
                                  selected.getName().replace("*", "WC"));
            } catch (Exception e) {
                LOGGER.errorf("Unable to export certificate");
                new ErrorModal("Export Failed", "Unable to export certificate");
            }
        }

    }

    /**
     * The alias is the certificate's SHA-256 fingerprint; if computing it fails, the issuer name
     * joined by a colon to the serial number is used instead. A null keystore is reported as
     * KeyStoreException.
     */
    public static void addTrustedCertificate(KeyStore keyStore, X509Certificate certificate) throws KeyStoreException {
        if (keyStore == null) {
            throw new KeyStoreException("Unable to retrieve keystore");
        }
        try {
            keyStore.setCertificateEntry(getSha256Fingerprint(certificate), certificate);
            LOGGER.debugf("Certificate Added: %s", certificate.getSubjectDN().getName());
        } catch (Exception e) {
            keyStore.setCertificateEntry(certificate.getIssuerDN().getName() + ":" + certificate.getSerialNumber(),
                                         certificate);
            LOGGER.debugf("Certificate Added with serial as alias: %s", certificate.getSubjectDN().getName());
        }
    }

    public static File getCertificatesDirectory() {
        // Created on each call when absent, so callers can expect it to exist, though a failed
        // mkdirs is not reported.
        File certificateDirectory = new File(BaseLauncher.APP_HOME + File.separator + CERTIFICATES_DIR);
        if (!certificateDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            certificateDirectory.mkdirs();
        }
        return certificateDirectory;
    }

    /**
     * The X.509 factory reads the certificates in the stream one after another, so a PEM bundle
     * gives several entries and a single certificate gives one; a null stream gives an empty list
     * rather than an error.
     */
    public static List<X509Certificate> parseX509Certificates(InputStream inputStream) throws CertificateException {
        List<X509Certificate> x509Certificates = new ArrayList<>();

        if (inputStream == null) {
            return x509Certificates;
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");

        Collection<? extends Certificate> certificates = factory.generateCertificates(inputStream);

        for (Certificate c : certificates) {
            x509Certificates.add((X509Certificate) c);
        }

        return x509Certificates;
    }

    /**
     * Maps file name to certificate for each regular file in the folder; subfolders are skipped
     * and files that fail to parse are logged at debug level and left out. A file with one
     * certificate is keyed by its name, one with several by name_0, name_1 and so on; chain.pem
     * holding three gives chain.pem_0 to chain.pem_2.
     */
    public static Map<String, X509Certificate> parseX509Certificates(File certificateDirectory) {
        if (certificateDirectory == null) {
            return new HashMap<>();
        }

        Map<String, X509Certificate> x509Certificates = new HashMap<>();
        if (certificateDirectory.exists() && certificateDirectory.isDirectory()) {
            File[] certificateFiles = certificateDirectory.listFiles(pathname -> !pathname.isDirectory());

            if (certificateFiles != null) {
                for (File certFile : certificateFiles) {
                    try (FileInputStream certStream = new FileInputStream(certFile)) {
                        List<X509Certificate> certificates = parseX509Certificates(certStream);
                        if (certificates.size() > 1) {
                            for (int i = 0; i < certificates.size(); i++) {
                                x509Certificates.put(certFile.getName() + "_" + i, certificates.get(i));
                            }
                        } else if (!certificates.isEmpty()) {
                            x509Certificates.put(certFile.getName(), certificates.get(0));
                        }
                    } catch (Exception e) {
                        LOGGER.debugf("file '%s' is not a valid certificate", certFile.getName());
                    }
                }
            }
        }
        return x509Certificates;

    }

    /**
     * Finds a free base name in the certificates folder: the display name with * as WC plus .pem,
     * then _1, _2 and so on until no file exists; with host.pem and host_1.pem present it returns
     * host_2. The result has no .pem, so callers add it.
     */
    static String getExtensionlessFileName(X509Certificate certificate) {
        String fileName = new CoherentCertificate(certificate).getCertificateName().replace("*", "WC") + ".pem";
        File certificateDirectory = getCertificatesDirectory();
        File cert = new File(certificateDirectory, fileName);
        int counter = 1;
        while (cert.exists()) {
            cert = new File(certificateDirectory, fileName.replace(".pem", "") + "_" + counter++ + ".pem");
        }
        return cert.getName().replace(".pem", "");
    }

    /**
     * Never overwrites: when the name is taken a counter goes before .pem, so ca.pem becomes
     * ca_1.pem, then ca_2.pem. The file gets three lines: the header, the wrapped Base64 of the
     * DER encoding, and the footer.
     */
    private static void exportCertificate(File directory, X509Certificate certificate, String fileName) throws CertificateEncodingException, IOException {
        if (!fileName.endsWith(".pem")) {
            fileName = fileName + ".pem";
        }

        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        int counter = 1;
        File cert = new File(directory, fileName);
        while (cert.exists()) {
            cert = new File(directory, fileName.replace(".pem", "_" + counter++ + ".pem"));
        }

        Files.write(cert.toPath(),
                    List.of(BEGIN_CERT,
                            new String(ENCODER.encode(certificate.getEncoded()), StandardCharsets.UTF_8),
                            END_CERT));
    }

    /**
     * Copies each file under the certificates folder, subfolders included, into a certificates
     * folder inside the given data folder, flattened by file name and replacing files of the same
     * name. An I/O failure stops the copy and is logged, so the target may hold only part of the
     * set.
     */
    public static void copyCertificatesTo(Path clientLauncherData) {
        Path toDirectory = clientLauncherData.resolve(CERTIFICATES_DIR);
        if (!toDirectory.toFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            toDirectory.toFile().mkdirs();
        }

        try (Stream<Path> certs = Files.walk(getCertificatesDirectory().toPath())) {
            for (Path cert : certs.collect(Collectors.toList())) {
                if (cert.toFile().isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    cert.toFile().mkdirs();
                } else {
                    Files.copy(cert,
                               toDirectory.resolve(cert.getFileName()),
                               StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            LOGGER.warnf("Unable to copy SSL certificates to new clientlauncher-data/certificates directory", e);
        }
    }

    /**
     * Hashes the DER encoding with SHA-256 and returns it as 64 hex characters, which
     * addTrustedCertificate uses as the keystore alias.
     */
    public static String getSha256Fingerprint(X509Certificate certificate) throws Exception {
        byte[] encodedCert = certificate.getEncoded();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(encodedCert);

        return new String(Hex.encode(digest.digest()), StandardCharsets.US_ASCII);
    }

}
