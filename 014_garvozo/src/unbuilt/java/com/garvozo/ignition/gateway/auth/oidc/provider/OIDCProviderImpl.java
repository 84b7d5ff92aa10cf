/*
 * Runs an in-process OpenID Connect provider that issues authorization codes, exchanges them for
 * RS256-signed ID tokens, and later verifies such ID tokens. Each instance generates its own RSA
 * key at construction and publishes it through jsonWebKeys, which both clients and the internal
 * JwtConsumer use for verification. createAuthCode stores the request details in a 30-second cache
 * keyed by code, client id and redirect URI. getToken removes that entry, turns the stored user
 * into claims with authenticatedUserToJwtClaims, and signs them with signJwt. Cache expiry follows
 * the injected ticker, while token timestamps come from the system clock through jose4j.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.oidc.claims.IdTokenClaims;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjects;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionClaims;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Triple;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

class OIDCProviderImpl implements OIDCProvider {
    /**
     * Used as the RSA key size in bits, whereas AUTH_CODE_ENTROPY and ACCESS_TOKEN_ENTROPY count
     * random bytes.
     */
    private static final int RSA_JWK_ENTROPY = 2048;
    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters: 256 bits at 6 bits per character,
     * rounded up, with no padding.
     */
    private static final int AUTH_CODE_ENTROPY = 32;
    private static final int ACCESS_TOKEN_ENTROPY = 32;
    /**
     * 3600 seconds, only reported to the client as expiresIn; nothing in this class stores the
     * access token.
     */
    private static final long ACCESS_TOKEN_EXPIRATION = TimeUnit.HOURS.toSeconds(1L);

    private final String name;
    private final LoggerEx log;
    private final UserSourceProfileSupplier userSourceProfileSupplier;
    private final ImmutableSet<String> authMethods;
    private final String defaultAuthMethod;
    private final boolean badgeSecret;
    private final OIDCProviderSessions sessions;
    private final RememberedSubjects rememberedSubjects;

    /**
     * Supplies every byte of the auth codes and access tokens generated here.
     */
    private final Random random;
    private final ImmutableSet<String> supportedSigningAlgs;
    /**
     * Private signing key, created fresh in each constructor call, so ID tokens signed by one
     * instance fail parseIdToken on any other instance.
     */
    private final RsaJsonWebKey rsaJsonWebKey;
    private final ImmutableList<JsonWebKey> jsonWebKeys;
    /**
     * Keyed by all three of code, client id and redirect URI, so an exchange must present the same
     * three values that createAuthCode stored.
     */
    private final Cache<AuthCodeKey, AuthCodeMeta> authCodes;
    private final JwtConsumer logoutHintIdTokenConsumer;

    OIDCProviderImpl(
            String name,
            UserSourceProfileSupplier userSourceProfileSupplier,
            final ImmutableSet<String> authMethods,
            final String defaultAuthMethod,
            final boolean badgeSecret,
            OIDCProviderSessions sessions,
            @Nullable RememberedSubjects rememberedSubjects,
            Random random,
            LongSupplier ticker) throws JoseException {
        this.name = name;
        // Every log line from this instance carries the provider name in its MDC context.
        log = LoggerEx.newBuilder()
                      .mdcContext("name", name)
                      .build("gateway.OIDCProviderImpl");
        this.userSourceProfileSupplier = userSourceProfileSupplier;
        this.authMethods = authMethods;
        this.defaultAuthMethod = defaultAuthMethod;
        this.badgeSecret = badgeSecret;
        this.sessions = sessions;
        this.rememberedSubjects = rememberedSubjects;
        this.random = random;
        // Only RS256 is advertised, matching the algorithm signJwt sets and the only one
        // logoutHintIdTokenConsumer permits.
        supportedSigningAlgs = ImmutableSet.of(AlgorithmIdentifiers.RSA_USING_SHA256);

        rsaJsonWebKey = RsaJwkGenerator.generateJwk(RSA_JWK_ENTROPY);
        // Fixed key id; signJwt copies it into each token's kid header so a verifier can pick this
        // key out of the published set.
        rsaJsonWebKey.setKeyId("k1");
        final Gson gson = new GsonBuilder().registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
                                           .create();
        // The published key is rebuilt by serializing rsaJsonWebKey through JsonWebKeyGsonAdapter
        // and parsing the JSON back, rather than exposing rsaJsonWebKey itself.
        jsonWebKeys = ImmutableList.of(JsonWebKey.Factory.newJwk(gson.toJson(rsaJsonWebKey, JsonWebKey.class)));

        // Authorization codes handed out by createAuthCode wait here until getToken exchanges them;
        // codes that are not exchanged expire after 30 seconds.
        authCodes = CacheBuilder.newBuilder()
                                .expireAfterWrite(30, TimeUnit.SECONDS)
                                .ticker(new LongSupplierTicker(ticker))
                                .removalListener(new AuthCodeRemovalListener())
                                .build();

        // Accepts only tokens that carry exp and sub, were issued under this provider's name,
        // verify against jsonWebKeys and use RS256. Up to 30 seconds of clock skew is tolerated on
        // time claims. The aud claim is not checked, so a token issued to any client id passes.
        logoutHintIdTokenConsumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(30)
                .setRequireSubject()
                .setExpectedIssuer(name)
                .setSkipDefaultAudienceValidation()
                .setVerificationKeyResolver(new JwksVerificationKeyResolver(jsonWebKeys))
                .setJwsAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, supportedSigningAlgs.toArray(new String[0])))
                .build();
    }

    /**
     * Logs each cache removal with Guava's cause, for example EXPLICIT when getToken takes the
     * code and EXPIRED when a code goes 30 seconds unexchanged.
     */
    private class AuthCodeRemovalListener implements RemovalListener<AuthCodeKey, AuthCodeMeta> {
        @Override
        public void onRemoval(@Nonnull RemovalNotification<AuthCodeKey, AuthCodeMeta> notification) {
            log.debugf("auth code '%s' was removed. Reason: '%s'", notification, notification.getCause());
        }
    }

    /**
     * Fills entropyCountInBytes random bytes and encodes them URL-safe without padding, so the
     * result can go into a URL unescaped; an argument of 0 yields an empty string.
     */
    private String generateRandomValue(int entropyCountInBytes) {
        byte[] bytes = new byte[entropyCountInBytes];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ImmutableList<JsonWebKey> getJsonWebKeys() {
        return jsonWebKeys;
    }

    @Override
    public ImmutableSet<String> getSupportedSigningAlgs() {
        return supportedSigningAlgs;
    }

    @Override
    public String createAuthCode(
            final String clientId,
            final URI redirectUri,
            final ImmutableSet<String> scope,
            final User authenticatedUser,
            final String nonce,
            final ImmutableList<String> authMethods,
            final long authTime,
            final boolean challenged) {
        // Only the code is returned; the caller must send the same clientId and redirectUri to
        // getToken or the lookup misses.
        String authCode = generateRandomValue(AUTH_CODE_ENTROPY);
        AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
        AuthCodeMeta authCodeMeta = new AuthCodeMeta(scope, authenticatedUser, nonce, authMethods, authTime, challenged);
        // Stays until exchanged or until 30 seconds after this put, as measured by the injected
        // ticker.
        authCodes.put(authCodeKey, authCodeMeta);
        log.debugf("generated auth code for client '%s' and redirect URI '%s': '%s'", clientId, redirectUri, authCodeMeta);
        return authCode;
    }

    @Override
    public Optional<UserSourceProfile> getUserSource() {
        return userSourceProfileSupplier.get();
    }

    /**
     * Builds the ID token claims. The issuer is this provider's name and the audience is the
     * client id. The token is valid from 2 minutes ago until 10 minutes from now by the system
     * clock. Subject, username and roles are always set, plus optional profile and auth claims.
     */
    @Nonnull
    private JwtClaims authenticatedUserToJwtClaims(
            @Nonnull String clientId,
            @Nullable String nonce,
            @Nonnull User user,
            @Nullable ImmutableList<String> authMethods,
            long authTime,
            boolean challenged) {
        JwtClaims jwtClaims = new JwtClaims();
        jwtClaims.setIssuer(name);
        jwtClaims.setAudience(clientId);
        jwtClaims.setExpirationTimeMinutesInTheFuture(10);
        jwtClaims.setGeneratedJwtId();
        jwtClaims.setIssuedAtToNow();
        jwtClaims.setNotBeforeMinutesInThePast(2);
        // Objects.toString turns a null user id into the text "null" rather than failing.
        jwtClaims.setSubject(Objects.toString(user.getId()));
        jwtClaims.setStringClaim(StandardClaims.preferred_username.toString(), user.get(User.Username));
        // Ignition roles are not part of the OpenID Connect spec, so they travel in a custom claim.
        jwtClaims.setStringListClaim(IgnitionClaims.roles.toString(), new ArrayList<>(user.getRoles()));

        // The nonce is echoed only when the authorization request supplied one.
        Optional.ofNullable(nonce).ifPresent(n -> jwtClaims.setStringClaim(IdTokenClaims.nonce.toString(), n));

        // Each email contact overwrites the email claim, so with two email entries the last one in
        // the contact list wins; a null contact list yields no claim.
        Optional.of(user)
                .map(User::getContactInfo)
                .orElseGet(Collections::emptyList)
                .stream()
                .filter(contactInfo -> StringUtils.equals(ContactType.EMAIL.getContactType(), contactInfo.getContactType()))
                .forEach(contactInfo -> jwtClaims.setStringClaim(StandardClaims.email.toString(), contactInfo.getValue()));

        // Name claims are omitted, not set to empty, when the user has no first or last name.
        Optional.ofNullable((String) user.get(User.FirstName))
                .ifPresent(firstName -> jwtClaims.setStringClaim(StandardClaims.given_name.toString(), firstName));

        Optional.ofNullable((String) user.get(User.LastName))
                .ifPresent(lastName -> jwtClaims.setStringClaim(StandardClaims.family_name.toString(), lastName));

        Optional.ofNullable(authMethods).ifPresent(amr -> jwtClaims.setStringListClaim(IdTokenClaims.amr.toString(), amr));

        // authTime is read as seconds since the epoch; a millisecond value would land far in the
        // future.
        jwtClaims.setNumericDateClaim(IdTokenClaims.auth_time.toString(), NumericDate.fromSeconds(authTime));

        // Always set as a boolean, even when false.
        jwtClaims.setClaim(IgnitionClaims.challenged.toString(), challenged);

        return jwtClaims;
    }

    @Nonnull
    private String signJwt(@Nonnull JwtClaims jwtClaims) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(jwtClaims.toJson());
        jws.setKey(rsaJsonWebKey.getPrivateKey());
        jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    @Override
    public OIDCToken getToken(final String authCode, final String clientId, final URI redirectUri) throws OIDCProviderException {
        AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
        // Removing through asMap makes each code single-use, so a second getToken with the same
        // key finds nothing. A code that is unknown, past its 30 seconds, or presented with
        // another client id or redirect URI also yields null here.
        AuthCodeMeta authCodeMeta = authCodes.asMap().remove(authCodeKey);
        if (authCodeMeta == null) {
            throw new OIDCProviderException(String.format("auth code does not exist or has expired for key '%s'", authCodeKey));
        }

        User user = authCodeMeta.authenticatedUser;
        // Fresh random value that this class hands out but does not keep.
        String accessToken = generateRandomValue(ACCESS_TOKEN_ENTROPY);

            long authTime = authCodeMeta.authTime;
            boolean challenged = authCodeMeta.challenged;

        // The ID token's audience is this request's client id, which equals the one stored with
        // the code because the client id is part of the key.
        JwtClaims jwtClaims = authenticatedUserToJwtClaims(clientId, authCodeMeta.nonce, user, authCodeMeta.authMethods, authTime, challenged);

        String idToken;
        try {
            idToken = signJwt(jwtClaims);
        } catch (JoseException e) {
            // The code was already removed above, so a retry with the same code fails with the
            // not-found exception.
            throw new OIDCProviderException("Unable to generate the ID token", e);
        }

        // The scope is returned exactly as stored at createAuthCode time.
        return OIDCToken.builder()
                        .accessToken(accessToken)
                        .idToken(idToken)
                        .tokenType("Bearer")
                        .expiresIn(ACCESS_TOKEN_EXPIRATION)
                        .scope(authCodeMeta.scope)
                        .build();
    }

    @Override
    public JwtClaims parseIdToken(String idToken) throws OIDCProviderException {
        JwtContext jwtContext;
        try {
            jwtContext = logoutHintIdTokenConsumer.process(idToken);
        } catch (InvalidJwtException e) {
            throw new OIDCProviderException("Unable to process the ID token", e);
        }
        return jwtContext.getJwtClaims();
    }

    @Override
    public ImmutableSet<String> getAuthMethods() {
        return authMethods;
    }

    @Override
    public String getDefaultAuthMethod() {
        return defaultAuthMethod;
    }

    @Override
    public boolean isBadgeSecret() {
        return badgeSecret;
    }

    @Override
    public OIDCProviderSessions getSessions() {
        return sessions;
    }

    @Override
    public Optional<? extends RememberedSubjects> getRememberedSubjects() {
        // Empty when the constructor received null.
        return Optional.ofNullable(rememberedSubjects);
    }

    /**
     * Triple's equals and hashCode go through getLeft, getMiddle and getRight, so two keys are
     * equal exactly when code, client id and redirect URI all match; that equality drives the
     * cache lookup in getToken.
     */
    private static class AuthCodeKey extends Triple<String, String, URI> {
        private final String code;
        private final String clientId;
        private final URI redirectUri;

        private AuthCodeKey(
                @Nonnull String code,
                @Nonnull String clientId,
                @Nonnull URI redirectUri) {
            this.code = code;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }

        @Override
        public String getLeft() {
            return code;
        }

        @Override
        public String getMiddle() {
            return clientId;
        }

        @Override
        public URI getRight() {
            return redirectUri;
        }
    }

    /**
     * Holds everything createAuthCode learned about the login until getToken turns it into claims;
     * nonce and authMethods may be null, and their claims are then left out.
     */
    private static class AuthCodeMeta {
        final ImmutableSet<String> scope;
        final User authenticatedUser;
        final String nonce;
        final ImmutableList<String> authMethods;
        final long authTime;
        final boolean challenged;

        AuthCodeMeta(
                @Nonnull ImmutableSet<String> scope,
                @Nonnull User authenticatedUser,
                @Nullable String nonce,
                @Nullable ImmutableList<String> authMethods,
                long authTime,
                boolean challenged) {
            this.scope = scope;
            this.authenticatedUser = authenticatedUser;
            this.nonce = nonce;
            this.authMethods = authMethods;
            this.authTime = authTime;
            this.challenged = challenged;
        }

        /**
         * Used by the debug log in createAuthCode and by the removal listener's notification text.
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("scope", scope)
                    .append("authenticatedUser", authenticatedUser)
                    .append("nonce", nonce)
                    .append("authMethods", authMethods)
                    .append("authTime", authTime)
                    .append("challenged", challenged)
                    .toString();
        }
    }
}
