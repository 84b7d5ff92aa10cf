/*
 * Builds the trust store the launcher uses for TLS and can install it as the JVM-wide default SSL
 * context. getLoadedKeyStore loads a keystore once into the shared KEY_STORE reference, and later
 * calls return that cached instance. With no trust store type property set, it reads the JVM
 * default cacerts file (restoring a leftover ".bak" copy first) and adds each certificate file
 * from the launcher's cache certificates directory. When the type is "ca-certificates", an empty
 * in-memory keystore is filled from a user directory, a user PEM bundle or a system bundle. Any
 * other type name is handed to KeyStore.getInstance and loaded with no stream or password.
 */
package com.garvozo.ignition.client.launch.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CertificateUtilities {
    private static final String CERTIFICATES = "certificates";
    /**
     * Stays null until a load succeeds; because a failed load stores null, the next
     * getLoadedKeyStore call tries again.
     */
    private static final AtomicReference<KeyStore> KEY_STORE = new AtomicReference<>();

    /**
     * Keys are lowercase type names, matched against the lowercased property value; any type not
     * in this map falls back to getProvidedAlternativeTrustStore.
     */
    private static final Map<String, FragileSupplier<KeyStore>> SUPPORTED_ADDITIONAL_TRUST_STORES;

    /**
     * A null value selects the JVM default trust store path in loadOrUpdateKeystore; any non-null
     * value selects one of the alternative stores.
     */
    public static final String IGN_TRUSTSTORE_TYPE = LaunchSysProps.TRUST_STORE_TYPE.value();

    static {
        SUPPORTED_ADDITIONAL_TRUST_STORES = Map.of(
            "ca-certificates", CertificateUtilities::caCertificatesTrustStore
        );
    }

    /**
     * A null stream gives an empty mutable list rather than an exception.
     */
    private static List<X509Certificate> parseX509Certificates(InputStream inputStream) throws CertificateException {
        List<X509Certificate> x509Certificates = new ArrayList<>();
        if (inputStream == null) {
            return x509Certificates;
        }
        // generateCertificates reads every certificate in the stream, so one PEM file can yield
        // several; the cast holds because the factory is the X.509 one.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates = factory.generateCertificates(inputStream);
        for (Certificate c : certificates) {
            x509Certificates.add((X509Certificate) c);
        }

        return x509Certificates;
    }

    /**
     * Retrieve all certificates contained in a given directory
     * @param certificateDirectory the directory to parse
     * @return a map of file names and parsed certificates
     */
    static Map<String, X509Certificate> parseX509Certificates(File certificateDirectory) {
        // A null directory gives an empty map, so callers can iterate without a null check.
        if (certificateDirectory == null) {
            return new HashMap<>();
        }

        Map<String, X509Certificate> x509Certificates = new HashMap<>();

        if (certificateDirectory.exists() && certificateDirectory.isDirectory()) {
            // Only plain files are read; subdirectories are skipped, not searched.
            File[] certificateFiles = certificateDirectory.listFiles(pathname -> !pathname.isDirectory());
            if (certificateFiles != null) {
                for (File certFile : certificateFiles) {
                    try (FileInputStream certStream = new FileInputStream(certFile)) {
                        List<X509Certificate> certificates = CertificateUtilities.parseX509Certificates(certStream);
                        // Key example: a file "bundle.pem" holding three certificates gives
                        // "bundle.pem_0", "bundle.pem_1" and "bundle.pem_2"; one certificate gives
                        // "bundle.pem"; a file with none adds no key at all.
                        if (certificates.size() > 1) {
                            for (int i = 0; i < certificates.size(); i++) {
                                x509Certificates.put(certFile.getName() + "_" + i, certificates.get(i));
                            }
                        } else if (!certificates.isEmpty()) {
                            x509Certificates.put(certFile.getName(), certificates.get(0));
                        }
                    } catch (Exception e) {
                        // Any read or parse failure maps the file name to null, which callers
                        // report and skip instead of aborting the whole directory.
                        x509Certificates.put(certFile.getName(), null);
                    }
                }
            }
        }

        return x509Certificates;
    }

    /**
     * Reads all certificates contained in a given PEM bundle
     * @param pemBundle to be parsed
     * @return a list of certificates contained therein
     */
    public static List<X509Certificate> readPemBundleCertificates(File pemBundle) {
        // A null or missing file gives an immutable empty list.
        if (pemBundle != null && pemBundle.exists()) {
            List<X509Certificate> certificates = new ArrayList<>();
            try (FileInputStream inputStream = new FileInputStream(pemBundle)) {
                certificates.addAll(CertificateUtilities.parseX509Certificates(inputStream));
            } catch (IOException | CertificateException | IndexOutOfBoundsException e) {
                // The list is still empty here, because addAll only runs after the whole stream
                // has parsed, so a partly bad bundle contributes nothing.
                System.err.printf("Unable to parse certificate PEM file %s", pemBundle.getName());
            }

            return certificates;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Generate the sha256 fingerprint for the given certificate
     *
     * @param certificate to generate the fingerprint for
     * @return the fingerprint
     * @throws Exception if the certificate cannot be encoded or hashed
     */
    public static String getSha256Fingerprint(X509Certificate certificate) throws Exception {
        // The hash covers the DER encoding, so the same certificate always gives the same
        // 64-character uppercase hex string, which setCertEntry uses as its alias.
        byte[] encodedCert = certificate.getEncoded();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(encodedCert);
        return toHex(digest.digest());
    }

    static File getCertificatesDirectory() {
        // Needs the ia.cache.dir system property, since Path.of rejects a null first element.
        Path certsDir = Path.of(System.getProperty("ia.cache.dir"), "clientlauncher-data", CERTIFICATES);
        if (!Files.exists(certsDir)) {
            try {
                // If neither createDirectories nor mkdirs succeeds, the returned File does not
                // exist and parseX509Certificates simply yields an empty map.
                Files.createDirectories(certsDir);
            } catch (IOException e) {
                // fall back to java.io directory creation
                //noinspection ResultOfMethodCallIgnored
                certsDir.toFile().mkdirs();
            }
        }

        return certsDir.toFile();
    }

    static File getDefaultTrustStore(String javaHome) {
        // The javax.net.ssl.trustStore property takes priority; otherwise this is
        // <javaHome>/lib/security/cacerts.
        return new File(System.getProperty(
            "javax.net.ssl.trustStore",
            javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts"));
    }

    static File getDefaultTrustStoreBackup(String javaHome) {
        File trustStore = CertificateUtilities.getDefaultTrustStore(javaHome);
        // Same absolute path with ".bak" appended; loadOrUpdateKeystore restores from it whenever
        // it exists.
        return new File(trustStore.getAbsolutePath() + ".bak");
    }

    public static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException, TrustStoreTypeException {
        // Uses the running JVM's java.home, so the default cacerts path matches this runtime.
        KeyStore keyStore = CertificateUtilities.getLoadedKeyStore(System.getProperty("java.home"));
        // A null keystore is only an error when a custom type was asked for; with the default
        // path, init(null) below makes the factory use the JVM's own default trust material.
        if (keyStore == null && CertificateUtilities.IGN_TRUSTSTORE_TYPE != null) {
            throw new TrustStoreTypeException(IGN_TRUSTSTORE_TYPE);
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        return trustManagerFactory.getTrustManagers();
    }

    public static void injectDefaultSslContext()
        throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, TrustStoreTypeException {
        TrustManager[] trustManagers = CertificateUtilities.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source let the provider choose its defaults; only
        // trust decisions are customised.
        sslContext.init(null, trustManagers, null);

        // Replaces the context returned by later SSLContext.getDefault calls for the whole JVM.
        SSLContext.setDefault(sslContext);
    }

    /**
     * Load the trust store once and cache it, adding any certificates from the launcher's certificates directory
     *
     * @param javaHome java home location used to locate default keystore
     * @return keystore with the certificates added to it
     */
    public synchronized static KeyStore getLoadedKeyStore(String javaHome) {
        // The synchronized modifier serialises callers, so the loader runs once at a time;
        // javaHome matters only until a load succeeds.
        return KEY_STORE.updateAndGet(keystore -> loadOrUpdateKeystore(javaHome, keystore));
    }

    private static KeyStore loadOrUpdateKeystore(String javaHome, KeyStore currentKeyStore) {
        if (currentKeyStore != null) {
            return currentKeyStore;
        } else if (CertificateUtilities.IGN_TRUSTSTORE_TYPE != null) {
            // Lowercasing only affects the map lookup; getProvidedAlternativeTrustStore still
            // passes the property's original spelling.
            String type = CertificateUtilities.IGN_TRUSTSTORE_TYPE.toLowerCase(Locale.ROOT);
            try {
                return SUPPORTED_ADDITIONAL_TRUST_STORES
                    .getOrDefault(
                        type,
                        CertificateUtilities::getProvidedAlternativeTrustStore
                    )
                    .get();
            } catch (Exception e) {
                System.err.printf("Unable to load '%s' trust store", type);
                // Returning null leaves the cache empty and makes getTrustManagers throw
                // TrustStoreTypeException.
                return null;
            }
        } else {
            File trustStore = getDefaultTrustStore(javaHome);
            File backupTrustStore = getDefaultTrustStoreBackup(javaHome);
            // Restoring happens before the read so the store loaded below is the restored copy;
            // the backup is deleted only after the copy succeeds.
            if (backupTrustStore.exists()) {
                // restore the trust store from a leftover backup
                try {
                    Files.copy(backupTrustStore.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(backupTrustStore.toPath());
                } catch (IOException e) {
                    // Not critical, proceed anyway
                    System.err.println("Unable to revert trust store backup. continuing..");
                }
            }

            if (trustStore.exists()) {
                // "changeit" is the JDK's conventional cacerts password, used when no password
                // property is set.
                String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

                KeyStore keyStore;
                try {
                    // The keystore type is the JVM default, not inferred from the file contents.
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                } catch (KeyStoreException e) {
                    return null;
                }

                try (FileInputStream inputStream = new FileInputStream(trustStore)) {
                    keyStore.load(inputStream, password.toCharArray());
                } catch (Exception e) {
                    // can't get the default truststore, so we give up
                    return null;
                }

                // Extra certificates go only into this in-memory keystore; nothing is written back
                // to the trust store file.
                Map<String, X509Certificate> certificates = CertificateUtilities.parseX509Certificates(
                        getCertificatesDirectory()
                );

                certificates.forEach((fileName, certificate) -> {
                    if (certificate != null) {
                        setCertEntry(keyStore, certificate);
                    } else {
                        System.err.printf("Unable to add certificate %s to trust store%n", fileName);
                    }
                });

                return keyStore;
            } else {
                System.err.println("Unable to determine default trust store. trusted cert will not be added");
            }
            return null;
        }
    }

    private static KeyStore getProvidedAlternativeTrustStore()
        throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Any unknown type name makes getInstance throw, which loadOrUpdateKeystore turns into a
        // null result.
        KeyStore keyStore = KeyStore.getInstance(IGN_TRUSTSTORE_TYPE);
        keyStore.load(null, null);
        return keyStore;
    }

    private static KeyStore caCertificatesTrustStore()
        throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Starts from an empty in-memory keystore, so only certificates from the chosen source
        // below are trusted.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        // A property that is unset or names a path that does not exist yields null, so the search
        // moves on to the next source.
        File userDefinedCertDir = fromSysPropOrNull(LaunchSysProps.TRUST_STORE_DIR.key());
        File userDefinedPemBundle;
        // When both properties are given, the directory wins and the PEM bundle is ignored.
        if (userDefinedCertDir != null && LaunchSysProps.TRUST_STORE_PEM.value() != null) {
            System.err.println("Both PEM bundle and certificate directory were supplied. Certificate Directory will be used.");
            userDefinedPemBundle = null;
        } else {
            userDefinedPemBundle = fromSysPropOrNull(LaunchSysProps.TRUST_STORE_PEM.key());
        }
        File debPemBundle = new File("/etc/ssl/certs/ca-certificates.crt");
        File rpmPemBundle = new File("/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem");
        File suseCertDir = new File("/var/lib/ca-certificates/openssl");

        // sources are listed in priority order
        if (userDefinedCertDir != null) {
            loadCertificatesFromDir(keyStore, userDefinedCertDir);
        } else if (userDefinedPemBundle != null) {
            loadCertificatesFromPem(keyStore, userDefinedPemBundle);
        } else if (debPemBundle.exists()) {
            loadCertificatesFromPem(keyStore, debPemBundle);
        } else if (rpmPemBundle.exists()) {
            loadCertificatesFromPem(keyStore, rpmPemBundle);
        } else if (suseCertDir.exists()) {
            loadCertificatesFromDir(keyStore, suseCertDir);
        } else {
            // This exception is caught in loadOrUpdateKeystore, which then returns null, leading
            // getTrustManagers to throw TrustStoreTypeException.
            throw new KeyStoreException("Unable to determine ca certificate source for keystore");
        }

        // An empty keystore is still returned; the condition is only reported.
        if (!keyStore.aliases().hasMoreElements()) {
            System.err.println("ca-certificates Keystore contains no certificates!");
        }

        return keyStore;
    }

    private static void loadCertificatesFromPem(KeyStore keyStore, File pemBundle) throws KeyStoreException {
        // readPemBundleCertificates reports its own parse errors, so a bad bundle just adds no
        // entries.
        for (X509Certificate certificate : CertificateUtilities.readPemBundleCertificates(pemBundle)) {
            setCertEntry(keyStore, certificate);
        }
    }

    private static void loadCertificatesFromDir(KeyStore keyStore, File certificateDirectory) {
        // Invalid input returns quietly and leaves the keystore as it was.
        if (
            keyStore == null || certificateDirectory == null
            || !certificateDirectory.exists() || !certificateDirectory.isDirectory()
        ) {
            return;
        }

        // Null values from files that failed to parse are reported and skipped, like the null
        // check in loadOrUpdateKeystore.
        CertificateUtilities.parseX509Certificates(certificateDirectory).forEach(
            (name, certificate) -> {
                if (certificate != null) {
                    setCertEntry(keyStore, certificate);
                } else {
                    System.err.printf("Unable to add certificate %s to trust store%n", name);
                }
            }
        );
    }

    /**
     * A duplicate certificate gets the same fingerprint alias, and setCertificateEntry overwrites
     * an existing trusted-certificate entry, so duplicates collapse into one entry.
     */
    private static void setCertEntry(KeyStore keyStore, X509Certificate certificate) {
        try {
            // use the sha256 fingerprint as the alias, falling back to the issuer + serial number combo
            keyStore.setCertificateEntry(
                CertificateUtilities.getSha256Fingerprint(certificate),
                certificate
            );
        } catch (Exception e) {
            try {
                // Fallback alias example: issuer "CN=Root CA" with serial 4660 gives "CN=Root
                // CA:4660".
                keyStore.setCertificateEntry(
                    certificate.getIssuerDN().getName() + ":" + certificate.getSerialNumber(),
                    certificate
                );
            } catch (KeyStoreException ex) {
                // Not critical, proceed without this certificate
                System.err.printf("Unable to add certificate %s to keystore", certificate.getSubjectDN());
            }
        }
    }

    private static String toHex(byte[] bytes) {
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0x80 or above
        // does not make the number negative.
        BigInteger bi = new BigInteger(1, bytes);
        // The width is two hex digits per byte, which keeps leading zeros; for bytes {0x00, 0x0A}
        // the format is "%04X" and the result is "000A".
        String format = "%0" + (bytes.length << 1) + "X";
        return String.format(format, bi);
    }

    private static File fromSysPropOrNull(String property) {
        // Returns the file only when the property is set and the path exists.
        String value = System.getProperty(property);
        if (value != null) {
            File file = new File(value);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private CertificateUtilities() {

    }

    public static class TrustStoreTypeException extends Exception {
        TrustStoreTypeException(String name) {
            // The message carries the configured type name exactly as the property gave it.
            super("Unknown trust store: " + name);
        }
    }
}
