package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.pwd.Password;
import com.garvozo.ignition.gateway.secrets.pwd.StringPassword;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwk.OctetSequenceJsonWebKey;
import org.jose4j.keys.PbkdfKey;
import org.jose4j.keys.resolvers.DecryptionKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * The keys of the system encryption service and the key tool: a root key, kept in a file encrypted
 * with a password (PBES2-HS512+A256KW, AES-256-GCM), and a set of key encryption keys, kept in a
 * file encrypted with the root key (A256KW, AES-256-GCM). The last key of the set is the primary
 * key, which encrypts new data; the others still decrypt what they encrypted.
 */
public final class KeyManagementUtils {

    /**
     * The environment variable (or, with "_FILE", the file) that holds the root key's password.
     */
    public static final String ROOT_KEY_PASSWORD_ENV = "IGNITION_ROOT_KEY_PASSWORD";

    /**
     * Both files sit side by side in the keys directory that is passed to the two path methods
     * below.
     */
    private static final String ROOT_KEY_FILE_NAME = "root.json";
    private static final String ENCRYPTION_KEY_SET_FILE_NAME = "kek.json";
    /**
     * A256KW wraps with a 256-bit key, so a root key of any other size could not encrypt the key
     * set file.
     */
    private static final int KEY_SIZE_BITS = 256;
    /**
     * Written into the "p2c" header of each root key file, so decryption uses the count stored in
     * the file; changing this affects only files written afterwards.
     */
    private static final long PBES2_ITERATION_COUNT = 120_000L;
    /**
     * 32 bytes of salt become 43 base64url characters in the "p2s" header (256 bits / 6, rounded
     * up, with no padding).
     */
    private static final int PBES2_SALT_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads and writes key sets as JWKS JSON, secret keys included.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(JsonWebKeySet.class,
            (JsonSerializer<JsonWebKeySet>) (src, type, context) ->
                JsonParser.parseString(src.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC)))
        .registerTypeAdapter(JsonWebKeySet.class,
            (JsonDeserializer<JsonWebKeySet>) (json, type, context) -> {
                // A JOSE error is rethrown as JsonParseException, so Gson callers see a malformed
                // key set as a parse failure.
                try {
                    // JsonWebKeySet parses from text, so the tree is turned back into a JSON
                    // string first.
                    return new JsonWebKeySet(json.toString());
                } catch (JoseException e) {
                    throw new JsonParseException(e);
                }
            })
        .setPrettyPrinting()
        .create();

    private KeyManagementUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("KeyManagementUtils cannot be instantiated");
    }

    /**
     * A new random 256-bit AES key with a random key ID.
     */
    public static JsonWebKey generateJsonWebKey() {
        OctetSequenceJsonWebKey key = OctJwkGenerator.generateJwk(KEY_SIZE_BITS, RANDOM);
        // The random ID becomes the "kid" header when this key encrypts a key set, so a key set
        // file names the root key it needs.
        key.setKeyId(UUID.randomUUID().toString());
        return key;
    }

    /**
     * A new key encryption key set holding one new key.
     */
    public static JsonWebKeySet generateEncryptionKeySet() {
        // With one key, that key is also the primary (last) key.
        return new JsonWebKeySet(generateJsonWebKey());
    }

    public static Path getPathToRootKeyFile(Path pathToKeysDir) {
        return pathToKeysDir.resolve(ROOT_KEY_FILE_NAME);
    }

    public static Path getPathToEncryptionKeySetFile(Path pathToKeysDir) {
        return pathToKeysDir.resolve(ENCRYPTION_KEY_SET_FILE_NAME);
    }

    /**
     * Encrypts the key (secret included) with the password.
     */
    public static FlatJsonWebEncryption encrypt(JsonWebKey jsonWebKey, Password password) throws JoseException {
        // A fresh salt on each call, so the same key and password never derive the same wrapping
        // key twice.
        byte[] salt = new byte[PBES2_SALT_BYTES];
        RANDOM.nextBytes(salt);

        JsonWebEncryption jwe = new JsonWebEncryption();
        JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM.applyConstraints(jwe).applyHeaders(jwe);
        // Set after applyHeaders, so these values replace any that applyHeaders put under the same
        // header names.
        jwe.setHeader("p2c", PBES2_ITERATION_COUNT);
        jwe.setHeader("p2s", Base64.getUrlEncoder().withoutPadding().encodeToString(salt));
        jwe.setKey(new PbkdfKey(password.asCharBuffer().toString()));
        // INCLUDE_SYMMETRIC keeps the secret "k"; without it the decrypted JWK would carry no key
        // material.
        jwe.setPlaintext(jsonWebKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC));
        return FlatJsonWebEncryption.fromJsonWebEncryption(jwe);
    }

    /**
     * Encrypts the key set (secrets included) with the root key.
     */
    public static FlatJsonWebEncryption encrypt(JsonWebKeySet jsonWebKeySet, JsonWebKey rootKey) throws JoseException {
        JsonWebEncryption jwe = new JsonWebEncryption();
        JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM.applyConstraints(jwe).applyHeaders(jwe);
        // A root key without an ID gives a header with no "kid"; decryption does not need one.
        if (rootKey.getKeyId() != null) {
            jwe.setKeyIdHeaderValue(rootKey.getKeyId());
        }
        jwe.setKey(rootKey.getKey());
        jwe.setPlaintext(jsonWebKeySet.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC));
        return FlatJsonWebEncryption.fromJsonWebEncryption(jwe);
    }

    /**
     * Decrypts a key encrypted by {@link #encrypt(JsonWebKey, Password)}, accepting only the given
     * algorithms.
     */
    public static JsonWebKey decryptJsonWebKey(FlatJsonWebEncryption ciphertext,
                                               DecryptionKeyResolver keyResolver,
                                               JsonWebEncryptionAlgorithms algorithms) throws JoseException {
        JsonWebEncryption jwe = ciphertext.toJsonWebEncryption();
        // Constraints go on before anything is decrypted, so a file whose header names another
        // algorithm throws JoseException instead of being decrypted.
        algorithms.applyConstraints(jwe);
        // The resolver sees only this JWE's headers (alg, p2s, p2c); there is no nested JOSE
        // object, hence the empty list.
        jwe.setKey(keyResolver.resolveKey(jwe, Collections.emptyList()));
        // Decryption happens here; a wrong password surfaces as a JoseException from this call.
        return JsonWebKey.Factory.newJwk(jwe.getPlaintextString());
    }

    /**
     * Decrypts a key set encrypted by {@link #encrypt(JsonWebKeySet, JsonWebKey)}, accepting only the
     * given algorithms.
     */
    public static JsonWebKeySet decryptJsonWebKeySet(FlatJsonWebEncryption ciphertext,
                                                     JsonWebKey rootKey,
                                                     JsonWebEncryptionAlgorithms algorithms) throws JoseException {
        JsonWebEncryption jwe = ciphertext.toJsonWebEncryption();
        algorithms.applyConstraints(jwe);
        jwe.setKey(rootKey.getKey());
        // The set keeps the file's key order, so the last key is still the primary key after a
        // read.
        return new JsonWebKeySet(jwe.getPlaintextString());
    }

    /**
     * Writes the key, encrypted with the password, as JSON to the file.
     *
     * @param overwrite   whether an existing file is replaced; otherwise it is an error
     * @param prettyPrint whether the JSON is indented
     */
    public static void writeJsonWebKey(JsonWebKey jsonWebKey, Password password, Path path,
                                       boolean overwrite, boolean prettyPrint) throws JoseException, IOException {
        write(encrypt(jsonWebKey, password).toJsonTree(), path, overwrite, prettyPrint);
    }

    /**
     * Writes the key set, encrypted with the root key, as JSON to the file.
     *
     * @param overwrite   whether an existing file is replaced; otherwise it is an error
     * @param prettyPrint whether the JSON is indented
     */
    public static void writeJsonWebKeySet(JsonWebKeySet jsonWebKeySet, JsonWebKey rootKey, Path path,
                                          boolean overwrite, boolean prettyPrint) throws JoseException, IOException {
        write(encrypt(jsonWebKeySet, rootKey).toJsonTree(), path, overwrite, prettyPrint);
    }

    private static void write(JsonElement json, Path path, boolean overwrite, boolean prettyPrint) throws IOException {
        String text = prettyPrint ? GSON.toJson(json) : json.toString();
        // CREATE_NEW makes writing fail when the file exists, so a key file is replaced only when
        // overwrite is asked for. TRUNCATE_EXISTING drops the old content, so a shorter text
        // leaves no trailing bytes from the previous key.
        OpenOption[] options = overwrite
            ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE}
            : new OpenOption[]{StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
        Files.writeString(path, text, StandardCharsets.UTF_8, options);
    }

    private static FlatJsonWebEncryption read(Path path) throws IOException {
        String text = Files.readString(path, StandardCharsets.UTF_8);
        return FlatJsonWebEncryption.fromJsonTree(JsonParser.parseString(text));
    }

    /**
     * Reads the root key from its file, decrypting it with the password.
     */
    public static JsonWebKey readJsonWebKey(Path path, Password password) throws JoseException, IOException {
        // A root key file is accepted only as PBES2-HS512+A256KW with AES-256-GCM; for key set
        // files the caller chooses the algorithms.
        return decryptJsonWebKey(read(path), password.asDecryptionKeyResolver(),
            JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM);
    }

    /**
     * Reads the key encryption key set from its file, decrypting it with the root key.
     */
    public static JsonWebKeySet readJsonWebKeySet(Path path, JsonWebKey rootKey,
                                                  JsonWebEncryptionAlgorithms algorithms) throws JoseException, IOException {
        return decryptJsonWebKeySet(read(path), rootKey, algorithms);
    }

    /**
     * The password in the environment variable {@code key}, or in the file named by
     * {@code key_FILE}; empty when neither is set.
     */
    public static Optional<Password> readPasswordFromEnvironment(String key) {
        String value = EnvironmentVariable.newEnvVar(key).build().getValue();
        // An unset variable (and unset _FILE) gives an empty Optional rather than an error.
        return Optional.ofNullable(value).map(StringPassword::new);
    }

    /**
     * The root key's password from {@value #ROOT_KEY_PASSWORD_ENV}.
     */
    public static Optional<Password> readRootKeyPasswordFromEnvironment() {
        return readPasswordFromEnvironment(ROOT_KEY_PASSWORD_ENV);
    }
}
