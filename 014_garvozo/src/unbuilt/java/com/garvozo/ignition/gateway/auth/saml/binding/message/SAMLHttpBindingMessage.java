/*
 * Holds one SAML HTTP-binding message: a required message parameter plus optional RelayState,
 * SAMLEncoding, SigAlg and Signature values, and converts it to and from URL-encoded query data.
 * Writing goes through toUrlEncodedData, which toString and toUri both reuse. Reading goes through
 * the private parse(URLEncodedData, ...), reached from a URI or a raw query string, which
 * validates each field and then hands the values to a creator callback so a subclass gets its own
 * type back. Subclasses choose the message parameter name and supply a builder on top of
 * AbstractBuilder.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.message;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.saml.SAMLEncoding;
import com.garvozo.ignition.gateway.auth.saml.SAMLSignatureAlgorithm;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class SAMLHttpBindingMessage {

    /**
     * These parameter names are used both when writing in toUrlEncodedData and when reading in
     * parse, so renaming one changes the format in both directions at once.
     */
    static final String RELAY_STATE_KEY = "RelayState";
    static final String SAML_ENCODING_KEY = "SAMLEncoding";
    static final String SIGNATURE_ALGORITHM_KEY = "SigAlg";
    static final String SIGNATURE_KEY = "Signature";

    /**
     * Subclasses fix this key (for example "SAMLRequest"); it is the parameter name under which
     * messageValue is written and later looked up.
     */
    private final String messageKey;
    private final String messageValue;
    private final String relayState;
    private final SAMLEncoding encoding;
    private final SAMLSignatureAlgorithm signatureAlgorithm;
    private final String signature;

    /**
     * Package-private, so only classes in this package can construct messages; every field is
     * final and the object does not change after construction.
     */
    SAMLHttpBindingMessage(@Nonnull String messageKey,
                           @Nonnull String messageValue,
                           @Nullable String relayState,
                           @Nullable SAMLEncoding encoding,
                           @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                           @Nullable String signature) {
        this.messageKey = messageKey;
        this.messageValue = messageValue;
        this.relayState = relayState;
        this.encoding = encoding;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
    }

    @Nonnull
    public String getMessageKey() {
        return messageKey;
    }

    @Nonnull
    public String getMessageValue() {
        return messageValue;
    }

    @Nonnull
    public Optional<String> getRelayState() {
        return Optional.ofNullable(relayState);
    }

    @Nonnull
    public Optional<SAMLEncoding> getEncoding() {
        return Optional.ofNullable(encoding);
    }

    @Nonnull
    public Optional<SAMLSignatureAlgorithm> getSignatureAlgorithm() {
        return Optional.ofNullable(signatureAlgorithm);
    }

    @Nonnull
    public Optional<String> getSignature() {
        return Optional.ofNullable(signature);
    }

    @Nonnull
    public URLEncodedData toUrlEncodedData() {
        URLEncodedData.Builder builder = URLEncodedData.builder();
        // Parameters are added in this fixed order: RelayState, the message parameter,
        // SAMLEncoding, SigAlg, then Signature; absent optionals are skipped entirely rather than
        // written as empty values.
        getRelayState().ifPresent(rs -> builder.addParam(RELAY_STATE_KEY, rs));
        builder.addParam(getMessageKey(), getMessageValue());
        // Enums are written as their URIs, and parse turns them back into enums with the matching
        // parse(String), so these two sides must stay in step.
        getEncoding().ifPresent(enc -> builder.addParam(SAML_ENCODING_KEY, enc.getUri()));
        getSignatureAlgorithm().ifPresent(sigAlg -> builder.addParam(SIGNATURE_ALGORITHM_KEY, sigAlg.getUri()));
        getSignature().ifPresent(sig -> builder.addParam(SIGNATURE_KEY, sig));
        return builder.build();
    }

    @Override
    @Nonnull
    public String toString() {
        // Reuses the same URL-encoded data as toUri, so the string form contains exactly the
        // parameters that would go onto a URI.
        URLEncodedData urlEncodedData = toUrlEncodedData();
        return urlEncodedData.toString();
    }

    @Nonnull
    public URI toUri(@Nonnull URI uri) throws URISyntaxException {
        // The supplied URI is handed to URLEncodedData.toUri along with this message's parameters;
        // a URISyntaxException from there propagates to the caller.
        URLEncodedData urlEncodedData = toUrlEncodedData();
        return urlEncodedData.toUri(uri);
    }

    /**
     * Has the same shape as the subclass constructors, so SAMLRequestHttpBindingMessage::new fits
     * here and parse can return the concrete subtype without knowing it.
     */
    @FunctionalInterface
    interface SAMLHttpBindingMessageCreator<T extends SAMLHttpBindingMessage> {

        @Nonnull
        T create(@Nonnull String messageValue,
                 @Nullable String relayState,
                 @Nullable SAMLEncoding encoding,
                 @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                 @Nullable String signature);
    }

    @Nonnull
    private static <T extends SAMLHttpBindingMessage> T parse(@Nonnull URLEncodedData data,
                                                              @Nonnull String messageKey,
                                                              @Nonnull SAMLHttpBindingMessageCreator<T> creator)
            throws ParseFromUriException {

        // A missing or blank message value fails the parse, e.g. "SAMLRequest=%20&RelayState=x"
        // throws "SAMLRequest cannot be blank".
        String messageValue = data.getLast(messageKey)
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new ParseFromUriException(String.format("%s cannot be blank", messageKey)));
        // Unlike the other fields, RelayState is not blank-filtered, so an empty "RelayState=" is
        // kept as an empty string rather than null.
        String relayState = data.getLast(RELAY_STATE_KEY)
                .orElse(null);

        // The encoding value has no blank filter, so an empty SAMLEncoding value still goes to
        // SAMLEncoding.parse.
        String encodingUri = data.getLast(SAML_ENCODING_KEY)
                .orElse(null);
        SAMLEncoding encoding;
        if (encodingUri == null) {
            encoding = null;
        } else {
            try {
                encoding = SAMLEncoding.parse(encodingUri);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the enum lookup is rethrown as
                // ParseFromUriException, so callers only need to handle that one checked type.
                throw new ParseFromUriException("Unable to parse the SAML Encoding by URI", e);
            }
        }

        // A blank SigAlg counts as absent, e.g. "SAMLRequest=abc&SigAlg=&Signature=xyz" yields no
        // algorithm, and therefore no signature either.
        String signatureAlgorithmUri = data.getLast(SIGNATURE_ALGORITHM_KEY)
                .filter(StringUtils::isNotBlank)
                .orElse(null);
        SAMLSignatureAlgorithm signatureAlgorithm;
        if (signatureAlgorithmUri == null) {
            signatureAlgorithm = null;
        } else {
            try {
                signatureAlgorithm = SAMLSignatureAlgorithm.parse(signatureAlgorithmUri);
            } catch (IllegalArgumentException e) {
                throw new ParseFromUriException("Unable to parse the SAML Signature Algorithm by URI", e);
            }
        }

        // the signature is only read when a signature algorithm is present
        String signature;
        if (signatureAlgorithm == null) {
            signature = null;
        } else {
            // A blank Signature becomes null, so a message can hold an algorithm without a
            // signature.
            signature = data.getLast(SIGNATURE_KEY)
                    .filter(StringUtils::isNotBlank)
                    .orElse(null);
        }

        return creator.create(messageValue, relayState, encoding, signatureAlgorithm, signature);
    }

    /**
     * Builds the query data from a URI and then runs the shared parse.
     */
    @Nonnull
    static <T extends SAMLHttpBindingMessage> T parse(@Nonnull URI uri,
                                                      @Nonnull String messageKey,
                                                      @Nonnull SAMLHttpBindingMessageCreator<T> creator)
            throws ParseFromUriException {
        URLEncodedData data = URLEncodedData.parse(uri);
        return parse(data, messageKey, creator);
    }

    /**
     * Same as the URI overload, but takes the query string directly.
     */
    @Nonnull
    static <T extends SAMLHttpBindingMessage> T parse(@Nonnull String query,
                                                      @Nonnull String messageKey,
                                                      @Nonnull SAMLHttpBindingMessageCreator<T> creator)
            throws ParseFromUriException {
        URLEncodedData data = URLEncodedData.parse(query);
        return parse(data, messageKey, creator);
    }

    /**
     * T is the concrete builder type, and getThis returns it, so setters inherited from here still
     * return the subclass builder and chains like samlRequest(...).relayState(...) keep their
     * type.
     */
    abstract static class AbstractBuilder<T extends AbstractBuilder<T, U>, U extends SAMLHttpBindingMessage> {

        private String messageValue;
        private String relayState;
        private SAMLEncoding encoding;
        private SAMLSignatureAlgorithm signatureAlgorithm;
        private String signature;

        @Nonnull
        abstract T getThis();

        /**
         * Package-private; subclass builders expose it under their own names, samlRequest or
         * samlResponse.
         */
        T messageValue(@Nonnull String messageValue) {
            this.messageValue = messageValue;
            return getThis();
        }

        @Nonnull
        public T relayState(@Nonnull String relayState) {
            this.relayState = relayState;
            return getThis();
        }

        @Nonnull
        public T encoding(@Nonnull SAMLEncoding encoding) {
            this.encoding = encoding;
            return getThis();
        }

        @Nonnull
        public T signatureAlgorithm(@Nonnull SAMLSignatureAlgorithm signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return getThis();
        }

        @Nonnull
        public T signature(@Nonnull String signature) {
            this.signature = signature;
            return getThis();
        }

        @Nonnull
        abstract U buildInternal(@Nonnull String messageValue,
                                 @Nullable String relayState,
                                 @Nullable SAMLEncoding encoding,
                                 @Nullable SAMLSignatureAlgorithm signatureAlgorithm,
                                 @Nullable String signature);

        @Nonnull
        public U build() {
            // Only null is rejected, and Preconditions throws IllegalArgumentException; a blank
            // value passes here even though parse would reject it.
            Preconditions.checkArgument(messageValue != null, "The SAML HTTP Binding Message Value cannot be null");
            return buildInternal(messageValue, relayState, encoding, signatureAlgorithm, signature);
        }
    }
}
