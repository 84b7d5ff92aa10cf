/*
 * Entry point: hands the arguments to picocli, which dispatches to the root-key or kek
 * subcommands, and ends the JVM with the returned exit code.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import picocli.CommandLine;

@CommandLine.Command(
    name = "ignition-secrets-tool",
    mixinStandardHelpOptions = true,
    resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.IgnitionSecretsKeytool",
    subcommands = {RootKey.class, KeyEncryptionKey.class},
    versionProvider = PlatformVersionProvider.class)
public class IgnitionSecretsKeytool {

  private IgnitionSecretsKeytool() {
    // Intentionally Blank
  }

  public static void main(String[] args) {
    CommandLine commandLine = new CommandLine(new IgnitionSecretsKeytool());
    // execute reports failures as a nonzero code instead of throwing, and System.exit passes that
    // code to the calling shell.
    int exitCode = commandLine.execute(args);
    System.exit(exitCode);
  }
}
