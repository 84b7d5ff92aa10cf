/*
 * Acts as an in-memory OpenID Connect authorization server: createAuthCode stores the request
 * details under a random code, and getToken later consumes that code to build and sign an ID
 * token. Codes live in a Guava cache keyed by code, client id and redirect URI. Each code expires
 * 30 seconds after being written and is removed on first redemption, so createAuthCode must come
 * before getToken and each code can be redeemed only once. Each instance generates its own RSA key
 * in the constructor, signs ID tokens with its private key through jose4j, and publishes a key set
 * built from that key through getJsonWebKeys. The user source name, authentication methods and
 * session manager are passed in as configuration, and the class only hands them out.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.methods.ManagedAuthenticationMethod;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyUtils;
import com.garvozo.ignition.gateway.auth.oidc.claims.IdTokenClaims;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionClaims;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.util.LongSupplierTicker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This provides an in-memory implementation of an OIDC provider. It creates and signs the tokens and holds the state
 * that needs to be kept between requests from the client, such as the authorization codes it issued.
 */
public class OIDCProviderImpl implements OIDCProvider {
    /**
     * Modulus size in bits for the RSA key generated in the constructor.
     */
    private static final int RSA_JWK_ENTROPY = 2048;
    private static final int AUTH_CODE_ENTROPY = 32;// bytes => 256 bits
    private static final int ACCESS_TOKEN_ENTROPY = 32;// bytes => 256 bits
    /**
     * Reported to the client as expiresIn: one hour, that is 3600 seconds.
     */
    private static final long ACCESS_TOKEN_EXPIRATION = TimeUnit.HOURS.toSeconds(1);

    private final GatewayContext gatewayContext;
    private final String name;
    private final String userSource;
    private final LoggerEx log;
    /**
     * Keyed by authentication method type; getAuthMethod looks up by this key and getAuthMethods
     * returns the values.
     */
    private final ImmutableMap<String, ManagedAuthenticationMethod> authMethods;
    private final OIDCProviderSessionManagerImpl providerSessionManager;
    /**
     * Source of the bytes for auth codes and access tokens; the caller chooses the generator.
     */
    private final RandomGenerator random;
    /**
     * Holds only RS256, the same algorithm that signJwt writes into every token header.
     */
    private final ImmutableList<String> supportedSigningAlgs;
    private final RsaJsonWebKey rsaJsonWebKey;
    /**
     * Public key set built from rsaJsonWebKey; getJsonWebKeys hands out a copy made by
     * JsonWebKeyUtils.deepCopy rather than this instance.
     */
    private final JsonWebKeySet jsonWebKeys;

    /**
     * Pending authorization codes between createAuthCode and getToken; an entry leaves either when
     * it is redeemed or when it expires.
     */
    private final Cache<AuthCodeKey, AuthCodeMeta> authCodes;

    /**
     * Fails fast with a NullPointerException on any null dependency, and throws JoseException if
     * RSA key generation fails.
     */
    OIDCProviderImpl(
            GatewayContext gatewayContext,
            LoggerEx log,
            String name,
            String userSource,
            ImmutableMap<String, ManagedAuthenticationMethod> authMethods,
            OIDCProviderSessionManagerImpl providerSessionManager,
            RandomGenerator random,
            LongSupplier ticker) throws JoseException {

        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext must not be null");
        this.log = Objects.requireNonNull(log, "log must not be null");
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.userSource = Objects.requireNonNull(userSource, "userSource must not be null");
        this.authMethods = Objects.requireNonNull(authMethods, "authMethods cannot be null");
        this.providerSessionManager =
                Objects.requireNonNull(providerSessionManager, "providerSessionManager cannot be null");
        this.random = Objects.requireNonNull(random, "random cannot be null");

        this.supportedSigningAlgs = ImmutableList.of(AlgorithmIdentifiers.RSA_USING_SHA256);

        // A fresh 2048-bit key pair for each instance, so a token can only be verified against the
        // key set of the instance that signed it.
        this.rsaJsonWebKey = RsaJwkGenerator.generateJwk(RSA_JWK_ENTROPY);
        this.rsaJsonWebKey.setKeyId("k1");// sent as the kid header of the tokens signed with this key

        var gson = new GsonBuilder()
                .registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
                .create();

        // Serializes the key with the custom Gson adapter and parses the JSON back into a new
        // JsonWebKey, so the published set is a separate object from the signing key.
        this.jsonWebKeys = new JsonWebKeySet(JsonWebKey.Factory.newJwk(gson.toJson(rsaJsonWebKey, JsonWebKey.class)));

        // Entries expire 30 seconds after being put, measured with the supplied ticker instead of
        // the system clock so the caller controls time; Guava treats expired entries as absent on
        // lookup and removal.
        this.authCodes = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS) // short expiration for auth codes
                .ticker(new LongSupplierTicker(ticker))
                .removalListener(new AuthCodeRemovalListener())
                .build();
    }

    /**
     * Logs each cache removal with its cause, such as explicit removal on redemption or expiry;
     * the key and value print through their own toString, which hashes the code and the nonce.
     */
    private class AuthCodeRemovalListener implements RemovalListener<AuthCodeKey, AuthCodeMeta> {
        @Override
        public void onRemoval(@NonNull RemovalNotification<AuthCodeKey, AuthCodeMeta> notification) {
            log.debugf("auth code '%s' was removed. Reason: '%s'", notification, notification.getCause());
        }
    }

    /**
     * Encodes the bytes as URL-safe Base64 without padding so the value can travel in query
     * strings; 32 bytes give 43 characters, 40 for the first 30 bytes and 3 for the last two.
     */
    private String generateRandomValue(int entropyCountInBytes) {
        byte[] bytes = new byte[entropyCountInBytes];
        // nextBytes fills the whole array, so the entropy equals the requested length.
        random.nextBytes(bytes);

        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JsonWebKeySet getJsonWebKeys() {
        return JsonWebKeyUtils.deepCopy(jsonWebKeys);
    }

    @Override
    public ImmutableList<String> getSupportedSigningAlgorithms() {
        return supportedSigningAlgs;
    }

    @Override
    public String createAuthCode(
            String clientId,
            URI redirectUri,
            ImmutableList<String> scope,
            User authenticatedUser,
            @Nullable String nonce,
            @Nullable ImmutableList<String> authMethods,
            long authenticationTime,
            boolean challenged) {

        // The code alone is not the cache key: the client id and redirect URI are bundled with it,
        // so getToken must present the same three values.
        String authCode = generateRandomValue(AUTH_CODE_ENTROPY);
        AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
        AuthCodeMeta authCodeMeta =
                new AuthCodeMeta(scope, authenticatedUser, nonce, authMethods, authenticationTime, challenged);
        authCodes.put(authCodeKey, authCodeMeta);

        log.debugf("generated auth code '%s=%s'", authCodeKey, authCodeMeta);

        return authCode;
    }

    /**
     * Looks the profile up by name on every call instead of keeping it; a null profile and any
     * exception both yield empty, and an exception is also logged through
     * LogUtil.logOncePerMinute.
     */
    @Override
    public Optional<UserSourceProfile> getUserSource() {
        try {
            UserSourceManager userSourceManager = gatewayContext.getUserSourceManager();
            UserSourceProfile userSourceProfile = userSourceManager.getProfile(userSource);
            return Optional.ofNullable(userSourceProfile);
        } catch (Exception ex) {
            LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unable to get user source profile with name '%s'", userSource),
                    ex);
            return Optional.empty();
        }
    }

    /**
     * Builds the ID token claims from the user and the values stored with the auth code; the token
     * itself expires 10 minutes after creation, independent of the one-hour expiry reported for
     * the access token.
     */
    private JwtClaims authenticatedUserToJwtClaims(
            String clientId,
            @Nullable String nonce,
            User user,
            @Nullable ImmutableList<String> authMethods,
            long authTime,
            boolean challenged) {
        JwtClaims jwtClaims = new JwtClaims();

        jwtClaims.setIssuer(name);  // who creates the token and signs it
        jwtClaims.setAudience(clientId); // to whom the token is intended to be sent
        jwtClaims.setExpirationTimeMinutesInTheFuture(10);  // time when the token will expire (10 minutes from now)
        jwtClaims.setGeneratedJwtId(); // a unique identifier for the token
        jwtClaims.setIssuedAtToNow();  // when the token was issued/created (now)
        jwtClaims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)
        jwtClaims.setSubject(user.getId()); // subject/principal is whom the token refers to

        // JWTs are signed but not encrypted so don't share claims you wouldn't want exposed
        jwtClaims.setStringClaim(StandardClaims.preferred_username.toString(), user.get(User.Username)); // subject's user name
        // Always set, even when the user has no roles, in which case the claim is an empty list.
        jwtClaims.setStringListClaim(IgnitionClaims.roles.toString(), new ArrayList<>(user.getRoles()));
        // The nonce claim appears only when the authorization request carried one, which lets the
        // client match the token to its request.
        Optional.ofNullable(nonce).ifPresent(n -> jwtClaims.setStringClaim(IdTokenClaims.nonce.toString(), n));

        // Each EMAIL contact writes the same email claim, so with several email contacts the last
        // one in the list wins; null contact info is treated as an empty list and yields no claim.
        Optional.of(user)
                .map(User::getContactInfo)
                .orElseGet(Collections::emptyList)
                .stream()
                .filter(contactInfo -> StringUtils.equals(
                        ContactType.EMAIL.getContactType(),
                        contactInfo.getContactType()))
                .forEach(contactInfo -> jwtClaims.setStringClaim(
                        StandardClaims.email.toString(),
                        contactInfo.getValue()));

        // Given and family name claims are left out when the user has no value, rather than being
        // set to null.
        var firstName = user.get(User.FirstName);
        Optional.ofNullable(firstName).ifPresent(fn ->
                jwtClaims.setStringClaim(StandardClaims.given_name.toString(), fn));

        var lastName = user.get(User.LastName);
        Optional.ofNullable(lastName).ifPresent(ln ->
                jwtClaims.setStringClaim(StandardClaims.family_name.toString(), ln));

        // add the authentication methods
        Optional.ofNullable(authMethods).ifPresent(amr ->
                jwtClaims.setStringListClaim(IdTokenClaims.amr.toString(), amr));

        // add the authentication time
        jwtClaims.setNumericDateClaim(IdTokenClaims.auth_time.toString(), NumericDate.fromSeconds(authTime));

        // add the challenged flag
        jwtClaims.setClaim(IgnitionClaims.challenged.toString(), challenged);

        return jwtClaims;
    }

    /**
     * Produces a compact JWS of the form header.payload.signature, signed with this instance's RSA
     * private key; the kid header lets a client pick the matching public key from getJsonWebKeys.
     */
    private String signJwt(JwtClaims jwtClaims) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();

        // The payload of the JWS is a JSON Web Token (JWT).
        jws.setPayload(jwtClaims.toJson());

        jws.setKey(rsaJsonWebKey.getPrivateKey());

        // The JWT is signed using the private key using the supported signing algorithm and a kid (key id)
        jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
        // Must stay in line with supportedSigningAlgs, which advertises only RS256.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

        return jws.getCompactSerialization();
    }

    @Override
    public OIDCToken getToken(String authCode, String clientId, URI redirectUri) throws OIDCProviderException {
        // Because the full key is rebuilt, a code presented with a different client id or redirect
        // URI finds nothing and leaves the original entry in place.
        AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
        // Removing instead of reading makes each code single-use: a second redemption with the
        // same values gets null and throws.
        AuthCodeMeta authCodeMeta = authCodes.asMap().remove(authCodeKey);

        if (authCodeMeta == null) {
            throw new OIDCProviderException(
                    String.format("auth code does not exist or has expired for key '%s'", authCodeKey));
        }

        User user = authCodeMeta.authenticatedUser;
        // The access token is a fresh random value, unrelated to the ID token.
        String accessToken = generateRandomValue(ACCESS_TOKEN_ENTROPY);
        long authTime = authCodeMeta.authTime;
        boolean challenged = authCodeMeta.challenged;

        JwtClaims jwtClaims = authenticatedUserToJwtClaims(
                clientId,
                authCodeMeta.nonce,
                user,
                authCodeMeta.authMethods,
                authTime,
                challenged);

        String idToken;

        // The code was already removed above, so after a signing failure the same code cannot be
        // redeemed again.
        try {
            idToken = signJwt(jwtClaims);
        } catch (JoseException e) {
            throw new OIDCProviderException("Unable to generate the ID token", e);
        }

        // expiresIn is 3600 seconds, and scope is echoed from the authorization request stored
        // with the code.
        return OIDCToken.builder()
                .accessToken(accessToken)
                .idToken(idToken)
                .tokenType("Bearer")
                .expiresIn(ACCESS_TOKEN_EXPIRATION)
                .scope(authCodeMeta.scope)
                .build();
    }

    /**
     * Returns the immutable values view of the map, so callers cannot change the configured
     * methods through it.
     */
    @Override
    public Collection<ManagedAuthenticationMethod> getAuthMethods() {
        return authMethods.values();
    }

    /**
     * Exact match on the map key; an unknown type gives empty.
     */
    @Override
    public Optional<ManagedAuthenticationMethod> getAuthMethod(String type) {
        ManagedAuthenticationMethod authMethod = authMethods.get(type);
        return Optional.ofNullable(authMethod);
    }

    /**
     * Declares the implementation type as a covariant return of the interface method.
     */
    @Override
    public OIDCProviderSessionManagerImpl getProviderSessionManager() {
        return providerSessionManager;
    }

    /**
     * This implementation has no remembered subject support and returns empty on every call.
     */
    @Override
    public Optional<RememberedSubjectSessionManager> getRememberedSubjectSessionManager() {
        return Optional.empty();
    }

    /**
     * Cache key for an auth code: record equality over code, client id and redirect URI decides
     * whether getToken finds the entry.
     */
    private record AuthCodeKey(String code, String clientId, URI redirectUri) {
        private AuthCodeKey(String code, String clientId, URI redirectUri) {
            this.code = Objects.requireNonNull(code, "code cannot be null");
            this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
            this.redirectUri = Objects.requireNonNull(redirectUri, "redirectUri cannot be null");
        }

        @Override
        public @NonNull String toString() {
            // Logs show a SHA-256 hex digest of the code instead of the code itself, so debug
            // output cannot be used to redeem it.
            String codeHash = DigestBuilder.sha256().update(code).buildHexString();

            return "AuthCodeKey{" +
                    "code='" + codeHash + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", redirectUri=" + redirectUri +
                    '}';
        }
    }

    /**
     * Request and authentication details saved by createAuthCode and replayed into the ID token
     * claims by getToken.
     */
    private record AuthCodeMeta(
            ImmutableList<String> scope,
            User authenticatedUser,
            @Nullable String nonce,
            @Nullable ImmutableList<String> authMethods,
            long authTime,
            boolean challenged) {
        AuthCodeMeta(
                ImmutableList<String> scope,
                User authenticatedUser,
                @Nullable String nonce,
                @Nullable ImmutableList<String> authMethods,
                long authTime,
                boolean challenged) {
            this.scope = Objects.requireNonNull(scope, "scope cannot be null");
            this.authenticatedUser = Objects.requireNonNull(authenticatedUser, "authenticatedUser cannot be null");
            // nonce and authMethods may be null; authenticatedUserToJwtClaims then leaves out the
            // matching claims.
            this.nonce = nonce;
            this.authMethods = authMethods;
            this.authTime = authTime;
            this.challenged = challenged;
        }

        @Override
        public @NonNull String toString() {
            // The nonce is hashed for logging like the code; a null nonce prints as the text null.
            var nonceHash = nonce == null ? null : DigestBuilder.sha256().update(nonce).buildHexString();

            return "AuthCodeMeta{" +
                    "scope=" + scope +
                    ", authenticatedUser=" + authenticatedUser +
                    ", nonce='" + nonceHash + '\'' +
                    ", authMethods=" + authMethods +
                    ", authTime=" + authTime +
                    ", challenged=" + challenged +
                    '}';
        }
    }
}
