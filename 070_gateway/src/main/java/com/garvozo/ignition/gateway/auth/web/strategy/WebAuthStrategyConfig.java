/*
 * Extends a typed JSON config (a type plus a config element) with an optional backup config
 * element. It also supplies a Gson adapter that reads and writes that element as an extra
 * backupConfig property, alongside the fields the base adapter handles. The class is marked for
 * removal.
 */
package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 *
 * @deprecated Scheduled for removal.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public class WebAuthStrategyConfig extends AbstractTypedConfig {
    private final JsonElement backupConfig;

    public WebAuthStrategyConfig(
        @NonNull String type,
        @NonNull JsonElement config
    ) {
        this(type, config, null);
    }

    public WebAuthStrategyConfig(
        @NonNull String type,
        @NonNull JsonElement config,
        @Nullable JsonElement backupConfig
    ) {
        super(type, config);
        // A null backup stays null; otherwise the field holds what deepCopy returns.
        // getBackupConfig passes the stored element through deepCopy again on every read.
        this.backupConfig = backupConfig == null ? null : backupConfig.deepCopy();
    }

    public @NonNull Optional<JsonElement> getBackupConfig() {
        return Optional.ofNullable(backupConfig).map(JsonElement::deepCopy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, a subclass instance is never equal to this class,
        // even when its fields match. hashCode combines the same parts that equals compares.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        WebAuthStrategyConfig that = (WebAuthStrategyConfig) o;
        return Objects.equals(backupConfig, that.backupConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), backupConfig);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "type='" + type + '\'' +
            ", config=" + config +
            ", backupConfig=" + backupConfig +
            '}';
    }

    public static class GsonAdapter extends AbstractTypedConfig.AbstractGsonAdapter<WebAuthStrategyConfig> {
        private static final String BACKUP_CONFIG_PROP = "backupConfig";

        @Override
        protected @NonNull WebAuthStrategyConfig create(@NonNull String type, @NonNull JsonElement config) {
            return new WebAuthStrategyConfig(type, config);
        }

        @Override
        public WebAuthStrategyConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            WebAuthStrategyConfig webAuthStrategyConfig = super.deserialize(json, typeOfT, context);
            // Assumes the JSON is an object. The base result is rebuilt with the same type and
            // config plus the backupConfig property, where null means no backup.
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement backupConfig = jsonObject.get(BACKUP_CONFIG_PROP);
            return new WebAuthStrategyConfig(webAuthStrategyConfig.getType(), webAuthStrategyConfig.getConfig(), backupConfig);
        }

        @Override
        public JsonElement serialize(WebAuthStrategyConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = super.serialize(src, typeOfSrc, context).getAsJsonObject();
            // The property is written only when a backup exists, so a null backup round-trips as
            // an absent property.
            src.getBackupConfig().ifPresent(backupConfig -> jsonObject.add(BACKUP_CONFIG_PROP, backupConfig));
            return jsonObject;
        }
    }
}
