/*
 * Defines the "internal" secret provider type: it names the settings class and schema, registers
 * the Gson adapters for those settings, builds InternalSecretProvider instances from a resource's
 * config, and exposes a web UI form and one menu action. createProvider reads settings through the
 * inherited getSettings and fails with SecretProviderTypeException when none are found. Both
 * adapters are registered together because the provider config adapter deserializes each secret
 * through the Gson context.
 */
package com.garvozo.ignition.gateway.secrets.internal;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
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

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class InternalSecretProviderType extends AbstractExtensionPoint<InternalSecretProviderConfig> implements SecretProviderType<InternalSecretProviderConfig>  {
    public static final String ID = "internal";
    /**
     * Bundle keys, not display text; they are handed to the superclass constructor together with
     * the ID.
     */
    private static final String NAME_KEY = "SecretProviderTypes.Internal.Display";
    private static final String DESCRIPTION_KEY = "SecretProviderTypes.Internal.Description";

    public InternalSecretProviderType() {
        super(ID, NAME_KEY, DESCRIPTION_KEY);
    }

    public Optional<Class<InternalSecretProviderConfig>> settingsType() {
        return Optional.of(InternalSecretProviderConfig.class);
    }

    @Override
    public Optional<JsonObject> settingsSchema() {
        // The schema is rebuilt on each call rather than cached.
        final JsonObject settingsSchema = InternalSecretProviderConfig.getJsonSchema();
        return Optional.of(settingsSchema);
    }

    protected void customizeGson(GsonBuilder builder) {
        // Registers both adapters; without the InternalSecretConfig one, the per-entry calls in
        // InternalSecretProviderConfig's adapter would not reach that class's adapter.
        Objects.requireNonNull(builder, "builder cannot be null")
            .registerTypeAdapter(InternalSecretConfig.class, new InternalSecretConfig.GsonAdapter())
            .registerTypeAdapter(InternalSecretProviderConfig.class, new InternalSecretProviderConfig.GsonAdapter());
    }

    @Override
    public SecretProvider createProvider(SecretProviderContext context) throws SecretProviderTypeException {
        final ExtensionPointConfig<SecretProviderConfig, ?> config = context.getResource().config();
        // Empty settings end creation with SecretProviderTypeException instead of building a
        // provider without configuration.
        final InternalSecretProviderConfig settings = getSettings(config)
            .orElseThrow(() -> new SecretProviderTypeException("Internal secret provider settings not found"));

        return new InternalSecretProvider(context, settings);
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The type argument is not consulted, so every component type gets the same form, whose
        // schema comes from SecretProviderConfig rather than from settingsSchema.
        return Optional.of(new ExtensionPointResourceForm(
            SecretProviderConfig.RESOURCE_TYPE,
            "Secret Provider",
            ID,
            SchemaUtil.fromType(SecretProviderConfig.class),
            new JsonObject()
        ));
    }

    public List<MenuAction> getMenuActions() {
        // A single action that opens the "InternalSecretManagement" React component.
        return List.of(
            new MenuAction(
                "Manage Secrets",
                "Internal Secret Management",
                new ReactComponentInfo("InternalSecretManagement", null),
                true
            )
        );
    }
}
