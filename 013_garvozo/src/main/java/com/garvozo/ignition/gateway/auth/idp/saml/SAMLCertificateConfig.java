/*
 * Wraps a base64 DER X.509 certificate string taken from SAML settings and decodes it to an
 * X509Certificate on first use, caching the result. equals and hashCode use only the string, so a
 * cached certificate never changes equality. GsonAdapter stores the config as a bare JSON string,
 * and getJsonSchema describes that string as base64 content. fromCertificate goes the other way,
 * encoding an existing certificate and keeping it as the cache.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;

public class SAMLCertificateConfig {

    static {
        // Registers this class's resource bundle so the i18n keys used by getJsonSchema resolve.
        BundleUtil.get().addBundle(SAMLCertificateConfig.class);
    }

    private final String cert;

    /**
     * Cache for the parsed certificate; null until toCertificate runs, unless a constructor or
     * fromCertificate supplied it.
     */
    private X509Certificate decoded;

    public SAMLCertificateConfig(String cert) {
        this(cert, null);
    }

    public SAMLCertificateConfig(String cert, X509Certificate decoded) {
        this.cert = Objects.requireNonNull(cert, "cert cannot be null");
        this.decoded = decoded;
    }

    private static String i18n(String sub) {
        // Builds keys such as "SAMLCertificateConfig.Title" from the simple class name and the
        // suffix.
        return BundleUtil.i18n(String.format("%s.%s", SAMLCertificateConfig.class.getSimpleName(), sub));
    }

    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                .type(JsonType.STRING)
                .contentEncoding("base64")
                .title(i18n("Title"))
                .description(i18n("Description"))
                .build();
    }

    public String getCert() {
        return cert;
    }

    private X509Certificate decodeCertificate() throws CertificateException, IOException {
        // The basic Base64 decoder throws IllegalArgumentException on characters outside its
        // alphabet, so the string must be plain base64 without PEM header lines or line breaks.
        byte[] decodedCert = Base64.getDecoder().decode(cert);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");

        try (
                ByteArrayInputStream is = new ByteArrayInputStream(decodedCert)
        ) {
            return (X509Certificate) certificateFactory.generateCertificate(is);
        }
    }

    /**
     * The first call parses and stores the certificate; later calls return the stored object
     * without parsing again.
     */
    public X509Certificate toCertificate() throws CertificateException, IOException {
        if (decoded == null)
            decoded = decodeCertificate();

        return decoded;
    }

    /**
     * Encodes the DER bytes as base64 and passes the certificate along, so toCertificate returns
     * it without a round trip through parsing.
     */
    static SAMLCertificateConfig fromCertificate(X509Certificate certificate) throws CertificateEncodingException {
        byte[] bytes = certificate.getEncoded();
        String encoded = Base64.getEncoder().encodeToString(bytes);

        return new SAMLCertificateConfig(encoded, certificate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SAMLCertificateConfig that = (SAMLCertificateConfig) o;
        return Objects.equals(cert, that.cert);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cert);
    }

    @Override
    public String toString() {
        return "SAMLCertificateConfig{cert='" + cert + "'}";
    }

    public static class GsonAdapter implements JsonDeserializer<SAMLCertificateConfig>,
                                                                  JsonSerializer<SAMLCertificateConfig> {

        @Override
        public SAMLCertificateConfig deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext
        ) {
            // The JSON element must be a primitive; its string form becomes the certificate text
            // as is.
            String cert = jsonElement.getAsString();
            return new SAMLCertificateConfig(cert);
        }

        @Override
        public JsonElement serialize(
                SAMLCertificateConfig samlCertificateConfig,
                Type type,
                JsonSerializationContext jsonSerializationContext
        ) {
            String cert = samlCertificateConfig.getCert();
            return new JsonPrimitive(cert);
        }
    }
}
