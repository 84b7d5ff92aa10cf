/*
 * Rotates the root key that protects a key-encryption-key set. It decrypts the old root key with
 * the input password, generates a new root key and encrypts it with the output password. It then
 * decrypts the key set with the old root key and re-encrypts it under the new one. call drives
 * these steps in a fixed order: all reading and password handling happen inside an input context,
 * the key-set crypto runs next, and only after that does an output context write both ciphertexts.
 * Password prompting is chosen by getPasswordReaders, which picks distinct, shared or default
 * readers from the parsed option groups.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultInputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultOutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.OutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.kek.KeyEncryptionKeySetInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.kek.KeyEncryptionKeySetOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.pwd.PasswordInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.root.RootKeyInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.root.RootKeyOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.DefaultOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.ExclusiveKeyEncryptionKeySetOptions;
import com.garvozo.ignition.gateway.secrets.cli.opt.ExclusiveOptions;
import com.garvozo.ignition.gateway.secrets.cli.opt.ExclusiveRootKeyOptions;
import com.garvozo.ignition.gateway.secrets.cli.opt.ForceOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;
import com.garvozo.ignition.gateway.secrets.cli.opt.Options;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.PasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

import picocli.CommandLine;

/**
 * Picocli subcommand "rotate" that rewrites both the root-key ciphertext and the key-set
 * ciphertext; prompts and help text come from the named resource bundle.
 */
@CommandLine.Command(
        name = "rotate",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.RotateRootKey",
        versionProvider = PlatformVersionProvider.class
)
class RotateRootKey extends AbstractCommand {
    /**
     * Optional group; when picocli leaves it null, getPasswordReaders falls back to default
     * distinct prompting.
     */
    @CommandLine.ArgGroup
    ExclusivePasswordOptions pass;

    /**
     * Turned into separate in and out options by ExclusiveOptions.get at the start of call.
     */
    @CommandLine.ArgGroup
    ExclusiveRootKeyOptions root;

    @CommandLine.ArgGroup
    ExclusiveKeyEncryptionKeySetOptions kek;

    /**
     * Shared by both output arguments, so one flag governs writing the root key and the key set.
     */
    @CommandLine.Mixin
    ForceOption force;

    static class ExclusivePasswordOptions {
        /**
         * One password that both decrypts the old root key and encrypts the new one.
         */
        @CommandLine.Option(names = {"-p", "--pwd", "--pass", "--password", "--passphrase"}, arity = "0..1")
        String shared;

        /**
         * Non-exclusive so that the in and out options may be given together.
         */
        @CommandLine.ArgGroup(exclusive = false)
        DistinctPasswordOptions distinct;
    }

    static class DistinctPasswordOptions {
        @CommandLine.Option(names = {"--pwd:in", "--pass:in", "--password:in", "--passphrase:in"}, arity = "0..1")
        String in;

        @CommandLine.Option(names = {"--pwd:out", "--pass:out", "--password:out", "--passphrase:out"}, arity = "0..1")
        String out;

        /**
         * Wraps the field even when the option was not given, leaving PasswordInputArgument.parse
         * to handle the absent value.
         */
        Option<String> getIn() {
            return new DefaultOption<>(in);
        }

        Option<String> getOut() {
            return new DefaultOption<>(out);
        }
    }

    /**
     * The shared path stores the same reader in both slots, and readInputArgumentValues relies on
     * that by comparing the two by reference.
     */
    private record PasswordReaders(PasswordReader passwordInputReader, PasswordReader passwordOutputReader) {
        private PasswordReaders {
            passwordInputReader = Objects.requireNonNull(passwordInputReader, "passwordInputReader cannot be null");
            passwordOutputReader = Objects.requireNonNull(passwordOutputReader, "passwordOutputReader cannot be null");
        }
    }

    /**
     * The input argument gets one prompt while the output argument gets two, since the new
     * password is what will protect the new root key.
     */
    private PasswordReaders getDistinctPasswordReaders(
            InputArgumentContext context,
            Option<String> passIn,
            Option<String> passOut
    ) throws IOException {
        ResourceBundle resourceBundle = spec.resourceBundle();
        String passInPrompt = resourceBundle.getString("prompt.pass.distinct.in.0");
        String passOutPrompt = resourceBundle.getString("prompt.pass.distinct.out.0");
        String passOutPrompt2 = resourceBundle.getString("prompt.pass.distinct.out.1");
        PasswordInputArgument passwordInputArgument = new PasswordInputArgument(
                context, "IGNITION_ROOT_KEY_PASSWORD", passInPrompt
        );
        PasswordInputArgument passwordOutputArgument = new PasswordInputArgument(
                context, "IGNITION_ROOT_KEY_PASSWORD", passOutPrompt, passOutPrompt2
        );
        PasswordReader passwordInputReader = passwordInputArgument.parse(passIn);
        PasswordReader passwordOutputReader = passwordOutputArgument.parse(passOut);
        return new PasswordReaders(passwordInputReader, passwordOutputReader);
    }

    /**
     * A single argument with both prompts serves both roles, so the user is asked once for the
     * password that is kept.
     */
    private PasswordReaders getSharedPasswordReaders(
            InputArgumentContext context,
            Option<String> shared
    ) throws IOException {
        ResourceBundle resourceBundle = spec.resourceBundle();
        String sharedPassPrompt = resourceBundle.getString("prompt.pass.shared.0");
        String sharedPassPrompt2 = resourceBundle.getString("prompt.pass.shared.1");
        PasswordInputArgument passwordInputArgument = new PasswordInputArgument(
                context, "IGNITION_ROOT_KEY_PASSWORD", sharedPassPrompt, sharedPassPrompt2
        );
        PasswordReader passwordReader = passwordInputArgument.parse(shared);
        return new PasswordReaders(passwordReader, passwordReader);
    }

    /**
     * Null options mean neither password was supplied on the command line, so both come through
     * the distinct prompting path.
     */
    private PasswordReaders getDefaultPasswordReaders(
            InputArgumentContext context
    ) throws IOException {
        return getDistinctPasswordReaders(context, null, null);
    }

    /**
     * Distinct options win when present; if the group exists but neither branch matches, control
     * falls through to the defaults.
     */
    private PasswordReaders getPasswordReaders(
            InputArgumentContext context
    ) throws IOException {
        if (pass != null) {
            if (pass.distinct != null) {
                Option<String> in = pass.distinct.getIn();
                Option<String> out = pass.distinct.getOut();
                return getDistinctPasswordReaders(context, in, out);
            }

            if (pass.shared != null) {
                Option<String> shared = new DefaultOption<>(pass.shared);
                return getSharedPasswordReaders(context, shared);
            }
        }

        return getDefaultPasswordReaders(context);
    }

    /**
     * Holds the results of the password-protected phase so call can finish the rotation after the
     * passwords and input context are closed; every field must be non-null.
     */
    private record InputArgumentValues(
            JsonWebKey oldRootKey,
            JsonWebKey newRootKey,
            FlatJsonWebEncryption newRootKeyCiphertext,
            JsonElement oldKeyEncryptionKeySetCiphertextJsonElement
    ) {
        private InputArgumentValues {
            oldRootKey = Objects.requireNonNull(oldRootKey, "oldRootKey cannot be null");
            newRootKey = Objects.requireNonNull(newRootKey, "newRootKey cannot be null");
            newRootKeyCiphertext = Objects.requireNonNull(newRootKeyCiphertext, "newRootKeyCiphertext cannot be null");

            oldKeyEncryptionKeySetCiphertextJsonElement = Objects.requireNonNull(
                    oldKeyEncryptionKeySetCiphertextJsonElement,
                    "oldKeyEncryptionKeySetCiphertextJsonElement cannot be null"
            );
        }
    }

    /**
     * The old root key is read and decrypted before the key set is read, so a wrong input password
     * fails before the key set is touched.
     */
    private InputArgumentValues readInputArgumentValues(
            Password passwordInput,
            Password passwordOutput,
            JsonElementReader rootKeyCiphertextJsonElementReader,
            JsonElementReader keyEncryptionKeySetCiphertextJsonElementReader
    ) throws JoseException, NoSuchAlgorithmException {
        JsonElement rootKeyCiphertextJsonElement = rootKeyCiphertextJsonElementReader.readJsonElement();
        // The stored root key is a flat JWE protected by a password-based PBES2 scheme, hence the
        // password decryption resolver below.
        FlatJsonWebEncryption oldRootKeyCiphertext = FlatJsonWebEncryption.fromJsonTree(rootKeyCiphertextJsonElement);
        JsonWebKey oldRootKey = KeyManagementUtils.decryptJsonWebKey(
                oldRootKeyCiphertext, passwordInput.asDecryptionKeyResolver(),
                JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM
        );

        // The new key is created fresh on every run; only its password-encrypted form leaves this
        // method besides the in-memory key itself.
        JsonWebKey newRootKey = KeyManagementUtils.generateJsonWebKey();
        FlatJsonWebEncryption newRootKeyCiphertext = KeyManagementUtils.encrypt(newRootKey, passwordOutput);

        // Only read here, not decrypted; decryption needs the old root key and happens later in
        // call.
        JsonElement oldKeyEncryptionKeySetCiphertextJsonElement = keyEncryptionKeySetCiphertextJsonElementReader.readJsonElement();

        return new InputArgumentValues(
                oldRootKey,
                newRootKey,
                newRootKeyCiphertext,
                oldKeyEncryptionKeySetCiphertextJsonElement
        );
    }

    /**
     * Builds all readers first and reads the JSON only inside the password scope, so both
     * passwords are open exactly while the root keys are handled.
     */
    private InputArgumentValues readInputArgumentValues(
            InputArgumentContext context,
            Option<String> rootIn,
            Option<String> kekIn
    ) throws IOException, JoseException, NoSuchAlgorithmException {
        PasswordReaders passwordReaders = getPasswordReaders(context);
        PasswordReader passwordInputReader = passwordReaders.passwordInputReader();
        PasswordReader passwordOutputReader = passwordReaders.passwordOutputReader();

        RootKeyInputArgument rootKeyInputArgument = new RootKeyInputArgument(context);
        JsonElementReader rootKeyCiphertextJsonElementReader = rootKeyInputArgument.parse(rootIn);

        KeyEncryptionKeySetInputArgument keyEncryptionKeySetInputArgument = new KeyEncryptionKeySetInputArgument(context);
        JsonElementReader keyEncryptionKeySetCiphertextJsonElementReader = keyEncryptionKeySetInputArgument.parse(kekIn);

        // try-with-resources closes the input password when the method returns or throws.
        try (Password passwordInput = passwordInputReader.readPassword()) {
            // A shared reader means one password serves as both the old and the new one, so read it only once
            if (passwordInputReader == passwordOutputReader) {
                return readInputArgumentValues(
                        passwordInput, passwordInput,
                        rootKeyCiphertextJsonElementReader,
                        keyEncryptionKeySetCiphertextJsonElementReader
                );
            }

            // Reached only in distinct mode; this password is closed before the enclosing input
            // password.
            try (Password passwordOutput = passwordOutputReader.readPassword()) {
                return readInputArgumentValues(
                        passwordInput, passwordOutput,
                        rootKeyCiphertextJsonElementReader,
                        keyEncryptionKeySetCiphertextJsonElementReader
                );
            }
        }
    }

    /**
     * Both output arguments are parsed before anything is written, so if parsing either one
     * throws, no file has been changed yet.
     */
    private void writeOutputArgumentValues(
            OutputArgumentContext context,
            Option<String> rootOut,
            Option<String> kekOut,
            JsonElement newRootKeyCiphertextJsonElement,
            JsonElement newKeyEncryptionKeySetCiphertextJsonElement
    ) throws IOException {
        RootKeyOutputArgument rootKeyOutputArgument = new RootKeyOutputArgument(context, force);
        JsonElementWriter rootKeyCiphertextJsonElementWriter = rootKeyOutputArgument.parse(rootOut);

        KeyEncryptionKeySetOutputArgument keyEncryptionKeySetOutputArgument = new KeyEncryptionKeySetOutputArgument(context, force);
        JsonElementWriter keyEncryptionKeySetCiphertextJsonElementWriter = keyEncryptionKeySetOutputArgument.parse(kekOut);

        // The root key is written first, then the key set.
        rootKeyCiphertextJsonElementWriter.writeJsonElement(newRootKeyCiphertextJsonElement);
        keyEncryptionKeySetCiphertextJsonElementWriter.writeJsonElement(newKeyEncryptionKeySetCiphertextJsonElement);
    }

    @Override
    public Integer call() throws Exception {
        // Picocli may leave the root and kek groups null when no option in them is given, so they
        // are handed to ExclusiveOptions.get as they stand.
        Options<String> rootOptions = ExclusiveOptions.get(root);
        Option<String> rootIn = rootOptions.getIn();
        Option<String> rootOut = rootOptions.getOut();

        Options<String> kekOptions = ExclusiveOptions.get(kek);
        Option<String> kekIn = kekOptions.getIn();
        Option<String> kekOut = kekOptions.getOut();

        InputArgumentValues inputArgumentValues;
        Set<Path> fileInputPaths;

        // Closing the context ends the input phase; fileInputPaths is copied out before the close
        // so the output context can be told which files were read.
        try (DefaultInputArgumentContext context = new DefaultInputArgumentContext(spec)) {
            inputArgumentValues = readInputArgumentValues(context, rootIn, kekIn);
            fileInputPaths = context.getFileInputPaths();
        }

        // Serialized now because the output writers take JSON trees, not JWE objects.
        JsonElement newRootKeyCiphertextJsonElement = inputArgumentValues.newRootKeyCiphertext().toJsonTree();

        JsonElement oldKeyEncryptionKeySetCiphertextJsonElement = inputArgumentValues.oldKeyEncryptionKeySetCiphertextJsonElement();
        // The key set was kept as raw JSON until now because it can only be parsed into a JWE and
        // decrypted once the old root key is known.
        FlatJsonWebEncryption oldKeyEncryptionKeySetCiphertext = FlatJsonWebEncryption.fromJsonTree(
                oldKeyEncryptionKeySetCiphertextJsonElement
        );
        // The key set is wrapped with the root key itself through AES key wrap, unlike the root
        // key, which is protected by a password scheme.
        JsonWebKeySet keyEncryptionKeySet = KeyManagementUtils.decryptJsonWebKeySet(
                oldKeyEncryptionKeySetCiphertext, inputArgumentValues.oldRootKey(),
                JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM
        );

        // Re-encrypting under the new root key is what completes the rotation; an exception
        // anywhere up to here leaves every output untouched.
        FlatJsonWebEncryption newKeyEncryptionKeySetCiphertext = KeyManagementUtils.encrypt(
                keyEncryptionKeySet, inputArgumentValues.newRootKey()
        );
        JsonElement newKeyEncryptionKeySetCiphertextJsonElement = newKeyEncryptionKeySetCiphertext.toJsonTree();

        // The output context receives the paths read earlier along with the spec, and it is closed
        // after both writes.
        try (DefaultOutputArgumentContext context = new DefaultOutputArgumentContext(spec, fileInputPaths)) {
            writeOutputArgumentValues(
                    context, rootOut, kekOut,
                    newRootKeyCiphertextJsonElement,
                    newKeyEncryptionKeySetCiphertextJsonElement
            );
        }

        // Exit code 0 only after both writes succeed; any earlier exception propagates to picocli
        // instead.
        return 0;
    }
}
