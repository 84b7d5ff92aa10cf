package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultInputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultOutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.OutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.kek.KeyEncryptionKeySetOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.ExclusiveKeyEncryptionKeySetOptions;
import com.garvozo.ignition.gateway.secrets.cli.opt.ExclusiveOptions;
import com.garvozo.ignition.gateway.secrets.cli.opt.ForceOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;
import com.garvozo.ignition.gateway.secrets.cli.opt.Options;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

/**
 * Defines a command that mutates its {@link JsonWebKeySet} input argument and writes the mutated version of it to its
 * {@link JsonWebKeySet} output argument.
 */
public abstract class MutateKeyEncryptionKeySet extends ReadKeyEncryptionKeySet {

    /**
     * Holds the mutually exclusive key encryption key set options from which the input and output
     * options are resolved together.
     */
    @CommandLine.ArgGroup
    ExclusiveKeyEncryptionKeySetOptions kek;

    @CommandLine.Mixin
    ForceOption force;

    /**
     * Mutates the specified {@code keyEncryptionKeySet} in any desired way as defined by the implementing subtype.
     *
     * @param keyEncryptionKeySet the key encryption key set to mutate.
     *
     * @throws Exception if an error occurred during the process.
     */
    abstract void mutate(JsonWebKeySet keyEncryptionKeySet) throws Exception;

    // @formatter:off
    /**
     * Writes output arguments of this command.
     * @param context to which input and output arguments occur.
     * @param kekOut option that supports the key encryption key set output argument.
     * @param newKeyEncryptionKeySetCiphertextJsonElement containing the value of the key encryption key set output
     *                                                    argument.
     * @throws IOException if an input or output error occurs.
     */
    // @formatter:on
    private void writeOutputArgumentValues(
            OutputArgumentContext context, Option<String> kekOut,
            JsonElement newKeyEncryptionKeySetCiphertextJsonElement) throws IOException {
        // The force option is passed on so the output argument decides whether an existing target
        // may be overwritten.
        KeyEncryptionKeySetOutputArgument keyEncryptionKeySetOutputArgument =
                new KeyEncryptionKeySetOutputArgument(context, force);
        JsonElementWriter keyEncryptionKeySetWriter = keyEncryptionKeySetOutputArgument.parse(kekOut);
        keyEncryptionKeySetWriter.writeJsonElement(newKeyEncryptionKeySetCiphertextJsonElement);
    }

    // @formatter:off
    /**
     * {@inheritDoc}
     * @return {@code 0}
     * @throws Exception if an input or output error occurs, decryption fails, argument parsing fails, or the mutation
     *                   fails.
     */
    // @formatter:on
    @Override
    public Integer call() throws Exception {
        Options<String> kekOptions = ExclusiveOptions.get(kek);
        Option<String> kekIn = kekOptions.getIn();
        Option<String> kekOut = kekOptions.getOut();
        InputArgumentValues inputArgumentValues;
        Set<Path> fileInputPaths;
        // The input context is closed before decryption begins, so all reads finish first; the
        // file paths it saw are kept to hand to the output context.
        try (DefaultInputArgumentContext context = new DefaultInputArgumentContext(spec)) {
            inputArgumentValues = readInputArgumentValues(context, kekIn);
            fileInputPaths = context.getFileInputPaths();
        }

        JsonWebKey rootKey = inputArgumentValues.rootKey();
        JsonElement oldKeyEncryptionKeySetCiphertextJsonElement =
                inputArgumentValues.oldKeyEncryptionKeySetCiphertextJsonElement();
        FlatJsonWebEncryption oldKeyEncryptionKeySetCiphertext =
                FlatJsonWebEncryption.fromJsonTree(oldKeyEncryptionKeySetCiphertextJsonElement);
        // Decryption is pinned to A256KW with AES-256-GCM, so a set encrypted under any other
        // algorithm pair fails here before any mutation runs.
        JsonWebKeySet keyEncryptionKeySet = KeyManagementUtils.decryptJsonWebKeySet(oldKeyEncryptionKeySetCiphertext,
                rootKey, JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM);

        // Mutate key encryption key set in implementing subtype specific way
        mutate(keyEncryptionKeySet);

        // The mutated set is encrypted again under the same root key, so the root key stays
        // unchanged and only the key encryption key set ciphertext is replaced.
        FlatJsonWebEncryption newKeyEncryptionKeySetCiphertext =
                KeyManagementUtils.encrypt(keyEncryptionKeySet, rootKey);
        JsonElement newKeyEncryptionKeySetCiphertextJsonElement = newKeyEncryptionKeySetCiphertext.toJsonTree();

        // Receiving the input file paths lets the output context relate output targets to files
        // already read, such as writing the new set back over the file it came from.
        try (DefaultOutputArgumentContext context = new DefaultOutputArgumentContext(spec, fileInputPaths)) {
            writeOutputArgumentValues(context, kekOut, newKeyEncryptionKeySetCiphertextJsonElement);
        }
        // Zero is returned only after the output has been written; any failure before that
        // propagates as an exception instead.
        return 0;
    }
}
