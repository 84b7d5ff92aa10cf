/*
 * Forwards every OIDCProvider call unchanged to one wrapped provider, so a subclass can replace a
 * single behaviour and inherit the rest. Each method is a one-line pass-through: arguments, return
 * values and a thrown OIDCProviderException reach the caller exactly as the wrapped provider
 * produces them. The wrapper holds no state of its own beyond the reference set at construction.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.auth.authn.methods.ManagedAuthenticationMethod;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.net.URI;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKeySet;

/**
 * Delegates every call to the wrapped {@link OIDCProvider}. Subclasses override the calls they need to change.
 */
class OIDCProviderWrapper implements OIDCProvider {

    /**
     * Package-private so subclasses in this package can call the wrapped provider directly; it is
     * never null once the constructor returns.
     */
    final OIDCProvider provider;

    OIDCProviderWrapper(OIDCProvider provider) {
        // Rejects a null delegate at construction with a NullPointerException, so no forwarding
        // method needs its own null check.
        this.provider = Objects.requireNonNull(provider, "provider cannot be null");
    }

    @Override
    public String getName() {
        return provider.getName();
    }

    @Override
    public JsonWebKeySet getJsonWebKeys() {
        return provider.getJsonWebKeys();
    }

    @Override
    public ImmutableList<String> getSupportedSigningAlgorithms() {
        return provider.getSupportedSigningAlgorithms();
    }

    @Override
    public String createAuthCode(String clientId, URI redirectUri, ImmutableList<String> scope, User authenticatedUser, String nonce, ImmutableList<String> authMethods, long authTime, boolean challenged) {
        // Passes all eight arguments through in the same order; the wrapper adds no validation of
        // scope, nonce or auth time.
        return provider.createAuthCode(clientId, redirectUri, scope, authenticatedUser, nonce, authMethods, authTime, challenged);
    }

    @Override
    public OIDCToken getToken(String authCode, String clientId, URI redirectUri) throws OIDCProviderException {
        return provider.getToken(authCode, clientId, redirectUri);
    }

    @Override
    public Optional<UserSourceProfile> getUserSource() {
        return provider.getUserSource();
    }

    @Override
    public Collection<ManagedAuthenticationMethod> getAuthMethods() {
        return provider.getAuthMethods();
    }

    @Override
    public Optional<ManagedAuthenticationMethod> getAuthMethod(String type) {
        return provider.getAuthMethod(type);
    }

    @Override
    public OIDCProviderSessionManager getProviderSessionManager() {
        return provider.getProviderSessionManager();
    }

    @Override
    public Optional<RememberedSubjectSessionManager> getRememberedSubjectSessionManager() {
        return provider.getRememberedSubjectSessionManager();
    }

}
