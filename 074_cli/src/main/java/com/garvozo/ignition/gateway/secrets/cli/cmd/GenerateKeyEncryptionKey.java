/*
 * Creates a new key encryption key set and stores it encrypted under the root key. The command
 * reads the root key through the inherited readRootKey in an input context and records which files
 * that context opened. It then generates the key set, encrypts it, and serializes the result to a
 * JSON tree. Finally it writes that tree through an output context, choosing the destination from
 * the kek option and the force flag. The input context is closed before the output context opens.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultInputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultOutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.OutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.kek.KeyEncryptionKeySetOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.ForceOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.KeyEncryptionKeySetOption;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.GenerateKeyEncryptionKey",
    versionProvider = PlatformVersionProvider.class)
class GenerateKeyEncryptionKey extends ReadRootKey {

  @CommandLine.Mixin
  KeyEncryptionKeySetOption kek;

  @CommandLine.Mixin
  ForceOption force;

  /**
   * Builds the output argument from the force option, then lets it resolve the kek option into a
   * writer before the ciphertext JSON is written.
   */
  private void writeKeyEncryptionKeySet(
      OutputArgumentContext context,
      JsonElement keyEncryptionKeySetCiphertextJsonElement) throws IOException {

    KeyEncryptionKeySetOutputArgument keyEncryptionKeySetOutputArgument =
        new KeyEncryptionKeySetOutputArgument(context, force);

    JsonElementWriter keyEncryptionKeySetWriter = keyEncryptionKeySetOutputArgument.parse(kek);
    keyEncryptionKeySetWriter.writeJsonElement(keyEncryptionKeySetCiphertextJsonElement);
  }

  @Override
  public Integer call() throws Exception {

    JsonWebKey rootKey;
    Set<Path> fileInputPaths;

    // The file input paths are copied out while the context is still open, because the output
    // context below needs them after this one is closed.
    try (DefaultInputArgumentContext context = new DefaultInputArgumentContext(spec)) {
      rootKey = readRootKey(context);
      fileInputPaths = context.getFileInputPaths();
    }

    // Generation and encryption happen between the two contexts, so no input or output stream is
    // open while keys are created.
    JsonWebKeySet encryptionKeySet = KeyManagementUtils.generateEncryptionKeySet();

    FlatJsonWebEncryption keyEncryptionKeySetCiphertext =
        KeyManagementUtils.encrypt(encryptionKeySet, rootKey);

    JsonElement keyEncryptionKeySetCiphertextJsonElement = keyEncryptionKeySetCiphertext.toJsonTree();

    // The output context receives the set of paths that were read as input.
    try (DefaultOutputArgumentContext context =
            new DefaultOutputArgumentContext(spec, fileInputPaths)) {

      writeKeyEncryptionKeySet(context, keyEncryptionKeySetCiphertextJsonElement);
    }

    return 0;
  }
}
