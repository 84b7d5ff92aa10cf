/*
 * Exposes the gateway's SSL certificate management as HTTP routes under /ssl. The routes read the
 * current state, certificate and chain, produce certificate signing requests, switch between the
 * no-certificate, self-signed and CA-signed states, and check uploaded keys and chains before they
 * are applied. Each handler reads its JSON body through the shared GSON instance, delegates to the
 * SslManager given to the constructor or to static utility classes, and returns PEM text or JSON.
 * Download and transition handlers report failure with sendError and return null.
 * Parse-and-validate handlers mostly return a JSON error object in the body, except for unreadable
 * JSON. Nothing is reachable until mount has registered the routes on a RouteGroup.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jose4j.jwk.JsonWebKey;
import org.jspecify.annotations.Nullable;

import static com.garvozo.catapult.IgnitionServer.getSslKeyStorePassword;
import static com.garvozo.ignition.gateway.dataroutes.HttpMethod.GET;
import static com.garvozo.ignition.gateway.dataroutes.HttpMethod.POST;
import static jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

/**
 * The only instance state is the SslManager. LOG and GSON are static, which is why the two
 * validation handlers that never touch the manager can themselves be static.
 */
public class SslConfigRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SslConfigRoutes");

    /**
     * applyRoutePrefix places this in front of every route path, so "/state" is served at
     * "/ssl/state".
     */
    private static final String ROUTE_PREFIX = "ssl";

    /**
     * One Gson carries every custom adapter. It covers the request and result types, ErrorCode,
     * X.509 certificates and principals, and the Bouncy Castle extension types. Because of the
     * extension adapters, a certificate serialized by getCertificateJson comes out as its
     * individual extensions rather than raw bytes. Handlers always pass the target class
     * explicitly, so the adapter registered for exactly that type is chosen.
     */
    static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SelfSignedCertificateDetails.class, new SelfSignedCertificateDetails.GsonAdapter())
        .registerTypeAdapter(CaSignedCertificateDetails.class, new CaSignedCertificateDetails.GsonAdapter())
        .registerTypeAdapter(PrivateKeyRequest.class, new PrivateKeyRequest.GsonAdapter())
        .registerTypeAdapter(PrivateKeyAndCertificateChainRequest.class, new PrivateKeyAndCertificateChainRequest.GsonAdapter())
        .registerTypeAdapter(CertificateAndCertificateChainRequest.class, new CertificateAndCertificateChainRequest.GsonAdapter())
        .registerTypeAdapter(ParseAndValidateCertificateChainResult.class, new ParseAndValidateCertificateChainResult.GsonAdapter())
        .registerTypeAdapter(ErrorCode.class, new ErrorCode.GsonAdapter())
        .registerTypeAdapter(X500Principal.class, new X500PrincipalGsonAdapter())
        .registerTypeAdapter(X509Certificate.class, new X509CertificateGsonAdapter())
        .registerTypeAdapter(GeneralNames.class, new GeneralNamesGsonAdapter())
        .registerTypeAdapter(Extensions.class, new ExtensionsGsonAdapter())
        .registerTypeAdapter(GeneralName.class, new GeneralNameGsonAdapter())
        .registerTypeAdapter(KeyUsage.class, new KeyUsageGsonAdapter())
        .registerTypeAdapter(ExtendedKeyUsage.class, new ExtendedKeyUsageGsonAdapter())
        .registerTypeAdapter(SubjectKeyIdentifier.class, new SubjectKeyIdentifierGsonAdapter())
        .registerTypeAdapter(AuthorityKeyIdentifier.class, new AuthorityKeyIdentifierGsonAdapter())
        .registerTypeAdapter(BasicConstraints.class, new BasicConstraintsGsonAdapter())
        .registerTypeAdapter(PolicyInformation.class, new PolicyInformationGsonAdapter())
        .registerTypeAdapter(CertificatePolicies.class, new CertificatePoliciesGsonAdapter())
        .registerTypeAdapter(CRLDistPoint.class, new CRLDistPointGsonAdapter())
        .registerTypeAdapter(DistributionPoint.class, new DistributionPointGsonAdapter())
        .registerTypeAdapter(AccessDescription.class, new AccessDescriptionGsonAdapter())
        .registerTypeAdapter(AuthorityInformationAccess.class, new AuthorityInformationAccessGsonAdapter())
        .registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
        .create();

    /**
     * Set once in the constructor and checked there for null, so no handler needs to test it.
     * Every instance handler delegates to it for the real certificate state.
     */
    private final SslManager sslManager;

    /**
     * Every constant pairs a name, which clients receive as errorCode, with a human-readable
     * message. Most messages are fixed text. CANNOT_DECODE_CERTIFICATE_IN_CHAIN is a format string
     * that needs two int arguments before use.
     */
    public static enum ErrorCode {

        /**
         * These two codes are only ever delivered through sendError, as a 400 and a 500
         * respectively, never as a JSON body.
         */
        INVALID_JSON_SYNTAX("Invalid JSON Syntax"),
        INTERNAL_SERVER_ERROR("An unexpected exception occurred. Check the Gateway logs for additional details."),

        /**
         * Filled by toCaSignedCertificate with a 1-based position and the chain size. The second
         * entry of a three-entry chain gives "Unable to decode certificate 2 of 3".
         */
        CANNOT_DECODE_CERTIFICATE_IN_CHAIN("Unable to decode certificate %d of %d"),
        /**
         * CANNOT_DECODE_PRIVATE_KEY is sent as a 400 message by toCaSignedCertificate. The
         * validation handlers return it as JSON instead.
         */
        CANNOT_DECODE_PRIVATE_KEY("Unable to decode the PEM-encoded private key"),
        CANNOT_VALIDATE_KEYPAIR("Unable to validate key pair"),
        INVALID_KEYPAIR("Invalid key pair"),

        CANNOT_CHECK_SERVER_CERTIFICATE_SELF_SIGNED("Unable to determine if server certificate is self-signed"),
        SERVER_CERTIFICATE_SELF_SIGNED("Server certificate is self-signed"),

        CANNOT_VERIFY_CHAIN_OF_TRUST("Unable to verify the certificate chain of trust"),
        CANNOT_DECODE_PREVIOUS_CERTIFICATE("Unable to decode previous certificate"),
        CANNOT_CHECK_PREVIOUS_CERTIFICATE_SELF_SIGNED("Unable to determine if previous certificate is self-signed"),
        PREVIOUS_CERTIFICATE_SELF_SIGNED("Previous certificate is self-signed"),
        CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN("Unable to decode next certificate chain"),
        NEXT_CERTIFICATE_CHAIN_EMPTY("Next certificate chain is empty"),

        /**
         * Duplicate, not-yet-valid, expired and CANNOT_VERIFY_CHAIN_OF_TRUST reach clients only as
         * the message text inside a ParseAndValidateCertificateChainResult, never through the
         * adapter below.
         */
        DUPLICATE_CERTIFICATE_DETECTED("A duplicate certificate was detected"),

        UNKNOWN_PRIVATE_KEY("Unable to find a private key which matches the public key from the server certificate"),
        CERTIFICATE_NOT_YET_VALID("Certificate is not yet valid"),
        CERTIFICATE_EXPIRED("Certificate is expired");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Serializes a code as a failed-check object with four properties: valid, complete,
         * errorCode and message. Deserializing reads back only errorCode, so the message text
         * plays no part in the round trip.
         */
        public static class GsonAdapter implements JsonDeserializer<ErrorCode>, JsonSerializer<ErrorCode> {

            private static final String VALID_KEY = "valid";
            private static final String COMPLETE_KEY = "complete";
            private static final String ERROR_CODE_KEY = "errorCode";
            private static final String MESSAGE_KEY = "message";

            @Override
            public ErrorCode deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
            {
                requireNonNull(jsonElement);
                requireNonNull(type);
                requireNonNull(jsonDeserializationContext);

                // getAsJsonObject throws IllegalStateException if the element is not an object,
                // such as a bare string.
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                // A missing errorCode key makes get return null, so getAsString throws
                // NullPointerException. A name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                String errorCode = jsonObject.get(ERROR_CODE_KEY).getAsString();

                return ErrorCode.valueOf(errorCode);
            }

            @Override
            public JsonElement serialize(
                ErrorCode errorCode,
                Type type,
                JsonSerializationContext jsonSerializationContext)
            {
                requireNonNull(errorCode);
                requireNonNull(type);
                requireNonNull(jsonSerializationContext);

                JsonObject jsonObject = new JsonObject();
                // valid and complete are fixed at false because an error code always describes a
                // check that did not pass.
                jsonObject.addProperty(VALID_KEY, false);
                jsonObject.addProperty(COMPLETE_KEY, false);
                // name() is written rather than toString() so that deserialize can feed the value
                // straight into valueOf.
                jsonObject.addProperty(ERROR_CODE_KEY, errorCode.name());
                jsonObject.addProperty(MESSAGE_KEY, errorCode.getMessage());

                return jsonObject;
            }
        }
    }

    public SslConfigRoutes(SslManager sslManager) {
        // A null manager fails here with a NullPointerException carrying this message, instead of
        // failing later inside a request.
        this.sslManager = requireNonNull(sslManager, "sslManager cannot be null");
    }

    /**
     * Takes name() of the state's name object and wraps it in a JsonPrimitive. toString then
     * yields the quoted JSON string, so a name FOO becomes the text "FOO" with quotes. That keeps
     * the application/json /state route's body valid JSON rather than bare text.
     */
    String getState() {
        var state = this.sslManager.getState();
        var stateName = state.getName();
        var stateNameStr = stateName.name();

        var json = new JsonPrimitive(stateNameStr);

        return json.toString();
    }

    /**
     * Returns the current certificate as PEM text. Any exception from the manager or the encoder
     * is logged, answered with a 500 carrying only the generic message, and ends in a null return.
     */
    String getCertificate(HttpServletResponse res) throws IOException {
        try {
            X509Certificate certificate = this.sslManager.getCertificate();

            return PemUtil.serializeToPem(certificate);
        } catch (Exception e) {
            LOG.error("Unable to get certificate from the SSL Manager", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    String getCertificateJson(HttpServletResponse res) throws IOException {
        try {
            X509Certificate certificate = this.sslManager.getCertificate();

            // X509Certificate.class is passed explicitly because the runtime object is a provider
            // subclass. Gson would otherwise look up an adapter for that subclass and miss the one
            // registered for X509Certificate.
            return GSON.toJson(certificate, X509Certificate.class);
        } catch (Exception e) {
            LOG.error("Unable to get certificate json from the SSL Manager", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Same error handling as getCertificate. The list is copied into an array because that is the
     * form PemUtil.serializeToPem takes here, and the PEM blocks follow the list's order.
     */
    String getCertificateChain(HttpServletResponse res) throws IOException {
        try {
            var certificateChain = this.sslManager.getCertificateChain();

            return PemUtil.serializeToPem(certificateChain.toArray(new X509Certificate[0]));
        } catch (Exception e) {
            LOG.error("Unable to get certificate chain from the SSL Manager", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * GET variant: asks the manager for a CSR with no request input. The POST overload below
     * builds one from details in the body.
     */
    String generateCertificateSigningRequest(HttpServletResponse res) throws IOException {
        try {
            PKCS10CertificationRequest csr = this.sslManager.generateCertificateSigningRequest();

            return PemUtil.serializeToPem(csr);
        } catch (Exception e) {
            LOG.error("Unable to generate CSR from the SSL Manager", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Runs in four stages, each with its own failure response. Malformed JSON gives a 400. A body
     * that parses to null gives a 500. A manager failure gives a 500, and so does a PEM encoding
     * failure. Only JsonSyntaxException is caught while reading, so any other failure from
     * getReader or Gson leaves the method to the caller. The try-with-resources closes the reader
     * before the manager is called.
     */
    String generateCertificateSigningRequest(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        SelfSignedCertificateDetails sslCertDetails;
        try (BufferedReader reader = req.getRequest().getReader()) {
            sslCertDetails = GSON.fromJson(reader, SelfSignedCertificateDetails.class);
        } catch (JsonSyntaxException e) {
            invalidJson(res, e);
            return null;
        }

        // Gson returns null for empty input, so a POST with no body ends here with a 500 rather
        // than a 400.
        if (sslCertDetails == null) {
            LOG.error("Unable to generate a CSR: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        PKCS10CertificationRequest csr;
        try {
            csr = this.sslManager.generateCertificateSigningRequest(sslCertDetails);
        } catch (Exception e) {
            LOG.error("Unable to generate CSR from the SSL Manager", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        // Kept apart from the manager call so the log tells whether generating the CSR or encoding
        // it failed.
        try {
            return PemUtil.serializeToPem(csr);
        } catch (IOException e) {
            LOG.error("Unable to serialize CSR to PEM format", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Always returns null; the Void return only fits the route handler shape. Success leaves the
     * response for the route layer, and failure sends a 500 first.
     */
    Void toNoCertificate(HttpServletResponse res) throws IOException {
        try {
            this.sslManager.toNoCertificate();
        } catch (Exception e) {
            LOG.error("Unable to transition to no certificate state", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
        }

        return null;
    }

    /**
     * Sends a 400 with the INVALID_JSON_SYNTAX message and returns null typed as Void. Because of
     * that type, handlers returning Void or Object can end with return invalidJson(...).
     */
    private static @Nullable Void invalidJson(HttpServletResponse res, Exception e) throws IOException {
        var message = ErrorCode.INVALID_JSON_SYNTAX.getMessage();
        LOG.error(message, e);
        res.sendError(SC_BAD_REQUEST, message);
        return null;
    }

    /**
     * Reads SelfSignedCertificateDetails from the body and hands them to the manager. Its error
     * handling matches the POST CSR handler. After the transition, success or failure, it returns
     * null.
     */
    Void toSelfSignedCertificate(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        SelfSignedCertificateDetails sslCertDetails;
        try (BufferedReader reader = req.getRequest().getReader()) {
            sslCertDetails = GSON.fromJson(reader, SelfSignedCertificateDetails.class);
        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (sslCertDetails == null) {
            LOG.error("Unable to transition to self-signed certificate state: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        try {
            this.sslManager.toSelfSignedCertificate(sslCertDetails);
        } catch (Exception e) {
            LOG.error("Unable to transition to self-signed certificate state", e);
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
        }

        return null;
    }

    /**
     * Decodes every PEM string in the submitted chain in order and stops at the first that fails,
     * with a 400 naming its 1-based position. Then, if the request carries a private key, it
     * decodes that key and transitions with it. Otherwise it uses the manager overload that takes
     * only the certificates. Decoding problems are client errors (400); manager failures are 500.
     */
    Void toCaSignedCertificate(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        CaSignedCertificateDetails caSignedCertificateDetails;
        try (BufferedReader reader = req.getRequest().getReader()) {
            caSignedCertificateDetails = GSON.fromJson(reader, CaSignedCertificateDetails.class);
        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (caSignedCertificateDetails == null) {
            LOG.error("Unable to transition to ca-signed certificate state: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        ImmutableList.Builder<X509Certificate> caSignedCertificateBuilder = ImmutableList.builder();

        ImmutableList<String> certificateChain = caSignedCertificateDetails.getCertificateChain();
        // count is read once so the error message can report the total, for example "Unable to
        // decode certificate 3 of 3" when the last of three fails.
        int count = certificateChain.size();
        for (int i = 0; i < count; ++i) {
            String certificate = certificateChain.get(i);
            // Each chain entry is PEM text, and the decoder takes bytes, so the text is encoded as
            // UTF-8 first.
            byte[] bytes = certificate.getBytes(UTF_8);
            X509Certificate x509Certificate;
            try {
                x509Certificate = CertificateUtil.decodeCertificate(bytes);
            } catch (Exception e) {
                String message = String.format(
                    ErrorCode.CANNOT_DECODE_CERTIFICATE_IN_CHAIN.getMessage(),
                    i + 1,
                    count
                );
                LOG.error(message, e);
                res.sendError(SC_BAD_REQUEST, message);
                return null;
            }
            caSignedCertificateBuilder.add(x509Certificate);
        }

        // The builder keeps submission order, so index 0 in the array is the first certificate
        // sent.
        X509Certificate[] caSignedCertificates = caSignedCertificateBuilder.build().toArray(new X509Certificate[0]);

        // An absent key selects the one-argument transition, which passes no private key to the
        // manager.
        PrivateKeyRequest privateKeyDetails = caSignedCertificateDetails.getPrivateKey().orElse(null);
        if (privateKeyDetails == null) {
            try {
                this.sslManager.toCaSignedCertificate(caSignedCertificates);
            } catch (Exception e) {
                LOG.error("Unable to transition to ca-signed certificate state", e);
                res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            }
        } else {
            PrivateKey privateKey;
            try {
                // Takes three arguments: the PEM key, the key's own optional password, and the
                // gateway's SSL key store password from getSslKeyStorePassword. Each optional one
                // is passed as null when absent.
                privateKey = PrivateKeyUtil.readPrivateKey(
                    privateKeyDetails.getPrivateKey(),
                    privateKeyDetails.getPassword()
                        .orElse(null),
                    getSslKeyStorePassword().orElse(null)
                );
            } catch (Exception e) {
                var message = ErrorCode.CANNOT_DECODE_PRIVATE_KEY.getMessage();
                LOG.error(message, e);
                res.sendError(SC_BAD_REQUEST, message);
                return null;
            }

            try {
                this.sslManager.toCaSignedCertificate(privateKey, caSignedCertificates);
            } catch (Exception e) {
                LOG.error("Unable to transition to ca-signed certificate state", e);
                res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            }
        }

        return null;
    }

    /**
     * Checks that an uploaded private key can be decoded, without changing any state; it is static
     * because it never uses the manager. Success returns an object holding only the key's
     * algorithm. A decoding failure returns the ErrorCode JSON in the body, not an HTTP error.
     * Malformed JSON still gets a 400, and a null body a 500.
     */
    static Object parseAndValidatePrivateKey(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        PrivateKeyRequest privateKeyRequest;
        try (Reader reader = req.getRequest().getReader()) {
            privateKeyRequest = GSON.fromJson(reader, PrivateKeyRequest.class);
        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (privateKeyRequest == null) {
            LOG.error("Unable to parse and validate private key: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        PrivateKey privateKey;
        try {
            privateKey = PrivateKeyUtil.readPrivateKey(
                privateKeyRequest.getPrivateKey(),
                privateKeyRequest.getPassword()
                    .orElse(null),
                getSslKeyStorePassword().orElse(null)
            );
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_PRIVATE_KEY;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        JsonObject jsonObject = new JsonObject();
        // getAlgorithm gives the standard algorithm name, so an RSA key yields {"alg":"RSA"}.
        jsonObject.addProperty("alg", privateKey.getAlgorithm());

        return jsonObject.toString();
    }

    /**
     * Checks a proposed server chain before it is applied, and returns at the first failure. The
     * first certificate is treated as the server certificate. Its private key comes from the
     * request, or else from the manager by matching public key. The key pair must match, and the
     * server certificate must not be self-signed. Each later certificate is then checked for
     * duplicates, validity dates and the trust link in order. The result is valid only if the
     * chain ends in a self-signed CA certificate.
     */
    Object parseAndValidatePrivateKeyAndCertificateChain(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        PrivateKeyAndCertificateChainRequest privateKeyAndCertificateChainRequest;
        try (Reader reader = req.getRequest().getReader()) {
            privateKeyAndCertificateChainRequest = GSON.fromJson(reader, PrivateKeyAndCertificateChainRequest.class);
        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (privateKeyAndCertificateChainRequest == null) {
            LOG.error("Unable to parse and validate private key and cert chain: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        List<X509Certificate> certificateChain;
        try {
            // The whole chain is decoded in one call, so any decode failure reports only
            // CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN, without a position.
            certificateChain = CertificateUtil.decodeCertificates(privateKeyAndCertificateChainRequest.getCertificateChain());
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        if (certificateChain.isEmpty()) {
            return GSON.toJson(ErrorCode.NEXT_CERTIFICATE_CHAIN_EMPTY, ErrorCode.class);
        }

        // Index 0 is the server certificate. The later steps check the key against it and refuse
        // it if it is self-signed.
        X509Certificate certificate = certificateChain.get(0);

        PrivateKeyRequest privateKeyRequest = privateKeyAndCertificateChainRequest.getPrivateKey().orElse(null);
        PrivateKey privateKey;
        if (privateKeyRequest == null) {
            try {
                // With no key in the request, the manager must already hold a private key for this
                // certificate's public key. Any exception is reported as UNKNOWN_PRIVATE_KEY.
                privateKey = sslManager.findPrivateKey(certificate.getPublicKey());
            } catch (Exception e) {
                ErrorCode error = ErrorCode.UNKNOWN_PRIVATE_KEY;
                LOG.error(error.getMessage(), e);
                return GSON.toJson(error, ErrorCode.class);
            }
        } else {
            try {
                privateKey = PrivateKeyUtil.readPrivateKey(
                    privateKeyRequest.getPrivateKey(),
                    privateKeyRequest.getPassword()
                        .orElse(null),
                    getSslKeyStorePassword().orElse(null)
                );
            } catch (Exception e) {
                ErrorCode error = ErrorCode.CANNOT_DECODE_PRIVATE_KEY;
                LOG.error(error.getMessage(), e);
                return GSON.toJson(error, ErrorCode.class);
            }
        }

        boolean validKeyPair;
        try {
            // An exception and a false result are kept apart. The first means the check itself
            // could not run (CANNOT_VERIFY_KEYPAIR); the second means the key does not belong to
            // the certificate (INVALID_KEYPAIR).
            validKeyPair = CertificateValidationUtil.validateKeyPair(certificate, privateKey);
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_VALIDATE_KEYPAIR;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        if (!validKeyPair) {
            return GSON.toJson(ErrorCode.INVALID_KEYPAIR, ErrorCode.class);
        }

        boolean selfSigned;
        try {
            selfSigned = CertificateValidationUtil.certificateIsSelfSigned(certificate);
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_CHECK_SERVER_CERTIFICATE_SELF_SIGNED;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        // A self-signed server certificate is refused here, before any chain walking.
        if (selfSigned) {
            return GSON.toJson(ErrorCode.SERVER_CERTIFICATE_SELF_SIGNED, ErrorCode.class);
        }

        // The list holds the certificates accepted so far, in submission order, and is what the
        // result reports. On a failure the failing certificate is appended too, so the last entry
        // of the returned chain is the one that failed.
        ArrayList<X509Certificate> validatedChain = new ArrayList<>();
        validatedChain.add(certificate);

        // Starts at 1 because index 0 is already in validatedChain.
        for (int i = 1; i < certificateChain.size(); ++i) {
            X509Certificate cert = certificateChain.get(i);

            // contains relies on Certificate.equals, which compares encoded forms, so resubmitting
            // the same certificate counts as a duplicate even when the two decoded objects are
            // distinct. For [A, B, B] this logs "Certificate 2 is a duplicate of certificate 1".
            if (validatedChain.contains(cert)) {
                LOG.errorf(
                    "Certificate %d is a duplicate of certificate %d",
                    i,
                    validatedChain.indexOf(cert)
                );
                var message = ErrorCode.DUPLICATE_CERTIFICATE_DETECTED.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                    message,
                    ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            // The current time is taken again for each certificate. Both bounds are inclusive,
            // since only times strictly before notBefore or after notAfter fail.
            Date now = new Date();

            Date notBefore = cert.getNotBefore();
            if (now.before(notBefore)) {
                LOG.errorf("Certificate %d is not valid until %s", i, notBefore);
                var message = ErrorCode.CERTIFICATE_NOT_YET_VALID.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                    message,
                    ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            Date notAfter = cert.getNotAfter();
            if (now.after(notAfter)) {
                LOG.errorf("Certificate %d expired on %s", i, notAfter);
                var message = ErrorCode.CERTIFICATE_EXPIRED.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                    message,
                    ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            // Passes the chain accumulated so far, with this certificate as its single trust
            // anchor. Each step therefore checks the earlier entries against the next certificate
            // before that certificate is appended. Any exception ends the walk with
            // CANNOT_VERIFY_CHAIN_OF_TRUST, and the check rests on this call alone.
            var anchor = Collections.singleton(cert);
            try {
                CertificateValidationUtil.verifyTrustChain(
                    validatedChain,
                    anchor,
                    Collections.emptySet(),
                    Collections.emptySet(),
                    Collections.emptySet(),
                    false,
                    true
                );
            } catch (Exception e) {
                var message = ErrorCode.CANNOT_VERIFY_CHAIN_OF_TRUST.getMessage();
                LOG.error(message, e);

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                    message,
                    ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            validatedChain.add(cert);
        }

        // If only one certificate was submitted, the loop never runs and last is the server
        // certificate. That certificate was already shown not to be self-signed, so valid is
        // false, yet the one-entry chain is still returned.
        X509Certificate last = validatedChain.get(validatedChain.size() - 1);

        // Not wrapped in a try, so an exception here leaves the method instead of becoming a JSON
        // error.
        boolean isCa = CertificateValidationUtil.certificateIsCa(last);

        boolean isSelfSigned;
        try {
            isSelfSigned = CertificateValidationUtil.certificateIsSelfSigned(last);
        } catch (Exception e) {
            // A failed self-signed check counts as not self-signed. That makes valid false while
            // still returning the full accepted chain rather than an error code.
            LOG.error("Chain of trust is incomplete: The last certificate entry does not sign itself", e);
            isSelfSigned = false;
        }

        // valid is true only when every step passed and the chain ends at a certificate that is
        // both a CA and self-signed.
        boolean valid = isCa && isSelfSigned;

        ParseAndValidateCertificateChainResult result = new ParseAndValidateCertificateChainResult(
            valid,
            ImmutableList.copyOf(validatedChain)
        );

        return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
    }

    /**
     * Checks a replacement chain against a previously submitted single certificate; it is static
     * because it never uses the manager. The previous certificate must decode and must not be
     * self-signed, and the next chain must decode and be non-empty. Each certificate in next then
     * goes through the same duplicate, date and trust steps as in the method above, with previous
     * as the starting entry.
     */
    static Object parseAndValidateCertificateAndCertificateChain(
        RequestContext req,
        HttpServletResponse res
    ) throws IOException {
        CertificateAndCertificateChainRequest request;
        try (Reader reader = req.getRequest().getReader()) {
            request = GSON.fromJson(reader, CertificateAndCertificateChainRequest.class);
        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (request == null) {
            LOG.error("Unable to parse and validate cert and cert chain: request JSON de-serialized to a null object");
            res.sendError(SC_INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        X509Certificate previous;
        try {
            // A missing previous value makes getBytes throw NullPointerException inside this try,
            // so the client receives CANNOT_DECODE_PREVIOUS_CERTIFICATE.
            previous = CertificateUtil.decodeCertificate(request.getPrevious().getBytes(UTF_8));
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_PREVIOUS_CERTIFICATE;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        boolean selfSigned;
        try {
            selfSigned = CertificateValidationUtil.certificateIsSelfSigned(previous);
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_CHECK_PREVIOUS_CERTIFICATE_SELF_SIGNED;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }
        if (selfSigned) {
            return GSON.toJson(ErrorCode.PREVIOUS_CERTIFICATE_SELF_SIGNED, ErrorCode.class);
        }

        List<X509Certificate> next;
        try {
            next = CertificateUtil.decodeCertificates(request.getNext());
        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN;
            LOG.error(error.getMessage(), e);
            return GSON.toJson(error, ErrorCode.class);
        }

        // A chain that decodes to no certificates is reported with its own code rather than being
        // treated as valid.
        if (next.isEmpty()) {
            return GSON.toJson(ErrorCode.NEXT_CERTIFICATE_CHAIN_EMPTY, ErrorCode.class);
        }

        // Starts from previous rather than from a member of next. The first entry of next is
        // therefore checked against it, and a next chain that repeats previous is caught as a
        // duplicate.
        ArrayList<X509Certificate> validatedChain = new ArrayList<>();
        validatedChain.add(previous);

        // Starts at 0, unlike the method above, because previous comes from a separate field and
        // is not part of next.
        for (int i = 0; i < next.size(); ++i) {
            X509Certificate cert = next.get(i);

            if (validatedChain.contains(cert)) {
                LOG.errorf(
                        "Certificate %d is a duplicate of certificate %d",
                        i,
                        validatedChain.indexOf(cert)
                );
                var message = ErrorCode.DUPLICATE_CERTIFICATE_DETECTED.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            Date now = new Date();

            Date notBefore = cert.getNotBefore();
            if (now.before(notBefore)) {
                LOG.errorf("Certificate %d is not valid until %s", i, notBefore);
                var message = ErrorCode.CERTIFICATE_NOT_YET_VALID.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            Date notAfter = cert.getNotAfter();
            if (now.after(notAfter)) {
                LOG.errorf("Certificate %d expired on %s", i, notAfter);
                var message = ErrorCode.CERTIFICATE_EXPIRED.getMessage();

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            var anchor = Collections.singleton(cert);
            try {
                CertificateValidationUtil.verifyTrustChain(
                        validatedChain,
                        anchor,
                        Collections.emptySet(),
                        Collections.emptySet(),
                        Collections.emptySet(),
                        false,
                        true
                );
            } catch (Exception e) {
                var message = ErrorCode.CANNOT_VERIFY_CHAIN_OF_TRUST.getMessage();
                LOG.error(message, e);

                validatedChain.add(cert);
                var result = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain)
                );

                return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
            }

            validatedChain.add(cert);
        }

        // next is non-empty and the loop only finishes after appending every entry, so last here
        // is always the final certificate of next.
        X509Certificate last = validatedChain.get(validatedChain.size() - 1);

        boolean isCa = CertificateValidationUtil.certificateIsCa(last);

        boolean isSelfSigned;
        try {
            isSelfSigned = CertificateValidationUtil.certificateIsSelfSigned(last);
        } catch (Exception e) {
            LOG.error("Chain of trust is incomplete: The last certificate entry does not sign itself", e);
            isSelfSigned = false;
        }

        boolean valid = isCa && isSelfSigned;

        ParseAndValidateCertificateChainResult result = new ParseAndValidateCertificateChainResult(
                valid,
                ImmutableList.copyOf(validatedChain)
        );

        return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
    }

    /**
     * Route layer gets a boxed Boolean from this and serves it with type text/plain.
     */
    boolean hasPrivateKey() {
        return this.sslManager.hasPrivateKey();
    }

    /**
     * Joins the prefix and suffix with a leading slash, so "/state" becomes "/ssl/state". The
     * suffix must start with its own slash.
     */
    private static String applyRoutePrefix(String suffix) {
        return String.format("/%s%s", ROUTE_PREFIX, suffix);
    }

    /**
     * Registers 13 routes, all marked nocache. The six GET routes require READ. The seven POST
     * routes require WRITE, including the parse-and-validate routes that only inspect data.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute(applyRoutePrefix("/state"))
                .method(GET)
                .type("application/json")
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, res) -> this.getState())
                .mount();

        // No response type is set here or on the other .crt and .csr routes, because their
        // handlers return PEM text rather than JSON.
        routes.newRoute(applyRoutePrefix("/certificate.crt"))
                .method(GET)
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, res) -> this.getCertificate(res))
                .mount();

        routes.newRoute(applyRoutePrefix("/certificate.json"))
                .method(GET)
                .type("application/json")
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, res) -> this.getCertificateJson(res))
                .mount();

        routes.newRoute(applyRoutePrefix("/certificate-chain.crt"))
                .method(GET)
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, res) -> this.getCertificateChain(res))
                .mount();

        // Same path as the POST route below. The HTTP method chooses between a CSR built with no
        // input and one built from the JSON body.
        routes.newRoute(applyRoutePrefix("/csr.csr"))
                .method(GET)
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, resp) -> this.generateCertificateSigningRequest(resp))
                .mount();

        routes.newRoute(applyRoutePrefix("/csr.csr"))
                .method(POST)
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(this::generateCertificateSigningRequest)
                .mount();

        // No accepted types are set because toNoCertificate never reads the request body.
        routes.newRoute(applyRoutePrefix("/transition/no-certificate"))
                .method(POST)
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler((req, res) -> this.toNoCertificate(res))
                .mount();

        routes.newRoute(applyRoutePrefix("/transition/self-signed-certificate"))
                .method(POST)
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(this::toSelfSignedCertificate)
                .mount();

        routes.newRoute(applyRoutePrefix("/transition/ca-signed-certificate"))
                .method(POST)
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(this::toCaSignedCertificate)
                .mount();

        // A static method reference, since parseAndValidatePrivateKey needs no SslManager. The
        // certificate-and-chain route below does the same, while the private-key-and-chain route
        // uses this:: because it may ask the manager for a key.
        routes.newRoute(applyRoutePrefix("/parse-and-validate/private-key"))
                .method(POST)
                .type("application/json")
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(SslConfigRoutes::parseAndValidatePrivateKey)
                .mount();

        routes.newRoute(applyRoutePrefix("/parse-and-validate/private-key-and-certificate-chain"))
                .method(POST)
                .type("application/json")
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(this::parseAndValidatePrivateKeyAndCertificateChain)
                .mount();

        routes.newRoute(applyRoutePrefix("/parse-and-validate/certificate-and-certificate-chain"))
                .method(POST)
                .type("application/json")
                .acceptedTypes(new String[]{"application/json"})
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .handler(SslConfigRoutes::parseAndValidateCertificateAndCertificateChain)
                .mount();

        routes.newRoute(applyRoutePrefix("/has-private-key"))
                .method(GET)
                .type("text/plain")
                .nocache()
                .requirePermission(PermissionType.READ)
                .handler((req, res) -> this.hasPrivateKey())
                .mount();
    }
}
