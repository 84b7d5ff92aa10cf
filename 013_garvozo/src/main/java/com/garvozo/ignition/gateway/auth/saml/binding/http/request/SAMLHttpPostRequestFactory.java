/*
 * Implements the POST binding by deferring serialization. Instead of encoding the request now, it
 * stores a serializer function in the web auth state and returns a local broker URI built from the
 * relay state. The stored function is the inherited encode, so its output is Base64 of the
 * uncompressed UTF-8 XML.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.time.InstantSource;
import java.util.Objects;
import java.util.function.Function;

public class SAMLHttpPostRequestFactory extends AbstractSAMLHttpRequestFactory {
    public static final String AUTHN_REQUEST_SERIALIZER = "saml-authn-request-serializer";

    /**
     * Maps the relay state string to the local URI the user is redirected to first.
     */
    private final Function<String, URI> brokerUriCreator;

    public SAMLHttpPostRequestFactory(
            InstantSource clock,
            SAMLSerializer serializer,
            SAMLNameIDFormat nameIdFormat,
            boolean forceAuthn,
            SAMLBinding acsBinding,
            URI ssoUri,
            String spEntityId,
            Function<String, URI> brokerUriCreator) {
        super(clock, serializer, nameIdFormat, forceAuthn, acsBinding, ssoUri, spEntityId);
        this.brokerUriCreator = Objects.requireNonNull(brokerUriCreator, "brokerUriCreator cannot be null");
    }

    @Override
    protected URI create(AuthnRequestType authnRequest, WebAuthState.Builder webAuthStateBuilder)
            throws SAMLHttpRequestFactoryException {
        // AuthnRequest needs to be serialized and then encoded prior to use in the SAML binding so
        // save refs to the functional interface to apply in the deferred binding
        AuthnRequestSerializer authnRequestSerializer = this::encode;
        // The serializer is added before getState is read, so this entry is part of the state that
        // becomes the RelayState.
        webAuthStateBuilder.put(AUTHN_REQUEST_SERIALIZER, authnRequestSerializer);

        // The web auth state is carried as the SAML RelayState
        String relayState = webAuthStateBuilder.getState();

        try {
            return brokerUriCreator.apply(relayState);
        } catch (Exception e) {
            throw new SAMLHttpRequestFactoryException("Unable to create local broker redirect URI", e);
        }
    }

    /**
     * Matches the signature of encode, so a this::encode method reference fits it.
     */
    @FunctionalInterface
    public interface AuthnRequestSerializer {
        String serialize(AuthnRequestType authnRequest) throws SAMLSerializerException;
    }
}
