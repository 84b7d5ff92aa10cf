/*
 * Stores an ExtensionPointConfig as one JSON object with a "profile" member and an optional
 * "settings" member, written to config.json and, when a backup is given, also to
 * backupConfig.json. The profile is handled by plain Gson against the profile class. The settings
 * are handled by the extension point named by the profile's type, looked up in the shared
 * collection: encoding uses its encode when it exposes a settings class, while decoding always
 * goes through its optional upgrader and then its decode. Decoding then runs the optional profile
 * validator and the extension point's settings validator and reports all their errors together.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExtensionPointResourceCodec<P extends ExtensionPointProfileConfig>
    implements JsonResourceCodec<ExtensionPointConfig<P, ?>> {
    private final Class<P> profileType;
    private final ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection;
    private final Gson gson;
    private final ResourceValidator<P> profileValidator;

    public ExtensionPointResourceCodec(
        @NonNull Class<P> profileType,
        @NonNull ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection,
        @NonNull Gson gson,
        @Nullable ResourceValidator<P> profileValidator) {

        // Preconditions.checkNotNull throws NullPointerException with these messages;
        // profileValidator is the one argument allowed to be null, and null means profiles are not
        // validated.
        Preconditions.checkNotNull(profileType, "Profile type must not be null");
        Preconditions.checkNotNull(extensionPointCollection, "Extension point collection must not be null");
        Preconditions.checkNotNull(gson, "Gson must not be null");
        this.profileType = profileType;
        this.extensionPointCollection = extensionPointCollection;
        this.gson = gson;
        this.profileValidator = profileValidator;
    }

    public Class<P> getProfileType() {
        return profileType;
    }

    /**
     * Encodes the given ExtensionPointConfig object into a JSON format and adds it
     * to the provided ResourceBuilder.
     *
     * @param config the ExtensionPointConfig object to encode; must not be null
     * @param builder the ResourceBuilder where the encoded JSON object will be added; must not be null
     */
    @Override
    public void encode(ExtensionPointConfig<P, ?> config, ResourceBuilder builder) {
        // Only config.json is written here; the three-argument form below also writes
        // backupConfig.json using the same encoding steps.
        builder.putData("config.json",
            gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(config))));
    }

    /**
     * Encodes the given ExtensionPointConfig and backupConfig object into a JSON format and adds it
     * to the provided ResourceBuilder.
     *
     * @param config the ExtensionPointConfig object to encode; must not be null
     * @param backupConfig the backup ExtensionPointConfig object to encode; must not be null
     * @param builder the ResourceBuilder where the encoded JSON object will be added; must not be null
     */
    @Override
    public void encode(ExtensionPointConfig<P, ?> config, ExtensionPointConfig<P, ?> backupConfig, ResourceBuilder builder) {
        builder.putData("config.json",
                gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(config))))
            .putData("backupConfig.json",
                gson.toJson(JsonUtilities.createDeterministicCopy(encodeToJson(backupConfig))));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private <S> JsonElement encodeToJson(ExtensionPoint<S> extensionPoint, Object settings) {
        // Settings are cast to the class derived from the extension point's default settings, so a
        // settings object of another class fails here with ClassCastException; with no known
        // class, Gson serializes the object by reflection instead.
        Optional<Class<S>> optSettingsType = extensionPoint.settingsType();
        if (optSettingsType.isPresent()) {
            Class<S> settingsType = optSettingsType.get();
            S castedSettings = settingsType.cast(settings);
            return extensionPoint.encode(castedSettings);
        } else {
            return gson.toJsonTree(settings);
        }
    }

    public JsonElement encodeToJson(P profile) {
        // Profiles are always serialized by reflection with the codec's Gson, never by an
        // extension point.
        return gson.toJsonTree(profile);
    }

    @Override
    public JsonElement encodeToJson(ExtensionPointConfig<P, ?> resource) {

        JsonObject obj = new JsonObject();

        // a profile must always be present
        P profile = resource.profile();
        obj.add(ExtensionPoint.PROFILE_KEY, encodeToJson(profile));

        // Add settings only if they are present
        resource.settings().ifPresent(settings -> {
            // An unknown type id does not stop encoding: the settings are then written with plain
            // Gson, whereas decodeFromJson rejects the same unknown type.
            Optional<? extends ExtensionPoint<?>> optExtensionPoint = extensionPointCollection.getType(profile.type());
            JsonElement settingsElement;
            if (optExtensionPoint.isPresent()) {
                ExtensionPoint<?> extensionPoint = optExtensionPoint.get();
                settingsElement = encodeToJson(extensionPoint, settings);
            } else {
                settingsElement = gson.toJsonTree(settings);
            }
            obj.add(ExtensionPoint.SETTINGS_KEY, settingsElement);
        });

        return obj;
    }

    @Override
    public ExtensionPointConfig<P, ?> decodeFromJson(JsonElement json) throws DecodingException {

        // profile will always be present
        JsonObject profileJson = JsonUtilities.readObject(json, ExtensionPoint.PROFILE_KEY).orElse(null);
        // When no profile object is found this is a decoding error rather than a validation error,
        // since nothing can be decoded without it.
        if (profileJson == null) {
            throw new DecodingException("Profile configuration missing");
        }
        P profile;
        try {
            // Any Gson failure, including malformed values, is wrapped so callers see only
            // DecodingException.
            profile = gson.fromJson(profileJson, profileType);
        } catch (Exception ex) {
            throw new DecodingException("Error parsing profile configuration.", ex);
        }

        // The type is checked before any settings are read, because it picks the extension point
        // that decodes them; both failures point at the field path "profile.type".
        if (StringUtils.isBlank(profile.type())) {
            throw new ValidationException(ValidationErrors.forField(ExtensionPoint.PROFILE_KEY + ".type", "'type' is required."));
        }
        ExtensionPoint<?> extensionPoint = extensionPointCollection.getType(profile.type())
            .orElseThrow(() -> new ValidationException(
                ValidationErrors.forField(ExtensionPoint.PROFILE_KEY + ".type", "Extension point '%s' not found.".formatted(profile.type()))));

        // The profile validator's errors are kept rather than thrown, so profile and settings
        // problems are reported in one exception.
        ValidationErrors profileErrors = Optional.ofNullable(profileValidator)
            .flatMap(v -> v.validate(profile))
            .orElse(null);

        JsonElement settingsJson = JsonUtilities.readObject(json, ExtensionPoint.SETTINGS_KEY).orElse(null);
        // The upgrader, when the extension point has one, rewrites the settings JSON before decode
        // sees it; without settings JSON no upgrader runs and settings stay null.
        JsonElement upgradedSettingsJson = settingsJson != null
            ? extensionPoint.getSettingsUpgrader()
                .map(u -> u.upgrade(settingsJson))
                .orElse(settingsJson)
            : null;

        Object settings = upgradedSettingsJson != null
            ? extensionPoint.decode(upgradedSettingsJson)
            : null;
        // The settings validator is called even when settings are null, so it receives null for a
        // config stored without settings.
        ValidationErrors settingsErrors = validateSettings(extensionPoint, settings);

        ValidationErrors validationErrors = combineErrors(profileErrors, settingsErrors);
        if (validationErrors != null) {
            throw new ValidationException(validationErrors);
        }

        return new ExtensionPointConfig<>(profile, settings);
    }

    /**
     * Merges both error sets into one, returning null only when both are null. General messages
     * are kept as they are, profile ones first; field names get the section key as a prefix, so a
     * profile error on "name" becomes "profile.name" and a settings error on "port" becomes
     * "settings.port".
     */
    private @Nullable ValidationErrors combineErrors(ValidationErrors profileErrors, ValidationErrors settingsErrors) {
        if (profileErrors == null && settingsErrors == null) {
            return null;
        } else {
            List<String> combinedErrors = new ArrayList<>();
            List<ValidationErrors.FieldValidationErrors> combinedFieldErrors = new ArrayList<>();

            if (profileErrors != null) {
                combinedErrors.addAll(profileErrors.messages());

                profileErrors
                    .fieldMessages()
                    .stream()
                    .map(e -> new ValidationErrors.FieldValidationErrors(ExtensionPoint.PROFILE_KEY + "." + e.fieldName(), e.messages()))
                    .forEach(combinedFieldErrors::add);
            }

            if (settingsErrors != null) {
                combinedErrors.addAll(settingsErrors.messages());

                settingsErrors
                    .fieldMessages()
                    .stream()
                    .map(e -> new ValidationErrors.FieldValidationErrors(ExtensionPoint.SETTINGS_KEY + "." + e.fieldName(), e.messages()))
                    .forEach(combinedFieldErrors::add);
            }

            return new ValidationErrors(ImmutableList.copyOf(combinedErrors), ImmutableList.copyOf(combinedFieldErrors));
        }
    }

    // The validator belongs to the same extension point that decoded the settings, so the unchecked cast holds
    @SuppressWarnings("unchecked")
    private @Nullable ValidationErrors validateSettings(ExtensionPoint<?> extensionPoint, Object settings) {
        // A missing validator means settings are accepted as decoded.
        ResourceValidator<Object> settingsValidator =
            (ResourceValidator<Object>)extensionPoint.getSettingsValidator().orElse(null);
        if (settingsValidator != null) {
            Optional<ValidationErrors> errors = settingsValidator.validate(settings);
            return errors.orElse(null);
        }
        return null;
    }
}
