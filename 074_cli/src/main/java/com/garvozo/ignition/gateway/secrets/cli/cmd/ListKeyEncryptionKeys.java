/*
 * Prints the decrypted key encryption key set as JSON. The root key and the stored key set
 * ciphertext are read together through the inherited readInputArgumentValues inside an input
 * context. The ciphertext is parsed from JSON and decrypted with the root key. The resulting key
 * set is serialized with the shared GSON instance to the console writer, or to standard output
 * when there is no console.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultInputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.opt.KeyEncryptionKeySetOption;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import java.io.Console;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

import picocli.CommandLine;

@CommandLine.Command(
    name = "list",
    mixinStandardHelpOptions = true,
    resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.ListKeyEncryptionKeys",
    versionProvider = PlatformVersionProvider.class)
class ListKeyEncryptionKeys extends ReadKeyEncryptionKeySet {

  @CommandLine.Mixin
  KeyEncryptionKeySetOption kek;

  @Override
  public Integer call() throws Exception {
    ReadKeyEncryptionKeySet.InputArgumentValues inputArgumentValues;

    // Both values are read in one context, which is closed before decryption starts.
    try (DefaultInputArgumentContext context = new DefaultInputArgumentContext(spec)) {
      inputArgumentValues = readInputArgumentValues(context, kek);
    }

    JsonWebKey rootKey = inputArgumentValues.rootKey();
    JsonElement oldKeyEncryptionKeySetCiphertextJsonElement =
        inputArgumentValues.oldKeyEncryptionKeySetCiphertextJsonElement();

    FlatJsonWebEncryption keyEncryptionKeySetCiphertext =
        FlatJsonWebEncryption.fromJsonTree(oldKeyEncryptionKeySetCiphertextJsonElement);

    // Decryption requires the A256KW with AES-256-GCM algorithm pair, so a ciphertext produced
    // with another algorithm is not decrypted here.
    JsonWebKeySet keyEncryptionKeySet =
        KeyManagementUtils.decryptJsonWebKeySet(
            keyEncryptionKeySetCiphertext, rootKey, JsonWebEncryptionAlgorithms.A256KW_WITH_AES_256_GCM);

    // System.console() is null when the process has no interactive console, as when output is
    // piped or redirected, so a UTF-8 PrintWriter over System.out is used instead.
    Console console = System.console();
    PrintWriter writer;
    if (console == null) {
      writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8);
    } else {
      writer = console.writer();
    }
    KeyManagementUtils.GSON.toJson(keyEncryptionKeySet, JsonWebKeySet.class, writer);
    writer.println();
    // The console's writer (JDK 22+) does not flush on println.
    writer.flush();

    return 0;
  }
}
