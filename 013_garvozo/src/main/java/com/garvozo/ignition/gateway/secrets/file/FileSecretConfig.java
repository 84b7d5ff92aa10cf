/*
 * Describes one file-backed secret: an optional description, the file path, and whether the
 * contents are cleartext or encrypted. Annotations supply the i18n keys and required markers for
 * its generated schema.
 */
package com.garvozo.ignition.gateway.secrets.file;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey;

public record FileSecretConfig(
    @TitleKey("FileSecretProviderConfig.config.files.description.title")
    @DescriptionKey("FileSecretProviderConfig.config.files.description.desc")
    String description,

    @TitleKey("FileSecretProviderConfig.config.files.filePath.title")
    @DescriptionKey("FileSecretProviderConfig.config.files.filePath.desc")
    @Required
    String filePath,

    @TitleKey("FileSecretProviderConfig.config.files.fileType.title")
    @DescriptionKey("FileSecretProviderConfig.config.files.fileType.desc")
    @Required
    FileType fileType
) {
    /**
     * Adds errors to the shared builder for a blank filePath or a null fileType, and does nothing
     * to the description.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotBlank("filePath", filePath);
        errors.requireNotNull("fileType", fileType);
    }

    /**
     * Cleartext bytes are returned as they are, while ciphertext is parsed as JSON and decrypted
     * by the provider.
     */
    public enum FileType {
        CLEARTEXT,
        CIPHERTEXT
    }
}
