/*
 * Registers the basic-token API token type. It names BasicApiTokenSettings as its settings class,
 * requires a non-blank tokenHash during validation, and builds a BasicApiToken from a decoded
 * profile config.
 */
package com.garvozo.ignition.gateway.auth.apitoken;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A simple {@link ApiTokenExtensionPoint} to create {@link BasicApiToken} instances against which a user's provided
 * API token will be validated.
 */
public class BasicApiTokenExtensionPoint extends ApiTokenExtensionPoint<BasicApiTokenSettings> {

    public static final String TYPE_ID = "basic-token";

    public BasicApiTokenExtensionPoint() {
        super(
            TYPE_ID,
            "ApiTokenTypes.Basic.Display",
            "ApiTokenTypes.Basic.Description"
        );
    }

    public Optional<Class<BasicApiTokenSettings>> settingsType() {
        return Optional.of(BasicApiTokenSettings.class);
    }

    /**
     * The same form component is returned for every component type; the type argument is not
     * consulted.
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        ReactComponentInfo reactComponentInfo = new ReactComponentInfo("CreateEditApiKeyForm", null);
        return Optional.of(reactComponentInfo);
    }

    @Override
    protected void validate(@Nullable BasicApiTokenSettings settings, ValidationErrors.Builder errors) {
        // Only presence is checked here. The hash is Base64URL-decoded later in BasicApiToken's
        // constructor, which throws IllegalArgumentException if decoding fails.
        errors.requireNotBlank("tokenHash", settings == null ? null : settings.tokenHash());
    }

    @Override
    public BasicApiToken create(
        DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource
    ) {
        // A config without settings fails with IllegalArgumentException instead of producing a
        // token.
        var settings = getSettings(decodedResource.config())
            .orElseThrow(() -> new IllegalArgumentException("Token settings missing"));

        return new BasicApiToken(settings);
    }

}
