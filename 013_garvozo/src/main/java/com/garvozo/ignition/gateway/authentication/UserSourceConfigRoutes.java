/*
 * Exposes HTTP routes that test, inspect and validate a user source profile named by the ":name"
 * path parameter. The test-authentication handler checks its parameter and headers itself, parses
 * the body into an auth challenge and writes its own JSON result. The other handlers return plain
 * values that each route's renderer turns into JSON, and they report failures by setting a status
 * and returning null. All of them share one Gson instance, so the JSON shapes of users, errors and
 * test results are defined in one place.
 */
package com.garvozo.ignition.gateway.authentication;

import com.google.common.net.HttpHeaders;
import com.google.common.net.MediaType;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.util.PasswordPolicyUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;


public final class UserSourceConfigRoutes {
	
	private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.UserSourceConfigRoutes");

	/**
	 * Dropping the charset parameter matters for the MediaType.is checks below, because a type
	 * with no parameters places no parameter demand on the other side.
	 */
	private static final MediaType APPLICATION_JSON = MediaType.JSON_UTF_8.withoutParameters();

	/**
	 * Hierarchy adapters are needed so that any Throwable subclass, and both records of the sealed
	 * response type, go through the custom serializers rather than Gson's reflective default.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(User.class, new User.GsonAdapter())
			.registerTypeAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
			.registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
			.registerTypeHierarchyAdapter(UserSourceConfigRoutes.TestAuthenticationResponse.class, new UserSourceConfigRoutes.TestAuthenticationResponse.Serializer())
			.setPrettyPrinting()
			.create();



	private UserSourceConfigRoutes() {
		// Throwing, rather than only hiding the constructor, also stops creation through
		// reflection.
		throw new UnsupportedOperationException("cannot instantiate util class");
	}

	/**
	 * Every route is marked nocache. The two POST routes that act on credentials need WRITE
	 * permission, and the read-only routes need READ.
	 */
	public static void mount(RouteGroup routeGroup) {
		routeGroup.newRoute("/user-source/:name/test-authentication")
				.method(HttpMethod.POST)
				.handler(UserSourceConfigRoutes::testAuthentication)
				.requirePermission(PermissionType.WRITE)
				.nocache()
				.mount();
		// Mount user source password policy route
		routeGroup.newRoute("/user-source/:name/password-policy")
				.handler(UserSourceConfigRoutes::passwordPolicyHandler)
				.requirePermission(PermissionType.READ)
				.type(APPLICATION_JSON.toString())
				.renderer(GSON::toJson)
				.nocache()
				.mount();

		routeGroup.newRoute("/user-source/:name/validate-password-history")
				.handler(UserSourceConfigRoutes::validatePasswordHistory)
				.method(HttpMethod.POST)
				.requirePermission(PermissionType.WRITE)
				.type(APPLICATION_JSON.toString())
				.acceptedTypes(APPLICATION_JSON.toString())
				.renderer(GSON::toJson)
				.nocache()
				.mount();

		routeGroup.newRoute("/user-source/:name/capabilities")
				.handler(UserSourceConfigRoutes::getCapabilities)
				.method(HttpMethod.GET)
				.requirePermission(PermissionType.READ)
				.type(APPLICATION_JSON.toString())
				.renderer(GSON::toJson)
				.nocache()
				.mount();

		routeGroup.newRoute("/user-source/extended-user-props")
				.handler(UserSourceConfigRoutes::getExtendedUserProperties)
				.method(HttpMethod.GET)
				.requirePermission(PermissionType.READ)
				.type(APPLICATION_JSON.toString())
				.renderer(GSON::toJson)
				.nocache()
				.mount();
	}

	/**
	 * Sealed with no permits clause, so its only subtypes are the two records declared in this
	 * file.
	 */
	private sealed interface TestAuthenticationResponse {

		record Success(AuthenticatedUser user) implements TestAuthenticationResponse {

			public Success(AuthenticatedUser user) {
				// The explicit null check means a Success always carries a user, which the
				// serializer relies on.
				this.user = Objects.requireNonNull(user, "user cannot be null");
			}
		}

		record Error(@Nullable Throwable throwable) implements TestAuthenticationResponse {

			public Error() {
				// Used when authentication returns no user and throws nothing, so there is no
				// cause to report.
				this(null);
			}
		}

		final class Serializer implements JsonSerializer<TestAuthenticationResponse> {

			@Override
			public JsonElement serialize(TestAuthenticationResponse testAuthenticationResponse, Type type, JsonSerializationContext jsonSerializationContext) {
				JsonObject jsonObject = new JsonObject();
				// Produces {"success":true,"user":{...}} or {"success":false,"error":{...}}. The
				// "error" key is left out when the Error has no throwable.
				if (testAuthenticationResponse instanceof Success success) {
					jsonObject.addProperty("success", true);
					AuthenticatedUser user = success.user();
					// Passing AuthenticatedUser.class selects the adapter registered for that
					// type.
					jsonObject.add("user", jsonSerializationContext.serialize(user, AuthenticatedUser.class));
				} else if (testAuthenticationResponse instanceof Error error) {
					jsonObject.addProperty("success", false);
					Throwable throwable = error.throwable();
					if (throwable != null) {
						// Passing Throwable.class routes the exception through the
						// ThrowableSerializer hierarchy adapter.
						jsonObject.add("error", jsonSerializationContext.serialize(throwable, Throwable.class));
					}
				} else {
					throw new IllegalArgumentException("Unsupported test authentication response: " + testAuthenticationResponse);
				}
				return jsonObject;
			}
		}
	}

	/**
	 * Turns the three outcomes of authenticate into a response: an exception becomes an Error
	 * carrying it, a null user becomes an empty Error, and a user becomes a Success.
	 */
	private static TestAuthenticationResponse testAuthentication(UserSourceProfile userSource, AuthChallenge authChallenge) {

		final AuthenticatedUser user;
		try {
			user = userSource.authenticate(authChallenge);
		} catch (Exception e) {
			LOG.debugf("Unable to authenticate user '%s' against user source '%s'", authChallenge.getActor(), userSource.getName(), e);
			return new TestAuthenticationResponse.Error(e);
		}

		if (user == null) {
			return new TestAuthenticationResponse.Error();
		}

		return new TestAuthenticationResponse.Success(user);
	}

	/**
	 * Checks run in a fixed order: name, profile lookup, Accept, Content-Type, then body. The
	 * first failure sends an error status and stops, so an unknown profile gets 404 even when the
	 * headers are also bad. The method always returns null because it writes the body itself.
	 */
	private static @Nullable Void testAuthentication(RequestContext req, HttpServletResponse res) throws IOException {

		final String userSourceName = req.getParameter("name");
		if (userSourceName == null) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter 'name'");
			return null;
		}
		if (userSourceName.isBlank()) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Blank parameter 'name'");
			return null;
		}

		final UserSourceManager userSourceManager = req.getGatewayContext()
				.getUserSourceManager();

		final UserSourceProfile userSource;
		try {
			// The manager signals an unknown name with IllegalArgumentException, which is mapped
			// to 404.
			userSource = userSourceManager.getProfile(userSourceName);
		} catch (IllegalArgumentException e) {
			LOG.debugf("Unable to get user source '%s'", userSourceName, e);
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "User source with the given name does not exist");
			return null;
		}

		final HttpServletRequest httpServletRequest = req.getRequest();

		final String accept = httpServletRequest.getHeader(HttpHeaders.ACCEPT);
		if (accept == null) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing Accept header");
			return null;
		}

		final MediaType acceptMediaType;
		try {
			acceptMediaType = MediaType.parse(accept);
		} catch (Exception e) {
			LOG.debugf("Unable to parse Accept header '%s'", accept, e);
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Accept header");
			return null;
		}

		if (!APPLICATION_JSON.is(acceptMediaType)) {
			res.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Unacceptable Accept header");
			return null;
		}

		final String contentType = httpServletRequest.getContentType();
		if (contentType == null) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing Content-Type header");
			return null;
		}

		final MediaType mediaType;
		try {
			mediaType = MediaType.parse(contentType);
		} catch (Exception e) {
			LOG.debugf("Unable to parse Content-Type header '%s'", contentType, e);
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Content-Type header");
			return null;
		}

		// Reversed direction: the Content-Type must be application/json, but it may carry
		// parameters. For example, "application/json; charset=UTF-8" passes.
		if (!mediaType.is(APPLICATION_JSON)) {
			res.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported Content-Type header");
			return null;
		}

		final AuthChallenge authChallenge;
		try {
			// Joining the lines with no separator keeps the JSON valid, because line breaks are
			// only whitespace between tokens.
			final String content = httpServletRequest.getReader().lines().collect(Collectors.joining());
			// The body is parsed twice. The first parse only picks the challenge type: a "badge"
			// key selects BadgeAuthChallenge, and anything else, such as
			// {"username":"a","password":"b"}, selects SimpleAuthChallenge. A body that is not a
			// JSON object throws here and gets 400.
			if (JsonParser.parseString(content).getAsJsonObject().has("badge")) {
				authChallenge = GSON.fromJson(content, BadgeAuthChallenge.class);
			} else {
				authChallenge = GSON.fromJson(content, SimpleAuthChallenge.class);
			}

		} catch (Exception e) {
			LOG.debug("Unable to parse request body", e);
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request body");
			return null;
		}

		// A failed authentication still produces a normal JSON body with "success" false, not an
		// HTTP error status.
		TestAuthenticationResponse testAuthenticationResponse = testAuthentication(userSource, authChallenge);


		res.setContentType(APPLICATION_JSON.toString());
		PrintWriter writer = res.getWriter();
		// Giving the declared interface type lets the registered hierarchy serializer handle
		// either record.
		GSON.toJson(testAuthenticationResponse, TestAuthenticationResponse.class, writer);
		// Flushing pushes the buffered JSON to the client before the handler returns.
		writer.flush();

		return null;
	}

	/**
	 * Returns the profile's password policy record for the route renderer to serialize. The
	 * manager comes from the static gateway instance rather than the request context.
	 */
	private static PasswordPolicyUtil.PasswordPolicyRecord passwordPolicyHandler(RequestContext req, HttpServletResponse res) {
		String profileName = req.getParameter("name");
		if (profileName == null) {
			LOG.debug("Missing required request parameter: profileName");
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		IgnitionGateway context = IgnitionGateway.get();
		final UserSourceManagerImpl manager = context.getUserSourceManager();
		try {
			final UserSourceWrapper profile = manager.getProfile(profileName);
            return PasswordPolicyUtil.getPasswordPolicy(profile, context);

		} catch (IllegalArgumentException e) {
			LOG.debugf("UserSource profile '%s' not found.", profileName, e);
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		} catch (Exception e) { // wildcard catch
			LOG.debug("Error getting password policy", e);
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}

	/**
	 * Builds one JSON object for each property registered with the user source manager. Each key
	 * is present only when addProperty accepts its value, and LocalizedString values are resolved
	 * in the request's locale.
	 */
	private static JsonArray getExtendedUserProperties(RequestContext req, HttpServletResponse res){
		Set<ConfigurationProperty<?>> properties = req.getGatewayContext().getUserSourceManager().getRegisteredUserProperties();
		Locale locale = req.getRequest().getLocale();
		JsonArray extendedProps = new JsonArray(properties.size());
		for(ConfigurationProperty<?> prop: properties){
			JsonObject obj = new JsonObject();
			// The object is added before it is filled. Later additions still appear in the array,
			// because it holds the same object.
			extendedProps.add(obj);
			addProperty(obj, "description", prop.getDescription(), locale);
			addProperty(obj, "defaultValue", prop.getDefaultValue(), locale);
			addProperty(obj, "label", prop.getDisplayName(), locale);
			addProperty(obj, "name", prop.getName(), locale);
			addOptions(obj, prop, locale);
			addProperty(obj, "type", prop.getType().getName(), locale);
		}
		return extendedProps;
	}

	/**
	 * No "options" key is written when the property has no options, so clients must treat the key
	 * as optional.
	 */
	private static void addOptions(JsonObject json, ConfigurationProperty<?> prop, Locale locale){
		if(prop.getOptions().isEmpty()){
			return;
		}
		List<? extends ConfigurationProperty.Option<?>> options = prop.getOptions().get();
		JsonArray optionsArray = new JsonArray(options.size());
		for(ConfigurationProperty.Option<?> option: options){
			JsonObject optionJson = new JsonObject();
			addProperty(optionJson, "value", option.getOptionValue(), locale);
			addProperty(optionJson, "label", option.getOptionDisplayName(), locale);
			optionsArray.add(optionJson);
		}
		json.add("options", optionsArray);
	}

	/**
	 * Null keys or values are skipped, and so is any value that is not a String, LocalizedString,
	 * Number or Boolean. For example, an enum default value is silently left out.
	 */
	private static void addProperty(JsonObject json, String key, Object value, Locale locale){
		if(value == null || key == null){
			return;
		}
		if(value instanceof String stringValue) {
			json.addProperty(key, stringValue);
		} else if(value instanceof LocalizedString localizedValue){
			json.addProperty(key, localizedValue.toString(locale));
		} else if (value instanceof Number numberValue) {
			json.addProperty(key, numberValue);
		} else if (value instanceof Boolean booleanValue) {
			json.addProperty(key, booleanValue);
		}

	}

	/**
	 * Reads a username and password from a JSON body and passes them, with the profile and the
	 * response, to PasswordPolicyUtil. Its Boolean result is rendered as JSON.
	 */
	private static Boolean validatePasswordHistory(RequestContext req, HttpServletResponse res) {
		String profileName = req.getParameter("name");
		if (profileName == null) {
			LOG.debug("Missing required request parameter: profileName");
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		String username = null;
		String password = null;

		try {
			final SimpleAuthChallenge authChallenge = GSON.fromJson(req.getRequest().getReader(), SimpleAuthChallenge.class);

			// A body that parses to null ends the request here.
			if (authChallenge == null) {
				LOG.debug("Unable to parse password history request");
				return null;
			}

			username = authChallenge.username();
			password = authChallenge.password();
		} catch (Exception e) {
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

		if (username == null) {
			LOG.debug("Missing required request parameter: username");
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		if (password == null) {
			LOG.debug("Missing required request parameter: password");
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		final UserSourceWrapper profile;
		try {
			profile = IgnitionGateway.get().getUserSourceManager().getProfile(profileName);
		} catch (IllegalArgumentException e) {
			LOG.debugf("UserSource profile '%s' not found.", profileName, e);
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		// A null profile is treated the same as the thrown IllegalArgumentException, and both give
		// 404.
		if (profile == null) {
			LOG.debug("Unable to find profile " + profileName);
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		return PasswordPolicyUtil.validatePasswordHistory(username, password, profile, res);
	}

	/**
	 * Returns the profile's set of edit capabilities for the renderer to serialize. Lookup
	 * failures map to 400 or 404 as in the other handlers.
	 */
	private static Set<UserSourceEditCapability> getCapabilities(RequestContext req, HttpServletResponse res) {
		String profileName = req.getParameter("name");
		if (profileName == null) {
			LOG.debug("Missing required request parameter: profileName");
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		final UserSourceWrapper profile;
		try {
			profile = IgnitionGateway.get().getUserSourceManager().getProfile(profileName);
		} catch (IllegalArgumentException e) {
			LOG.debugf("UserSource profile '%s' not found.", profileName, e);
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		if (profile == null) {
			LOG.debug("Unable to find profile " + profileName);
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		// The set is returned as-is, so its JSON form lists whatever flags the profile reports.
		return profile.getEditFlags();
	}

}
