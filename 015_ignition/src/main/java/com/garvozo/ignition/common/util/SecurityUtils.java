/*
 * Static helpers for digests, certificates, password hashing and symmetric encryption. SHA-1 and
 * MD5 come from the imported lightweight digest classes, while SHA-256 uses the JDK MessageDigest.
 * Certificates are parsed from bytes, streams or a directory, fingerprinted as the SHA-1 of their
 * encoding, and checked for RSA SHA-1 signatures, self-signing or CA use. Salted strings from
 * sha256PasswordSalt are checked by sha256PasswordSaltVerify, and keys from generateDESedKey feed
 * encryptDESede and decryptDESede. The only shared state is the salt generator and the logger, and
 * no call order is required.
 */
package com.garvozo.ignition.common.util;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.bouncycastle.crypto.digests.MD5Digest;
import org.python.bouncycastle.crypto.digests.SHA1Digest;
import org.python.bouncycastle.crypto.params.RSAKeyParameters;
import org.python.bouncycastle.crypto.signers.RSADigestSigner;

public class SecurityUtils {
    private static final LoggerEx log = LoggerEx.newBuilder().build(SecurityUtils.class);

    /**
     * One generator serves every salt built by sha256PasswordSalt.
     */
    private static final SecureRandom SALT_RANDOM = new SecureRandom();

    private SecurityUtils() {}

    /**
     * Wraps the modulus and public exponent with the private flag false, which is the form
     * RSADigestSigner.init needs for verification in asymmetricVerify.
     */
    public static RSAKeyParameters getPublicKeyParameter(RSAPublicKey key) {
        return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
    }

    /**
     * Hashes the whole array in one update and returns a fresh digest-sized array, 20 bytes for
     * SHA-1. An empty input still yields a digest.
     */
    public static byte[] sha1(byte[] in) {
        SHA1Digest digest = new SHA1Digest();
        digest.update(in, 0, in.length);
        byte[] ret = new byte[digest.getDigestSize()];
        digest.doFinal(ret, 0);
        return ret;
    }

    /**
     * Encodes the text as UTF-8 before hashing so the result does not depend on the platform
     * charset. The digest is then rendered with the project's Base64 helper.
     */
    public static String sha1String(String in) {
        byte[] bytes = in.getBytes(StandardCharsets.UTF_8);
        byte[] sha1 = sha1(bytes);
        return Base64.encodeBytes(sha1);
    }

    /**
     * Opens the file and hands ownership of the stream to md5(InputStream), which closes it.
     */
    public static byte[] md5(File file) throws IOException {
        return md5(new FileInputStream(file));
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns the 16-byte digest. The stream
     * is closed even when a read throws.
     */
    public static byte[] md5(InputStream stream) throws IOException {
        MD5Digest digest = new MD5Digest();
        byte[] data = new byte[1024];
        byte[] ret;
        try {
            int r;
            do {
                r = stream.read(data);
                // A read may return zero bytes without ending the stream, so only positive counts
                // reach the digest.
                if (r > 0) {
                    digest.update(data, 0, r);
                }
            } while (r != -1);
            ret = new byte[digest.getDigestSize()];
            digest.doFinal(ret, 0);
        } finally {
            // Close errors are swallowed here, so only read errors reach the caller.
            IOUtils.closeQuietly(stream);
        }
        return ret;
    }

    /**
     * Wraps the bytes in an in-memory stream and lets the stream overload do the parsing.
     */
    public static List<X509Certificate> parseX509Certificates(byte[] b) throws CertificateException {
        return parseX509Certificates(new ByteArrayInputStream(b));
    }

    /**
     * generateCertificates reads every certificate in the stream, so a chain yields several
     * entries in the factory's order. A null stream fails at once with NullPointerException from
     * the precondition. The stream is not closed here.
     */
    public static List<X509Certificate> parseX509Certificates(InputStream in) throws CertificateException {
        Preconditions.checkNotNull(in, "inputStream must not be null");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> cs = factory.generateCertificates(in);
        List<X509Certificate> x509Certificates = new ArrayList<>();
        for (Certificate c : cs) {
            // An X.509 factory produces X509Certificate instances, so the cast holds.
            x509Certificates.add((X509Certificate) c);
        }
        return x509Certificates;
    }

    /**
     * Scans only the direct non-directory entries of the directory, not subfolders, and returns an
     * empty map for a missing path or a plain file. A file with one certificate is keyed by its
     * name, while a file with several gets an index suffix, so chain.pem holding three becomes
     * chain.pem_0, chain.pem_1 and chain.pem_2. A file with none adds no entry. A file that cannot
     * be opened or parsed maps to null, so callers must expect null values.
     */
    public static Map<String, X509Certificate> parseX509Certificates(File certificateDirectory) {
        Preconditions.checkNotNull(certificateDirectory, "certificateDirectory must not be null");
        Map<String, X509Certificate> x509Certificates = new HashMap<>();
        if (certificateDirectory.exists() && certificateDirectory.isDirectory()) {
            File[] certificateFiles = certificateDirectory.listFiles(pathname -> !pathname.isDirectory());
            // listFiles returns null on an I/O error.
            if (certificateFiles != null) {
                for (File certFile : certificateFiles) {
                    try (FileInputStream fin = new FileInputStream(certFile)) {
                        List<X509Certificate> certificates = SecurityUtils.parseX509Certificates(fin);
                        if (certificates.size() > 1) {
                            for (int i = 0; i < certificates.size(); i++) {
                                x509Certificates.put(certFile.getName() + "_" + i, certificates.get(i));
                            }
                        } else if (!certificates.isEmpty()) {
                            x509Certificates.put(certFile.getName(), certificates.get(0));
                        }
                    } catch (Exception e) {
                        // Unreadable or unparseable files are recorded with a null certificate
                        x509Certificates.put(certFile.getName(), null);
                    }
                }
            }
        }
        return x509Certificates;
    }

    /**
     * Verifies an RSA PKCS#1 v1.5 signature over the SHA-1 digest of src[srcOff, srcOff + srcLen)
     * and returns false on a mismatch. The signature slice is copied because verifySignature takes
     * a whole array, so sigOff 4 and sigLen 256 copy sig[4..259]. Signature bounds outside the
     * array make arraycopy throw.
     */
    public static boolean asymmetricVerify(
        RSAPublicKey key,
        byte[] src,
        int srcOff,
        int srcLen,
        byte[] sig,
        int sigOff,
        int sigLen
    ) {
        RSADigestSigner asymmetricVerifier = new RSADigestSigner(new SHA1Digest());
        asymmetricVerifier.init(false, getPublicKeyParameter(key));
        asymmetricVerifier.update(src, srcOff, srcLen);

        byte[] realSig = new byte[sigLen];
        System.arraycopy(sig, sigOff, realSig, 0, sigLen);

        return asymmetricVerifier.verifySignature(realSig);
    }

    /**
     * The thumbprint is the SHA-1 of the DER encoding, formatted by certificateThumbprintToString.
     */
    public static String getCertificateThumbprint(X509Certificate certificate) throws Exception {
        return certificateThumbprintToString(SecurityUtils.sha1(certificate.getEncoded()));
    }

    /**
     * Formats bytes as bracketed uppercase hex pairs separated by spaces. For example, {0x0A,
     * 0xFF} gives "[ 0A FF ]", an empty array gives "[ ]", and null gives "[ ]=null".
     */
    public static String certificateThumbprintToString(byte @Nullable [] buf) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");

        if (buf != null && buf.length > 0) {
            String hex = HexFormat
                .of()
                .withDelimiter(" ")
                .withUpperCase()
                .formatHex(buf);
            sb.append(hex)
                .append(' ');
        }

        sb.append(']');

        if (buf == null) {
            sb.append("=null");
        }

        return sb.toString();
    }

    /**
     * Computes the same SHA-1 as getCertificateThumbprint but returns the raw 20 bytes.
     */
    public static byte[] getCertificateThumbprintBytes(X509Certificate certificate) throws CertificateEncodingException {
        return SecurityUtils.sha1(certificate.getEncoded());
    }

    /**
     * A null source hashes as the empty string, and the result is 64 lowercase hex characters.
     */
    public static String sha256(String source) {
        if (source == null) {
            source = "";
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] passHash = sha256.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : passHash) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. For
                // example, 0x0A becomes 266, then "10a", then "0a". Byte -1 masks to 255, giving
                // "1ff" and then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this failure is reported as an
            // unchecked exception.
            throw new RuntimeException("SHA256 algorithm not found.", ex);
        }
    }

    /**
     * The salt is the random int written as eight uppercase hex digits, with negatives in two's
     * complement, so -1 gives FFFFFFFF. The hash covers the password followed by the salt. The
     * result is "[salt]hash", 74 characters in all, which sha256PasswordSaltVerify splits again.
     */
    public static String sha256PasswordSalt(@NonNull String password) {
        String salt = String.format("%08X", SALT_RANDOM.nextInt());
        String hashedPass = sha256(password + salt);

        return String.format("[%s]%s", salt, hashedPass);
    }

    /**
     * Takes the salt as the text between index 1 and the first ']', rehashes the password plus
     * salt, and compares that with the remainder. With no ']' indexOf gives -1, and with ']' first
     * it gives 0, so both return false. A null hashedPass throws.
     */
    public static boolean sha256PasswordSaltVerify(String password, String hashedPass) {
        int endBracket = hashedPass.indexOf(']');
        if (endBracket > 0) {
            String salt = hashedPass.substring(1, endBracket);
            String sha256Actual = hashedPass.substring(endBracket + 1);
            String sha256Challenge = sha256(password + salt);

            // isEqual compares the full byte arrays rather than returning at the first differing
            // character.
            return MessageDigest.isEqual(
                sha256Actual.getBytes(StandardCharsets.UTF_8),
                sha256Challenge.getBytes(StandardCharsets.UTF_8)
            );
        }

        return false;
    }

    /**
     * Uses the javax.net.ssl.trustStore system property when set, otherwise the cacerts file under
     * the running JDK's lib/security directory. The file is not checked for existence.
     */
    public static File getDefaultTrustStore() {
        return new File(
            System.getProperty(
                "javax.net.ssl.trustStore",
                System.getProperty("java.home")
                    + File.separator
                    + "lib"
                    + File.separator
                    + "security"
                    + File.separator
                    + "cacerts"
            )
        );
    }

    /**
     * The backup sits beside the trust store, with .bak appended to its absolute path.
     */
    public static File getDefaultTrustStoreBackup() {
        return new File(getDefaultTrustStore().getAbsolutePath() + ".bak");
    }

    /**
     * Returns true only when the signature verifies with the certificate's own public key and its
     * subject equals its issuer. A bad signature or unusable key returns false, while other verify
     * failures, such as an unknown algorithm, propagate.
     */
    public static boolean certificateIsSelfSigned(X509Certificate cert) throws Exception {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return Objects.equals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        } catch (SignatureException | InvalidKeyException sigEx) {
            // Invalid signature => not self-signed
            log.debugf("Unable to check if cert with subject '%s' is self-signed", cert.getSubjectX500Principal(), sigEx);
            return false;
        }
    }

    /**
     * Treats missing information as a CA, so no extensions or no key usage returns true. An
     * encoding failure, a basic-constraints extension with cA false, or a key usage without
     * keyCertSign returns false. A path length limit is only logged. A certificate with cA true
     * and only digitalSignature usage therefore returns false.
     */
    public static boolean certificateIsCa(X509Certificate certificate) {
        Principal subject = certificate.getSubjectX500Principal();
        JcaX509CertificateHolder certificateHolder;

        try {
            certificateHolder = new JcaX509CertificateHolder(certificate);
        } catch (CertificateEncodingException e) {
            log.debug(String.format("Unable to check if cert with subject '%s' is a CA", subject), e);
            return false;
        }

        // The holder returns null when the certificate carries no extensions at all.
        Extensions extensions = certificateHolder.getExtensions();
        if (extensions == null) {
            log.debug(String.format("Cert with subject '%s' has no extensions. Treating as a CA anyway.", subject));
            // assume CA if extensions are missing
            return true;
        }

        BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
        if (basicConstraints == null) {
            log.debug(String.format("Cert with subject '%s' has no basic constraints.", subject));
        } else {
            if (!basicConstraints.isCA()) {
                return false;
            }
            BigInteger pathLengthConstraint = basicConstraints.getPathLenConstraint();
            log.debug(String.format("Cert with subject '%s' specifies a path length limit of '%s'.", subject, pathLengthConstraint));
        }

        KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
        if (keyUsage == null) {
            log.debug(String.format("Cert with subject '%s' has no key usages. Treating as a CA anyway.", subject));
            // assume CA if key_usage is missing
            return true;
        }

        return keyUsage.hasUsages(KeyUsage.keyCertSign);
    }

    /**
     * @return a new random DESede (triple DES) key, 24 bytes
     */
    public static byte[] generateDESedKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("DESede");
        // 168 bits selects three independent DES keys, and the encoding also carries parity bits.
        generator.init(168, new SecureRandom());
        return generator.generateKey().getEncoded();
    }

    /**
     * Encrypts the data with the DESede key (at least 24 bytes).
     */
    public static byte[] encryptDESede(byte[] data, byte[] key) throws GeneralSecurityException {
        return desede(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * Decrypts data encrypted by {@link #encryptDESede(byte[], byte[])} with the same key.
     */
    public static byte[] decryptDESede(byte[] data, byte[] key) throws GeneralSecurityException {
        return desede(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException if fewer are
     * given. PKCS5 padding rounds the ciphertext up to the next multiple of 8 bytes, so 10 bytes
     * encrypt to 16 and 16 bytes to 24. Decrypting with a wrong key usually fails on padding.
     */
    private static byte[] desede(int mode, byte[] data, byte[] key) throws GeneralSecurityException {
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, secretKey);
        return cipher.doFinal(data);
    }
}
