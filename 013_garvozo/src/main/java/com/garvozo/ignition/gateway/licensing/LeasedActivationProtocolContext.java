/*
 * Runs the client side of a signed request/response exchange with a leased activation service, as
 * default methods built on the accessors declared here and on getGson, getLog and
 * getPathToCacheFile. Each operation first calls getServerNonce, which does its own signed nonce
 * round trip. It then builds a request message, serializes it to JSON and signs it with seal using
 * the auth key, and hands the bytes to LeasedActivation. The signed reply comes back as a
 * SignedEnvelope that has not been checked yet. Callers pass it to getResponseWrapper, which
 * verifies it through unseal, and can store or reload it with the per-license-key cache file
 * methods.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceRequest;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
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

public interface LeasedActivationProtocolContext extends LeasedActivationContext
{
    String getLicenseKey();

    PublicJsonWebKey getAuthKey();

    PublicJsonWebKey getAuthorityVerificationKey();

    Random getRandom();

    LeasedActivation getLeasedActivation();

    Optional<String> getSid();

    Clock getClock();

    JsonObject getSystemDetails();

    /**
     * Used by validateActivationResponse as the tolerance handed to
     * ActivationResponse.checkValidity; implementations may override it.
     */
    default Duration getPermissibleClockSkew() {
        return Duration.ofMinutes(1);
    }

    /**
     * Builds an envelope stamped with our license key, fills its headers from the auth key's id,
     * algorithm, certificate chain and thumbprints, and signs the given bytes with the auth key's
     * private key.
     */
    default SignedEnvelope seal(byte[] bytes) throws Exception {
        SignedEnvelope env = new SignedEnvelope();

        String licenseKey = getLicenseKey();
        env.setLicenseKey(licenseKey);

        PublicJsonWebKey authKey = getAuthKey();
        PrivateKey privateKey = authKey.getPrivateKey();
        String kid = authKey.getKeyId();
        String alg = authKey.getAlgorithm();
        List<X509Certificate> certChain = authKey.getCertificateChain();
        String x5t = authKey.getX509CertificateSha1Thumbprint(true);
        String x5tS256 = authKey.getX509CertificateSha256Thumbprint(true);

        // Rejects the unsigned "none" algorithm, so sign() cannot produce an envelope without a
        // real signature.
        env.setAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
        env.setKeyIdHeaderValue(kid);
        env.setAlgorithmHeaderValue(alg);
        // The chain header is added only when the key carries at least one certificate; a null or
        // empty chain leaves it unset.
        if (certChain != null && !certChain.isEmpty()) {
            env.setCertificateChainHeaderValue(certChain.toArray(X509Certificate[]::new));
        }
        env.setX509CertSha1ThumbprintHeaderValue(x5t);
        env.setX509CertSha256ThumbprintHeaderValue(x5tS256);
        env.setKey(privateKey);
        env.setPayloadBytes(bytes);
        // Must run last, after the key and payload are set, because the signature covers the
        // payload and headers assigned above.
        env.sign();
        return env;
    }

    /**
     * Verifies an envelope from the service before its payload is trusted. The signature is
     * checked first against the authority's public key, then the embedded license key must be
     * present and equal to ours. Any failure throws, so the payload bytes are returned only when
     * both checks pass.
     */
    default byte[] unseal(SignedEnvelope env) throws Exception {
        PublicJsonWebKey authorityVerificationKey = getAuthorityVerificationKey();
        env.setKey(authorityVerificationKey.getKey());
        env.setAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
        boolean validSignature = env.verifySignature();
        if (!validSignature) {
            throw new Exception("Invalid Signature");
        }
        Optional<String> optLicenseKey = env.getLicenseKey();
        if (optLicenseKey.isEmpty()) {
            throw new Exception("Missing license key");
        }
        String expectedLicenseKey = getLicenseKey();
        String actualLicenseKey = optLicenseKey.get();
        // StringUtils.equals is null-safe, so a null expected key only matches a null actual key
        // and no NullPointerException is raised here.
        if (!StringUtils.equals(expectedLicenseKey, actualLicenseKey)) {
            throw new Exception("License key mismatch");
        }
        return env.getPayloadBytes();
    }

    /**
     * Draws 32 bytes from the context's Random and encodes them as unpadded URL-safe Base64. This
     * gives 43 characters, since 32 bytes are 256 bits and ceil(256 / 6) = 43. The strength of the
     * nonce depends entirely on the Random the implementation supplies.
     */
    default String generateNonce() {
        Random rng = getRandom();
        byte[] bytes = new byte[32];
        rng.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    default void logTraceMessage(String message, Object... args) {
        LoggerEx log = getLog();
        // Checking the level first skips building the formatted string when trace output is off,
        // which matters because some payloads logged here are full signed envelopes.
        if (log.isTraceEnabled()) {
            log.tracef(message, args);
        }
    }

    /**
     * Thrown by getServerNonce when the service answers with an unsuccessful wrapper, so callers
     * can inspect the service's error response instead of only a message.
     */
    class NonceErrorException extends Exception
    {
        private final NonceResponse.Wrapper nonceResponseWrapper;

        NonceErrorException(NonceResponse.Wrapper nonceResponseWrapper) {
            this.nonceResponseWrapper = nonceResponseWrapper;
        }

        public NonceResponse.Wrapper getNonceResponseWrapper() {
            return nonceResponseWrapper;
        }
    }

    /**
     * Performs the nonce round trip. It sends a freshly generated client nonce in a signed
     * NonceRequest and unseals the signed reply. It requires the reply to echo that same client
     * nonce before returning the server nonce. Signature or license key failures throw a plain
     * Exception from unseal before the success flag is even read.
     */
    default String getServerNonce() throws Exception {
        String expectedClientNonce = generateNonce();

        NonceRequest nonceRequest = new NonceRequest(expectedClientNonce);
        Gson gson = getGson();
        String nonceRequestJson = gson.toJson(nonceRequest, NonceRequest.class);
        logTraceMessage("NonceRequest: %s", nonceRequestJson);
        byte[] nonceRequestJsonBytes = nonceRequestJson.getBytes(StandardCharsets.UTF_8);

        SignedEnvelope signedNonceRequest = seal(nonceRequestJsonBytes);
        String signedNonceRequestJson = gson.toJson(signedNonceRequest, SignedEnvelope.class);
        logTraceMessage("Signed NonceRequest: %s", signedNonceRequestJson);
        byte[] signedNonceRequestJsonBytes = signedNonceRequestJson.getBytes(StandardCharsets.UTF_8);


        LeasedActivation leasedActivation = getLeasedActivation();
        // This is the only step that contacts the service; everything before it is local
        // serialization and signing.
        byte[] signedNonceResponseWrapperJsonBytes = leasedActivation.createNonce(signedNonceRequestJsonBytes);
        String signedNonceResponseWrapperJson = new String(signedNonceResponseWrapperJsonBytes, StandardCharsets.UTF_8);
        logTraceMessage("Signed NonceResponse Wrapper: %s", signedNonceResponseWrapperJson);
        SignedEnvelope signedNonceResponseWrapper = gson.fromJson(signedNonceResponseWrapperJson, SignedEnvelope.class);
        byte[] nonceResponseWrapperJsonBytes = unseal(signedNonceResponseWrapper);
        String nonceResponseWrapperJson = new String(nonceResponseWrapperJsonBytes, StandardCharsets.UTF_8);
        logTraceMessage("NonceResponse Wrapper: %s", nonceResponseWrapperJson);
        NonceResponse.Wrapper nonceResponseWrapper = gson.fromJson(nonceResponseWrapperJson, NonceResponse.Wrapper.class);

        if (nonceResponseWrapper.isSuccess()) {
            NonceResponse nonceResponse = nonceResponseWrapper.getSuccessResponse();
            String actualClientNonce = nonceResponse.getClientNonce();
            // Rejects a reply that belongs to a different request, because the echoed nonce must
            // equal the one generated at the start of this call.
            if (!StringUtils.equals(expectedClientNonce, actualClientNonce)) {
                throw new Exception("Client nonce mismatch");
            }
            return nonceResponse.getServerNonce();
        }
        else {
            throw new NonceErrorException(nonceResponseWrapper);
        }
    }

    /**
     * Fetches a server nonce, then sends a signed ActivationRequest carrying the caller's client
     * nonce, that server nonce, the session id (null when getSid is empty) and the system details.
     * The nonce used inside getServerNonce is separate from expectedClientNonce. The returned
     * envelope is not unsealed here; pass it to getResponseWrapper.
     */
    default SignedEnvelope doActivate(String expectedClientNonce) throws Exception {
        String serverNonce = getServerNonce();

        String sid = getSid().orElse(null);
        JsonObject systemDetails = getSystemDetails();
        ActivationRequest activationRequest = new ActivationRequest(expectedClientNonce, serverNonce, sid, systemDetails);
        Gson gson = getGson();
        String activationRequestJson = gson.toJson(activationRequest, ActivationRequest.class);
        logTraceMessage("ActivationRequest: %s", activationRequestJson);
        byte[] activationRequestJsonBytes = activationRequestJson.getBytes(StandardCharsets.UTF_8);

        SignedEnvelope signedActivationRequest = seal(activationRequestJsonBytes);
        String signedActivationRequestJson = gson.toJson(signedActivationRequest, SignedEnvelope.class);
        logTraceMessage("Signed ActivationRequest: %s", signedActivationRequestJson);
        byte[] signedActivationRequestJsonBytes = signedActivationRequestJson.getBytes(StandardCharsets.UTF_8);

        LeasedActivation leasedActivation = getLeasedActivation();
        byte[] signedActivationResponseWrapperJsonBytes = leasedActivation.activate(signedActivationRequestJsonBytes);
        String signedActivationResponseWrapperJson = new String(signedActivationResponseWrapperJsonBytes, StandardCharsets.UTF_8);
        logTraceMessage("Signed ActivationResponse Wrapper: %s", signedActivationResponseWrapperJson);
        return gson.fromJson(signedActivationResponseWrapperJson, SignedEnvelope.class);
    }

    /**
     * Same sequence as doActivate, but the request names the session to end through expectedSid
     * and sends no system details; the reply is returned unverified.
     */
    default SignedEnvelope doSessionTermination(String expectedClientNonce, String expectedSid) throws Exception {
        String serverNonce = getServerNonce();

        SessionTerminationRequest sessionTerminationRequest = new SessionTerminationRequest(expectedClientNonce, serverNonce, expectedSid);
        Gson gson = getGson();
        String sessionTerminationRequestJson = gson.toJson(sessionTerminationRequest, SessionTerminationRequest.class);
        logTraceMessage("SessionTerminationRequest: %s", sessionTerminationRequestJson);
        byte[] sessionTerminationRequestJsonBytes = sessionTerminationRequestJson.getBytes(StandardCharsets.UTF_8);

        SignedEnvelope signedSessionTerminationRequest = seal(sessionTerminationRequestJsonBytes);
        String signedSessionTerminationRequestJson = gson.toJson(signedSessionTerminationRequest, SignedEnvelope.class);
        logTraceMessage("Signed SessionTerminationRequest: %s", signedSessionTerminationRequestJson);
        byte[] signedSessionTerminationRequestJsonBytes = signedSessionTerminationRequestJson.getBytes(StandardCharsets.UTF_8);

        LeasedActivation leasedActivation = getLeasedActivation();
        byte[] signedSessionTerminationResponseWrapperJsonBytes = leasedActivation.terminateSession(signedSessionTerminationRequestJsonBytes);
        String signedSessionTerminationResponseWrapperJson = new String(signedSessionTerminationResponseWrapperJsonBytes, StandardCharsets.UTF_8);
        logTraceMessage("Signed SessionTerminationResponse Wrapper: %s", signedSessionTerminationResponseWrapperJson);
        return gson.fromJson(signedSessionTerminationResponseWrapperJson, SignedEnvelope.class);
    }

    /**
     * Unseals the envelope, which throws on a bad signature or license key mismatch, then parses
     * the verified JSON payload into the requested wrapper type.
     */
    default <T> T getResponseWrapper(SignedEnvelope signedResponseWrapper, Class<T> clazz) throws Exception {
        byte[] bytes = unseal(signedResponseWrapper);
        String json = new String(bytes, StandardCharsets.UTF_8);
        logTraceMessage("%s Wrapper: %s", clazz.getSimpleName(), json);
        Gson gson = getGson();
        return gson.fromJson(json, clazz);
    }

    /**
     * Unlike the check inside getServerNonce, this one puts both values in the message to help
     * trace which request a reply belongs to.
     */
    default void validateClientNonce(String actualClientNonce, String expectedClientNonce) throws Exception {
        if (!StringUtils.equals(expectedClientNonce, actualClientNonce)) {
            throw new Exception(String.format("Client nonce mismatch. Expected '%s' but got '%s'", expectedClientNonce, actualClientNonce));
        }
    }

    default void validateActivationResponse(ActivationResponse activationResponse) throws Exception {
        Clock clock = getClock();
        Duration permissibleClockSkew = getPermissibleClockSkew();
        activationResponse.checkValidity(clock, permissibleClockSkew);
    }

    /**
     * Loads the last stored activation reply for the current license key. Any failure, such as a
     * missing file or malformed JSON, is logged at debug level and yields empty instead of
     * throwing. Empty input that parses to null also yields empty. The envelope returned is not
     * unsealed here.
     */
    default Optional<SignedEnvelope> readCachedActivationResponse() {
        Path pathToLastActivationResponse = getPathToCacheFile(getLicenseKey());
        Gson gson = getGson();
        LoggerEx log = getLog();
        SignedEnvelope signedActivationResponseWrapper;
        try (BufferedReader br = Files.newBufferedReader(pathToLastActivationResponse, StandardCharsets.UTF_8)) {
            signedActivationResponseWrapper = gson.fromJson(br, SignedEnvelope.class);
        } catch (Exception e) {
            log.debugf("Unable to read cached activation response wrapper from '%s'", pathToLastActivationResponse, e);
            return Optional.empty();
        }
        return Optional.ofNullable(signedActivationResponseWrapper);
    }

    /**
     * Stores the envelope in the current license key's cache file. Files.newBufferedWriter with no
     * options creates or truncates the file. Errors are only logged at debug level, so a failed
     * write never interrupts the caller.
     */
    default void writeCachedActivationResponse(SignedEnvelope signedEnvelope) {
        Gson gson = getGson();
        LoggerEx log = getLog();
        Path pathToLastActivationResponse = getPathToCacheFile(getLicenseKey());
        try (BufferedWriter bw = Files.newBufferedWriter(pathToLastActivationResponse, StandardCharsets.UTF_8)) {
            gson.toJson(signedEnvelope, SignedEnvelope.class, bw);
            bw.flush();
        } catch (Exception e) {
            log.debugf("Unable to write cached activation response to '%s'", pathToLastActivationResponse, e);
        }
    }
}
