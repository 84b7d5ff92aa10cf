/*
 * Builds the Gson instance that reads and writes certificate activation configuration. It covers
 * encoded configs and their signatures, license details and jose4j key types. It also supplies a
 * property check that type adapters can run on a JSON object before reading its fields.
 */
package com.garvozo.ignition.gateway.licensing.activation.certificate.gson;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeySetGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.licensing.activation.certificate.CertificateActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.activation.certificate.CertificateActivationStrategyConfigEncoded;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;

public final class CertificateActivationGson {

    /**
     * Throws so that even reflective construction fails, since the class only offers static
     * helpers.
     */
    private CertificateActivationGson() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * Each call creates a new Gson. JsonWebKey and PublicJsonWebKey use hierarchy adapters, so
     * their subclasses also go through them, while every other type here matches only its exact
     * class.
     */
    public static Gson newGson() {
        return new GsonBuilder()
            .registerTypeAdapter(
                CertificateActivationStrategyConfigEncoded.class,
                new CertificateActivationStrategyConfigEncoded.GsonAdapter()
            )
            .registerTypeAdapter(
                CertificateActivationStrategyConfigEncoded.Signature.class,
                new CertificateActivationStrategyConfigEncoded.Signature.GsonAdapter()
            )
            .registerTypeAdapter(
                CertificateActivationStrategyConfig.class,
                new CertificateActivationStrategyConfig.GsonAdapter()
            )
            .registerTypeAdapter(
                CertificateActivationStrategyConfig.LicenseDetail.class,
                new CertificateActivationStrategyConfig.LicenseDetail.GsonAdapter()
            )
            .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
            .registerTypeHierarchyAdapter(PublicJsonWebKey.class, new PublicJsonWebKeyGsonAdapter())
            .registerTypeAdapter(JsonWebKeySet.class, new JsonWebKeySetGsonAdapter())
            .create();
    }

    /**
     * Checks the names in argument order and throws JsonParseException at the first one that is
     * absent or holds JSON null; with no names it returns at once. For example, names "a","b"
     * against {"a":null} fail on "a" with "Property 'a' cannot be null" before "b" is looked at.
     */
    public static void checkRequiredProperties(JsonObject jsonObject, String... properties) {
        for (var property : properties) {
            if (!jsonObject.has(property)) {
                throw new JsonParseException(String.format("Missing '%s' property", property));
            }

            if (jsonObject.get(property).isJsonNull()) {
                throw new JsonParseException(String.format("Property '%s' cannot be null", property));
            }
        }
    }

}
