package com.garvozo.ignition.gateway.auth.oidc.provider.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterConfig;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManagerChangeEvent;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterName;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.oidc.claims.IdTokenClaims;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientServiceConfig;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionClaims;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * The OIDC Provider Service is used for caching OIDC client configurations and temporarily storing authorization
 * codes and ultimately generating access/ID tokens from authorization codes.
 */
public class OIDCProviderService extends AbstractLifecycle {

	// Class scope
	private static final int RSA_JWK_ENTROPY = 2048;
	/**
	 * Entropy values are handed to AuthUtil.generateRandomBase64String; the auth code and access
	 * token share the same size.
	 */
	private static final int AUTH_CODE_ENTROPY = 32;
	private static final int ACCESS_TOKEN_ENTROPY = 32;
	/**
	 * Milliseconds, because it is compared against System.currentTimeMillis in getToken; 30
	 * seconds gives 30000.
	 */
	private static final long AUTH_CODE_EXPIRATION = TimeUnit.SECONDS.toMillis(30L);
	/**
	 * Seconds, because it is reported as the token's expiresIn; one hour gives 3600.
	 */
	private static final long ACCESS_TOKEN_EXPIRATION = TimeUnit.HOURS.toSeconds(1L);

	private final LoggerEx log = LoggerEx.newBuilder().build("gateway.OIDCProviderService");
	private final IdpAdapterManagerListener listener = new IdpAdapterManagerListener();

	// Holds cached IdP configs by IdP name; an entry is invalidated when the IdP adapter manager reports
	// a change to that IdP
	private final LoadingCache<IdpAdapterName, IgnitionOIDCClientServiceConfig> idpConfigCache = CacheBuilder
		.newBuilder()
		.removalListener(new IdpConfigCacheRemovalListener())
		.build(new IdpConfigCacheLoader());

	private final GatewayContext gatewayContext;
	private final String issuer;
	private final ImmutableSet<String> supportedSigningAlgs;

	private final RsaJsonWebKey rsaJsonWebKey;
	private final ImmutableList<JsonWebKey> jsonWebKeys;

	// Map is used for storing auth codes temporarily between the time that the auth code is requested from the OIDC
	// authorization endpoint and when the auth code is used to fetch tokens at the OIDC token endpoint.
	// It needs to be thread safe.
	private final Map<AuthCodeKey, AuthCodeMeta> authCodeMap;
	private final JwtConsumer logoutHintIdTokenConsumer;

	public OIDCProviderService(
		@Nonnull GatewayContext gatewayContext,
		@Nonnull String issuer
	) throws JoseException {

		this.gatewayContext = gatewayContext;
		this.issuer = issuer;
		this.supportedSigningAlgs = ImmutableSet.of("RS256");

		// Generate a JWK for signing tokens
		this.rsaJsonWebKey = RsaJwkGenerator.generateJwk(RSA_JWK_ENTROPY);
		// The key ID is written into each signed token's header, so verifiers pick this key from
		// the published JWK list.
		this.rsaJsonWebKey.setKeyId("k1");
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
			.create();
		// Round-tripping through JSON builds the published key from the serialized form, which
		// keeps the listed JWK separate from the signing key object.
		this.jsonWebKeys = ImmutableList.of(JsonWebKey.Factory.newJwk(gson.toJson(this.rsaJsonWebKey, JsonWebKey.class)));

		// Concurrent map, because codes are added at the authorization endpoint and removed at the
		// token endpoint on different threads.
		this.authCodeMap = new ConcurrentHashMap<>();

		// Define our own ID token consumer for the logout handler
		// Tokens are verified against this service's own JWKs
		this.logoutHintIdTokenConsumer = new JwtConsumerBuilder()
			.setRequireExpirationTime()
			.setAllowedClockSkewInSeconds(30)
			.setRequireSubject()
			.setExpectedIssuer(issuer)
			.setSkipDefaultAudienceValidation()
			.setVerificationKeyResolver(new JwksVerificationKeyResolver(this.jsonWebKeys))
			.setJwsAlgorithmConstraints(new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST,
				this.supportedSigningAlgs.toArray(new String[0])
			))
			.build();
	}

	/**
	 * Get the client configuration that corresponds to the given client ID
	 * @param clientId the client ID
	 * @return the client configuration
	 */
	@Nonnull
	public Optional<IgnitionOIDCClientServiceConfig> getClientConfig(@Nonnull String clientId) {

		// This client ID is the identity provider name, make it a distinct type here so we don't get confused
		IdpAdapterName name = IdpAdapterName.of(clientId);

		// Get the entry from the cache
		IgnitionOIDCClientServiceConfig config;
		// Any loader failure (unknown IdP, wrong type, bad JSON) is logged and turned into an
		// empty result instead of propagating.
		try {
			config = idpConfigCache.get(name);
		} catch (Exception e) {
			log.errorf("Unable to fetch client with ID '%s' from cache", clientId, e);
			config = null;
		}

		return Optional.ofNullable(config);
	}

	/**
	 * Get the issuer name
	 * @return the issuer name
	 */
	@Nonnull
	public String getIssuer() {
		return issuer;
	}

	/**
	 * Get the list of JWKs
	 * @return the JWKs
	 */
	@Nonnull
	public ImmutableList<JsonWebKey> getJsonWebKeys() {
		return jsonWebKeys;
	}

	/**
	 * Get the set of supported signing algorithms
	 * @return the supported signing algorithms
	 */
	@Nonnull
	public ImmutableSet<String> getSupportedSigningAlgs() {
		return supportedSigningAlgs;
	}

	/**
	 * Creates an authorization code and adds the authorization code to the authorization code map.
	 *
	 * The authorization code carries the client ID, redirect URI and user information from the authorization
	 * endpoint to the token endpoint, so the token endpoint can return user-relative token information to the client.
	 *
	 * @param clientId the client ID
	 * @param redirectUri the redirect URI
	 * @param scope the scopes
	 * @param authenticatedUserName the name of the authenticated user
	 * @param nonce a cryptographic nonce to be used during id token validation
	 * @return an authorization code
	 */
	@Nonnull
	public String createAuthCode(
		@Nonnull String clientId,
		@Nonnull URI redirectUri,
		@Nonnull ImmutableSet<String> scope,
		@Nonnull String authenticatedUserName,
		@Nullable String nonce,
		@Nullable ImmutableList<String> authMethods,
		long authTime,
		boolean challenged
	) {

		String authCode = AuthUtil.generateRandomBase64String(AUTH_CODE_ENTROPY);
		AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
		AuthCodeMeta authCodeMeta = new AuthCodeMeta(
			scope,
			authenticatedUserName,
			nonce,
			authMethods,
			authTime,
			challenged
		);
		// Expired codes are only evicted when redeemed; a code that is never redeemed stays in the
		// map.
		authCodeMap.put(authCodeKey, authCodeMeta);
		return authCode;
	}

	/**
	 * Create JWT claims from a user
	 * @param clientId the IdP name of the client
	 * @param user the user to be converted to JWT claims
	 * @return a set of JWT claims
	 */
	@Nonnull
	private JwtClaims authenticatedUserToJwtClaims(
		@Nonnull String clientId,
		@Nullable String nonce,
		@Nonnull User user,
		@Nullable ImmutableList<String> authMethods,
		long authTime,
		boolean challenged
	) {

		JwtClaims jwtClaims = new JwtClaims();
		jwtClaims.setIssuer(this.issuer);
		jwtClaims.setAudience(clientId);
		// The ID token lasts 10 minutes, independent of the one-hour access token expiry reported
		// in the response.
		jwtClaims.setExpirationTimeMinutesInTheFuture(10);
		jwtClaims.setGeneratedJwtId();
		jwtClaims.setIssuedAtToNow();
		// Not-before is set two minutes back so a client whose clock lags slightly still accepts
		// the token.
		jwtClaims.setNotBeforeMinutesInThePast(2);
		jwtClaims.setSubject(Objects.toString(user.getId()));
		jwtClaims.setStringClaim(StandardClaims.preferred_username.toString(), user.get(User.Username));
		jwtClaims.setStringListClaim(IgnitionClaims.roles.toString(), new ArrayList<>(user.getRoles()));

		// Add the user's nonce
		Optional.ofNullable(nonce).ifPresent(n -> jwtClaims.setStringClaim(IdTokenClaims.nonce.toString(), n));

		// Add the user's email contact to the ID token; if there are several, the last one wins
		List<ContactInfo> contactInfoList = Optional.of(user).map(User::getContactInfo).orElseGet(Collections::emptyList);
		// Every email contact overwrites the same claim, so only the last one in list order ends
		// up in the token.
		contactInfoList.stream()
			.filter(contactInfo -> StringUtils.equals(ContactType.EMAIL.getContactType(), contactInfo.getContactType()))
			.forEach(contactInfo -> jwtClaims.setStringClaim(StandardClaims.email.toString(), contactInfo.getValue()));

		// Add the user's first name to the ID token since the user should only have one first name
		Optional.ofNullable(user.<String>get(User.FirstName))
			.ifPresent(firstName -> jwtClaims.setStringClaim(StandardClaims.given_name.toString(), firstName));

		// Set the user's last name to the ID token since the user should only have one last name
		Optional.ofNullable(user.<String>get(User.LastName))
			.ifPresent(lastName -> jwtClaims.setStringClaim(StandardClaims.family_name.toString(), lastName));

		// Set the AMR and auth time in the ID token
		Optional.ofNullable(authMethods).ifPresent(amr -> jwtClaims.setStringListClaim(IdTokenClaims.amr.toString(), amr));
		// authTime is interpreted as epoch seconds; passing milliseconds would put auth_time far
		// in the future.
		jwtClaims.setNumericDateClaim(IdTokenClaims.auth_time.toString(), NumericDate.fromSeconds(authTime));

		// Set the challenged claim
		jwtClaims.setClaim(IgnitionClaims.challenged.toString(), challenged);

		return jwtClaims;
	}

	/**
	 * Takes in a set of JWT claims and returns an encoded and signed JWT.
	 * @param jwtClaims the set of JWT claims to encode and sign.
	 * @return the encoded and signed JWT
	 * @throws JoseException if there is a problem encoding and signing the JWT with the present JWKs
	 */
	@Nonnull
	private String signJwt(@Nonnull JwtClaims jwtClaims) throws JoseException {
		// Create a JSON web signature object for holding the data
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(jwtClaims.toJson());
		// Load the RSA private key
		jws.setKey(this.rsaJsonWebKey.getPrivateKey());
		jws.setKeyIdHeaderValue(this.rsaJsonWebKey.getKeyId());
		// Must stay in the supportedSigningAlgs set, or this service's own logout consumer rejects
		// the tokens it signs.
		jws.setAlgorithmHeaderValue("RS256");
		return jws.getCompactSerialization();
	}

	/**
	 * Get the user source profile from the client configuration
	 * @return the user source profile
	 */
	@Nonnull
	public Optional<UserSourceProfile> getUserSource(@Nonnull IgnitionOIDCClientServiceConfig config) {

		String userSource = config.getUserSource();
		UserSourceManager userSourceManager = this.gatewayContext.getUserSourceManager();
		int version = config.getVersion();

		// If the configuration version is older than the first update to the schema,
		// then the "user source" configuration is a user source ID
		boolean isUserSourceId = version < 1;
		UserSourceProfile userSourceProfile;
		if (isUserSourceId) {
			// Older configs hold a numeric ID as a string; a non-numeric value throws
			// NumberFormatException here.
			long userSourceId = Long.parseLong(config.getUserSource());
			userSourceProfile = userSourceManager.getProfile(userSourceId);
		} else {
			userSourceProfile = userSourceManager.getProfile(userSource);
		}

		return Optional.ofNullable(userSourceProfile);
	}

	/**
	 * Given an authorization code, returns a token response. This authorization code must have been
	 * created by this service and be associated with the client.
	 *
	 * @param authCode the authorization code to get a token with
	 * @param clientId the client ID
	 * @param redirectUri the redirect URI
	 * @return the token response containing the requested tokens
	 * @throws OIDCProviderServiceException if unable to get a token with the given authorization code,
	 * client ID, and redirect URI
	 */
	@Nonnull
	public OIDCToken getToken(
		@Nonnull String authCode,
		@Nonnull String clientId,
		@Nonnull URI redirectUri
	) throws OIDCProviderServiceException {

		// Try removing the auth code from the map
		AuthCodeKey authCodeKey = new AuthCodeKey(authCode, clientId, redirectUri);
		// Removing instead of reading makes each code single-use, even if the redemption then
		// fails. The key includes client ID and redirect URI, so a code only matches the exact
		// pair it was issued for.
		AuthCodeMeta authCodeMeta = authCodeMap.remove(authCodeKey);
		// If the key is not found, reject because the auth code isn't valid
		if (authCodeMeta == null) {
			throw new OIDCProviderServiceException(String.format("No auth code exists for " +
				"client with ID '%s' and redirect URI '%s'", clientId, redirectUri));
		}

		// Check if the authorization code is expired
		if (authCodeMeta.createdAt + AUTH_CODE_EXPIRATION < System.currentTimeMillis()) {
			// Checked after removal, so an expired code is also discarded. For example, a code
			// created at 1000 ms is rejected when redeemed after 31000 ms.
			throw new OIDCProviderServiceException("Auth code has expired");
		}

		// Get the corresponding client based on its ID
		Optional<IgnitionOIDCClientServiceConfig> optionalConfig = getClientConfig(clientId);
		if (optionalConfig.isEmpty()) {
			throw new OIDCProviderServiceException(String.format("Unknown client with ID %s", clientId));
		}
		IgnitionOIDCClientServiceConfig config = optionalConfig.get();

		// Get the client's user source
		Optional<UserSourceProfile> optionalUserSourceProfile = getUserSource(config);
		if (optionalUserSourceProfile.isEmpty()) {
			throw new OIDCProviderServiceException(String.format("Unable to find user source for client with ID '%s'", clientId));
		}
		UserSourceProfile userSourceProfile = optionalUserSourceProfile.get();
		String userSourceProfileName = userSourceProfile.getName();

		// Get the user using the username stored in the auth code map
		String username = authCodeMeta.authenticatedUser;
		Optional<User> optionalUser;
		try {
			// The user is reloaded from the user source, so claims reflect the user's current
			// roles and contact info, not those at login.
			optionalUser = userSourceProfile.getUser(username);
		} catch (Exception e) {
			throw new OIDCProviderServiceException(String.format("Unable to get user '%s' from user source " +
				"profile '%s'", username, userSourceProfileName), e);
		}
		if (optionalUser.isEmpty()) {
			throw new OIDCProviderServiceException(String.format("User '%s' does not exist in user " +
					"source profile '%s'", username, userSourceProfileName));
		}
		User user = optionalUser.get();

		// Generate a random access token
		String accessToken = AuthUtil.generateRandomBase64String(ACCESS_TOKEN_ENTROPY);

		// Generate an ID token
		long authTime = authCodeMeta.authTime;
		boolean challenged = authCodeMeta.challenged;
		JwtClaims jwtClaims = authenticatedUserToJwtClaims(
			clientId,
			authCodeMeta.nonce,
			user,
			authCodeMeta.authMethods,
			authTime,
			challenged
		);
		String idToken;
		try {
			idToken = signJwt(jwtClaims);
		} catch (JoseException e) {
			throw new OIDCProviderServiceException("Unable to generate the ID token", e);
		}

		return OIDCToken.builder()
			.accessToken(accessToken)
			.idToken(idToken)
			.tokenType("Bearer")
			.expiresIn(ACCESS_TOKEN_EXPIRATION)
			.scope(authCodeMeta.scope)
			.build();
	}

	/**
	 * Validates the ID token and returns the claims.
	 * @param idToken the ID token to parse
	 * @return if valid, returns the claims
	 * @throws OIDCProviderServiceException if the ID token is invalid
	 */
	@Nonnull
	public JwtClaims parseIdToken(@Nonnull String idToken) throws OIDCProviderServiceException {
		JwtContext jwtContext;
		try {
			// Verifies signature, expiry within 30 seconds of skew, subject and issuer, but not
			// audience, so a token issued to any client is accepted.
			jwtContext = this.logoutHintIdTokenConsumer.process(idToken);
		} catch (InvalidJwtException e) {
			throw new OIDCProviderServiceException("Unable to process the ID token", e);
		}
		return jwtContext.getJwtClaims();
	}

	/**
	 * Get events from the IdP Adapter manager and invalidate the matching cached config
	 */
	private class IdpAdapterManagerListener {

		@Subscribe
		public void onIdpChange(IdpAdapterManagerChangeEvent event) {
			// Parse the IdP name
			String rawName = event.getName();
			IdpAdapterName name = IdpAdapterName.of(rawName);

			// Only invalidates; the next getClientConfig call reloads the entry through
			// IdpConfigCacheLoader.
			idpConfigCache.invalidate(name);
		}
	}

	/**
	 * Fetch IdP configs from the IdP adapter manager on cache miss
	 */
	private class IdpConfigCacheLoader extends CacheLoader<IdpAdapterName, IgnitionOIDCClientServiceConfig> {

		@Override
		public IgnitionOIDCClientServiceConfig load(@Nonnull IdpAdapterName clientId) {

			String name = clientId.toString();

			// Get the manager
			IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();

			// Fetch the record
			IdpAdapterConfig idpAdapterConfig = idpAdapterManager.getConfig(name).orElseThrow();
			// orElseThrow above makes an unknown name fail the cache load, which getClientConfig
			// reports as an empty result.
			WebAuthStrategyConfig webAuthStrategyConfig = idpAdapterConfig.getWebAuthStrategyConfig();

			// Check the type but don't deserialize the JSON from the config
			String type = webAuthStrategyConfig.getType();
			// Only IdPs of type "ignition" can act as clients of this provider; others fail the
			// load.
			if (!"ignition".equals(type)) {
				throw new IllegalArgumentException(String.format("IdP with name '%s' has type '%s'", name, type));
			}

			// Now that the type is checked, deserialize the JSON
			JsonElement jsonElement = webAuthStrategyConfig.getConfig();
			return IgnitionOIDCClientServiceConfig.fromJson(jsonElement);
		}
	}

	/**
	 * Log the fact that a record was removed from the cache, used mostly for debugging
	 */
	private class IdpConfigCacheRemovalListener implements RemovalListener<IdpAdapterName, IgnitionOIDCClientServiceConfig> {
		@Override
		public void onRemoval(RemovalNotification<IdpAdapterName, IgnitionOIDCClientServiceConfig> notification) {
			IdpAdapterName clientId = notification.getKey();
			RemovalCause cause = notification.getCause();
			log.debugf("IdP config with name '%s' was removed from cache. Cause: %s", clientId, cause);
		}
	}

	@Override
	protected void onStartup() {
		// Without this registration the cache is never invalidated and keeps serving stale client
		// configs.
		gatewayContext.getIdpAdapterManager().getEventBus().register(listener);
	}

	@Override
	protected void onShutdown() {
		try {
			gatewayContext.getIdpAdapterManager().getEventBus().unregister(listener);
		} catch (IllegalArgumentException e) {
			// The event bus throws IllegalArgumentException if the listener was never registered,
			// for example when startup did not complete.
			log.errorf("Unexpected problem unregistering from the IdP Adapter Manager event bus", e);
		}
	}

	/**
	 * Used as a map key, so equality and hashing must come from the Triple base over the three
	 * getters; all three parts must match to redeem a code.
	 */
	private static class AuthCodeKey extends Triple<String, String, URI> {

		private final String code;
		private final String clientId;
		private final URI redirectUri;

		private AuthCodeKey(
			@Nonnull String code,
			@Nonnull String clientId,
			@Nonnull URI redirectUri
		) {
			this.code = code;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
		}

		@Override
		public String getLeft() {
			return this.code;
		}

		@Override
		public String getMiddle() {
			return this.clientId;
		}

		@Override
		public URI getRight() {
			return this.redirectUri;
		}
	}

	private static class AuthCodeMeta {

		final long createdAt;
		final ImmutableSet<String> scope;
		final String authenticatedUser;
		final String nonce;
		final ImmutableList<String> authMethods;
		final long authTime;
		final boolean challenged;

		AuthCodeMeta(
			@Nonnull ImmutableSet<String> scope,
			@Nonnull String authenticatedUser,
			@Nullable String nonce,
			@Nullable ImmutableList<String> authMethods,
			long authTime,
			boolean challenged
		) {
			// Timestamp for the 30-second expiry, taken when the code is created rather than when
			// the user authenticated.
			this.createdAt = System.currentTimeMillis();
			this.scope = scope;
			this.authenticatedUser = authenticatedUser;
			this.nonce = nonce;
			this.authMethods = authMethods;
			this.authTime = authTime;
			this.challenged = challenged;
		}
	}
}
