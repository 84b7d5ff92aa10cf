/*
 * Exposes one POST endpoint that encrypts an arbitrary request body with the gateway's system
 * encryption service. It returns the result as flat JSON Web Encryption JSON that can be embedded
 * as a secret in resource configs. The class holds only static members: callers invoke mount on a
 * route group, and the private constructor rejects instantiation.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.MediaTypeObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.RequestBodyObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.secrets.Plaintext;

import java.util.Map;

public final class EncryptionRoutes {
    /**
     * Tag that groups this route in the generated OpenAPI documentation.
     */
    public static final String API_GROUP_TAG = "encryption";

    /**
     * Throws so that even reflective instantiation fails.
     */
    private EncryptionRoutes() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    public static void mount(RouteGroup routes) {
        // The POST route requires WRITE permission and is marked nocache. Its OpenAPI description
        // declares two accepted body media types, binary octet-stream and plain text, and
        // documents a 200 response with the flat JWE schema and a 500 response for encryption
        // failure.
        routes.newRoute("/encryption/encrypt")
            .method(HttpMethod.POST)
            .type("application/json")
            .handler((req, res) -> {
                // Reads the whole body as raw bytes without checking the content type, so binary
                // and text payloads take the same path.
                byte[] bytes = req.getRequest().getInputStream().readAllBytes();
                Plaintext plaintext = Plaintext.fromBytes(bytes);

                // The try/finally ties the plaintext's lifetime to this request: clear runs
                // whether encryptToJson returns normally or throws.
                try {
                    return req.getGatewayContext()
                               .getSystemEncryptionService()
                               .encryptToJson(plaintext);
                } finally {
                    // Runs after the ciphertext has been produced, or after a failure, so the
                    // plaintext is never cleared before encryption reads it.
                    plaintext.clear();
                }
            })
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .openApi(api -> api
                .summary("Encrypt arbitrary bytes")
                .description("""
                                 Encrypt an arbitrary payload into a flat JSON Web Encryption structure suitable for \
                                 embedding as a secret in resource configs.""")
                .tag(API_GROUP_TAG)
                .requestBody(new RequestBodyObject(
                    "Payload to encrypt. Can be any content type, including binary and text.",
                    true,
                    Map.of(
                        "application/octet-stream",
                        new MediaTypeObject(new JsonObject(), null, null),

                        "text/plain",
                        new MediaTypeObject(
                            SchemaUtil.builder().type(JsonType.STRING).build(),
                            new JsonPrimitive("superSecretPassword123!"),
                            null
                        )
                    )
                ))
                .response(
                    200,
                    "Success. Returns a JSON encoding of the ciphertext which can be used as an embedded secret.",
                    "application/json",
                    FlatJsonWebEncryption.getJsonSchema()
                )
                .response(
                    500,
                    "A server error occurred while trying to encrypt the provided plaintext into ciphertext."
                )
            )
            .mount();
    }
}
