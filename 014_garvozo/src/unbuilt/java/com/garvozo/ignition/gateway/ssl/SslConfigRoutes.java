/*
 * Exposes the gateway's SSL configuration as HTTP routes under the /ssl prefix, with each handler
 * reading from or driving an SslManager. Read routes return the current state, certificate, chain
 * or a CSR as JSON or PEM. Transition routes parse a JSON body with the shared GSON instance and
 * ask the manager to move to a no-certificate, self-signed or CA-signed state. Parse-and-validate
 * routes check keys and chains and report problems as ErrorCode JSON in the response body. Moving
 * to the no-certificate state takes two calls: the first stores a single-use token in an
 * AtomicReference and schedules its removal after 30 seconds, and the second must present that
 * token to pass its access check.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.collect.ImmutableList;
import com.garvozo.catapult.IgnitionServer;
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
import com.garvozo.ignition.common.sched.SchedulerAbstraction;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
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

import static com.garvozo.ignition.gateway.dataroutes.HttpMethod.GET;
import static com.garvozo.ignition.gateway.dataroutes.HttpMethod.POST;
import static com.garvozo.ignition.gateway.dataroutes.WicketAccessControl.CONFIG_SECTION;
import static com.garvozo.ignition.gateway.dataroutes.WicketAccessControl.activeRoute;
import static com.garvozo.ignition.gateway.ssl.CertificateUtil.decodeCertificate;
import static com.garvozo.ignition.gateway.ssl.CertificateUtil.decodeCertificates;
import static com.garvozo.ignition.gateway.ssl.CertificateValidationUtil.certificateIsCa;
import static com.garvozo.ignition.gateway.ssl.CertificateValidationUtil.certificateIsSelfSigned;
import static com.garvozo.ignition.gateway.ssl.CertificateValidationUtil.validateKeyPair;
import static com.garvozo.ignition.gateway.ssl.CertificateValidationUtil.verifyTrustChain;
import static java.util.Objects.requireNonNull;

public class SslConfigRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SslConfigRoutes");

    /**
     * Joined in front of every route path by applyRoutePrefix, so "/state" is mounted as
     * "/ssl/state".
     */
    private static final String ROUTE_PREFIX = "ssl";

    // @formatter:off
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
    // @formatter:on

    private final SslManager sslManager;

    /**
     * Runs each TokenReaper 30 seconds after toNoCertificate stores a token.
     */
    private final SchedulerAbstraction scheduler;
    /**
     * Holds the one pending no-certificate token, or null when none is pending. toNoCertificate
     * only fills it when it is null. The reaper and the access check only clear it when it still
     * equals their own token, so each token can grant access at most once.
     */
    private final AtomicReference<String> toNoCertificateToken;

    /**
     * Starts with no pending token. No handler is reachable until mount registers the routes.
     */
    public SslConfigRoutes(SslManager sslManager, SchedulerAbstraction scheduler) {
        this.sslManager = sslManager;
        this.scheduler = scheduler;
        toNoCertificateToken = new AtomicReference<>();
    }

    /**
     * Returns the manager's state name as a JSON string literal with the quotes included. A name
     * ABC therefore comes back as the five characters "ABC", not as bare text.
     */
    String getState() {
        SslManager.State state = sslManager.getState();
        SslManager.State.Name stateName = state.getName();
        String stateNameStr = stateName.name();

        // Serialize the state name as a quoted JSON string
        JsonPrimitive json = new JsonPrimitive(stateNameStr);
        // JsonPrimitive.toString escapes and quotes the value, which matches the application/json
        // type declared for the /state route.
        return json.toString();
    }

    /**
     * Returns the manager's current certificate as PEM text. Any failure, whether from the manager
     * or the encoder, is logged and answered with a 500 carrying the generic INTERNAL_SERVER_ERROR
     * message. Null is returned because the error response has already been sent.
     */
    String getCertificate(HttpServletResponse res) throws IOException {
        try {
            X509Certificate certificate = sslManager.getCertificate();
            return PemUtil.serializeToPem(certificate);

        } catch (Exception e) {
            LOG.error("Unable to get certificate from the SSL Manager", e);

            // The client sees only the generic message; the exception detail goes to the log.
            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Follows the same flow as getCertificate, but the certificate is written through the
     * X509Certificate adapter registered on GSON. The JSON shape is therefore whatever that
     * adapter produces.
     */
    String getCertificateJson(HttpServletResponse res) throws IOException {
        try {
            X509Certificate certificate = sslManager.getCertificate();
            return GSON.toJson(certificate, X509Certificate.class);

        } catch (Exception e) {
            LOG.error("Unable to get certificate json from the SSL Manager", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Copies the manager's chain into an array so that all of its certificates are written as a
     * single PEM text.
     */
    String getCertificateChain(HttpServletResponse res) throws IOException {
        try {
            ImmutableList<X509Certificate> certificateChain = sslManager.getCertificateChain();
            return PemUtil.serializeToPem(certificateChain.toArray(new X509Certificate[] {}));

        } catch (Exception e) {
            LOG.error("Unable to get certificate chain from the SSL Manager", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Builds a CSR with no request input, using only what the manager already holds. Serves the
     * GET form of /ssl/csr.csr.
     */
    String generateCertificateSigningRequest(HttpServletResponse res) throws IOException {
        try {
            PKCS10CertificationRequest csr = sslManager.generateCertificateSigningRequest();
            return PemUtil.serializeToPem(csr);

        } catch (Exception e) {
            LOG.error("Unable to generate CSR from the SSL Manager", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * POST form of the CSR route, where the body supplies the certificate details. Parsing,
     * generation and PEM encoding fail separately: bad JSON gives 400, while a null parse result,
     * a manager error or an encoding error gives 500.
     */
    String generateCertificateSigningRequest(RequestContext req, HttpServletResponse res) throws IOException {
        SelfSignedCertificateDetails sslCertDetails;

        // Only JsonSyntaxException is turned into a 400 here; any other exception from reading or
        // parsing leaves this method.
        try (BufferedReader reader = req.getRequest().getReader()) {
            sslCertDetails = GSON.fromJson(reader, SelfSignedCertificateDetails.class);

        } catch (JsonSyntaxException e) {
            invalidJson(res, e);
            return null;
        }

        // A null parse result is not a syntax error, so it reaches this point; it is answered as a
        // server-side failure rather than as bad input.
        if (sslCertDetails == null) {
            LOG.error("Unable to generate a CSR: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        PKCS10CertificationRequest csr;

        try {
            // The parsed details are passed to the manager unchanged; any exception it throws
            // becomes a 500.
            csr = sslManager.generateCertificateSigningRequest(sslCertDetails);

        } catch (Exception e) {
            LOG.error("Unable to generate CSR from the SSL Manager", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        try {
            // Encoding is caught on its own so that a PEM failure is logged with its own message,
            // separate from a generation failure.
            return PemUtil.serializeToPem(csr);

        } catch (IOException e) {
            LOG.error("Unable to serialize CSR to PEM format", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }
    }

    /**
     * Accumulator for the token reference: clears the stored token when it equals the presented
     * one and otherwise keeps it. With stored "a", presenting "a" gives null and presenting "b"
     * keeps "a". A stored null stays null, because StringUtils.equals(null, "b") is false.
     */
    private static String reapWhenEquals(@Nullable String current, @Nullable String expected) {
        boolean isEquals = StringUtils.equals(current, expected);
        LOG.debugf("Token reaped: %s", isEquals);
        return isEquals ? null : current;
    }

    /**
     * Accumulator that installs the new token only when no token is stored, so a pending token is
     * never overwritten. With "a" stored and "b" offered, the result stays "a".
     */
    private static String setWhenNull(@Nullable String current, @Nullable String newValue) {
        boolean isNull = current == null;
        LOG.debugf("Token set: %s", isNull);
        return isNull ? newValue : current;
    }

    /**
     * Scheduled task that clears one specific token if it is still pending. This limits how long
     * an issued token can be used.
     */
    private class TokenReaper implements Runnable {

        private final String token;

        private TokenReaper(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            // getAndAccumulate returns the value held before the update, so a match means this
            // call is the one that cleared the token. If the access check consumed it first, the
            // stored value is null or a newer token, and the accumulator leaves it unchanged.
            String result = toNoCertificateToken.getAndAccumulate(token, SslConfigRoutes::reapWhenEquals);

            if (StringUtils.equals(token, result)) {
                LOG.debug("Reaped token");
            } else {
                LOG.debug("Unable to reap token: already consumed");
            }
        }
    }

    /**
     * First step of the no-certificate transition: issues the token that the :token route needs.
     * Only one token can be pending at a time; while another is held, the caller gets 409 and
     * null.
     */
    String toNoCertificate(RequestContext req, HttpServletResponse res) throws IOException {
        String token = AuthUtil.generateRandomBase64String(32);

        LOG.debug("Transition to no certificate new token generated");

        // accumulateAndGet returns the value after the update. Because setWhenNull keeps any
        // existing token, the result equals the new token only if the slot was empty.
        String result = toNoCertificateToken.accumulateAndGet(token, SslConfigRoutes::setWhenNull);
        // Equality, not identity, decides the outcome; StringUtils.equals treats two nulls as
        // equal, but the generated token is used here as the non-null side.
        boolean isTokenSet = StringUtils.equals(token, result);

        LOG.debugf("Transition to no certificate token set: %s", isTokenSet);

        if (isTokenSet) {
            // The reaper is scheduled only for a token that was actually stored. It clears that
            // token after 30 seconds unless the access check consumed it first.
            scheduler.schedule(new TokenReaper(token), 30, TimeUnit.SECONDS);

            HttpServletRequest request = req.getRequest();

            // For a secure request only, the existing session is ended, every cookie sent is
            // returned expired, and the connection is closed. A plain request gets just the token.
            if (request.isSecure()) {

                // Invalidate the current, secure session (if it exists)
                HttpSession session = request.getSession(false);

                // getSession(false) does not create a session, so there is nothing to invalidate
                // when the client had none.
                if (session != null) {
                    session.invalidate();
                }

                // And expire all cookies sent with the request
                Cookie[] cookies = request.getCookies();

                // HttpServletRequest.getCookies returns null, not an empty array, when the request
                // carries no cookies.
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if (cookie != null) {
                            LOG.debugf("Expiring cookie %s", cookie.getName());

                            // Max age 0 asks the client to delete the cookie at once. The value is
                            // blanked and the path forced to "/" before the cookie is added back
                            // to the response.
                            cookie.setMaxAge(0);
                            cookie.setValue(null);
                            cookie.setPath("/");
                            res.addCookie(cookie);
                        }
                    }
                }

                // Ask the client to close the connection
                res.setHeader("Connection", "close");
            }

            // The token is returned in the response body. The client must send it to the :token
            // route before the 30-second reaper clears it.
            return token;

        } else {
            // 409 signals that another transition token is still pending. It stays that way until
            // that token is used or reaped.
            res.sendError(409, "Pending transition to NO_CERTIFICATE state exists");
            return null;
        }
    }

    /**
     * Access check for the :token route: grants access only when the "token" parameter equals the
     * stored token, and clears the token in the same atomic step. A second request with the same
     * token, or one after the reaper ran, is therefore denied. A missing parameter is denied
     * without touching the stored value.
     */
    boolean toNoCertificateAccessControl(RequestContext req) {
        String token = req.getParameter("token");

        if (token == null) {
            LOG.debug("Transition to no certificate access is denied: token param is null");
            return false;
        }

        LOG.debug("Got token for transition to no certificate");

        String result = toNoCertificateToken.getAndAccumulate(token, SslConfigRoutes::reapWhenEquals);
        // The previous value equals the presented token only if this call is the one that cleared
        // it.
        boolean isAccessGranted = StringUtils.equals(token, result);

        LOG.debugf("Token for transition to no certificate matches: %s", isAccessGranted);

        return isAccessGranted;
    }

    /**
     * Second step of the no-certificate transition, reached only after
     * toNoCertificateAccessControl accepts the token. A manager failure becomes a 500; the Void
     * result is null in every case.
     */
    Void toNoCertificate(HttpServletResponse res) throws IOException {
        try {
            sslManager.toNoCertificate();

        } catch (Exception e) {
            LOG.error("Unable to transition to no certificate state", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
        }

        return null;
    }

    /**
     * Shared 400 reply for bodies that fail JSON parsing. It returns a null typed as Void, so
     * handlers returning Void or Object can return its result directly.
     */
    @Nullable
    private static Void invalidJson(HttpServletResponse res, Exception e) throws IOException {
        String message = ErrorCode.INVALID_JSON_SYNTAX.getMessage();

        LOG.error(message, e);

        res.sendError(400, message);

        return null;
    }

    /**
     * Parses SelfSignedCertificateDetails from the body and passes them to the manager. Bad JSON
     * gives 400, and a null parse result or a manager failure gives 500. On success nothing is
     * written here and null is returned.
     */
    Void toSelfSignedCertificate(RequestContext req, HttpServletResponse res) throws IOException {
        SelfSignedCertificateDetails sslCertDetails;

        try (BufferedReader reader = req.getRequest().getReader()) {
            sslCertDetails = GSON.fromJson(reader, SelfSignedCertificateDetails.class);

        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (sslCertDetails == null) {
            LOG.error("Unable to transition to self-signed certificate state: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        try {
            sslManager.toSelfSignedCertificate(sslCertDetails);

        } catch (Exception e) {
            LOG.error("Unable to transition to self-signed certificate state", e);

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
        }

        return null;
    }

    /**
     * Parses CaSignedCertificateDetails, decodes each PEM entry of its chain, and passes the chain
     * to the manager, either alone or with a private key read from the request. Problems decoding
     * the input are 400s; manager failures are 500s.
     */
    Void toCaSignedCertificate(RequestContext req, HttpServletResponse res) throws IOException {
        CaSignedCertificateDetails caSignedCertificateDetails;

        try (BufferedReader reader = req.getRequest().getReader()) {
            caSignedCertificateDetails = GSON.fromJson(reader, CaSignedCertificateDetails.class);

        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (caSignedCertificateDetails == null) {
            LOG.error("Unable to transition to ca-signed certificate state: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        ImmutableList.Builder<X509Certificate> caSignedCertificateBuilder = ImmutableList.builder();

        ImmutableList<String> certificateChain = caSignedCertificateDetails.getCertificateChain();
        int count = certificateChain.size();

        // Entries are decoded one by one so the error can name a one-based position. A failure at
        // i = 1 in a three-entry list reports "certificate 2 of 3", and the first failure ends the
        // request.
        for (int i = 0; i < count; i++) {
            String certificate = certificateChain.get(i);
            byte[] bytes = certificate.getBytes(StandardCharsets.UTF_8);

            X509Certificate x509Certificate;

            try {
                // Each entry's text is turned into UTF-8 bytes before it is decoded.
                x509Certificate = decodeCertificate(bytes);

            } catch (Exception e) {
                String message = String.format(
                        ErrorCode.CANNOT_DECODE_CERTIFICATE_IN_CHAIN.getMessage(),
                        i + 1,
                        count);

                LOG.error(message, e);

                res.sendError(400, message);
                return null;
            }

            caSignedCertificateBuilder.add(x509Certificate);
        }

        // The array keeps the request's order, because the builder adds entries in loop order.
        X509Certificate[] caSignedCertificates = caSignedCertificateBuilder.build().toArray(new X509Certificate[] {});

        // Without a private key in the request, the manager receives only the chain. With one, the
        // key is decoded first and both are passed.
        PrivateKeyRequest privateKeyDetails = caSignedCertificateDetails.getPrivateKey().orElse(null);

        if (privateKeyDetails == null) {
            try {
                // This overload receives only the certificates, so any key it needs has to come
                // from the manager itself.
                sslManager.toCaSignedCertificate(caSignedCertificates);

            } catch (Exception e) {
                LOG.error("Unable to transition to ca-signed certificate state", e);

                res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            }

        } else {
            PrivateKey privateKey;

            try {
                // The key text is read with its own optional password and the gateway's SSL
                // keystore password; each is passed as null when absent.
                privateKey = PrivateKeyUtil.readPrivateKey(
                    privateKeyDetails.getPrivateKey(),
                    privateKeyDetails.getPassword().orElse(null),
                    IgnitionServer.getSslKeyStorePassword().orElse(null));

            } catch (Exception e) {
                String message = ErrorCode.CANNOT_DECODE_PRIVATE_KEY.getMessage();

                LOG.error(message, e);

                res.sendError(400, message);
                return null;
            }

            try {
                sslManager.toCaSignedCertificate(privateKey, caSignedCertificates);

            } catch (Exception e) {
                LOG.error("Unable to transition to ca-signed certificate state", e);

                res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            }
        }

        return null;
    }

    /**
     * Static, stateless check that the body's private key can be read. On success it returns
     * {"alg": algorithm}, for example {"alg":"RSA"}. On failure it returns the
     * CANNOT_DECODE_PRIVATE_KEY JSON in the body instead of an HTTP error; only malformed JSON and
     * a null parse result use sendError.
     */
    static Object parseAndValidatePrivateKey(RequestContext req, HttpServletResponse res) throws IOException {
        PrivateKeyRequest privateKeyRequest;

        try (Reader reader = req.getRequest().getReader()) {
            privateKeyRequest = GSON.fromJson(reader, PrivateKeyRequest.class);

        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (privateKeyRequest == null) {
            LOG.error("Unable to parse and validate private key: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        PrivateKey privateKey;

        try {
            privateKey = PrivateKeyUtil.readPrivateKey(
                privateKeyRequest.getPrivateKey(),
                privateKeyRequest.getPassword().orElse(null),
                IgnitionServer.getSslKeyStorePassword().orElse(null));

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_PRIVATE_KEY;

            LOG.error(error.getMessage(), e);

            // The error record is returned as the handler's body, so the client reads valid false
            // and the error code from the JSON.
            return GSON.toJson(error, ErrorCode.class);
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("alg", privateKey.getAlgorithm());
        return jsonObject.toString();
    }

    /**
     * Validates a proposed server chain before it is installed. Index 0 is the server certificate;
     * its private key comes from the request or, if absent, from the manager by matching public
     * key. The key pair must match, the server certificate must not be self-signed, and every
     * later entry must pass the duplicate, date and trust checks in order. Failures come back as
     * ErrorCode or ParseAndValidateCertificateChainResult JSON in the body.
     */
    Object parseAndValidatePrivateKeyAndCertificateChain(RequestContext req, HttpServletResponse res) throws IOException {
        PrivateKeyAndCertificateChainRequest privateKeyAndCertificateChainRequest;

        try (Reader reader = req.getRequest().getReader()) {
            privateKeyAndCertificateChainRequest = GSON.fromJson(reader, PrivateKeyAndCertificateChainRequest.class);

        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (privateKeyAndCertificateChainRequest == null) {
            LOG.error("Unable to parse and validate private key and cert chain: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        List<X509Certificate> certificateChain;

        try {
            // The whole chain is decoded in one call; any decoding failure is reported as
            // CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN, without a position.
            certificateChain = decodeCertificates(privateKeyAndCertificateChainRequest.getCertificateChain());

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN;

            LOG.error(error.getMessage(), e);

            return GSON.toJson(error, ErrorCode.class);
        }

        // An empty list has no server certificate, so it is rejected before get(0) is called.
        if (certificateChain.isEmpty()) {
            return GSON.toJson(ErrorCode.NEXT_CERTIFICATE_CHAIN_EMPTY, ErrorCode.class);
        }

        X509Certificate certificate = certificateChain.get(0);
        PrivateKeyRequest privateKeyRequest = privateKeyAndCertificateChainRequest.getPrivateKey().orElse(null);

        PrivateKey privateKey;

        // When the request has no key, the manager must already hold one whose public key matches
        // the server certificate. Any exception from that lookup is reported as
        // UNKNOWN_PRIVATE_KEY.
        if (privateKeyRequest == null) {

            try {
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
                    privateKeyRequest.getPassword().orElse(null),
                    IgnitionServer.getSslKeyStorePassword().orElse(null));

            } catch (Exception e) {
                ErrorCode error = ErrorCode.CANNOT_DECODE_PRIVATE_KEY;

                LOG.error(error.getMessage(), e);

                return GSON.toJson(error, ErrorCode.class);
            }
        }

        boolean validKeyPair;

        try {
            // validateKeyPair either returns false for a mismatch, giving INVALID_KEYPAIR, or
            // throws, giving CANNOT_VALIDATE_KEYPAIR.
            validKeyPair = validateKeyPair(certificate, privateKey);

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
            selfSigned = certificateIsSelfSigned(certificate);

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_CHECK_SERVER_CERTIFICATE_SELF_SIGNED;

            LOG.error(error.getMessage(), e);

            return GSON.toJson(error, ErrorCode.class);
        }

        // A server certificate that signs itself is refused before any chain entries are examined.
        if (selfSigned) {
            return GSON.toJson(ErrorCode.SERVER_CERTIFICATE_SELF_SIGNED, ErrorCode.class);
        }

        /*
         * fail-fast: each certificate is validated in turn against the chain built so far; the first failure is
         * reported together with the chain up to and including the failing certificate.
         */
        List<X509Certificate> validatedChain = new ArrayList<>();
        // The chain under test starts with the server certificate, which is why the loop begins at
        // index 1 of the decoded list.
        validatedChain.add(certificate);

        for (int i = 1; i < certificateChain.size(); i++) {
            X509Certificate cert = certificateChain.get(i);

            /*
             * If a certificate appears twice within a certificate chain then this is an indication of a malformed set of
             * certificates.
             */
            if (validatedChain.contains(cert)) {
                // Both logged numbers are zero-based positions. Duplicates are found with equals
                // on X509Certificate, which compares the encoded certificates.
                LOG.errorf(
                        "Certificate %d is a duplicate of certificate %d",
                        i,
                        validatedChain.indexOf(cert));

                String message = ErrorCode.DUPLICATE_CERTIFICATE_DETECTED.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                // A failing result carries the chain up to and including the rejected entry, so
                // the client can see which certificate stopped validation.
                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // only worry about validity if the certificate is not a duplicate
            Date now = new Date();

            Date notBefore = cert.getNotBefore();

            // Validity is checked against the current time. Date.before and Date.after are strict,
            // so a certificate whose notBefore or notAfter equals the current instant still
            // passes.
            if (now.before(notBefore)) {
                LOG.errorf(
                        "Certificate %d is not valid until %s",
                        i,
                        notBefore);

                String message = ErrorCode.CERTIFICATE_NOT_YET_VALID.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            Date notAfter = cert.getNotAfter();

            if (now.after(notAfter)) {
                LOG.errorf("Certificate %d expired on %s", i, notAfter);

                String message = ErrorCode.CERTIFICATE_EXPIRED.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // failing to verify a certificate is fatal for the entire chain
            Set<X509Certificate> anchor = Collections.singleton(cert);

            // The certificates accepted so far are passed to verifyTrustChain with the candidate
            // as the only anchor and empty sets for the three other collections. Any exception
            // rejects the candidate.
            try {
                verifyTrustChain(validatedChain,
                        anchor,
                        Collections.emptySet(),
                        Collections.emptySet(),
                        Collections.emptySet(),
                        false,
                        true);

            } catch (Exception e) {
                String message = ErrorCode.CANNOT_VERIFY_CHAIN_OF_TRUST.getMessage();

                LOG.error(message, e);

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // add the valid certificate to the chain and continue
            validatedChain.add(cert);
        }

        // The list always holds at least the server certificate, so this index is never negative.
        X509Certificate last = validatedChain.get(validatedChain.size() - 1);

        boolean isCa = certificateIsCa(last);

        /*
         * The chain is complete when the last certificate is a CA certificate that signs itself.
         */
        boolean isSelfSigned;
        try {
            isSelfSigned = CertificateValidationUtil.certificateIsSelfSigned(last);
        } catch (Exception e) {
            // A failure to check is treated like not self-signed. It only marks the chain
            // incomplete; it does not reject the request.
            LOG.error("Chain of trust is incomplete: The last certificate entry does not sign itself", e);

            isSelfSigned = false;
        }

        // Completeness is separate from the checks above. A server plus intermediate chain that
        // passes every check is returned with complete false; adding a self-signed CA root as the
        // last entry makes it true.
        boolean complete = isCa && isSelfSigned;

        ParseAndValidateCertificateChainResult result = new ParseAndValidateCertificateChainResult(complete, ImmutableList.copyOf(validatedChain));
        // Serialized through the adapter registered for the result type, like the failing results
        // above.
        return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
    }

    /**
     * Validates a replacement chain against a previous certificate. previous must decode and must
     * not be self-signed; next must decode and be non-empty. Each entry of next is then checked in
     * order, against a chain that starts with previous, using the same duplicate, date and trust
     * checks as the server-chain method. The method is static, so it uses no manager state.
     */
    static Object parseAndValidateCertificateAndCertificateChain(RequestContext req, HttpServletResponse res) throws IOException {
        CertificateAndCertificateChainRequest request;

        try (Reader reader = req.getRequest().getReader()) {
            request = GSON.fromJson(reader, CertificateAndCertificateChainRequest.class);

        } catch (JsonSyntaxException e) {
            return invalidJson(res, e);
        }

        if (request == null) {
            LOG.error("Unable to parse and validate cert and cert chain: request JSON de-serialized to a null object");

            res.sendError(500, ErrorCode.INTERNAL_SERVER_ERROR.getMessage());
            return null;
        }

        // decode and validate the previous certificate
        X509Certificate previous;

        try {
            // The previous certificate's text is turned into UTF-8 bytes and decoded on its own,
            // so its failure has a distinct error code.
            previous = decodeCertificate(request.getPrevious().getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_PREVIOUS_CERTIFICATE;

            LOG.error(error.getMessage(), e);

            return GSON.toJson(error, ErrorCode.class);
        }

        boolean selfSigned;

        try {
            selfSigned = certificateIsSelfSigned(previous);

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_CHECK_PREVIOUS_CERTIFICATE_SELF_SIGNED;

            LOG.error(error.getMessage(), e);

            return GSON.toJson(error, ErrorCode.class);
        }

        if (selfSigned) {
            // A self-signed previous certificate is rejected before the next chain is decoded.
            return GSON.toJson(ErrorCode.PREVIOUS_CERTIFICATE_SELF_SIGNED, ErrorCode.class);
        }

        // decode and build the next "trust chain"
        List<X509Certificate> next;

        try {
            next = decodeCertificates(request.getNext());

        } catch (Exception e) {
            ErrorCode error = ErrorCode.CANNOT_DECODE_NEXT_CERTIFICATE_CHAIN;

            LOG.error(error.getMessage(), e);

            return GSON.toJson(error, ErrorCode.class);
        }

        // Without at least one entry in next, there is no candidate to check against previous.
        if (next.isEmpty()) {
            return GSON.toJson(ErrorCode.NEXT_CERTIFICATE_CHAIN_EMPTY, ErrorCode.class);
        }

        /*
         * fail-fast: each certificate is validated in turn against the chain built so far; the first failure is
         * reported together with the chain up to and including the failing certificate.
         */
        List<X509Certificate> validatedChain = new ArrayList<>();
        // Here previous takes the place of the server certificate, so the loop starts at index 0
        // of next.
        validatedChain.add(previous);

        for (int i = 0; i < next.size(); i++) {
            X509Certificate cert = next.get(i);

            /*
             * If a certificate appears twice within a certificate chain then this is an indication of a malformed set of
             * certificates.
             */
            if (validatedChain.contains(cert)) {
                // i is a position in next, while indexOf counts from previous at 0, so the two
                // logged numbers use different bases.
                LOG.errorf(
                        "Certificate %d is a duplicate of certificate %d",
                        i,
                        validatedChain.indexOf(cert));

                String message = ErrorCode.DUPLICATE_CERTIFICATE_DETECTED.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // only worry about validity if the certificate is not a duplicate
            Date now = new Date();

            Date notBefore = cert.getNotBefore();

            // As above, the comparisons are strict, so a certificate exactly at either boundary
            // counts as valid.
            if (now.before(notBefore)) {
                LOG.errorf(
                        "Certificate %d is not valid until %s",
                        i,
                        notBefore);

                String message = ErrorCode.CERTIFICATE_NOT_YET_VALID.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            Date notAfter = cert.getNotAfter();

            if (now.after(notAfter)) {
                LOG.errorf("Certificate %d expired on %s", i, notAfter);

                String message = ErrorCode.CERTIFICATE_EXPIRED.getMessage();

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // failing to verify a certificate is fatal for the entire chain
            Set<X509Certificate> anchor = Collections.singleton(cert);

            // Same check as in the server-chain method: the entries accepted so far, previous
            // first, are verified with the candidate as the sole anchor.
            try {
                CertificateValidationUtil.verifyTrustChain(validatedChain,
                        anchor,
                        Collections.emptySet(),
                        Collections.emptySet(),
                        Collections.emptySet(),
                        false,
                        true);

            } catch (Exception e) {
                String message = ErrorCode.CANNOT_VERIFY_CHAIN_OF_TRUST.getMessage();

                LOG.error(message, e);

                // include the certificate and break out of this loop
                validatedChain.add(cert);
                ParseAndValidateCertificateChainResult errorResult = new ParseAndValidateCertificateChainResult(
                        message,
                        ImmutableList.copyOf(validatedChain));

                return GSON.toJson(errorResult, ParseAndValidateCertificateChainResult.class);
            }

            // add the valid certificate to the chain and continue
            validatedChain.add(cert);
        }

        // previous is always in the list, so this index is never negative.
        X509Certificate last = validatedChain.get(validatedChain.size() - 1);

        boolean isCa = certificateIsCa(last);

        /*
         * The chain is complete when the last certificate is a CA certificate that signs itself.
         */
        boolean isSelfSigned;
        try {
            isSelfSigned = CertificateValidationUtil.certificateIsSelfSigned(last);
        } catch (Exception e) {
            LOG.error("Chain of trust is incomplete: The last certificate entry does not sign itself", e);

            isSelfSigned = false;
        }

        // For example, next = [intermediate, root], where root is a self-signed CA and the
        // intermediate is not self-signed, gives complete true; [intermediate] alone gives false.
        boolean complete = isCa && isSelfSigned;

        ParseAndValidateCertificateChainResult result = new ParseAndValidateCertificateChainResult(complete, ImmutableList.copyOf(validatedChain));
        return GSON.toJson(result, ParseAndValidateCertificateChainResult.class);
    }

    /**
     * Reports whether the manager currently holds a private key. Served as text/plain by
     * /ssl/has-private-key.
     */
    boolean hasPrivateKey() {
        return sslManager.hasPrivateKey();
    }

    /**
     * For example, "/csr.csr" becomes "/ssl/csr.csr".
     */
    private static String applyRoutePrefix(String suffix) {
        return String.format("/%s%s", ROUTE_PREFIX, suffix);
    }

    /**
     * Registers all fourteen handlers on the group, each with caching disabled. GET routes that
     * only read are restricted with CONFIG_SECTION, while routes that generate or change anything
     * use activeRoute(CONFIG_SECTION). The :token route is the exception: its only restriction is
     * toNoCertificateAccessControl.
     */
    public void mount(RouteGroup routes) {

        routes.newRoute(applyRoutePrefix("/state"))
            .method(GET).type("application/json")
            .nocache()
            .restrict(CONFIG_SECTION)
            .handler(((req, res) -> getState()))
            .mount();

        routes.newRoute(applyRoutePrefix("/certificate.crt"))
            .method(GET)
            .nocache()
            .restrict(CONFIG_SECTION)
            .handler(((req, res) -> getCertificate(res)))
            .mount();

        routes.newRoute(applyRoutePrefix("/certificate.json"))
            .method(GET).type("application/json")
            .nocache()
            .restrict(CONFIG_SECTION)
            .handler(((req, res) -> getCertificateJson(res)))
            .mount();

        routes.newRoute(applyRoutePrefix("/certificate-chain.crt"))
            .method(GET)
            .nocache()
            .restrict(CONFIG_SECTION)
            .handler(((req, res) -> getCertificateChain(res)))
            .mount();

        // GET and POST share /ssl/csr.csr: GET takes no input, while POST reads the certificate
        // details from the body.
        routes.newRoute(applyRoutePrefix("/csr.csr"))
            .method(GET)
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(((req, res) -> generateCertificateSigningRequest(res)))
            .mount();

        routes.newRoute(applyRoutePrefix("/csr.csr"))
            .method(POST)
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(this::generateCertificateSigningRequest)
            .mount();

        routes.newRoute(applyRoutePrefix("/transition/no-certificate"))
            .method(POST)
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(this::toNoCertificate)
            .mount();

        // The restriction here is the token check itself, which also consumes the token; the
        // handler then performs the transition.
        routes.newRoute(applyRoutePrefix("/transition/no-certificate/:token"))
            .method(POST)
            .nocache()
            .restrict(this::toNoCertificateAccessControl)
            .handler(((req, res) -> toNoCertificate(res)))
            .mount();

        routes.newRoute(applyRoutePrefix("/transition/self-signed-certificate"))
            .method(POST)
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(this::toSelfSignedCertificate)
            .mount();

        routes.newRoute(applyRoutePrefix("/transition/ca-signed-certificate"))
            .method(POST)
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(this::toCaSignedCertificate)
            .mount();

        // parseAndValidatePrivateKey and the certificate-and-chain check are static, so they are
        // referenced through the class rather than this.
        routes.newRoute(applyRoutePrefix("/parse-and-validate/private-key"))
            .method(POST).type("application/json")
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(SslConfigRoutes::parseAndValidatePrivateKey)
            .mount();

        routes.newRoute(applyRoutePrefix("/parse-and-validate/private-key-and-certificate-chain"))
            .method(POST).type("application/json")
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(this::parseAndValidatePrivateKeyAndCertificateChain)
            .mount();

        routes.newRoute(applyRoutePrefix("/parse-and-validate/certificate-and-certificate-chain"))
            .method(POST).type("application/json")
            .nocache()
            .restrict(activeRoute(CONFIG_SECTION))
            .handler(SslConfigRoutes::parseAndValidateCertificateAndCertificateChain)
            .mount();

        routes.newRoute(applyRoutePrefix("/has-private-key"))
            .method(GET).type("text/plain")
            .nocache()
            .restrict(CONFIG_SECTION)
            .handler(((req, res) -> hasPrivateKey()))
            .mount();
    }

    /**
     * Each constant carries the user-facing message used both in sendError replies and in the JSON
     * written by GsonAdapter. CANNOT_DECODE_CERTIFICATE_IN_CHAIN is a format string that takes two
     * integers.
     */
    public enum ErrorCode {
        INVALID_JSON_SYNTAX("Invalid JSON Syntax"),
        INTERNAL_SERVER_ERROR("An unexpected exception occurred. Check the Gateway logs for additional details."),
        CANNOT_DECODE_CERTIFICATE_IN_CHAIN("Unable to decode certificate %d of %d"),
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
        DUPLICATE_CERTIFICATE_DETECTED("A duplicate certificate was detected"),
        UNKNOWN_PRIVATE_KEY("Unable to find a private key which matches the public key from the server certificate"),
        CERTIFICATE_NOT_YET_VALID("Certificate is not yet valid"),
        CERTIFICATE_EXPIRED("Certificate is expired");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Writes an ErrorCode as a failure record in which valid and complete are always false.
         * For example, INVALID_KEYPAIR becomes
         * {"valid":false,"complete":false,"errorCode":"INVALID_KEYPAIR","message":"Invalid key
         * pair"}. Reading back uses only errorCode.
         */
        public static class GsonAdapter implements JsonDeserializer<ErrorCode>, JsonSerializer<ErrorCode> {

            /**
             * valid and complete are written on every serialization but never read by deserialize.
             */
            private static final String VALID_KEY = "valid";
            private static final String COMPLETE_KEY = "complete";
            private static final String ERROR_CODE_KEY = "errorCode";
            private static final String MESSAGE_KEY = "message";

            @Override
            public ErrorCode deserialize(
                    JsonElement jsonElement,
                    Type type,
                    JsonDeserializationContext jsonDeserializationContext) {

                // A null argument fails at once with NullPointerException, before any JSON is
                // inspected.
                requireNonNull(jsonElement);
                requireNonNull(type);
                requireNonNull(jsonDeserializationContext);

                // getAsJsonObject throws if the element is not a JSON object.
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                /*
                 * Field: errorCode
                 */
                String errorCode = jsonObject.get(ERROR_CODE_KEY).getAsString();

                // valueOf is case-sensitive and throws IllegalArgumentException for a name outside
                // this enum. The message key is ignored, so the text always comes from the
                // constant itself.
                return ErrorCode.valueOf(errorCode);
            }

            @Override
            public JsonElement serialize(ErrorCode errorCode, Type type, JsonSerializationContext jsonSerializationContext) {

                // The same null checks apply when writing, so a null ErrorCode never produces
                // partial JSON.
                requireNonNull(errorCode);
                requireNonNull(type);
                requireNonNull(jsonSerializationContext);

                JsonObject jsonObject = new JsonObject();

                /*
                 * Field: valid
                 */
                jsonObject.addProperty(VALID_KEY, false);

                /*
                 * Field: complete
                 */
                jsonObject.addProperty(COMPLETE_KEY, false);

                /*
                 * Field: errorCode
                 */
                jsonObject.addProperty(ERROR_CODE_KEY, errorCode.name());

                /*
                 * Field: message
                 */
                jsonObject.addProperty(MESSAGE_KEY, errorCode.getMessage());

                return jsonObject;
            }
        }
    }
}
