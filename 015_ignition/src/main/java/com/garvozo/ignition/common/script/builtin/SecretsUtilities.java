/*
 * Exposes secret-provider listing, secret reading, value encryption and secret-config building to
 * Jython scripts under system.secrets. Every method first checks its arguments and raises
 * Py.ValueError on null or blank input. It then either forwards to the SecretsRpc given at
 * construction or builds a SecretConfig locally. Any exception from that step is rethrown to
 * Python through Py.JavaError, including JSON parse errors. Results become script-friendly
 * objects: lists of PyStringMap, PyPlaintext wrappers, or Python structures built from Gson trees
 * by TypeUtilities. The public Class fields publish the secret exception types named in the
 * JythonThrows annotations.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.secrets.PyPlaintext;
import com.garvozo.ignition.common.secrets.rpc.SecretsRpc;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;

@SystemLibrary(
    mountPath = "system.secrets"
)
public class SecretsUtilities {

    static {
        // Runs once at class load, before any instance exists. It registers a resource bundle
        // under the simple class name, with a path made by replacing the dots in the full class
        // name with slashes.
        BundleUtil.get().addBundle(
            SecretsUtilities.class.getSimpleName(),
            SecretsUtilities.class.getClassLoader(),
            SecretsUtilities.class.getName().replace('.', '/')
        );
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public static final Class<?> SecretException = com.garvozo.ignition.gateway.secrets.SecretException.class;

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public static final Class<?> SecretNotFoundException = com.garvozo.ignition.gateway.secrets.SecretNotFoundException.class;

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public static final Class<?> SecretProviderException = com.garvozo.ignition.gateway.secrets.SecretProviderException.class;

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public static final Class<?> SecretProviderNotFoundException = com.garvozo.ignition.gateway.secrets.SecretProviderNotFoundException.class;

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public static final Class<?> SystemEncryptionServiceException = com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException.class;

    /**
     * The constructor rejects null, so every method can use this without a check.
     */
    private final SecretsRpc rpc;

    public SecretsUtilities(SecretsRpc rpc) {
        this.rpc = Objects.requireNonNull(rpc, "rpc cannot be null");
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    public List<PyStringMap> getProviders() {
        try {
            // Each provider becomes a dict holding its name, description and type as strings.
            // Stream.toList returns an unmodifiable list.
            return rpc.getProviders().stream()
                .map(p -> {
                    var map = new PyStringMap();
                    map.__setitem__("name", new PyString(p.name()));
                    map.__setitem__("description", new PyString(p.description()));
                    map.__setitem__("type", new PyString(p.type()));
                    return map;
                })
                .toList();
        }
        catch (Exception e) {
            // Any failure of the RPC or of the conversion reaches Python as a wrapped Java
            // exception.
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SecretProviderException",
        "SecretProviderNotFoundException",
        "java.lang.UnsupportedOperationException"
    })
    public List<PyStringMap> getSecrets(
        @ScriptArg("providerName") String providerName
    ) {
        // Checked before the try, so a blank or None name surfaces as ValueError rather than a
        // wrapped Java exception.
        if (StringUtils.isBlank(providerName)) {
            throw Py.ValueError("providerName cannot be blank or None");
        }
        try {
            return rpc.getSecrets(providerName).stream()
                .map(s -> {
                    var map = new PyStringMap();
                    // Only the secret's name is copied into each dict.
                    map.__setitem__("name", new PyString(s.name()));
                    return map;
                })
                .toList();
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SecretNotFoundException",
        "SecretProviderException",
        "SecretProviderNotFoundException",
        "java.lang.UnsupportedOperationException"
    })
    public PyPlaintext readSecretValue(
        @ScriptArg("providerName") String providerName,
        @ScriptArg("secretName") String secretName
    ) {
        if (StringUtils.isBlank(providerName)) {
            throw Py.ValueError("providerName cannot be blank or None");
        }
        if (StringUtils.isBlank(secretName)) {
            throw Py.ValueError("secretName cannot be blank or None");
        }
        try {
            // Wraps the plaintext returned over RPC in PyPlaintext for the script.
            return new PyPlaintext(rpc.readSecretValue(providerName, secretName));
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Overload without a charset, hidden from hints, that converts the string with
     * Plaintext.fromString's own default.
     */
    @NoHint
    @JythonThrows({
        "ValueError",
        "SystemEncryptionServiceException"
    })
    public PyObject encrypt(
        String string
    ) {
        if (string == null) {
            throw Py.ValueError("string cannot be None");
        }
        try {
            return TypeUtilities.gsonToPy(rpc.encryptToJson(Plaintext.fromString(string)));
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SystemEncryptionServiceException"
    })
    public PyObject encrypt(
        @ScriptArg("string") String string,
        @ScriptArg(value = "charset", optional = true) String charset
    ) {
        if (string == null) {
            throw Py.ValueError("string cannot be None");
        }
        Charset validCharset;
        // A blank or None charset raises ValueError rather than falling back to a default.
        if (StringUtils.isBlank(charset)) {
            throw Py.ValueError("charset cannot be blank or None");
        }
        try {
            // Charset.forName fails on illegal or unsupported names, and both cases become
            // ValueError; for example, "UTF-9" gives "invalid charset: UTF-9".
            validCharset = Charset.forName(charset);
        }
        catch (Exception e) {
            throw Py.ValueError("invalid charset: " + charset);
        }
        try {
            return TypeUtilities.gsonToPy(rpc.encryptToJson(Plaintext.fromString(string, validCharset)));
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SystemEncryptionServiceException"
    })
    public PyObject encrypt(
        @ScriptArg("bytes") byte[] bytes
    ) {
        if (bytes == null) {
            throw Py.ValueError("bytes cannot be None");
        }
        try {
            // No charset is passed here; the bytes go to Plaintext.fromBytes as given.
            return TypeUtilities.gsonToPy(rpc.encryptToJson(Plaintext.fromBytes(bytes)));
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SystemEncryptionServiceException"
    })
    public PyPlaintext decrypt(
        @ScriptArg("json") PyObject json
    ) {
        // Rejects both Java null and Python None. The JSON is turned into a Gson tree before the
        // RPC decrypts it.
        if (json == null || json == Py.None) {
            throw Py.ValueError("json cannot be None");
        }
        try {
            return new PyPlaintext(rpc.decryptFromJson(TypeUtilities.pyToGson(json)));
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError"
    })
    public PyObject createEmbeddedSecretConfig(
        @ScriptArg("json") PyObject json
    ) {
        if (json == null || json == Py.None) {
            throw Py.ValueError("json cannot be None");
        }
        try {
            // Built locally from the JSON, with no RPC call; the config's JSON tree is handed back
            // as Python objects.
            return TypeUtilities.gsonToPy(SecretConfig.embedded(TypeUtilities.pyToGson(json)).toJsonTree());
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError"
    })
    public PyObject createReferencedSecretConfig(
        @ScriptArg("providerName") String providerName,
        @ScriptArg("secretName") String secretName
    ) {
        if (StringUtils.isBlank(providerName)) {
            throw Py.ValueError("providerName cannot be blank or None");
        }
        if (StringUtils.isBlank(secretName)) {
            throw Py.ValueError("secretName cannot be blank or None");
        }
        try {
            // Also built locally. Only the provider and secret names go into the config, not the
            // secret value.
            return TypeUtilities.gsonToPy(SecretConfig.referenced(providerName, secretName).toJsonTree());
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @JythonElement(
        docBundlePrefix = "SecretsUtilities"
    )
    @JythonThrows({
        "ValueError",
        "SecretException",
        "com.garvozo.ignition.common.gson.JsonParseException",
    })
    public PyPlaintext readConfiguredSecretValue(
        @ScriptArg("secretConfig") PyObject json
    ) {
        if (json == null || json == Py.None) {
            throw Py.ValueError("secretConfig cannot be None");
        }
        // The JSON is parsed into a SecretConfig inside the try, so a malformed config reaches the
        // script as a JsonParseException wrapped by Py.JavaError.
        try {
            return new PyPlaintext(
                rpc.readConfiguredSecretValue(
                    SecretConfig.fromJsonTree(TypeUtilities.pyToGson(json))
                )
            );
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

}
