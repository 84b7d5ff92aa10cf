/*
 * Registers the remote secret provider type under the id "remote". It supplies the settings class,
 * validates settings, builds a RemoteSecretProvider from a resource's stored config, and describes
 * the web form used to edit it. The static block adds a resource bundle for the config record
 * once, when the class is loaded.
 */
package com.garvozo.ignition.gateway.secrets.remote;

import com.garvozo.ignition.common.BundleUtil;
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
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

public class RemoteSecretProviderType extends AbstractExtensionPoint<RemoteSecretProviderConfig> implements SecretProviderType<RemoteSecretProviderConfig> {

    public static final String ID = "remote";
    private static final String NAME_KEY = "SecretProviderTypes.Remote.Display";
    private static final String DESCRIPTION_KEY = "SecretProviderTypes.Remote.Description";

    static {
        BundleUtil.get().addBundle(RemoteSecretProviderConfig.class);
    }

    public RemoteSecretProviderType() {
        super(ID, NAME_KEY, DESCRIPTION_KEY);
    }

    public Optional<Class<RemoteSecretProviderConfig>> settingsType() {
        return Optional.of(RemoteSecretProviderConfig.class);
    }

    @Override
    protected void validate(RemoteSecretProviderConfig settings, ValidationErrors.Builder errors) {
        // Null settings get a single message here instead of reaching the record's own field
        // checks, which would fail on a null receiver.
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
        }
        else {
            settings.validate(errors);
        }
    }

    @Override
    public SecretProvider createProvider(SecretProviderContext context) throws SecretProviderTypeException {
        // Raw cast: the resource's config is treated as an ExtensionPointConfig so that
        // getSettings can pull this type's settings out of it; if the settings are absent, a
        // SecretProviderTypeException is thrown.
        ExtensionPointConfig<SecretProviderConfig, ?> config = (ExtensionPointConfig) context.getResource().config();
        RemoteSecretProviderConfig settings = getSettings(config).orElseThrow(() -> new SecretProviderTypeException("Remote secret provider settings not found"));
        return new RemoteSecretProvider(context, settings);
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The form combines the shared secret provider schema with this type's settings schema and
        // is keyed by the resource type and this type's id.
        return Optional.of(new ExtensionPointResourceForm(
            SecretProviderConfig.RESOURCE_TYPE,
            "Secret Provider",
            ID,
            SchemaUtil.fromType(SecretProviderConfig.class),
            SchemaUtil.fromType(RemoteSecretProviderConfig.class)
        ));
    }
}
