/*
 * Provides static helpers that parse X.509 certificates and build a PKCS#10 certificate signing
 * request from an existing certificate. Decoding wraps bytes in a stream and passes them to the
 * JCA X.509 CertificateFactory, which may yield several certificates; the single-certificate form
 * keeps the first. generateCsr reuses the certificate's subject and public key, copies its subject
 * alternative names through SubjectAltNameField into an extension request attribute, and signs
 * with the given private key using an algorithm picked from the public key's algorithm. No state
 * is kept between calls.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.TypeUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

class CertificateUtil {
    private CertificateUtil() {
        // Throwing here makes instantiation fail even through reflection, so the class is used
        // only through its static methods.
        throw new UnsupportedOperationException("Cannot instantiate a utility class");
    }

    /**
     * Build an X509Certificate from its byte array representation.
     *
     * @param certificateBytes the binary representation of the certificate
     * @return an X509Certificate, provided the byte array is decodable
     */
    static X509Certificate decodeCertificate(byte[] certificateBytes) throws Exception {
        Objects.requireNonNull(certificateBytes, "certificateBytes cannot be null");

        return decodeCertificate(new ByteArrayInputStream(certificateBytes));
    }

    private static X509Certificate decodeCertificate(InputStream inputStream) throws Exception {
        Objects.requireNonNull(inputStream, "inputStream cannot be null");

        // Only index 0 is kept, so for an input holding a chain the remaining certificates are
        // dropped, and input that decodes to no certificates makes get(0) throw.
        return decodeCertificates(inputStream).get(0);
    }

    /**
     * Build one or more X509Certificates from its byte array representation.
     *
     * @param certificateBytes the binary representation of the certificate
     * @return a list of X509Certificate generated from the byte array representation
     */
    static ImmutableList<X509Certificate> decodeCertificates(byte[] certificateBytes) throws Exception {
        Objects.requireNonNull(certificateBytes, "certificateBytes cannot be null");
        return decodeCertificates(new ByteArrayInputStream(certificateBytes));
    }

    private static ImmutableList<X509Certificate> decodeCertificates(InputStream inputStream) throws Exception {
        Objects.requireNonNull(inputStream, "inputStream cannot be null");

        CertificateFactory certificateFactory;

        try {
            // Failures both here and in parsing below are rethrown as a plain Exception with a
            // message, so callers handle one checked type.
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new Exception("Unable to get instance of X.509 CertificateFactory", e);
        }

        try {
            // generateCertificates reads every certificate in the stream, in DER or PEM form, and
            // the cast holds because an X.509 factory returns X509Certificate objects.
            Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(inputStream);
            return certificates.stream()
                    .map(X509Certificate.class::cast)
                    .collect(ImmutableList.toImmutableList());
        } catch (CertificateException e) {
            throw new Exception("Unable to generate certificates", e);
        }
    }

    /**
     * Holds one subject alternative name entry as returned by getSubjectAlternativeNames: the
     * integer GeneralName tag and a value that is either a String or the DER bytes of the name.
     */
    static class SubjectAltNameField {
        private final int field;
        private final Object value;

        SubjectAltNameField(int field, byte[] value) {
            this.field = field;
            this.value = value;
        }

        SubjectAltNameField(int field, String value) {
            this.field = field;
            this.value = value;
        }

        int getField() {
            return field;
        }

        boolean isByteArray() {
            return (value instanceof byte[]);
        }

        boolean isString() {
            return (value instanceof String);
        }

        /**
         * Returns a copy so callers cannot alter the stored bytes; calling it when isByteArray is
         * false throws ClassCastException.
         */
        byte[] getAsByteArray() {
            return ((byte[]) value).clone();
        }

        String getAsString() {
            return (String) value;
        }

        /**
         * Rebuilds a Bouncy Castle GeneralName under the same tag: byte values are parsed back
         * into an ASN.1 object, while string values go through the String constructor, which reads
         * the text according to the tag.
         */
        GeneralName toGeneralName() throws Exception {
            if (isByteArray()) {
                byte[] bytes = getAsByteArray();

                ASN1Primitive encoded;
                // Try-with-resources closes the decoder; only the first ASN.1 object in the bytes
                // is read.
                try (ASN1InputStream decoder = new ASN1InputStream(bytes)) {
                    encoded = decoder.readObject();
                }
                return new GeneralName(getField(), encoded);
            } else if (isString()) {
                return new GeneralName(getField(), getAsString());
            } else {
                // The constructors take only byte[] or String, so this branch covers values of
                // neither type.
                throw new IllegalStateException(String.format("Unsupported object class %s", value.getClass()));
            }
        }
    }

    /**
     * Treats a parse failure or an absent extension as an empty list rather than an error, so
     * generateCsr can proceed for certificates without alternative names.
     */
    private static ImmutableList<SubjectAltNameField> getSubjectAltNames(final X509Certificate certificate) {
        Preconditions.checkNotNull(certificate, "certificate cannot be null");

        Collection<List<?>> subjectAltNames;
        try {
            subjectAltNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException ignored) {
            return ImmutableList.of();
        }

        // getSubjectAlternativeNames returns null when the certificate has no such extension.
        if (subjectAltNames == null) {
            return ImmutableList.of();
        }

        ImmutableList.Builder<SubjectAltNameField> builder = ImmutableList.builder();
        for (List<?> idAndValue : subjectAltNames) {
            // Each entry is expected to be a two-element list of tag then value; malformed
            // entries, tags that fail integer conversion and values of other types are all skipped
            // without error.
            if (idAndValue == null || idAndValue.size() != 2) {
                continue;
            }

            int field;
            try {
                field = TypeUtilities.toInteger(idAndValue.get(0));
            } catch (Exception ignored) {
                continue;
            }

            Object val = idAndValue.get(1);
            if (val instanceof byte[]) {
                builder.add(new SubjectAltNameField(field, (byte[]) val));
            } else if (val instanceof String) {
                builder.add(new SubjectAltNameField(field, (String) val));
            }
        }

        return builder.build();
    }

    /**
     * Generate a CSR based on an existing certificate's public key, meant for the provided PrivateKey.
     *
     * @param privateKey  the privateKey corresponding to the public key from the provided certificate
     * @param certificate the certificate to base the CSR off of
     * @return a new CSR
     */
    static PKCS10CertificationRequest generateCsr(final PrivateKey privateKey,
                                                  final X509Certificate certificate) throws Exception {
        // The private key must suit this public key's algorithm, because the signer below is built
        // from it with the algorithm chosen here.
        String pubKeyAlg = certificate.getPublicKey().getAlgorithm();
        String sigAlg = CertificateValidationUtil.getSignatureAlgorithm(pubKeyAlg);

        // The request carries the certificate's own subject and public key unchanged.
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                certificate.getSubjectX500Principal(), certificate.getPublicKey());

        ArrayList<GeneralName> sans = new ArrayList<>();
        for (SubjectAltNameField san : getSubjectAltNames(certificate)) {
            sans.add(san.toGeneralName());
        }

        GeneralNames subjectAltNames = new GeneralNames(sans.toArray(new GeneralName[0]));
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // The extension is marked non-critical and wrapped in a PKCS#9 extensionRequest attribute,
        // the standard way a CSR asks the issuer to include extensions.
        extGen.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(sigAlg);
        ContentSigner signer = signerBuilder.build(privateKey);

        // The signature covers subject, key and attributes, so every attribute must be added
        // before this build call.
        return builder.build(signer);
    }
}
