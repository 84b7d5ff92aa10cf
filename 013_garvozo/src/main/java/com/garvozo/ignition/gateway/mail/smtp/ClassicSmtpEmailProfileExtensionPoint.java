/*
 * Registers the classic SMTP email profile type with the gateway config system. It supplies the
 * type id and display keys, links the stored password to the secrets system, builds
 * ClassicSmtpEmailProfile instances, validates submitted configs and describes the web form. The
 * static block registers the config class's resource bundle once, when the class is loaded and
 * before any instance exists. A config passes validation when it is non-null, has settings, has a
 * non-blank hostname and has a valid port.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.mail.EmailProfileType;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class ClassicSmtpEmailProfileExtensionPoint extends AbstractEmailProfileExtensionPoint<ClassicSmtpEmailProfileSettingsConfig> {

    /**
     * ID also names the resource type, so changing it changes both.
     */
    public static final String ID = "smtp.classic";
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", ID);
    private static final String NAME_KEY = "EmailProfileTypes.Smtp.Classic.Display";
    private static final String DESCRIPTION_KEY = "EmailProfileTypes.Smtp.Classic.Description";

    static {
        // Runs once on class load, so the bundle is registered before the constructor passes the
        // display keys to the superclass.
        BundleUtil.get().addBundle(ClassicSmtpEmailProfileSettingsConfig.class);
    }

    public ClassicSmtpEmailProfileExtensionPoint() {
        super(ID, NAME_KEY, DESCRIPTION_KEY, ClassicSmtpEmailProfileSettingsConfig.class);

        // The password lives at settings.password; these two functions let the secrets system read
        // and replace that secret config on a resource.
        addReferenceProperty("settings.password",
                SecretReferenceProperty.<ClassicSmtpEmailProfileSettingsConfig>builder()
                        .setGetSecretConfigFunction(resource -> resource.getSettings().getPassword())
                        .setUpdateSecretConfigFunction(ClassicSmtpEmailProfileSettingsConfig::setPassword)
                        .build());
    }

    @Override
    public ClassicSmtpEmailProfile createNewProfile(EmailProfileType.FactoryContext context, ClassicSmtpEmailProfileSettingsConfig config) throws Exception {
        return new ClassicSmtpEmailProfile(context, config);
    }

    @Override
    protected void validate(@Nullable ClassicSmtpEmailProfileSettingsConfig config, ValidationErrors.Builder errors) {
        // A null config records one message and returns, skipping the field checks that would
        // dereference it.
        if (config == null) {
            errors.addMessage("Config cannot be null");
            return;
        }

        errors.requireNotNull("settings", config.getSettings());

        errors.requireNotBlank("settings.hostname", config.getSettings().getHostname());
        // Errors accumulate in the builder instead of being thrown, so hostname and port problems
        // are reported together.
        ValidationUtils.checkValidPort(errors, "settings.port", config.getSettings().getPort());
    }

    @Override
    protected void customizeGson(GsonBuilder builder) {
        // serialize null fields too
        builder.serializeNulls();
    }

    @Override
    public Optional<ClassicSmtpEmailProfileSettingsConfig> defaultSettings() {
        // New profiles start from the shared DEFAULT_SETTINGS instance.
        return Optional.of(ClassicSmtpEmailProfileSettingsConfig.DEFAULT_SETTINGS);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The same form is returned whatever component type is asked for, built from schemas of
        // the generic profile config and of this type's settings.
        return Optional.of(
                new ExtensionPointResourceForm(
                        RESOURCE_TYPE,
                        "Email Profile",
                        ID,
                        SchemaUtil.fromType(EmailProfileConfig.class),
                        SchemaUtil.fromType(ClassicSmtpEmailProfileSettingsConfig.class),
                        Set.of("ADVANCED")
                )
        );
    }
}
