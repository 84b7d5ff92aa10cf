/*
 * Registers one POST route that makes a random API key and returns it, together with its SHA-256
 * hash, as unpadded URL-safe Base64 strings in a JSON object. The static initializer registers
 * this class's resource bundle when the class loads, so the i18n helpers can resolve keys such as
 * "ApiTokenRoutes.Key.Title". The mount method also attaches OpenAPI metadata that describes the
 * response shape, the error responses and a sample body.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.Base64;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class ApiTokenRoutes {
    public static final String API_GROUP_TAG = "api-token";
    /**
     * Size in bytes. Both the 32 random bytes and the 32-byte SHA-256 digest encode to 43 Base64
     * characters without padding.
     */
    private static final int KEY_LENGTH = 32;
    private static final String KEY_PROP = "key";
    private static final String HASH_PROP = "hash";
    private static final String EXAMPLE_RESPONSE = """
                {
                    "key": "p3wRdNxufWgMbovC14yPkr9o_GKJlno-K7c99LKexSo",
                    "hash": "c4cNxcsHexJ5mlGPoinRgppto_nEj8mSnacF-ppNCjM"
                }
                """;

    static {
        // Runs once, before mount or any i18n lookup can happen, so the bundle's keys are already
        // registered.
        BundleUtil.get().addBundle(ApiTokenRoutes.class);
    }

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private ApiTokenRoutes() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    private static String i18n(String sub) {
        return BundleUtil.i18n(String.format("%s.%s", ApiTokenRoutes.class.getSimpleName(), sub));
    }

    /**
     * Capitalizes only the first letter of the property and nests it: i18n("key", "Title") looks
     * up "ApiTokenRoutes.Key.Title".
     */
    private static String i18n(String property, String sub) {
        return i18n(String.format("%s.%s", StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    /**
     * A dotted property stays intact: description("Response.Ok") resolves
     * "ApiTokenRoutes.Response.Ok.Description".
     */
    private static String description(String property) {
        return i18n(property, "Description");
    }

    public static void mount(RouteGroup routes) {
        routes.newRoute("/api-token/generate")
            .method(HttpMethod.POST)
            .type("application/json")
            .handler((req, res) -> {
                // Each request gets a new buffer, so every call yields an independent key.
                byte[] keyBytes = new byte[KEY_LENGTH];
                SecureRandomProvider.get().nextBytes(keyBytes);
                // The digest is taken over the raw 32 bytes, not over the Base64 text that is
                // returned.
                byte[] keyHashBytes = DigestBuilder.sha256().update(keyBytes).build();
                // url encode the key and hash for transport
                Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();

                String key = encoder.encodeToString(keyBytes);
                String hash = encoder.encodeToString(keyHashBytes);

                // The handler returns the object and leaves writing it out to the route framework,
                // which declares it as application/json.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(KEY_PROP, key);
                jsonObject.addProperty(HASH_PROP, hash);

                return jsonObject;
            })
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .openApi(api -> api
                .summary(i18n("Summary"))
                .description(i18n("Description"))
                .tag(API_GROUP_TAG)
                .response(200, description("Response.Ok"), "application/json", SchemaUtil.builder()
                    .type(JsonType.OBJECT)
                    .property(KEY_PROP, (Consumer<SchemaUtil.Builder>) keySchema -> keySchema
                        .type(JsonType.STRING)
                        .title(title(KEY_PROP))
                        .description(description(KEY_PROP))
                        .nonSecret(false)
                    ).required()
                    .property(HASH_PROP, (Consumer<SchemaUtil.Builder>) hashSchema -> hashSchema
                        .type(JsonType.STRING)
                        .title(title(HASH_PROP))
                        .description(description(HASH_PROP))
                    ).required()
                    .example(JsonParser.parseString(EXAMPLE_RESPONSE))
                    .build())
                .response(403, description("Response.Forbidden"))
                .response(500, description("Response.InternalServerError")))
            .mount();
    }
}
