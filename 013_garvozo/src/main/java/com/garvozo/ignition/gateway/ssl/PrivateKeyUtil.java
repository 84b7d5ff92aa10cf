/*
 * Turns raw private-key bytes into a JCA PrivateKey by trying a fixed list of parsers in turn and
 * keeping the first non-null result. That object is then normalised to a PrivateKeyInfo, and the
 * JCA converter builds the key from it. Each parser shares the default parse method, which
 * swallows its own exceptions, so a failed attempt yields empty and the next parser runs.
 * Encrypted results, whether PKCS#8 or PEM-encrypted pairs, go through a decrypt step that tries
 * the supplied passwords in order. Errors reach the caller only from normalisation, decryption or
 * the final conversion.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.jspecify.annotations.Nullable;

public final class PrivateKeyUtil {

    /**
     * Parse and decrypt failures are logged here at debug level only, so failed attempts are
     * otherwise silent.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PrivateKeyUtil");

    private PrivateKeyUtil() {
        // Throwing here also blocks instantiation through reflection, not just from outside the
        // class.
        throw new UnsupportedOperationException("Cannot instantiate a utility class");
    }

    private interface PrivateKeyInfoParser {
        Object parseInternal(byte[] privateKey) throws Exception;

        /**
         * Any Exception from parseInternal, and a null return, both become an empty Optional;
         * readPrivateKey relies on empty to move on to the next parser.
         */
        default Optional<Object> parse(byte[] privateKey) {
            @Nullable Object o = null;
            try {
                o = parseInternal(privateKey);
            } catch (Exception e) {
                LOG.debug("Unable to parse private key", e);
            }
            return Optional.ofNullable(o);
        }
    }

    private static class DirectPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) {
            // Expects DER bytes of an unencrypted PKCS#8 structure; anything else throws and is
            // turned into empty by parse.
            return PrivateKeyInfo.getInstance(privateKey);
        }
    }

    private static class Pkcs8EncryptedPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) throws Exception {
            // The result is still encrypted; readPrivateKeyInfo decrypts it later with the
            // supplied passwords.
            return new PKCS8EncryptedPrivateKeyInfo(privateKey);
        }
    }

    private static class RsaPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) throws Exception {
            ASN1Sequence seq = ASN1Sequence.getInstance(privateKey);

            // A PKCS#1 RSA key has nine elements: version, modulus, two exponents, two primes, two
            // prime exponents and the coefficient. Rejecting other sizes, such as a six-element
            // DSA sequence, lets that input fall through to the DSA parser.
            if (seq.size() != 9) {
                throw new Exception("malformed sequence in RSA private key");
            }

            RSAPrivateKey keyStruct = RSAPrivateKey.getInstance(seq);

            // Wraps the PKCS#1 structure in PKCS#8 form, using the rsaEncryption OID with NULL
            // parameters, so the converter can recognise it.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

            return new PrivateKeyInfo(algId, keyStruct);
        }
    }

    private static class DsaPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) throws Exception {
            ASN1Sequence seq = ASN1Sequence.getInstance(privateKey);

            // The OpenSSL DSA layout is version, p, q, g, y, x. Index 4, the public value y, is
            // skipped because PrivateKeyInfo carries only x plus the domain parameters.
            if (seq.size() != 6) {
                throw new Exception("malformed sequence in DSA private key");
            }

            ASN1Integer p = ASN1Integer.getInstance(seq.getObjectAt(1));
            ASN1Integer q = ASN1Integer.getInstance(seq.getObjectAt(2));
            ASN1Integer g = ASN1Integer.getInstance(seq.getObjectAt(3));

            ASN1Integer x = ASN1Integer.getInstance(seq.getObjectAt(5));

            // p, q and g become the algorithm parameters, while x alone is the key body.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa, new DSAParameter(p.getValue(), q.getValue(), g.getValue()));

            return new PrivateKeyInfo(algId, x);
        }
    }

    private static class EcdsaPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) throws Exception {
            ASN1Sequence seq = ASN1Sequence.getInstance(privateKey);

            // Unlike the RSA and DSA parsers there is no size check; ECPrivateKey.getInstance does
            // the structural validation itself.
            ECPrivateKey pKey = ECPrivateKey.getInstance(seq);

            // The key's own optional parameters field is reused as the curve parameters of the
            // algorithm identifier.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, pKey.getParameters());

            return new PrivateKeyInfo(algId, pKey);
        }
    }

    private static class PemPrivateKeyInfoParser implements PrivateKeyInfoParser {
        @Override
        public Object parseInternal(byte[] privateKey) throws Exception {
            // Decodes the bytes as UTF-8 text, and closing the parser closes the reader chain. For
            // input with no PEM block, readObject either returns null or throws, and both become
            // empty, so binary DER input falls through to the later parsers.
            try (PEMParser pemParser = new PEMParser(
                new InputStreamReader(
                    new ByteArrayInputStream(privateKey),
                    StandardCharsets.UTF_8
                )
            )) {
                return pemParser.readObject();
            }
        }
    }

    // Parsers are tried in this order; the first one that yields a result wins
    private static final ImmutableList<PrivateKeyInfoParser> PARSERS = ImmutableList.<PrivateKeyInfoParser>builder()
        .add(new PemPrivateKeyInfoParser())
        .add(new DirectPrivateKeyInfoParser())
        .add(new Pkcs8EncryptedPrivateKeyInfoParser())
        .add(new RsaPrivateKeyInfoParser())
        .add(new DsaPrivateKeyInfoParser())
        .add(new EcdsaPrivateKeyInfoParser())
        .build();

    private static PrivateKeyInfo decrypt(
        PKCS8EncryptedPrivateKeyInfo pkcs8EncryptedPrivateKeyInfo,
        String... passwords
    ) throws Exception {
        // Passwords are tried in order, and the first that decrypts wins. For example, with ("a",
        // null, "b") and "b" correct, "a" fails and is logged, null throws from orElseThrow and is
        // skipped, and "b" returns. With no passwords the loop never runs and the exception below
        // is thrown.
        for (String password : passwords) {
            try {
                char[] passwordChars = Optional.ofNullable(password)
                    .map(String::toCharArray)
                    .orElseThrow();

                // A new BouncyCastleProvider instance is passed directly, so nothing is registered
                // globally.
                InputDecryptorProvider decryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder()
                    .setProvider(new BouncyCastleProvider())
                    .build(passwordChars);
                return pkcs8EncryptedPrivateKeyInfo.decryptPrivateKeyInfo(decryptorProvider);
            } catch (Exception e) {
                LOG.debug("Unable to decrypt private key", e);
            }
        }
        throw new Exception("Unable to decrypt private key using the provided passwords");
    }

    private static PrivateKeyInfo decrypt(
        PEMEncryptedKeyPair pemEncryptedKeyPair,
        String... passwords
    ) throws Exception {
        // Same password loop as the PKCS#8 overload, but for OpenSSL-style encrypted PEM key
        // pairs.
        for (String password : passwords) {
            try {
                char[] passwordChars = Optional.ofNullable(password)
                    .map(String::toCharArray)
                    .orElseThrow();

                var pemDecryptorProvider = new BcPEMDecryptorProvider(passwordChars);
                var pemKeyPair = pemEncryptedKeyPair.decryptKeyPair(pemDecryptorProvider);
                // Only the private half of the decrypted pair is kept.
                return pemKeyPair.getPrivateKeyInfo();
            } catch (Exception e) {
                LOG.debug("Unable to decrypt private key using the provided passwords", e);
            }
        }
        throw new Exception("Unable to decrypt private key using the provided passwords");
    }

    private static PrivateKeyInfo readPrivateKeyInfo(@Nullable Object o, String... passwords)
        throws Exception {
        PrivateKeyInfo privateKeyInfo;
        // A null input fails every instanceof test and reaches the else branch, so the message
        // reports "null" as the type.
        if (o instanceof PrivateKeyInfo) {
            privateKeyInfo = (PrivateKeyInfo) o;
        } else if (o instanceof PEMKeyPair) {
            PEMKeyPair pemKeyPair = (PEMKeyPair) o;
            privateKeyInfo = pemKeyPair.getPrivateKeyInfo();
        } else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
            var pkcs8EncryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) o;
            privateKeyInfo = decrypt(pkcs8EncryptedPrivateKeyInfo, passwords);
        } else if (o instanceof PEMEncryptedKeyPair) {
            var pemEncryptedKeyPair = (PEMEncryptedKeyPair) o;
            privateKeyInfo = decrypt(pemEncryptedKeyPair, passwords);
        } else {
            throw new Exception(
                String.format(
                    "Expected the object to be one of PrivateKeyInfo, PEMKeyPair, PKCS8EncryptedPrivateKeyInfo, or PEMEncryptedKeyPair but got %s",
                    Optional.ofNullable(o).map(Object::getClass).orElse(null)
                )
            );
        }
        return privateKeyInfo;
    }

    /**
     * Reads in and parses a private key from a byte array
     *
     * @param privateKey the byte array. The private key may be in PEM format, an unencrypted PrivateKeyInfo, an encrypted PKCS8EncryptedPrivateKeyInfo, an RSAPrivateKey, a DSAPrivateKey, or an ECPrivateKey.
     * @param passwords  passwords to try for encrypted keys
     * @return the parsed private key
     * @throws Exception if the private key is not readable or decryptable
     */
    public static PrivateKey readPrivateKey(byte[] privateKey, String... passwords)
        throws Exception {
        Object parsed = null;
        // The loop stops at the first non-null result. If a parser returns an unexpected type, for
        // example a certificate from a PEM block, no further parsers are tried and
        // readPrivateKeyInfo rejects it. If all parsers come back empty, parsed stays null and the
        // same rejection applies.
        for (int i = 0; i < PARSERS.size() && parsed == null; i++) {
            PrivateKeyInfoParser parser = PARSERS.get(i);
            parsed = parser.parse(privateKey).orElse(null);
        }

        PrivateKeyInfo privateKeyInfo = readPrivateKeyInfo(parsed, passwords);
        // The converter chooses the key class from the algorithm OID in the PrivateKeyInfo, such
        // as RSA, DSA or EC.
        var converter = new JcaPEMKeyConverter();
        return converter.getPrivateKey(privateKeyInfo);
    }
}
