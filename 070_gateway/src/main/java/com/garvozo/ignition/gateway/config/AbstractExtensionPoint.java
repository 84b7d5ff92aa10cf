/*
 * Base for extension points that convert settings of type S to and from JSON with a Gson built
 * once per instance. It also validates settings, resolves localized names and holds reference
 * properties. The constructor builds the Gson and the validator through overridable hooks, so
 * subclasses change behaviour by overriding customizeGson, validate or buildValidator. decode
 * needs settingsType() to supply a class, while encode works from the settings object alone.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public abstract class AbstractExtensionPoint<S> implements ExtensionPoint<S> {

    protected final String typeId;
    protected final String nameKey;
    protected final String descriptionKey;

    protected final Gson gson;

    /**
     * Nullable because an override of buildValidator may return null. getSettingsValidator then
     * returns an empty Optional.
     */
    protected final @Nullable ResourceValidator<S> validator;

    private final List<ReferenceProperty<S>> referenceProps = new ArrayList<>();


    /**
     * buildGson and buildValidator run inside this constructor, before any subclass constructor
     * body. Overrides of them and of customizeGson must therefore not depend on subclass fields.
     */
    protected AbstractExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;

        gson = buildGson();
        validator = buildValidator();
    }

    /**
     * The builder starts with resourceType() and the property name, is handed to the callback to
     * configure, then is built and stored in registration order.
     */
    protected void addReferenceProperty(String propertyName, Consumer<ReferencePropertyBuilder<S>> build) {
        ReferencePropertyBuilder<S> builder = new ReferencePropertyBuilder<>(resourceType(), propertyName);
        build.accept(builder);
        referenceProps.add(builder.build());
    }

    protected void addReferenceProperty(ReferenceProperty<S> property) {
        referenceProps.add(property);
    }


    @Override
    public Collection<ReferenceProperty<S>> getReferenceProperties() {
        // Callers get a read-only view of the same list, so properties added later still appear in
        // it.
        return Collections.unmodifiableList(referenceProps);
    }


    protected Gson buildGson() {
        GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(ImmutableBytes.class, new ImmutableBytes.GsonAdapter())
            .registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter())
            .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .setPrettyPrinting();

        customizeGson(gsonBuilder);

        return gsonBuilder.create();
    }

    protected void customizeGson(GsonBuilder builder) {
        // subclasses can customize away
    }

    protected ResourceValidator<S> buildValidator() {
        // Each validation run starts a fresh error builder, lets validate add to it and returns
        // the result of buildIfNotEmpty.
        return settings -> {
            ValidationErrors.Builder errors = ValidationErrors.newBuilder();
            validate(settings, errors);
            return errors.buildIfNotEmpty();
        };
    }

    protected void validate(@Nullable S settings, ValidationErrors.Builder errors) {
        // subclasses can perform extra validation
    }


    @Override
    public Optional<ResourceValidator<S>> getSettingsValidator() {
        return Optional.ofNullable(validator);
    }

    @Override
    public final String typeId() {
        return typeId;
    }

    @Override
    public String name(Locale locale) {
        return BundleUtil.i18n(locale, nameKey);
    }

    @Override
    public String description(Locale locale) {
        return BundleUtil.i18n(locale, descriptionKey);
    }

    @Override
    public S decode(JsonElement json) throws DecodingException {
        @SuppressWarnings("unchecked")
        Class<S> settingsType = settingsType().orElse(null);

        // Without a settings class Gson has no target, so decoding fails with "no settings type".
        // Any Gson failure is also wrapped in a DecodingException.
        if (settingsType != null) {
            try {
                return gson.fromJson(json, settingsType);
            } catch (Exception ex) {
                throw new DecodingException(ex);
            }
        } else {
            throw new DecodingException("no settings type");
        }
    }

    @Override
    public JsonElement encode(S settings) {
        return gson.toJsonTree(settings);
    }
}
