/*
 * Default methods that run a signed two-step leased-activation exchange: a nonce round trip, then
 * an activation request carrying the server's nonce. Each outgoing message is turned into JSON
 * with the context's Gson, sealed into a signed envelope with the auth key and sent as UTF-8 bytes
 * to the LeasedActivation service. Each reply is parsed back into an envelope and unsealed against
 * the authority verification key and the license key before its payload is read. Keys, RNG, clock,
 * SID and system details come from the abstract getters, while the log, Gson and cache path come
 * from the parent context. The activation reply is returned still signed:
 * getActivationResponseWrapper unseals it, the validate methods check its echoed nonce and
 * freshness, and the cache helpers store and reload it in that signed form.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceRequest;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.PublicJsonWebKey;

public interface LeasedActivationProtocolContext extends LeasedActivationContext {

    /**
     * @return the service's license key.
     */
    String getLicenseKey();

    /**
     * @return the service's authorization key.
     */
    PublicJsonWebKey getAuthKey();

    /**
     * @return the key used to verify the authorization service's response.
     */
    PublicJsonWebKey getAuthorityVerificationKey();

    /**
     * @return RNG used to generate client nonces.
     */
    Random getRandom();

    /**
     * @return the leased activation service.
     */
    LeasedActivation getLeasedActivation();

    /**
     * @return the system ID (SID) if available.
     */
    Optional<String> getSid();

    /**
     * @return the clock used to validate activation response freshness.
     */
    Clock getClock();

    /**
     * @return the system details sent with the activation request.
     */
    JsonObject getSystemDetails();

    /**
     * Returns the maximum time we're willing to have a clock skew where an activation response token is considered
     * fresh.
     *
     * @return the default is 1 minute currently.
     */
    default Duration getPermissibleClockSkew() {
        return Duration.ofMinutes(1);
    }

    /**
     * Signs the payload bytes with the auth key's private key and stamps the license key on the
     * envelope. It copies the key's id, algorithm, certificate chain and both certificate
     * thumbprints into the headers, so the returned envelope is ready to serialize.
     */
    default SignedEnvelope seal(byte[] bytes) throws Exception {
        SignedEnvelope signedEnvelope = new SignedEnvelope();
        String licenseKey = getLicenseKey();
        signedEnvelope.setLicenseKey(licenseKey);
        PublicJsonWebKey authKey = getAuthKey();
        PrivateKey privateKey = authKey.getPrivateKey();
        // embeds the kid (key id) in the jws headers
        String kid = authKey.getKeyId();
        // embeds the algorithm in the jws headers
        String alg = authKey.getAlgorithm();
        List<X509Certificate> certChain = authKey.getCertificateChain();
        // embeds the x5t (X.509 cert SHA-1 thumbprint) in the jws headers
        String x5t = authKey.getX509CertificateSha1Thumbprint(true);
        // embeds the x5t#256 (X.509 cert SHA-256 thumbprint) in the jws headers
        String x5tS256 = authKey.getX509CertificateSha256Thumbprint(true);
        // Rejects the unsigned 'none' algorithm for this envelope.
        signedEnvelope.setAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
        signedEnvelope.setKeyIdHeaderValue(kid);
        signedEnvelope.setAlgorithmHeaderValue(alg);
        // The certificate chain header is set only for a non-empty chain, while the thumbprint
        // headers below are set in every case.
        if (certChain != null && !certChain.isEmpty()) {
            signedEnvelope.setCertificateChainHeaderValue(certChain.toArray(X509Certificate[]::new));
        }
        signedEnvelope.setX509CertSha1ThumbprintHeaderValue(x5t);
        signedEnvelope.setX509CertSha256ThumbprintHeaderValue(x5tS256);
        signedEnvelope.setKey(privateKey);
        signedEnvelope.setPayloadBytes(bytes);
        // Signing comes last because the headers and payload set above are what the signature
        // covers.
        signedEnvelope.sign();
        return signedEnvelope;
    }

    /**
     * Counterpart of seal for replies. It checks the signature with the authority's key, then
     * requires the envelope's license key to equal this context's key, and only then returns the
     * raw payload. Each failed check throws a plain Exception naming that check.
     */
    default byte[] unseal(SignedEnvelope signedEnvelope) throws Exception {
        PublicJsonWebKey authorityVerificationKey = getAuthorityVerificationKey();
        signedEnvelope.setKey(authorityVerificationKey.getKey());
        signedEnvelope.setAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
        boolean validSignature = signedEnvelope.verifySignature();
        if (!validSignature) {
            throw new Exception("Invalid Signature");
        }
        // A correctly signed envelope without a license key is still refused.
        Optional<String> optLicenseKey = signedEnvelope.getLicenseKey();
        if (optLicenseKey.isEmpty()) {
            throw new Exception("Missing license key");
        }
        String expectedLicenseKey = getLicenseKey();
        String actualLicenseKey = optLicenseKey.get();
        // The actual key is never null here, so a context whose own license key is null fails
        // every envelope.
        if (!StringUtils.equals(expectedLicenseKey, actualLicenseKey)) {
            throw new Exception("License key mismatch");
        }
        return signedEnvelope.getPayloadBytes();
    }

    /**
     * Unpredictability of the nonce rests entirely on the Random the implementation supplies.
     */
    default String generateNonce() {
        Random rng = getRandom();
        byte[] bytes = new byte[32]; // 256-bits
        rng.nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe characters without padding (256 bits at 6 bits per
        // character, rounded up).
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Formats only when trace is enabled, so the whole JSON messages passed by the methods below
     * cost nothing when trace is off.
     */
    default void logTraceMessage(String message, Object... args) {
        LoggerEx log = getLog();
        if (log.isTraceEnabled()) {
            log.tracef(message, args);
        }
    }

    /**
     * Thrown by getServerNonce when a correctly signed nonce reply reports failure. It carries the
     * whole reply wrapper for the caller to inspect and sets no message or cause.
     */
    class NonceErrorException extends Exception {

        private final NonceResponse.Wrapper nonceResponseWrapper;

        NonceErrorException(NonceResponse.Wrapper nonceResponseWrapper) {
            this.nonceResponseWrapper = nonceResponseWrapper;
        }

        public NonceResponse.Wrapper getNonceResponseWrapper() {
            return nonceResponseWrapper;
        }
    }

    /**
     * Nonce round trip: sends a signed request holding a fresh client nonce to createNonce, then
     * verifies the signed reply. It returns the server nonce only if the reply succeeded and
     * echoes the same client nonce. A failure reply raises NonceErrorException, and a signature,
     * license key or nonce mismatch raises a plain Exception.
     */
    default String getServerNonce() throws Exception {
        String expectedClientNonce = generateNonce();
        NonceRequest nonceRequest = new NonceRequest(expectedClientNonce);
        Gson gson = getGson();
        String nonceRequestJson = gson.toJson(nonceRequest, NonceRequest.class);
        logTraceMessage("NonceRequest: %s", nonceRequestJson);
        byte[] nonceRequestJsonBytes = nonceRequestJson.getBytes(UTF_8);
        SignedEnvelope signedNonceRequest = seal(nonceRequestJsonBytes);
        String signedNonceRequestJson = gson.toJson(signedNonceRequest, SignedEnvelope.class);
        logTraceMessage("Signed NonceRequest: %s", signedNonceRequestJson);
        byte[] signedNonceRequestJsonBytes = signedNonceRequestJson.getBytes(UTF_8);
        LeasedActivation leasedActivation = getLeasedActivation();
        // Request and reply both travel as the envelope's JSON form in UTF-8 bytes, so the reply
        // is decoded and parsed back into an envelope before unsealing.
        byte[] signedNonceResponseWrapperJsonBytes = leasedActivation.createNonce(signedNonceRequestJsonBytes);
        String signedNonceResponseWrapperJson = new String(signedNonceResponseWrapperJsonBytes, UTF_8);
        logTraceMessage("Signed NonceResponse Wrapper: %s", signedNonceResponseWrapperJson);
        SignedEnvelope signedNonceResponseWrapper = gson.fromJson(signedNonceResponseWrapperJson, SignedEnvelope.class);
        byte[] nonceResponseWrapperJsonBytes = unseal(signedNonceResponseWrapper);
        String nonceResponseWrapperJson = new String(nonceResponseWrapperJsonBytes, UTF_8);
        logTraceMessage("NonceResponse Wrapper: %s", nonceResponseWrapperJson);
        NonceResponse.Wrapper nonceResponseWrapper = gson.fromJson(nonceResponseWrapperJson, NonceResponse.Wrapper.class);
        if (nonceResponseWrapper.isSuccess()) {
            NonceResponse nonceResponse = nonceResponseWrapper.getSuccessResponse();
            String actualClientNonce = nonceResponse.getClientNonce();
            // A matching echo ties this reply to this request, so a reply recorded for an earlier
            // request is refused.
            if (!StringUtils.equals(expectedClientNonce, actualClientNonce)) {
                throw new Exception("Client nonce mismatch");
            }
            return nonceResponse.getServerNonce();
        } else {
            throw new NonceErrorException(nonceResponseWrapper);
        }
    }

    /**
     * Obtains a server nonce through its own nonce round trip, which generates a separate client
     * nonce. The expectedClientNonce given here is the one placed in the activation request, and
     * validateClientNonce later checks it against the reply.
     */
    default SignedEnvelope doActivate(String expectedClientNonce) throws Exception {
        String serverNonce = getServerNonce();
        // A missing SID is passed to the request as null.
        String sid = getSid().orElse(null);
        JsonObject systemDetails = getSystemDetails();
        com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationRequest activationRequest =
            new com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationRequest(
                expectedClientNonce,
                serverNonce,
                sid,
                systemDetails
            );
        Gson gson = getGson();
        String activationRequestJson = gson.toJson(
            activationRequest,
            com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationRequest.class
        );
        logTraceMessage("ActivationRequest: %s", activationRequestJson);
        byte[] activationRequestJsonBytes = activationRequestJson.getBytes(UTF_8);
        SignedEnvelope signedActivationRequest = seal(activationRequestJsonBytes);
        String signedActivationRequestJson = gson.toJson(signedActivationRequest, SignedEnvelope.class);
        logTraceMessage("Signed ActivationRequest: %s", signedActivationRequestJson);
        byte[] signedActivationRequestJsonBytes = signedActivationRequestJson.getBytes(UTF_8);
        LeasedActivation leasedActivation = getLeasedActivation();
        byte[] signedActivationResponseWrapperJsonBytes = leasedActivation.activate(signedActivationRequestJsonBytes);
        String signedActivationResponseWrapperJson = new String(signedActivationResponseWrapperJsonBytes, UTF_8);
        logTraceMessage("Signed ActivationResponse Wrapper: %s", signedActivationResponseWrapperJson);
        // Returned without any signature or license-key check. getActivationResponseWrapper does
        // that check, and keeping the envelope signed lets the cache store it in the form the
        // service sent.
        return gson.fromJson(signedActivationResponseWrapperJson, SignedEnvelope.class);
    }

    /**
     * Unseals a signed activation reply, either fresh from doActivate or read from the cache, and
     * parses its payload. It throws when the signature or license key does not check out.
     */
    default ActivationResponse.Wrapper getActivationResponseWrapper(
        SignedEnvelope signedActivationResponseWrapper
    ) throws Exception {
        byte[] activationResponseWrapperJsonBytes = unseal(signedActivationResponseWrapper);
        String activationResponseWrapperJson = new String(activationResponseWrapperJsonBytes, UTF_8);
        logTraceMessage("ActivationResponse Wrapper: %s", activationResponseWrapperJson);
        Gson gson = getGson();
        return gson.fromJson(activationResponseWrapperJson, ActivationResponse.Wrapper.class);
    }

    /**
     * Two nulls count as equal under StringUtils.equals, and any other difference throws with both
     * values in the message.
     */
    default void validateClientNonce(
        ActivationResponse activationResponse,
        String expectedClientNonce
    ) throws Exception {
        String actualClientNonce = activationResponse.getClientNonce();
        if (!StringUtils.equals(expectedClientNonce, actualClientNonce)) {
            throw new Exception(
                String.format("Client nonce mismatch. Expected '%s' but got '%s'", expectedClientNonce, actualClientNonce)
            );
        }
    }

    default void validateActivationResponse(ActivationResponse activationResponse) throws Exception {
        Clock clock = getClock();
        Duration permissibleClockSkew = getPermissibleClockSkew();
        // Freshness uses the context clock and the permitted skew, which implementations may
        // change by overriding getPermissibleClockSkew.
        activationResponse.checkValidity(clock, permissibleClockSkew);
    }

    /**
     * Returns the cached envelope unverified, so it must still go through
     * getActivationResponseWrapper. A missing or unreadable file or malformed JSON gives empty
     * after a debug log. An empty file, which Gson reads as null, also gives empty.
     */
    default Optional<SignedEnvelope> readCachedActivationResponse() {
        Path pathToLastActivationResponse = getPathToCacheFile();
        Gson gson = getGson();
        SignedEnvelope signedActivationResponseWrapper;
        LoggerEx log = getLog();
        try (BufferedReader br = Files.newBufferedReader(pathToLastActivationResponse, UTF_8)) {
            signedActivationResponseWrapper = gson.fromJson(br, SignedEnvelope.class);
        } catch (Exception e) {
            log.debugf("Unable to read cached activation response wrapper from '%s'", pathToLastActivationResponse, e);
            return Optional.empty();
        }
        return Optional.ofNullable(signedActivationResponseWrapper);
    }

    /**
     * Failures are logged at debug and not rethrown, so callers never see write errors.
     */
    default void writeCachedActivationResponse(SignedEnvelope signedEnvelope) {
        Gson gson = getGson();
        LoggerEx log = getLog();
        Path pathToLastActivationResponse = getPathToCacheFile();
        // With no open options this creates the file or truncates an existing one, and the parent
        // directory must already exist.
        try (BufferedWriter bw = Files.newBufferedWriter(pathToLastActivationResponse, UTF_8)) {
            gson.toJson(signedEnvelope, SignedEnvelope.class, bw);
            bw.flush();
        } catch (Exception e) {
            log.debugf("Unable to write cached activation response to '%s'", pathToLastActivationResponse, e);
        }
    }
}
