/*
 * Writes a user source profile record and its type-specific settings record as one JSON resource
 * named config.json, under the keys "profile" and "settings". The Builder takes only the settings
 * RecordMeta and fills in what is not set. It finds the foreign key fields by name in that meta,
 * and it makes default encoders. The default profile encoder skips Migrated and writes
 * CacheValidationTimeout in minutes; the default settings encoder skips the profile reference
 * field. An optional customizer can change either default encoder builder, but it cannot be set
 * together with an explicit encoder for the same record.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.Objects;
import java.util.function.Consumer;

import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;

public class DefaultUserSourceResourceEncodingDelegate<T extends PersistentRecord> implements UserSourceResourceEncodingDelegate<T> {
    /**
     * serializeNulls makes null record values appear as JSON null instead of being dropped from
     * config.json.
     */
    private static final Gson GSON = new GsonBuilder()
                                            .setPrettyPrinting()
                                            .serializeNulls()
                                            .create();
    /**
     * All five fields are non-null, because the constructor checks each one.
     */
    private final RecordMeta<T> settingsRecordMeta;
    private final SFieldReference<?> settingsRecordForeignKeyField;
    private final SFieldLong settingsRecordForeignKeyIdField;
    private final RecordEncodingDelegate profileRecordEncoder;
    private final RecordEncodingDelegate settingsRecordEncoder;

    //region Constructors
    public DefaultUserSourceResourceEncodingDelegate(RecordMeta<T> settingsRecordMeta,
                                                     SFieldReference<?> settingsRecordForeignKeyField,
                                                     SFieldLong settingsRecordForeignKeyIdField,
                                                     RecordEncodingDelegate profileRecordEncoder,
                                                     RecordEncodingDelegate settingsRecordEncoder) {
        // Each null argument fails at once with a NullPointerException that names the parameter.
        this.settingsRecordMeta = Objects.requireNonNull(settingsRecordMeta, "settingsRecordMeta cannot be null");
        this.settingsRecordForeignKeyField = Objects.requireNonNull(settingsRecordForeignKeyField, "settingsRecordForeignKeyField cannot be null");
        this.settingsRecordForeignKeyIdField = Objects.requireNonNull(settingsRecordForeignKeyIdField,
                "settingsRecordForeignKeyIdField cannot be null");
        this.profileRecordEncoder = Objects.requireNonNull(profileRecordEncoder, "profileRecordEncoder cannot be null");
        this.settingsRecordEncoder = Objects.requireNonNull(settingsRecordEncoder, "settingsRecordEncoder cannot be null");
    }
    //endregion

    //region Default UserSourceResourceEncodingDelegate implementation
    @Override
    public RecordMeta<T> settingsRecordMeta() {
        return settingsRecordMeta;
    }

    @Override
    public SFieldReference<?> settingsRecordForeignKeyField() {
        return settingsRecordForeignKeyField;
    }

    @Override
    public SFieldLong settingsRecordForeignKeyIdField() {
        return settingsRecordForeignKeyIdField;
    }

    @Override
    public void encodeResource(MigrationContext context,
                               UserSourceProfileRecord profileRecord,
                               T settingsRecord,
                               ResourceBuilder resourceBuilder) {
        // The profile and type-specific settings are written as one pretty-printed JSON object,
        // using a deterministic copy so the output is stable.

        JsonObject obj = new JsonObject();

        // Both records are encoded through a RecordEncodingContext that wraps the same migration
        // context.
        JsonElement profileSettings = profileRecordEncoder.encodeRecord(new RecordEncodingContext(context,
                profileRecord));
        obj.add("profile", profileSettings);

        JsonElement typeSpecificSettings = settingsRecordEncoder.encodeRecord(new RecordEncodingContext(context,
                settingsRecord));
        obj.add("settings", typeSpecificSettings);

        String json = GSON.toJson(JsonUtilities.createDeterministicCopy(obj));

        // The resource gets a single data entry; the top-level keys are "profile" and "settings".
        resourceBuilder.putData("config.json", json);
    }
    //endregion

    //region Builder class
    public static class Builder<T extends PersistentRecord> {
        /**
         * The only required input; every other field may stay null and is derived in build().
         */
        private final RecordMeta<T> settingsRecordMeta;
        private SFieldLong settingsRecordForeignKeyIdField;
        private SFieldReference<?> settingsRecordForeignKeyField;
        private RecordEncodingDelegate profileRecordEncoder;
        /**
         * Receives the default encoder builder after the defaults are registered, and before it is
         * built.
         */
        private Consumer<DefaultRecordEncodingDelegate.Builder> profileRecordEncoderCustomizer;
        private RecordEncodingDelegate settingsRecordEncoder;
        private Consumer<DefaultRecordEncodingDelegate.Builder> settingsRecordEncoderCustomizer;

        private Builder(RecordMeta<T> settingsRecordMeta) {
            this.settingsRecordMeta = Objects.requireNonNull(settingsRecordMeta, "settingsRecordMeta cannot be null");
        }

        /**
         * A null value is allowed and means the field is looked up by name in build().
         */
        public Builder<T> setSettingsRecordForeignKeyId(SFieldLong settingsRecordForeignKeyIdField) {
            this.settingsRecordForeignKeyIdField = settingsRecordForeignKeyIdField;
            return this;
        }

        public Builder<T> setSettingsRecordForeignKeyField(SFieldReference<?> settingsRecordForeignKeyField) {
            this.settingsRecordForeignKeyField = settingsRecordForeignKeyField;
            return this;
        }

        /**
         * An encoder and a customizer for the profile cannot both be set, whichever is set first;
         * calling the same setter again just replaces the value.
         */
        public Builder<T> setProfileRecordEncoder(RecordEncodingDelegate profileRecordEncoder) {
            if (profileRecordEncoderCustomizer != null) {
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            }
            this.profileRecordEncoder = profileRecordEncoder;
            return this;
        }

        public Builder<T> setProfileRecordEncoderCustomizer(Consumer<DefaultRecordEncodingDelegate.Builder> profileRecordEncoderCustomizer) {
            if (profileRecordEncoder != null) {
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            }
            this.profileRecordEncoderCustomizer = profileRecordEncoderCustomizer;
            return this;
        }

        public Builder<T> setSettingsRecordEncoder(RecordEncodingDelegate settingsRecordEncoder) {
            if (settingsRecordEncoderCustomizer != null) {
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            }
            this.settingsRecordEncoder = settingsRecordEncoder;
            return this;
        }

        public Builder<T> setSettingsRecordEncoderCustomizer(Consumer<DefaultRecordEncodingDelegate.Builder> settingsRecordEncoderCustomizer) {
            if (settingsRecordEncoder != null) {
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            }
            this.settingsRecordEncoderCustomizer = settingsRecordEncoderCustomizer;
            return this;
        }

        /**
         * build() writes the derived values back into this builder. A second build() therefore
         * reuses them and does not run the customizers again. The reference field must be resolved
         * before the settings encoder is made, because that encoder ignores it.
         */
        public DefaultUserSourceResourceEncodingDelegate<T> build() {
            // Guess settings table foreign key fields, if not explicitly provided:
            if (settingsRecordForeignKeyIdField == null) {
                // Inspect the long fields to see if we can find one with the correct name
                settingsRecordForeignKeyIdField = (SFieldLong) settingsRecordMeta
                        .getFieldMetas()
                        .stream()
                        .filter(LongField.class::isInstance)
                        .map(LongField.class::cast)
                        .filter(field -> field.getFieldName().equalsIgnoreCase("profileId"))
                        .findFirst()
                        .orElseThrow(() -> new NullPointerException("No profile ID column found for " + settingsRecordMeta));
            }

            // The field must be named "profile" (ignoring case) and must reference
            // UserSourceProfileRecord.META by identity; otherwise a NullPointerException naming
            // the meta is thrown.
            if (settingsRecordForeignKeyField == null) {
                // Now inspect the reference fields to see if we can find one with the correct name
                settingsRecordForeignKeyField = settingsRecordMeta
                        .getFieldMetas()
                        .stream()
                        .filter(SFieldReference.class::isInstance)
                        .map(SFieldReference.class::cast)
                        .filter(field -> field.getFieldName().equalsIgnoreCase("profile"))
                        .filter(field -> field.getReferencedRecordMeta() == UserSourceProfileRecord.META)
                        .findFirst()
                        .orElseThrow(() -> new NullPointerException("No profile foreign key found for " + settingsRecordMeta));
            }

            // Configure profile record encoder if none was explicitly set:
            if (profileRecordEncoder == null) {
                // The default profile encoder leaves out the Migrated flag and replaces the
                // default output for CacheValidationTimeout.
                DefaultRecordEncodingDelegate.Builder profileRecordEncoderBuilder = DefaultRecordEncodingDelegate
                        .newBuilder()
                        .ignoreField(new SFieldMeta[]{UserSourceProfileRecord.Migrated})
                        .withFieldEncoder(UserSourceProfileRecord.CacheValidationTimeout, (record, jsonObject) -> {
                            // The stored timeout is in milliseconds; it is written out as whole minutes,
                            // rounded up:
                            long timeout = record.getLong(UserSourceProfileRecord.CacheValidationTimeout);

                            // Examples: -5 or 0 gives 0; 1 to 60_000 ms gives 1; 90_000 gives
                            // (90_000 + 59_999) / 60_000 = 2; 120_001 gives 3.
                            if (timeout <= 0) {
                                timeout = 0;
                            } else if (timeout <= 60_000) {
                                timeout = 1;
                            } else {
                                timeout = (timeout + 59_999) / 60_000;
                            }

                            jsonObject.addProperty("cacheValidationTimeout", timeout);
                        });

                // The customizer works on the same builder that already holds the defaults.
                if (profileRecordEncoderCustomizer != null) {
                    profileRecordEncoderCustomizer.accept(profileRecordEncoderBuilder);
                }

                profileRecordEncoder = profileRecordEncoderBuilder.build();
            }

            // Configure the settings record encoder if none was explicitly set:
            if (settingsRecordEncoder == null) {
                // Only the reference field to the profile is ignored, so the profile link is not
                // repeated under "settings"; the long ID field is not ignored here.
                DefaultRecordEncodingDelegate.Builder settingsRecordEncoderBuilder = DefaultRecordEncodingDelegate
                        .newBuilder()
                        .ignoreField(new SFieldMeta[]{settingsRecordForeignKeyField});

                if (settingsRecordEncoderCustomizer != null) {
                    settingsRecordEncoderCustomizer.accept(settingsRecordEncoderBuilder);
                }

                settingsRecordEncoder = settingsRecordEncoderBuilder.build();
            }

            // At this point every argument is either given or derived, or an exception has already
            // been thrown, so the constructor's null checks pass.
            return new DefaultUserSourceResourceEncodingDelegate<>(
                    settingsRecordMeta,
                    settingsRecordForeignKeyField,
                    settingsRecordForeignKeyIdField,
                    profileRecordEncoder,
                    settingsRecordEncoder
            );
        }
    }

    /**
     * A null meta fails here rather than in build().
     */
    public static <T extends PersistentRecord> Builder<T> builder(RecordMeta<T> settingsRecordMeta) {
        return new Builder<>(settingsRecordMeta);
    }
    //endregion
}
