/*
 * Wraps a JKS KeyStore kept in a file with a backup copy, and offers static BouncyCastle helpers
 * to make RSA key pairs and self-signed X.509 certificates. The constructor loads the store from
 * the main file and falls back to the backup if that fails. If neither file exists, it starts with
 * an empty store. Each setCertificate writes the entry into the in-memory store and then calls
 * saveStore, which rewrites the file through SafeFileOutputStream with both paths. The lookup
 * methods only query the in-memory store. Subclasses reach the files, store and password through
 * protected fields.
 */
package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A reusable base certificate manager class that can be used and extended for managing
 * X.509 certificates or anything stored in a keystore.
 * <p/>
 * This class references the BouncyCastle library.
 */
public abstract class AbstractCertificateManager {

    /**
     * Builds BouncyCastle's RSA generator directly instead of using KeyPairGenerator.getInstance,
     * so no provider lookup takes place. keyLength is the modulus size in bits, for example 2048.
     */
    public static KeyPair createRSAKeyPair(int keyLength) {
        KeyPairGenerator keyGen = new KeyPairGeneratorSpi();
        keyGen.initialize(keyLength);
        KeyPair keyPair = keyGen.generateKeyPair();
        return keyPair;
    }

    public static X509Certificate createSelfSignedCertificate(String CN, String OU, String O,
                                                              String L, String ST, String C, KeyPair keyPair, int daysValid)
            throws CertificateEncodingException,
            SignatureException, InvalidKeyException, NoSuchAlgorithmException, IOException {

        // Passes null for the subject alternative names, key usage and extended key usage, so the
        // certificate carries only the subject key identifier extension.
        return createSelfSignedCertificate(CN, OU, O, L, ST, C, keyPair, daysValid, null, null, null);
    }

    public static X509Certificate createSelfSignedCertificate(String CN, String OU, String O,
                                                              String L, String ST, String C, KeyPair keyPair, int daysValid,
                                                              GeneralName[] subjectAltNames, KeyUsage keyUsage, ExtendedKeyUsage extendedKeyUsage)
            throws CertificateEncodingException, SignatureException, InvalidKeyException, NoSuchAlgorithmException, IOException {

        // Validity starts now and ends 24*daysValid hours later; for example, daysValid=365 adds
        // 8760 hours. A zero or negative daysValid gives an end at or before the start.
        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        cal.add(Calendar.HOUR, 24 * daysValid);
        Date endDate = cal.getTime();

        // Every certificate made by this method gets serial number 1.
        BigInteger serial = new BigInteger("1");
        // The six values are inserted into the distinguished name without escaping. A comma inside
        // a value therefore changes how X500Principal parses the name, and a null value becomes
        // the text "null".
        X500Principal prin = new X500Principal
                (String.format("CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s",
                        CN, OU, O, L, ST, C));

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serial);
        certGen.setIssuerDN(prin);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(endDate);
        certGen.setSubjectDN(prin); // Same as issuer, self signed
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA1withRSA");

        // The subject key identifier is always added and non-critical, and it is derived from the
        // public key.
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));

        if (subjectAltNames != null && subjectAltNames.length > 0) {
            // The cast succeeds at runtime because Java arrays are covariant and GeneralName is an
            // ASN1Encodable. The names are wrapped as a single SEQUENCE and read back as
            // GeneralNames. An empty array skips this extension entirely.
            GeneralNames names = GeneralNames.getInstance(new DERSequence((ASN1Encodable[]) (Object) subjectAltNames));
            certGen.addExtension(
                    X509Extensions.SubjectAlternativeName,
                    false, names);
        }

        // Key usage is added as a critical extension, while extended key usage below is
        // non-critical.
        if (keyUsage != null) {
            certGen.addExtension(X509Extensions.KeyUsage, true,
                    keyUsage);
        }

        if (extendedKeyUsage != null) {
            certGen.addExtension(X509Extensions.ExtendedKeyUsage, false,
                    extendedKeyUsage);
        }

        // Signs with the pair's own private key using SHA1withRSA and a fresh SecureRandom, which
        // makes the certificate self-signed.
        final X509Certificate cert = certGen.generate(keyPair.getPrivate(),
                new SecureRandom());

        return cert;
    }

    /**
     * Repeats the steps of createSelfSignedCertificate and then adds arbitrary extensions from
     * three parallel arrays read at the same index. objectIdentifiers sets the loop count and has
     * no null check, so critical and encodables must be at least as long. Each byte array is
     * wrapped in a DER OCTET STRING under its dotted OID.
     */
    public static X509Certificate createSelfSignedCertificateWithExtensions(String CN, String OU, String O,
                                                                            String L, String ST, String C, KeyPair keyPair, int daysValid,
                                                                            GeneralName[] subjectAltNames, KeyUsage keyUsage, ExtendedKeyUsage extendedKeyUsage, String[] objectIdentifiers,
                                                                            boolean[] critical, byte[][] encodables)
            throws CertificateEncodingException, InvalidKeyException,
            SignatureException, NoSuchAlgorithmException, IOException {

        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        cal.add(Calendar.HOUR, 24 * daysValid);
        Date endDate = cal.getTime();

        BigInteger serial = new BigInteger("1");
        X500Principal prin = new X500Principal
                (String.format("CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s",
                        CN, OU, O, L, ST, C));

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serial);
        certGen.setIssuerDN(prin);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(endDate);
        certGen.setSubjectDN(prin); // Same as issuer, self signed
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA1withRSA");

        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));

        if (subjectAltNames != null && subjectAltNames.length > 0) {
            GeneralNames names = GeneralNames.getInstance(new DERSequence((ASN1Encodable[]) (Object) subjectAltNames));
            certGen.addExtension(
                    X509Extensions.SubjectAlternativeName,
                    false, names);
        }

        if (keyUsage != null) {
            certGen.addExtension(X509Extensions.KeyUsage, true,
                    keyUsage);
        }

        if (extendedKeyUsage != null) {
            certGen.addExtension(X509Extensions.ExtendedKeyUsage, false,
                    extendedKeyUsage);
        }

        for (int i = 0; i < objectIdentifiers.length; i++) {
            certGen.addExtension(objectIdentifiers[i], critical[i], new DEROctetString(encodables[i]));
        }

        final X509Certificate cert = certGen.generate(keyPair.getPrivate(),
                new SecureRandom());

        return cert;
    }

    /**
     * The in-memory store is the working copy. It reaches disk only through saveStore, using
     * storePassword as given to the constructor.
     */
    protected File keystoreFile;
    protected File backupFile;
    protected KeyStore store;
    protected char[] storePassword;

    /**
     * The backup path defaults to the keystore path plus ".bak"; for example, certs.jks becomes
     * certs.jks.bak.
     */
    public AbstractCertificateManager(File keystoreFile, char[] storePass) throws Exception {
        this(keystoreFile, new File(keystoreFile.getPath() + ".bak"), storePass);
    }

    public AbstractCertificateManager(File keystoreFile, File backupFile, char[] storePass) throws Exception {
        this.keystoreFile = keystoreFile;
        this.backupFile = backupFile;
        this.storePassword = storePass;

        store = KeyStore.getInstance("JKS");
        // An empty store is created only when both files are missing; loading from a null stream
        // initialises an empty keystore. If only the main file is missing, opening it throws and
        // the backup is tried instead.
        if (!keystoreFile.exists() && !backupFile.exists()) {
            // Create a new empty store
            store.load(null, storePass);

        } else {

            FileInputStream keystoreIS = null;
            FileInputStream backupIS = null;

            try {
                keystoreIS = new FileInputStream(keystoreFile);
                store.load(keystoreIS, storePass);

            } catch (Exception loadEx) {
                // Try from the backup
                try {
                    // If the backup also fails to load, the exception from the main file is
                    // rethrown, so the caller sees why the main file failed.
                    backupIS = new FileInputStream(backupFile);
                    store.load(backupIS, storePass);

                } catch (Exception ignored) {
                    // Backup failed. Just throw the original
                    throw loadEx;
                }

            } finally {
                // Runs whether or not loading succeeded; closeQuietly ignores a stream that was
                // never opened.
                IOUtils.closeQuietly(keystoreIS);
                IOUtils.closeQuietly(backupIS);
            }
        }
    }

    public void setCertificate(String alias, X509Certificate cert) throws KeyStoreException,
            IOException, CertificateException, NoSuchAlgorithmException {

        // A trusted-certificate entry replaces any existing entry under the same alias. The whole
        // store is saved at once, so a failed save leaves the in-memory store changed.
        store.setCertificateEntry(alias, cert);
        saveStore();
    }

    public void setCertificate(String alias, PrivateKey privateKey,
                               X509Certificate certs, char[] password) throws IOException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException {
        // Wraps the single certificate as a one-element chain.
        setCertificate(alias, privateKey, new X509Certificate[]{certs}, password);
    }

    public void setCertificate(String alias, PrivateKey privateKey,
                               X509Certificate[] certs, char[] password) throws KeyStoreException,
            IOException, CertificateException, NoSuchAlgorithmException {

        // The key entry is protected by its own password, separate from the store password. certs
        // is the chain stored with the key.
        store.setKeyEntry(alias, privateKey, password, certs);
        saveStore();
    }

    public boolean containsCertificate(String alias) throws KeyStoreException {
        return store.containsAlias(alias);
    }

    public PrivateKey getPrivateKey(String alias, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // Returns null when the alias is absent. A wrong password throws
        // UnrecoverableKeyException.
        return (PrivateKey) store.getKey(alias, password);
    }

    public X509Certificate getCertificate(String alias) throws KeyStoreException {
        // Returns null when no certificate is stored under the alias.
        return (X509Certificate) store.getCertificate(alias);
    }

    protected void saveStore() throws IOException, KeyStoreException,
            CertificateException, NoSuchAlgorithmException {

        // Writes the entire store, encrypted with the store password, through a
        // SafeFileOutputStream given both the main and backup files.
        SafeFileOutputStream out = new SafeFileOutputStream(keystoreFile, backupFile);
        store.store(out, storePassword);
        out.close();
    }
}
