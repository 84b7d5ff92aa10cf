/*
 * Groups the key encryption key set subcommands under "kek"; it has no behavior of its own, so
 * picocli runs only the chosen subcommand.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import picocli.CommandLine;

@CommandLine.Command(
    name = "kek",
    mixinStandardHelpOptions = true,
    resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.KeyEncryptionKey",
    subcommands = {
        GenerateKeyEncryptionKey.class,
        ListKeyEncryptionKeys.class,
        PrimaryKeyEncryptionKey.class,
        RemoveKeyEncryptionKey.class,
        RotateKeyEncryptionKey.class
    },
    versionProvider = PlatformVersionProvider.class)
class KeyEncryptionKey {
  // Intentionally blank
}
