/*
 * Holds the file secret provider's settings as a map from secret name to file config.
 * getJsonSchema describes that map as an object whose additional properties each follow
 * FileSecretConfig's schema, so secret names are free-form keys. getConfig and validate both
 * accept a null map.
 */
package com.garvozo.ignition.gateway.secrets.file;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public record FileSecretProviderConfig(
    @DescriptionKey("FileSecretProviderConfig.provider.files.desc")
    Map<String, FileSecretConfig> files
) {
    public static JsonObject getJsonSchema() {
        return SchemaUtil
            .builder()
            .type(JsonType.OBJECT)
            .property(
                "files",
                (Consumer<SchemaUtil.Builder>) secretsSchema -> secretsSchema
                    .type(JsonType.OBJECT)
                    .title(BundleUtil.i18n("FileSecretProviderConfig.config.files.title"))
                    .description(BundleUtil.i18n("FileSecretProviderConfig.config.files.desc"))
                    .additionalProperties(secretSchema -> secretSchema
                        .copy(SchemaUtil.fromType(FileSecretConfig.class))
                        .titleKey("FileSecretProviderConfig.config.files.propertyName.title")
                        .descriptionKey("FileSecretProviderConfig.config.files.propertyName.desc")
                    )
            )
            .required()
            .build();
    }

    /**
     * A null map or an unknown name both give an empty Optional. For example, asking for a name
     * absent from the map returns empty through ofNullable.
     */
    public Optional<FileSecretConfig> getConfig(String name) {
        if (files() == null)
            return Optional.empty();

        return Optional.ofNullable(files().get(name));
    }

    /**
     * Every entry is checked against the same builder, so errors from all secrets are collected
     * together. A null map adds no errors.
     */
    public void validate(ValidationErrors.Builder errors) {
        if (files() != null)
            files.values().forEach(fileConfig -> fileConfig.validate(errors));
    }
}
