/*
 * Builds JSON Schema documents describing JSON Web Keys and key sets, with each schema's titles
 * and descriptions looked up from a resource bundle. A base object schema with a fixed kty value
 * is copied and extended in layers: public-key properties, then the curve-, RSA- or octet-specific
 * fields, then private fields on top of the public ones. The per-type schemas are gathered into
 * oneOf unions whose size grows with the requested output level. Every builder call rebuilds the
 * whole tree from scratch, because no result is stored in a field. The static bundle registration
 * runs before any lookup, since class initialization precedes the first static method call.
 */
package com.garvozo.ignition.gateway.auth.jwk;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.KeyOperations;

/**
 * Static-only holder of schema factories; the two public entry points pick the union of key
 * schemas for an output level, alone or wrapped in a key set.
 */
public final class JsonWebKeySchemas {
    static {
        BundleUtil.get().addBundle(JsonWebKeySchemas.class);
    }

    /**
     * Throws even when reached through reflection, so no instance ever exists and all access goes
     * through the static methods.
     */
    private JsonWebKeySchemas() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Prefixes the key with the simple class name, so a lookup of "JsonWebKey.KeyType.Title" asks
     * the bundle for "JsonWebKeySchemas.JsonWebKey.KeyType.Title".
     */
    private static String i18n(String key) {
        return BundleUtil.i18n(String.format("%s.%s", JsonWebKeySchemas.class.getSimpleName(), key));
    }

    /**
     * Joins a label and a suffix with a dot after capitalizing only the label's first character,
     * e.g. ("publicRsaJsonWebKey", "Title") becomes "PublicRsaJsonWebKey.Title" before the class
     * prefix is added.
     */
    private static String i18n(String label, String key) {
        return i18n(String.format("%s.%s", StringUtils.capitalize(label), key));
    }

    /**
     * Shorthand for the "Title" suffix; all labels passed in this class already start with a
     * capital, so capitalization leaves them unchanged.
     */
    private static String title(String label) {
        return i18n(label, "Title");
    }

    /**
     * Shorthand for the "Description" suffix, paired with title() so each property reads both
     * texts from sibling bundle keys.
     */
    private static String description(String label) {
        return i18n(label, "Description");
    }

    /**
     * Base layer shared by every key type: kty is pinned to the given constant, so the RSA chain
     * passes "RSA" down and only that value validates. required() is chained directly after kty,
     * while use, key_ops, alg and kid have no such call. use allows only "enc" or "sig", and each
     * key_ops item is limited to the eight operation names from KeyOperations. Of these properties
     * only key_ops is marked nonSecret. The result has no title of its own; the callers that copy
     * it set one.
     */
    private static JsonObject getJsonWebKeySchema(String keyType) {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(
                "kty",
                keyTypeSchema -> keyTypeSchema
                    .type(JsonType.STRING)
                    .title(title("JsonWebKey.KeyType"))
                    .description(description("JsonWebKey.KeyType"))
                    .constant(keyType)
            )
            .required()
            .property(
                "use",
                useSchema -> useSchema
                    .type(JsonType.STRING)
                    .title(title("JsonWebKey.KeyUse"))
                    .description(description("JsonWebKey.KeyUse"))
                    .enumeration("enc", "sig")
            )
            .property(
                "key_ops",
                keyOperationsSchema -> keyOperationsSchema
                    .type(JsonType.ARRAY)
                    .title(title("JsonWebKey.KeyOperations"))
                    .description(description("JsonWebKey.KeyOperations"))
                    .nonSecret(true)
                    .items(
                        keyOperationItemSchema -> keyOperationItemSchema
                            .type(JsonType.STRING)
                            .enumeration(
                                KeyOperations.SIGN,
                                KeyOperations.VERIFY,
                                KeyOperations.ENCRYPT,
                                KeyOperations.DECRYPT,
                                KeyOperations.WRAP_KEY,
                                KeyOperations.UNWRAP_KEY,
                                KeyOperations.DERIVE_KEY,
                                KeyOperations.DERIVE_BITS
                            )
                    )
            )
            .property(
                "alg",
                algorithmSchema -> algorithmSchema
                    .type(JsonType.STRING)
                    .title(title("JsonWebKey.Algorithm"))
                    .description(description("JsonWebKey.Algorithm"))
            )
            .property(
                "kid",
                keyIdSchema -> keyIdSchema
                    .type(JsonType.STRING)
                    .title(title("JsonWebKey.KeyId"))
                    .description(description("JsonWebKey.KeyId"))
            )
            .build();
    }

    /**
     * Copies the base schema for the given kty and adds the four X.509 certificate properties, all
     * optional; x5c is an array of strings. The EC, RSA and OKP chains start here, while the oct
     * schema skips this layer and copies the base directly.
     */
    private static JsonObject getPublicJsonWebKeySchema(String keyType) {
        return SchemaUtil.builder()
            .copy(getJsonWebKeySchema(keyType))
            .property(
                "x5u",
                x5uSchema -> x5uSchema
                    .type(JsonType.STRING)
                    .title(title("PublicJsonWebKey.X5U"))
                    .description(description("PublicJsonWebKey.X5U"))
            )
            .property(
                "x5c",
                x5cSchema -> x5cSchema
                    .type(JsonType.ARRAY)
                    .title(title("PublicJsonWebKey.X5C"))
                    .description(description("PublicJsonWebKey.X5C"))
                    .items(
                        x5cItemSchema -> x5cItemSchema
                            .type(JsonType.STRING)
                    )
            )
            .property(
                "x5t",
                x5tSchema -> x5tSchema
                    .type(JsonType.STRING)
                    .title(title("PublicJsonWebKey.X5T"))
                    .description(description("PublicJsonWebKey.X5T"))
            )
            .property(
                "x5t#S256",
                x5tS256Schema -> x5tS256Schema
                    .type(JsonType.STRING)
                    .title(title("PublicJsonWebKey.X5T#S256"))
                    .description(description("PublicJsonWebKey.X5T#S256"))
            )
            .build();
    }

    /**
     * Elliptic-curve public key: starts from the public layer with kty "EC", then adds crv,
     * limited to four curve names, and the x and y coordinates. required() follows crv and x, but
     * not y. The titles are set after the copy, so the base layer never carries them.
     */
    private static JsonObject getPublicEllipticCurveJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicJsonWebKeySchema("EC"))
            .title(title("PublicEllipticCurveJsonWebKey"))
            .description(description("PublicEllipticCurveJsonWebKey"))
            .property(
                "crv",
                curveSchema -> curveSchema
                    .type(JsonType.STRING)
                    .title(title("PublicEllipticCurveJsonWebKey.Curve"))
                    .description(description("PublicEllipticCurveJsonWebKey.Curve"))
                    .enumeration("P-256", "P-384", "P-521", "secp256k1")
            )
            .required()
            .property(
                "x",
                schema -> schema
                    .type(JsonType.STRING)
                    .title(title("PublicEllipticCurveJsonWebKey.XCoordinate"))
                    .description(description("PublicEllipticCurveJsonWebKey.XCoordinate"))
            )
            .required()
            .property(
                "y",
                schema -> schema
                    .type(JsonType.STRING)
                    .title(title("PublicEllipticCurveJsonWebKey.YCoordinate"))
                    .description(description("PublicEllipticCurveJsonWebKey.YCoordinate"))
            )
            .build();
    }

    /**
     * Private EC key: the full public EC schema plus d, followed by required(). Because it copies
     * getPublicEllipticCurveJsonWebKeySchema(), any field added to the public EC schema shows up
     * here too.
     */
    private static JsonObject getPrivateEllipticCurveJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicEllipticCurveJsonWebKeySchema())
            .title(title("PrivateEllipticCurveJsonWebKey"))
            .description(description("PrivateEllipticCurveJsonWebKey"))
            .property(
                "d",
                privateKeySchema -> privateKeySchema
                    .type(JsonType.STRING)
                    .title(title("PrivateEllipticCurveJsonWebKey.PrivateKey"))
                    .description(description("PrivateEllipticCurveJsonWebKey.PrivateKey"))
            )
            .required()
            .build();
    }

    /**
     * RSA public key: the public layer with kty "RSA" plus the modulus n and exponent e, each
     * followed by required().
     */
    private static JsonObject getPublicRsaJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicJsonWebKeySchema("RSA"))
            .title(title("PublicRsaJsonWebKey"))
            .description(description("PublicRsaJsonWebKey"))
            .property(
                "n",
                modulusSchema -> modulusSchema
                    .type(JsonType.STRING)
                    .title(title("PublicRsaJsonWebKey.Modulus"))
                    .description(description("PublicRsaJsonWebKey.Modulus"))
            )
            .required()
            .property(
                "e",
                exponentSchema -> exponentSchema
                    .type(JsonType.STRING)
                    .title(title("PublicRsaJsonWebKey.Exponent"))
                    .description(description("PublicRsaJsonWebKey.Exponent"))
            )
            .required()
            .build();
    }

    /**
     * RSA private key built on the public RSA schema: d is followed by required(), while p, q, dq
     * and qi are left optional. oth is an array of objects, each with its own r, d and t string
     * properties; that nested d is separate from the top-level d. No dp property is declared here.
     */
    private static JsonObject getPrivateRsaJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicRsaJsonWebKeySchema())
            .title(title("PrivateRsaJsonWebKey"))
            .description(description("PrivateRsaJsonWebKey"))
            .property(
                "d",
                privateExponentSchema -> privateExponentSchema
                    .type(JsonType.STRING)
                    .title(title("PrivateRsaJsonWebKey.PrivateExponent"))
                    .description(description("PrivateRsaJsonWebKey.PrivateExponent"))
            )
            .required()
            .property(
                "p",
                firstPrimeFactorSchema -> firstPrimeFactorSchema
                    .type(JsonType.STRING)
                    .title(title("PrivateRsaJsonWebKey.FirstPrimeFactor"))
                    .description(description("PrivateRsaJsonWebKey.FirstPrimeFactor"))
            )
            .property(
                "q",
                secondPrimeFactorSchema -> secondPrimeFactorSchema
                    .type(JsonType.STRING)
                    .title(title("PrivateRsaJsonWebKey.SecondPrimeFactor"))
                    .description(description("PrivateRsaJsonWebKey.SecondPrimeFactor"))
            )
            .property(
                "dq",
                secondFactorCRTExponentSchema -> secondFactorCRTExponentSchema
                    .type(JsonType.STRING)
                    .title(title("PrivateRsaJsonWebKey.SecondFactorCRTExponent"))
                    .description(description("PrivateRsaJsonWebKey.SecondFactorCRTExponent"))
            )
            .property(
                "qi",
                firstCRTCoefficientSchema -> firstCRTCoefficientSchema
                    .type(JsonType.STRING)
                    .title(title("PrivateRsaJsonWebKey.FirstCRTCoefficient"))
                    .description(description("PrivateRsaJsonWebKey.FirstCRTCoefficient"))
            )
            .property(
                "oth",
                otherPrimesInfoSchema -> otherPrimesInfoSchema
                    .type(JsonType.ARRAY)
                    .title(title("PrivateRsaJsonWebKey.OtherPrimesInfo"))
                    .description(description("PrivateRsaJsonWebKey.OtherPrimesInfo"))
                    .items(
                        otherPrimeInfoSchema -> otherPrimeInfoSchema
                            .type(JsonType.OBJECT)
                            .property(
                                "r",
                                primeFactorSchema -> primeFactorSchema
                                    .type(JsonType.STRING)
                                    .title(title("PrivateRsaJsonWebKey.PrimeFactor"))
                                    .description(description("PrivateRsaJsonWebKey.PrimeFactor"))
                            )
                            .property(
                                "d",
                                factorCRTExponentSchema -> factorCRTExponentSchema
                                    .type(JsonType.STRING)
                                    .title(title("PrivateRsaJsonWebKey.FactorCRTExponent"))
                                    .description(description("PrivateRsaJsonWebKey.FactorCRTExponent"))
                            )
                            .property(
                                "t",
                                factorCRTCoefficientSchema -> factorCRTCoefficientSchema
                                    .type(JsonType.STRING)
                                    .title(title("PrivateRsaJsonWebKey.FactorCRTCoefficient"))
                                    .description(description("PrivateRsaJsonWebKey.FactorCRTCoefficient"))
                            )
                    )
            )
            .build();
    }

    /**
     * Symmetric key: copies the bare base schema with kty "oct", so it has no x5* properties, and
     * adds the key value k followed by required().
     */
    private static JsonObject getOctetSequenceJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getJsonWebKeySchema("oct"))
            .title(title("OctetSequenceJsonWebKey"))
            .description(description("OctetSequenceJsonWebKey"))
            .property(
                "k",
                keyValueSchema -> keyValueSchema
                    .type(JsonType.STRING)
                    .title(title("OctetSequenceJsonWebKey.KeyValue"))
                    .description(description("OctetSequenceJsonWebKey.KeyValue"))
            )
            .required()
            .build();
    }

    /**
     * Octet key pair public key: the public layer with kty "OKP", crv limited to the four
     * Edwards/Montgomery curve names, and x, with both crv and x followed by required().
     */
    private static JsonObject getPublicOctetKeyPairJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicJsonWebKeySchema("OKP"))
            .title(title("PublicOctetKeyPairJsonWebKey"))
            .description(description("PublicOctetKeyPairJsonWebKey"))
            .property(
                "crv",
                curveSchema -> curveSchema
                    .type(JsonType.STRING)
                    .title(title("PublicOctetKeyPairJsonWebKey.Curve"))
                    .description(description("PublicOctetKeyPairJsonWebKey.Curve"))
                    .enumeration("Ed25519", "Ed448", "X25519", "X448")
            )
            .required()
            .property(
                "x",
                publicKeySchema -> publicKeySchema
                    .type(JsonType.STRING)
                    .title(title("PublicOctetKeyPairJsonWebKey.PublicKey"))
                    .description(description("PublicOctetKeyPairJsonWebKey.PublicKey"))
            )
            .required()
            .build();
    }

    /**
     * Private OKP key: the public OKP schema plus d, followed by required(), in the same pattern
     * as the private EC key.
     */
    private static JsonObject getPrivateOctetKeyPairJsonWebKeySchema() {
        return SchemaUtil.builder()
            .copy(getPublicOctetKeyPairJsonWebKeySchema())
            .title(title("PrivateOctetKeyPairJsonWebKey"))
            .description(description("PrivateOctetKeyPairJsonWebKey"))
            .property(
                "d",
                privateKeySchema -> privateKeySchema
                    .type(JsonType.STRING)
                    .title(title("PrivateOctetKeyPairJsonWebKey.PrivateKey"))
                    .description(description("PrivateOctetKeyPairJsonWebKey.PrivateKey"))
            )
            .required()
            .build();
    }

    /**
     * Union for PUBLIC_ONLY: three alternatives (EC, RSA, OKP public schemas), each lambda filling
     * a fresh builder by copying a freshly built schema.
     */
    private static JsonObject getPublicJsonWebKeySchemas() {
        return SchemaUtil.builder()
            .oneOf(
                publicEllipticCurveJsonWebKeySchema -> publicEllipticCurveJsonWebKeySchema
                    .copy(getPublicEllipticCurveJsonWebKeySchema()),
                publicRsaJsonWebKeySchema -> publicRsaJsonWebKeySchema.copy(getPublicRsaJsonWebKeySchema()),
                publicOctetKeyPairJsonWebKeySchema -> publicOctetKeyPairJsonWebKeySchema
                    .copy(getPublicOctetKeyPairJsonWebKeySchema())
            )
            .build();
    }

    /**
     * Union for INCLUDE_PRIVATE: the three public alternatives followed by the three private ones,
     * six in total; the lambda parameter names carry no meaning beyond naming the builder passed
     * in.
     */
    private static JsonObject getPrivateJsonWebKeySchemas() {
        return SchemaUtil.builder()
            .oneOf(
                publicEllipticCurveJsonWebKeySchema -> publicEllipticCurveJsonWebKeySchema
                    .copy(getPublicEllipticCurveJsonWebKeySchema()),
                publicRsaJsonWebKeySchema -> publicRsaJsonWebKeySchema.copy(getPublicRsaJsonWebKeySchema()),
                publicOctetKeyPairJsonWebKeySchema -> publicOctetKeyPairJsonWebKeySchema
                    .copy(getPublicOctetKeyPairJsonWebKeySchema()),
                privateEllipticCurveJsonWebKeySchema -> privateEllipticCurveJsonWebKeySchema
                    .copy(getPrivateEllipticCurveJsonWebKeySchema()),
                privateRsaJsonWebKeySchema -> privateRsaJsonWebKeySchema.copy(getPrivateRsaJsonWebKeySchema()),
                privateOctetKeyPairJsonWebKeySchema -> privateOctetKeyPairJsonWebKeySchema
                    .copy(getPrivateOctetKeyPairJsonWebKeySchema())
            )
            .build();
    }

    /**
     * Union for INCLUDE_SYMMETRIC: the same six alternatives as the private union plus the oct
     * schema, seven in total, so symmetric keys only validate at this level.
     */
    private static JsonObject getSymmetricJsonWebKeySchemas() {
        return SchemaUtil.builder()
            .oneOf(
                publicEllipticCurveJsonWebKeySchema -> publicEllipticCurveJsonWebKeySchema
                    .copy(getPublicEllipticCurveJsonWebKeySchema()),
                publicRsaJsonWebKeySchema -> publicRsaJsonWebKeySchema.copy(getPublicRsaJsonWebKeySchema()),
                publicOctetKeyPairJsonWebKeySchema -> publicOctetKeyPairJsonWebKeySchema
                    .copy(getPublicOctetKeyPairJsonWebKeySchema()),
                privateEllipticCurveJsonWebKeySchema -> privateEllipticCurveJsonWebKeySchema
                    .copy(getPrivateEllipticCurveJsonWebKeySchema()),
                privateRsaJsonWebKeySchema -> privateRsaJsonWebKeySchema.copy(getPrivateRsaJsonWebKeySchema()),
                privateOctetKeyPairJsonWebKeySchema -> privateOctetKeyPairJsonWebKeySchema
                    .copy(getPrivateOctetKeyPairJsonWebKeySchema()),
                octetSequenceJsonWebKeySchema -> octetSequenceJsonWebKeySchema
                    .copy(getOctetSequenceJsonWebKeySchema())
            )
            .build();
    }

    /**
     * Maps an output level to its union. For example, INCLUDE_PRIVATE yields the six-way oneOf.
     * Each call rebuilds every nested schema.
     */
    public static JsonObject getJsonWebKeySchema(JsonWebKey.OutputControlLevel outputControlLevel) {
        // The switch expression has no default branch, so the three cases must cover every
        // constant of the enum; a null level throws NullPointerException before any case is
        // reached.
        return switch (outputControlLevel) {
            case PUBLIC_ONLY -> getPublicJsonWebKeySchemas();
            case INCLUDE_PRIVATE -> getPrivateJsonWebKeySchemas();
            case INCLUDE_SYMMETRIC -> getSymmetricJsonWebKeySchemas();
        };
    }

    /**
     * Wraps the level's union in a key-set object: keys is an array whose every item copies the
     * union from getJsonWebKeySchema, and required() follows keys. For example, a set under
     * PUBLIC_ONLY accepts only EC, RSA or OKP public-key objects in that array.
     */
    public static JsonObject getJsonWebKeySetSchema(JsonWebKey.OutputControlLevel outputControlLevel) {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(
                "keys",
                keysSchema -> keysSchema
                    .type(JsonType.ARRAY)
                    .items(keySchema -> keySchema.copy(getJsonWebKeySchema(outputControlLevel)))
            )
            .required()
            .build();
    }
}
