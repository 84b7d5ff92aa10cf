/*
 * Registers the file-based secret provider as the extension point with id "file". It supplies the
 * settings class and schema and validates the settings. It builds a FileSecretProvider from the
 * settings stored on the provider resource, bound to the default file system. It also offers the
 * resource's web form and one menu action that opens a file secret management component.
 */
package com.garvozo.ignition.gateway.secrets.file;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.secrets.SecretProvider;
import com.garvozo.ignition.gateway.secrets.SecretProviderConfig;
import com.garvozo.ignition.gateway.secrets.SecretProviderContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderType;
import com.garvozo.ignition.gateway.secrets.SecretProviderTypeException;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.nio.file.FileSystems;
import java.util.List;
import java.util.Optional;

public class FileSecretProviderType
    extends AbstractExtensionPoint<FileSecretProviderConfig>
    implements SecretProviderType<FileSecretProviderConfig> {
    static {
        // Runs once when the class loads, so the bundle registered for FileSecretProviderConfig is
        // added before any instance builds a schema.
        BundleUtil
            .get()
            .addBundle(FileSecretProviderConfig.class);
    }

    public static final String ID = "file";
    private static final String NAME_KEY = "SecretProviderTypes.File.Display";
    private static final String DESCRIPTION_KEY = "SecretProviderTypes.File.Description";

    public FileSecretProviderType() {
        super(ID, NAME_KEY, DESCRIPTION_KEY);
    }

    public Optional<Class<FileSecretProviderConfig>> settingsType() {
        return Optional.of(FileSecretProviderConfig.class);
    }

    @Override
    public Optional<JsonObject> settingsSchema() {
        JsonObject settingsSchema = FileSecretProviderConfig.getJsonSchema();

        return Optional.of(settingsSchema);
    }

    @Override
    protected void validate(FileSecretProviderConfig settings, ValidationErrors.Builder errors) {
        // Null settings produce one message and skip the per-file checks, which would otherwise
        // dereference null.
        if (settings == null) {
            errors.addMessage("Settings cannot be null");

            return;
        }

        settings.validate(errors);
    }

    @Override
    public SecretProvider createProvider(SecretProviderContext context) throws SecretProviderTypeException {
        // The resource config is cast unchecked so getSettings can pull out the typed settings.
        // Absent settings become a SecretProviderTypeException.
        @SuppressWarnings("unchecked")
        ExtensionPointConfig<SecretProviderConfig, ?> config = (ExtensionPointConfig<SecretProviderConfig, ?>) context
            .getResource()
            .config();

        FileSecretProviderConfig settings = getSettings(config).orElseThrow(
            () -> new SecretProviderTypeException("File secret provider settings not found")
        );

        // With the default file system, relative file paths resolve against the working directory
        // of the running process.
        return new FileSecretProvider(context, settings, FileSystems.getDefault());
    }

    /**
     * The component type argument is ignored, so every type gets the same resource form with an
     * empty JSON object.
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
            SecretProviderConfig.RESOURCE_TYPE,
            "Secret Provider",
            ID,
            SchemaUtil.fromType(SecretProviderConfig.class),
            new JsonObject()
        ));
    }

    public List<MenuAction> getMenuActions() {
        return List.of(
            new MenuAction(
                "Manage Secrets",
                "File Secret Management",
                new ReactComponentInfo("FileSecretManagement", null),
                true
            )
        );
    }
}
