package com.garvozo.ignition.gateway.secrets.cli.cmd;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.auth.jwe.JsonWebEncryptionAlgorithms;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.pwd.PasswordInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.root.RootKeyInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;
import com.garvozo.ignition.gateway.secrets.cli.opt.PasswordOption;
import com.garvozo.ignition.gateway.secrets.cli.opt.RootKeyOption;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.PasswordReader;
import com.garvozo.ignition.gateway.secrets.pwd.Password;

import java.io.IOException;
import java.util.ResourceBundle;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

import picocli.CommandLine;

/**
 * Defines a command that uses a password input argument and a root key input argument to decrypt the root key input
 * argument using the password input argument.
 */
public abstract class ReadRootKey extends AbstractCommand {

    @CommandLine.Mixin
    PasswordOption pass;

    @CommandLine.Mixin
    RootKeyOption root;

    // @formatter:off
    /**
     * Reads and decrypts the root key input argument.
     * @param context from which input and output arguments occur.
     * @return the value of the root key input argument.
     * @throws IOException if an input or output error occurs.
     * @throws JoseException if the root key cannot be decrypted.
     */
    // @formatter:on
    JsonWebKey readRootKey(InputArgumentContext context) throws IOException, JoseException {
        ResourceBundle resourceBundle = spec.resourceBundle();
        // The prompt text comes from the command's resource bundle, so each command must define
        // the key prompt.pass.0.
        String passPrompt = resourceBundle.getString("prompt.pass.0");
        // The password can be supplied through the IGNITION_ROOT_KEY_PASSWORD environment variable
        // as an alternative to the option or prompt.
        PasswordInputArgument passwordInputArgument =
                new PasswordInputArgument(context, "IGNITION_ROOT_KEY_PASSWORD", passPrompt);
        PasswordReader passwordReader = passwordInputArgument.parse(pass);

        RootKeyInputArgument rootKeyInputArgument = new RootKeyInputArgument(context);
        JsonElementReader rootKeyReader = rootKeyInputArgument.parse(root);

        // try-with-resources closes the password once decryption finishes or fails, so it does not
        // outlive this method.
        try (Password password = passwordReader.readPassword()) {
            JsonElement rootKeyCiphertextJsonElement = rootKeyReader.readJsonElement();
            FlatJsonWebEncryption rootKeyCiphertext =
                    FlatJsonWebEncryption.fromJsonTree(rootKeyCiphertextJsonElement);
            // The root key must have been encrypted with PBES2-HS512+A256KW and AES-256-GCM; any
            // other algorithm is rejected.
            return KeyManagementUtils.decryptJsonWebKey(rootKeyCiphertext, password.asDecryptionKeyResolver(),
                    JsonWebEncryptionAlgorithms.PBES2_HS512_A256KW_WITH_AES_256_GCM);
        }
    }
}
