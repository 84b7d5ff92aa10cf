/*
 * Declares a picocli command named root that carries no options or logic of its own and only
 * groups the GenerateRootKey and RotateRootKey subcommands beneath it.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.gateway.secrets.cli.util.PlatformVersionProvider;

import picocli.CommandLine;

/**
 * The standard help and version options come from the mixin flag, with version text supplied by
 * PlatformVersionProvider.
 */
@CommandLine.Command(name = "root",
        mixinStandardHelpOptions = true,
        resourceBundle = "com.garvozo.ignition.gateway.secrets.cli.cmd.RootKey",
        subcommands = {
                GenerateRootKey.class,
                RotateRootKey.class
        },
        versionProvider = PlatformVersionProvider.class)
class RootKey {

    RootKey() {
        super();
    }
}
