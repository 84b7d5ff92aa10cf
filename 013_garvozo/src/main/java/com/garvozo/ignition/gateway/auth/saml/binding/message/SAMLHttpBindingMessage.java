/*
 * Carries one SAML HTTP binding message, which is a required key/value pair plus optional
 * RelayState, SAMLEncoding, SigAlg and Signature, and converts it to and from URL-encoded
 * parameters. Subclasses fix the message key and supply a creator, which the private parse routine
 * calls after reading and validating each parameter. Both toString and toUri go through
 * toUrlEncodedData. AbstractBuilder collects the same fields and hands them to a subclass-specific
 * buildInternal, so in the subclasses both building and parsing end in the subclass constructor.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class SAMLHttpBindingMessage {

    /**
     * These parameter names are written by toUrlEncodedData and read back by parse; the message
     * parameter's own name comes from the subclass instead.
     */
    static final String RELAY_STATE_KEY = "RelayState";
    static final String SAML_ENCODING_KEY = "SAMLEncoding";
    static final String SIGNATURE_ALGORITHM_KEY = "SigAlg";
    static final String SIGNATURE_KEY = "Signature";

    private final String messageKey;
    private final String messageValue;
    private final String relayState;
    private final SAMLEncoding encoding;
    private final SAMLSignatureAlgorithm signatureAlgorithm;
    private final String signature;

    /**
     * Only the key and value are required, and each fails with NullPointerException when null; a
     * blank value passes here, although parse rejects one. The four optional parts may be null,
     * and the getters return them as empty Optionals.
     */
    SAMLHttpBindingMessage(
        final String messageKey,
        final String messageValue,
        final String relayState,
        final SAMLEncoding encoding,
        final SAMLSignatureAlgorithm signatureAlgorithm,
        final String signature
    ) {

        this.messageKey = Objects.requireNonNull(messageKey, "messageKey cannot be null");
        this.messageValue = Objects.requireNonNull(messageValue, "messageValue cannot be null");
        this.relayState = relayState;
        this.encoding = encoding;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;

    }

    public String getMessageKey() {

        return this.messageKey;

    }

    public String getMessageValue() {

        return this.messageValue;

    }

    public Optional<String> getRelayState() {

        return Optional.ofNullable(relayState);

    }

    public Optional<SAMLEncoding> getEncoding() {

        return Optional.ofNullable(encoding);

    }

    public Optional<SAMLSignatureAlgorithm> getSignatureAlgorithm() {

        return Optional.ofNullable(signatureAlgorithm);

    }

    public Optional<String> getSignature() {

        return Optional.ofNullable(signature);

    }

    /**
     * Adds RelayState first, then the message pair, then SAMLEncoding and SigAlg as their URIs,
     * then Signature, skipping any part that is absent; a message with only a value therefore
     * yields a single parameter.
     */
    public URLEncodedData toUrlEncodedData() {

        final URLEncodedData.Builder builder = URLEncodedData.builder();

        this.getRelayState()
            .ifPresent(rs -> {
                builder.addParam(RELAY_STATE_KEY, rs);
            });

        builder.addParam(this.getMessageKey(), this.getMessageValue());

        this.getEncoding()
            .ifPresent(enc -> {
                builder.addParam(SAML_ENCODING_KEY, enc.getUri());
            });

        this.getSignatureAlgorithm()
            .ifPresent(sigAlg -> {
                builder.addParam(SIGNATURE_ALGORITHM_KEY, sigAlg.getUri());
            });

        this.getSignature()
            .ifPresent(sig -> {
                builder.addParam(SIGNATURE_KEY, sig);
            });

        return builder.build();

    }

    @Override
    public String toString() {

        final URLEncodedData urlEncodedData = this.toUrlEncodedData();
        return urlEncodedData.toString();

    }

    /**
     * The given URI is passed to URLEncodedData.toUri together with the encoded parameters, so the
     * result depends on how that method combines them.
     */
    public URI toUri(final URI uri) throws URISyntaxException {

        final URLEncodedData urlEncodedData = this.toUrlEncodedData();
        return urlEncodedData.toUri(uri);

    }

    /**
     * Shared by both public parse overloads. A blank or absent message parameter fails with an
     * IllegalArgumentException that names the key, for example "SAMLRequest cannot be blank".
     */
    private static <T extends SAMLHttpBindingMessage> T parse(
        final URLEncodedData data,
        final String messageKey,
        final SAMLHttpBindingMessageCreator<T> creator
    ) {

        final String messageValue = data.getLast(messageKey)
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() ->
                new IllegalArgumentException(String.format("%s cannot be blank", messageKey))
            );

        // RelayState is kept as given, so an empty value stays an empty string rather than
        // becoming null.
        final String relayState = data.getLast(RELAY_STATE_KEY).orElse(null);

        // Unlike SigAlg, a blank SAMLEncoding is not dropped and goes to SAMLEncoding.parse; any
        // IllegalArgumentException thrown there is rewrapped with this message and keeps the
        // original as its cause.
        final String encodingUri = data.getLast(SAML_ENCODING_KEY).orElse(null);
        final SAMLEncoding encoding;
        if (encodingUri == null) {
            encoding = null;
        }
        else {
            try {
                encoding = SAMLEncoding.parse(encodingUri);
            }
            catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException("Unable to parse the SAML Encoding by URI", e);
            }
        }

        // A blank SigAlg counts as absent, and that in turn causes Signature to be ignored below.
        final String signatureAlgorithmUri = data.getLast(SIGNATURE_ALGORITHM_KEY)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        final SAMLSignatureAlgorithm signatureAlgorithm;

        if (signatureAlgorithmUri == null) {
            signatureAlgorithm = null;
        }
        else {
            try {
                signatureAlgorithm = SAMLSignatureAlgorithm.parse(signatureAlgorithmUri);
            }
            catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException("Unable to parse the SAML Signature Algorithm by URI", e);
            }
        }

        // a signature is only read when a signature algorithm is present
        final String signature;
        // A message that carries Signature but no SigAlg therefore parses with no signature, and a
        // blank Signature also becomes null.
        if (signatureAlgorithm == null) {
            signature = null;
        }
        else {
            signature = data.getLast(SIGNATURE_KEY)
                .filter(StringUtils::isNotBlank)
                .orElse(null);
        }

        return creator.create(messageValue, relayState, encoding, signatureAlgorithm, signature);

    }

    static <T extends SAMLHttpBindingMessage> T parse(
        final URI uri,
        final String messageKey,
        final SAMLHttpBindingMessageCreator<T> creator
    ) {

        final URLEncodedData data = URLEncodedData.parse(uri);
        return parse(data, messageKey, creator);

    }

    static <T extends SAMLHttpBindingMessage> T parse(
        final String encodedMessage,
        final String messageKey,
        final SAMLHttpBindingMessageCreator<T> creator
    ) {

        final URLEncodedData data = URLEncodedData.parse(encodedMessage);
        return parse(data, messageKey, creator);

    }

    /**
     * Each subclass passes its constructor reference here, so parse can build the concrete type
     * from the five parsed values in this parameter order.
     */
    @FunctionalInterface
    interface SAMLHttpBindingMessageCreator<T extends SAMLHttpBindingMessage> {

        T create(
            final String messageValue,
            final String relayState,
            final SAMLEncoding encoding,
            final SAMLSignatureAlgorithm signatureAlgorithm,
            final String signature
        );

    }

    /**
     * The self type T lets every setter return the concrete builder, and U is the message type
     * that build produces.
     */
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T, U>, U extends SAMLHttpBindingMessage> {

        private String messageValue;
        private String relayState;
        private SAMLEncoding encoding;
        private SAMLSignatureAlgorithm signatureAlgorithm;
        private String signature;

        AbstractBuilder() {

        }

        abstract T getThis();

        /**
         * Package-private so that subclasses can expose it under a key-specific name such as
         * samlRequest.
         */
        T messageValue(final String messageValue) {

            this.messageValue = messageValue;
            return this.getThis();

        }

        public T relayState(final String relayState) {

            this.relayState = relayState;
            return this.getThis();

        }

        public T encoding(final SAMLEncoding encoding) {

            this.encoding = encoding;
            return this.getThis();

        }

        public T signatureAlgorithm(final SAMLSignatureAlgorithm signatureAlgorithm) {

            this.signatureAlgorithm = signatureAlgorithm;
            return this.getThis();

        }

        public T signature(final String signature) {

            this.signature = signature;
            return this.getThis();

        }

        abstract U buildInternal(
            final String messageValue,
            final String relayState,
            final SAMLEncoding encoding,
            final SAMLSignatureAlgorithm signatureAlgorithm,
            final String signature
        );

        /**
         * Each call makes a new message from the current fields, so the builder can be reused; if
         * no value was set, the constructor throws NullPointerException.
         */
        public U build() {

            return this.buildInternal(
                this.messageValue,
                this.relayState,
                this.encoding,
                this.signatureAlgorithm,
                this.signature
            );

        }

    }

}
