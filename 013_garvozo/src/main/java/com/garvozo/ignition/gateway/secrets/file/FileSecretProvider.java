/*
 * Serves secrets from files, with each secret name mapped to a FileSecretConfig in the provider
 * config. list returns the configured names. read finds the name's config and checks that the path
 * is a non-empty, readable regular file. It then reads every byte and either wraps them as
 * plaintext or parses them as JSON and decrypts them through the gateway's system encryption
 * service. A name with no config raises SecretNotFoundException, and other failures raise
 * SecretProviderException.
 */
package com.garvozo.ignition.gateway.secrets.file;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretNotFoundException;
import com.garvozo.ignition.gateway.secrets.SecretProvider;
import com.garvozo.ignition.gateway.secrets.SecretProviderContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderException;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class FileSecretProvider implements SecretProvider {
    private final SecretProviderContext context;
    private final FileSecretProviderConfig config;
    /**
     * File paths are resolved against this file system rather than a global one, and the type
     * supplies the default file system.
     */
    private final FileSystem fileSystem;

    public FileSecretProvider(
        SecretProviderContext context,
        FileSecretProviderConfig config,
        FileSystem fileSystem
    ) {
        this.context = context;
        this.config = config;
        this.fileSystem = fileSystem;
    }

    @Override
    public List<String> list() throws SecretProviderException {
        Map<String, FileSecretConfig> files = config.files();

        // A missing or empty map gives an empty list rather than an error.
        if (files == null || files.isEmpty())
            return List.of();

        return files.keySet().stream().toList();
    }

    @Override
    public Plaintext read(String secretName) throws SecretProviderException {
        // Given the secret name, look up the file config
        FileSecretConfig fileConfig = config
            .getConfig(secretName)
            .orElseThrow(() -> new SecretNotFoundException("No matching configuration found for secret: " + secretName));

        // Resolve the file that's being asked for
        Path secretPath;
        try {
            secretPath = fileSystem.getPath(fileConfig.filePath());

            // Files.size can throw an IOException, which the generic catch below wraps with the
            // configured path. A size of zero rejects empty files.
            if (!Files.exists(secretPath) ||
                !Files.isRegularFile(secretPath) ||
                !Files.isReadable(secretPath) ||
                Files.size(secretPath) <= 0) {
                throw new SecretProviderException(
                    "The requested secret file does not exist, is not a file, is not readable or is empty: " + secretPath.toAbsolutePath()
                );
            }
        } catch (SecretProviderException e) {
            // Rethrown unchanged so the specific message above is not buried under the generic
            // wrapper.
            throw e;
        } catch (Exception e) {
            throw new SecretProviderException("Error accessing the secret file: " + fileConfig.filePath(), e);
        }

        // Read the file
        try {
            byte[] fileBytes = Files.readAllBytes(secretPath);

            // A null fileType would make this switch throw, and that error is then wrapped as a
            // read error. validate normally prevents it.
            return switch (fileConfig.fileType()) {
                case CLEARTEXT -> Plaintext.fromBytes(fileBytes);
                // Any SecretProviderException from readJweCiphertext becomes the cause of the
                // outer read error.
                case CIPHERTEXT -> readJweCiphertext(secretName, fileBytes);
            };
        } catch (Exception e) {
            throw new SecretProviderException(
                "Error reading secret file: " + secretPath.toAbsolutePath(),
                e
            );
        }
    }

    private Plaintext readJweCiphertext(String secretName, byte[] fileBytes) throws SecretProviderException {
        try {
            // The file is decoded as UTF-8 and must hold a JSON document in the form the system
            // encryption service expects for decryption.
            String jsonString = new String(fileBytes, StandardCharsets.UTF_8);
            JsonElement cipherText = JsonParser.parseString(jsonString);

            return context
                .getGatewayContext()
                .getSystemEncryptionService()
                .decryptFromJson(cipherText);
        } catch (Exception e) {
            throw new SecretProviderException("Error reading secret: " + secretName, e);
        }
    }
}
