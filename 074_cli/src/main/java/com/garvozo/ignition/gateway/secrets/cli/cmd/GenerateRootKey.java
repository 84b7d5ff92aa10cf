/*
 * Creates a new root key, encrypts it under a password and writes the ciphertext as JSON. The
 * prompts come from the command's resource bundle, and the password source comes from the pass
 * option, falling back to IGNITION_ROOT_KEY_PASSWORD when no value is given. All reading happens
 * inside an input context that records the files it opened. The serialized ciphertext is then
 * written through a separate output context built from those paths, with the destination chosen by
 * the root option and the force flag.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultInputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.DefaultOutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.pwd.PasswordInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.root.RootKeyOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.ForceOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.PasswordOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.RootKeyOption;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.PasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;

import picocli.CommandLine;

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.GenerateRootKey",
    versionProvider = PlatformVersionProvider.class)
class GenerateRootKey extends AbstractCommand {

  @CommandLine.Mixin
  PasswordOption pass;

  @CommandLine.Mixin
  RootKeyOption root;

  @CommandLine.Mixin
  ForceOption force;

  @Override
  public Integer call() throws Exception {
    // getString throws MissingResourceException if either prompt key is absent from the bundle,
    // before any input is read.
    ResourceBundle resourceBundle = spec.resourceBundle();
    String passPrompt = resourceBundle.getString("prompt.pass.0");
    String passVerifyPrompt = resourceBundle.getString("prompt.pass.1");

    FlatJsonWebEncryption rootKeyCiphertext;
    Set<Path> fileInputPaths;

    // The password must be read while this context is open, since file, console and standard input
    // readers draw their streams from it.
    try (DefaultInputArgumentContext context = new DefaultInputArgumentContext(spec)) {
      PasswordInputArgument passwordInputArgument = new PasswordInputArgument(
          context, "IGNITION_ROOT_KEY_PASSWORD", passPrompt, passVerifyPrompt);

      // Parsing only selects the source; nothing is read until readPassword is called below.
      PasswordReader passwordReader = passwordInputArgument.parse(pass);
      JsonWebKey rootKey = KeyManagementUtils.generateJsonWebKey();
      // Try-with-resources closes the Password right after encryption, so it lives only for the
      // encrypt call.
      try (Password password = passwordReader.readPassword()) {
        rootKeyCiphertext = KeyManagementUtils.encrypt(rootKey, password);
      }
      // Captured before the context closes so the output context can be given the paths that were
      // read.
      fileInputPaths = context.getFileInputPaths();
    }

    JsonElement rootKeyCiphertextJsonElement = rootKeyCiphertext.toJsonTree();

    // The output context is opened only after the input context has closed.
    try (DefaultOutputArgumentContext context =
        new DefaultOutputArgumentContext(spec, fileInputPaths)) {

      RootKeyOutputArgument rootKeyOutputArgument = new RootKeyOutputArgument(context, force);
      JsonElementWriter rootKeyWriter = rootKeyOutputArgument.parse(root);
      rootKeyWriter.writeJsonElement(rootKeyCiphertextJsonElement);
    }

    return 0;
  }
}
