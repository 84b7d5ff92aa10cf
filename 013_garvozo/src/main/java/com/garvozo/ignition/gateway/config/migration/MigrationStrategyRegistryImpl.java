/*
 * Builds the catalog of config-database migration strategies and looks them up by table name. The
 * constructor stores the gateway context and then calls a series of register helpers. Each
 * strategy is filed in a multimap under every table name it reports, upper-cased, so one table can
 * map to several strategies and one strategy to several tables. Some helpers also change the local
 * database while the registry is being built: they rename two identity provider tables to backups
 * when those tables exist, update schema for internal auth password policies, and update the
 * gateway network records. Afterwards find returns a table's strategies, and getAllRecordMetas
 * gathers the record metas those strategies cover.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.DatabaseJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettings;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettingsConfig;
import com.garvozo.ignition.gateway.alarming.config.LocalJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.RemoteJournalRecord;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalConfig;
import com.garvozo.ignition.gateway.alarming.journal.EdgeJournalSettingsMigrationStrategy;
import com.garvozo.ignition.gateway.alarming.schedule.BasicScheduleRecord;
import com.garvozo.ignition.gateway.alarming.schedule.CompositeScheduleRecord;
import com.garvozo.ignition.gateway.alarming.schedule.HolidayRecord;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleProfileRecord;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleRecord;
import com.garvozo.ignition.gateway.alert.notification.AlertNotificationProfileRecord;
import com.garvozo.ignition.gateway.alert.notification.BasicEmailAlertNotificationProfileAddressesProperties;
import com.garvozo.ignition.gateway.alert.notification.BasicEmailAlertNotificationProfileProperties;
import com.garvozo.ignition.gateway.alert.notification.DistributionEmailAlertNotificationProfileProperties;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageProfileRecord;
import com.garvozo.ignition.gateway.alert.storage.DatasourceAlertStorageProfileProperties;
import com.garvozo.ignition.gateway.alert.storage.PersistentAlertStorageRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.audit.records.DatasourceAuditProfileProperties;
import com.garvozo.ignition.gateway.audit.records.LocalAuditProfileProperties;
import com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord;
import com.garvozo.ignition.gateway.audit.records.RemoteAuditProfileProperties;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderMigrationStrategy;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderUserHistoryRecord;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2AuthorizationResponseMode;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSettings;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSettingsRecord;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2Scope;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.InternalRememberedSubjectRecord;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelRecord;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelsResource;
import com.garvozo.ignition.gateway.authentication.ADInternalHybridUserSourceMigrationStrategy;
import com.garvozo.ignition.gateway.authentication.DefaultUserSourceResourceEncodingDelegate;
import com.garvozo.ignition.gateway.authentication.InternalUserSourceMigrationStrategy;
import com.garvozo.ignition.gateway.authentication.UserSourceMigrationStrategy;
import com.garvozo.ignition.gateway.authentication.records.ADAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.ADHybridProperties;
import com.garvozo.ignition.gateway.authentication.records.ADtoDBHybridAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.DBAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.InternalAuthProperties;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneMigrationStrategy;
import com.garvozo.ignition.gateway.cobranding.CoBrandingRecord;
import com.garvozo.ignition.gateway.cobranding.CoBrandingResource;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.config.DbTranslatorResource;
import com.garvozo.ignition.gateway.datasource.records.DBTranslatorRecord;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.IncomingConnectionMigrationStrategy;
import com.garvozo.ignition.gateway.gan.ProxyRulesMigrationStrategy;
import com.garvozo.ignition.gateway.gan.QueueSettingsMigrationStrategy;
import com.garvozo.ignition.gateway.gan.WSConnectionSettingsMigrationStrategy;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncSettingsRecord;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.mail.EmailProfileSettingsRecord;
import com.garvozo.ignition.gateway.mail.smtp.ClassicSmtpEmailProfileSettingsRecord;
import com.garvozo.ignition.gateway.mail.smtp.OAuth2SmtpEmailProfileSettingsRecord;
import com.garvozo.ignition.gateway.mail.smtp.SmtpSettingsMigrationStrategy;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardRecord;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardResource;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.resources.EdgeSystemPropertiesResource;
import com.garvozo.ignition.gateway.quickstart.QuickStartMigrator;
import com.garvozo.ignition.gateway.storeforward.resource.StoreAndForwardMigrationStrategy;
import com.garvozo.ignition.gateway.tags.TagReportSearchLogic;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.config.storage.migration.ManagedTagProviderMigrationStrategy;
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigrationStrategy;
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagGroupMigrationStrategy;
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.TagMigrationJsonErrorHandler;
import com.garvozo.ignition.gateway.tags.distributed.client.RemoteTagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.ep.StandardTagProviderExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Manages the registration of {@link IdbMigrationStrategy} classes.
 */
public class MigrationStrategyRegistryImpl implements MigrationStrategyRegistry {

    /**
     * Parent logger. The table-backup features create a sub-logger from it named after their
     * concrete class, so each backup's messages can be told apart.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.MigrationStrategyRegistry");

    /**
     * Keys are upper-cased table names. ArrayListMultimap keeps values under each key in insertion
     * order and allows repeats, so find returns a table's strategies in the order they were
     * registered. Field initialisers run before the constructor body, so this map already exists
     * when the constructor starts calling register.
     */
    private final Multimap<String, IdbMigrationStrategy> strategies = ArrayListMultimap.create();
    /**
     * Assigned as the constructor's first step. The identity provider, auth profile and gateway
     * network helpers read it, so it must be set before any of them run.
     */
    private final GatewayContext context;

    /**
     * Schema feature that renames a table to the same name with a _BK suffix, and only logs when
     * the table is absent. It is sealed, so the two backup subclasses below are its only
     * subclasses. They differ only in the feature key they report and the table name they pass to
     * the constructor.
     */
    private static sealed abstract class BackupIdpRecords implements SchemaFeature
            permits BackupLegacyRememberedSubjectRecords, BackupLegacyHistoryRecords {
        private final String tableName;

        private BackupIdpRecords(String tableName) {
            // Rejects a null name at construction, so apply never builds its ALTER statement
            // around a null.
            this.tableName = Objects.requireNonNull(tableName, "tableName cannot be null");
        }

        /**
         * Asks JDBC metadata for tables matching the name in any catalog and schema, and treats at
         * least one returned row as existence. The name is used as a getTables pattern, so an
         * underscore in it acts as a single-character wildcard, and case matching follows the
         * database's rules.
         */
        private boolean doesTableExist(DBInterface db) throws SQLException {
            Connection connection = db.getConnection();
            DatabaseMetaData metadata = connection.getMetaData();
            try (ResultSet rs = metadata.getTables(null, null, tableName, null)) {
                return rs.next(); // Return true if the table exists, false otherwise
            }
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // The existence check comes first, so running the feature again after the table has
            // been renamed logs a message instead of failing on a missing table.
            boolean tableExists = doesTableExist(db);
            LoggerEx log = LOG.createSubLogger(this.getClass().getSimpleName());
            if (tableExists) {
                // Example: a table named ABC becomes ABC_BK. The name is inserted into the SQL
                // text with String.format.
                int rowsAffected = db.runUpdateQuery(String.format("ALTER TABLE %s RENAME TO %s_BK", tableName, tableName));
                log.infof("%d rows affected", rowsAffected);
            } else {
                log.infof("Table '%s' not found.", tableName);
            }
        }
    }

    private static final class BackupLegacyRememberedSubjectRecords extends BackupIdpRecords {
        private BackupLegacyRememberedSubjectRecords(String tableName) {
            super(tableName);
        }

        @Override
        public String getFeatureKey() {
            // Feature key for the remembered-subject backup. It is one of the two strings that set
            // the two subclasses apart.
            return "BACKUP_LEGACY_REMEMBERED_SUBJECT_RECORDS";
        }
    }

    private static final class BackupLegacyHistoryRecords extends BackupIdpRecords {
        private BackupLegacyHistoryRecords(String tableName) {
            super(tableName);
        }

        @Override
        public String getFeatureKey() {
            // Feature key for the user-history backup.
            return "BACKUP_LEGACY_IDP_HISTORY_RECORDS";
        }
    }

    /**
     * Backs up both identity provider tables before registering their strategies, so the renames
     * happen while the registry is being constructed. A no-op strategy then claims both tables
     * under their original and backup names. IdentityProviderMigrationStrategy is registered after
     * it, so wherever both claim a table, the no-op comes first in find's result.
     */
    private void registerIdentityProviderStrategies() {

        // Table names come from the record metas rather than literals, so the backup features, the
        // _BK names and the no-op strategy all follow whatever name each meta reports.
        RecordMeta<?> rememberedSubjectsRecordMeta = InternalRememberedSubjectRecord.META;
        String rememberedSubjectsRecordTableName = rememberedSubjectsRecordMeta.getTableName();

        RecordMeta<?> userHistoryRecordMeta = IdentityProviderUserHistoryRecord.META;
        String userHistoryRecordTableName = userHistoryRecordMeta.getTableName();

        SchemaUpdater schemaUpdater = context.getSchemaUpdater();
        try {
            // Both features go to the schema updater with the "ignition" argument, history first.
            // A SQLException from either is rethrown unchecked, which aborts construction of the
            // registry.
            schemaUpdater.updateSchema("ignition", List.of(
                    new BackupLegacyHistoryRecords(userHistoryRecordTableName),
                    new BackupLegacyRememberedSubjectRecords(rememberedSubjectsRecordTableName)
            ));
        } catch (SQLException e) {
            throw new RuntimeException("Failed to backup legacy remembered subjects", e);
        }


        // Anonymous subclass built on the remembered-subject meta but reporting four table names,
        // so register files it under each of them. Example: for history table H and
        // remembered-subject table R, the keys are H, H_BK, R and R_BK, all upper-cased.
        register(new NoOpMigrationStrategy(rememberedSubjectsRecordMeta) {

            @Override
            public List<String> getTableNames() {
                return List.of(
                        userHistoryRecordTableName,
                        String.format("%s_BK", userHistoryRecordTableName),
                        rememberedSubjectsRecordTableName,
                        String.format("%s_BK", rememberedSubjectsRecordTableName)
                );
            }

            @Override
            public @NonNull String getStrategyName() {
                // Name reported for this strategy in place of the default one.
                return "Ephemeral User Data No-Op Migrator";
            }
        });

        register(new IdentityProviderMigrationStrategy());
    }

    /**
     * Registers the JDBC driver migrator, then two name-keyed record strategies. They turn DB
     * translator rows and datasource rows into resources of the given types, each using its
     * record's own encoding delegate.
     */
    private void registerDatabaseStrategies() {
        register(new JdbcDriverMigrator());

        register(
            new NamedRecordMigrationStrategy(
                DBTranslatorRecord.META,
                DbTranslatorResource.RESOURCE_TYPE,
                DBTranslatorRecord.ENCODING_DELEGATE
            )
        );

        register(
            new NamedRecordMigrationStrategy(
                DatasourceRecord.META,
                DatasourceManager.DATABASE_CONNECTION_RESOURCE,
                DatasourceRecord.ENCODING_DELEGATE
            )
        );
    }

    /**
     * Registers one user source strategy per legacy profile type. Each is built from a default
     * encoding delegate whose settings encoder is customised field by field: renamed with
     * withCustomFieldName, dropped with ignoreField, or rewritten by a custom withFieldEncoder.
     * The internal profile additionally needs its schema updated before its strategy is
     * registered. In every LDAP variant ConnectionPassword is ignored and ConnectionPasswordE is
     * written under the connectionPassword name, so only one value reaches that key.
     */
    private void registerAuthProfileStrategies() {
        // AD Easy
        register(new UserSourceMigrationStrategy<>(
            "ADEASY",
            DefaultUserSourceResourceEncodingDelegate.builder(ADAuthProperties.META)
                .setSettingsRecordEncoderCustomizer(settingsRecordEncoderBuilder -> settingsRecordEncoderBuilder
                    .ignoreField(ADAuthProperties.ConnectionPassword)
                    .withCustomFieldName(ADAuthProperties.ConnectionPasswordE, "connectionPassword")
                    .withFieldEncoder(ADAuthProperties.ExtraUserAttributes, (persistentRecord, json) -> {
                        // Parses the raw descriptor string into an extraUserAttributes array at
                        // the top level of the AD Easy settings JSON. A null value leaves the key
                        // out.
                        String value = persistentRecord.getString(ADAuthProperties.ExtraUserAttributes);
                        parseExtraLdapAttributes(value, json);
                    })
                    .withFieldEncoder(ADAuthProperties.NestedGroups, (persistentRecord, jsonObject) -> {
                        // Always writes false; the stored NestedGroups value is never read.
                        jsonObject.addProperty("nestedGroups", false);
                    })
                    .withFieldEncoder(ADAuthProperties.UserNameAttribute, (persistentRecord, json) -> {
                        // The user name attribute is written twice: once as a plain string and
                        // once as a userIdAttribute object. Example: a stored value uid gives
                        // userNameAttribute "uid" and userIdAttribute
                        // {"name":"uid","binary":false}.
                        String value = persistentRecord.getString(ADAuthProperties.UserNameAttribute);
                        json.addProperty("userNameAttribute", value);

                        JsonObject userIdAttribute = new JsonObject();
                        userIdAttribute.addProperty("name", value);
                        userIdAttribute.addProperty("binary", false);
                        json.add("userIdAttribute", userIdAttribute);
                    })
                    .withFieldEncoder(ADAuthProperties.RoleNameAttribute, (persistentRecord, json) -> {
                        // Role name gets the same dual encoding as the user name, producing
                        // roleNameAttribute and a roleIdAttribute object with binary set to false.
                        String value = persistentRecord.getString(ADAuthProperties.RoleNameAttribute);
                        json.addProperty("roleNameAttribute", value);

                        JsonObject roleIdAttribute = new JsonObject();
                        roleIdAttribute.addProperty("name", value);
                        roleIdAttribute.addProperty("binary", false);
                        json.add("roleIdAttribute", roleIdAttribute);
                    })
                    .withFieldEncoder(
                        ADAuthProperties.RoleSearchBase,
                        new ADBaseEntryFieldEncoder(ADAuthProperties.RoleSearchBase, "roleSearchBase", true)
                    )
                    .withFieldEncoder(
                        ADAuthProperties.UserSearchBase,
                        new ADBaseEntryFieldEncoder(ADAuthProperties.UserSearchBase, "userSearchBase", true)
                    ))
                .build()));

        // AD Hybrid
        register(new ADInternalHybridUserSourceMigrationStrategy<>(
            "ADHYBRID",
            DefaultUserSourceResourceEncodingDelegate.builder(ADHybridProperties.META)
                .setSettingsRecordEncoderCustomizer((settingsRecordEncoderBuilder) -> {
                    // For the AD hybrid profile nearly every LDAP field is renamed under an ldap.
                    // prefix. The custom encoders in this chain read json.get("ldap"), so they
                    // expect that nested object to be in the output already. If it is absent, get
                    // returns null and the getAsJsonObject call throws. Unlike AD Easy, this chain
                    // has no role name encoder, so no roleIdAttribute is produced.
                    settingsRecordEncoderBuilder
                        .withCustomFieldName(ADHybridProperties.AllowAnon, "ldap.allowAnon")
                        .withCustomFieldName(ADHybridProperties.AuthenticationType, "ldap.authenticationType")
                        .withCustomFieldName(ADHybridProperties.AutomaticSuffix, "ldap.automaticSuffix")
                        .withCustomFieldName(ADHybridProperties.ConnectionUsername, "ldap.connectionUsername")
                        .ignoreField(ADHybridProperties.ConnectionPassword)
                        .withCustomFieldName(ADHybridProperties.ConnectionPasswordE, "ldap.connectionPassword")
                        .withCustomFieldName(ADHybridProperties.Domain, "ldap.domain")
                        .withCustomFieldName(ADHybridProperties.EmailAttribute, "ldap.emailAttribute")
                        .withFieldEncoder(ADHybridProperties.ExtraUserAttributes, (persistentRecord, jsonObject) -> {
                            // Extra attributes land inside the ldap object here, whereas AD Easy
                            // puts them at the top level.
                            String value = persistentRecord.getString(ADHybridProperties.ExtraUserAttributes);
                            parseExtraLdapAttributes(value, jsonObject.get("ldap").getAsJsonObject());
                        })
                        .withCustomFieldName(ADHybridProperties.FullNameAttribute, "ldap.fullNameAttribute")
                        .withCustomFieldName(ADHybridProperties.Host1, "ldap.host1")
                        .withCustomFieldName(ADHybridProperties.Host2, "ldap.host2")
                        .withCustomFieldName(ADHybridProperties.PageSize, "ldap.pageSize")
                        .withCustomFieldName(ADHybridProperties.PhoneAttribute, "ldap.phoneAttribute")
                        .withCustomFieldName(ADHybridProperties.Port1, "ldap.port1")
                        .withCustomFieldName(ADHybridProperties.Port2, "ldap.port2")
                        .withCustomFieldName(ADHybridProperties.ReadTimeout, "ldap.readTimeout")
                        .withCustomFieldName(ADHybridProperties.Referral, "ldap.referral")
                        .withCustomFieldName(ADHybridProperties.SSODomain, "ldap.ssoDomain")
                        .withCustomFieldName(ADHybridProperties.SSOEnabled, "ldap.ssoEnabled")
                        .withCustomFieldName(ADHybridProperties.SaslMechanism, "ldap.saslMechanism")
                        .withCustomFieldName(ADHybridProperties.SaslMutualAuthentication, "ldap.saslMutualAuthentication")
                        .withCustomFieldName(ADHybridProperties.SaslProtectionStrength, "ldap.saslProtectionStrength")
                        .withCustomFieldName(ADHybridProperties.SaslQualityOfProtection, "ldap.saslQualityOfProtection")
                        .withCustomFieldName(ADHybridProperties.SaslRealm, "ldap.saslRealm")
                        .withCustomFieldName(ADHybridProperties.SecurityProtocol, "ldap.securityProtocol")
                        .withCustomFieldName(ADHybridProperties.SmsAttribute, "ldap.smsAttribute")
                        .withCustomFieldName(ADHybridProperties.UsePrefixAndSuffixForGatewayUser, "ldap.usePrefixAndSuffixForGatewayUser")
                        .withCustomFieldName(ADHybridProperties.UseSSL, "ldap.useSSL")
                        .withFieldEncoder(
                            ADHybridProperties.UserListBase,
                            new ADBaseEntryFieldEncoder(ADHybridProperties.UserListBase, "userListBase", false)
                        )
                        .withCustomFieldName(ADHybridProperties.UserListFilter, "ldap.userListFilter")
                        .withFieldEncoder(ADHybridProperties.UserNameAttribute, (persistentRecord, json) -> {
                            // Writes userNameAttribute and the userIdAttribute object inside ldap
                            // rather than at the top level, with the same shape as in AD Easy.
                            String value = persistentRecord.getString(ADHybridProperties.UserNameAttribute);
                            JsonObject ldapJson = json.get("ldap").getAsJsonObject();
                            ldapJson.addProperty("userNameAttribute", value);
                            JsonObject userIdAttribute = new JsonObject();
                            userIdAttribute.addProperty("name", value);
                            userIdAttribute.addProperty("binary", false);
                            ldapJson.add("userIdAttribute", userIdAttribute);
                        })
                        .withCustomFieldName(ADHybridProperties.UserPrefix, "ldap.userPrefix")
                        .withCustomFieldName(ADHybridProperties.UserSearchFilter, "ldap.userSearchFilter")
                        .withCustomFieldName(ADHybridProperties.UserSuffix, "ldap.userSuffix");
                })
                .build()
        ));

        // AD_DB_HYBRID
        register(new UserSourceMigrationStrategy<>(
            "AD_DB_HYBRID",
            DefaultUserSourceResourceEncodingDelegate.builder(ADtoDBHybridAuthProperties.META)
                .setSettingsRecordEncoderCustomizer((builder) -> {
                    // The AD-to-database hybrid splits its fields between an ldap section and a
                    // database section. The user, role and mapping table and column fields, plus
                    // AutoCreate and Expert, are ignored, so only the query-based database
                    // settings are carried over under database names.
                    builder
                        .withCustomFieldName(ADtoDBHybridAuthProperties.AllowAnon, "ldap.allowAnon")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.AuthenticationType, "ldap.authenticationType")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.AutomaticSuffix, "ldap.automaticSuffix")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ConnectionUsername, "ldap.connectionUsername")
                        .ignoreField(ADtoDBHybridAuthProperties.ConnectionPassword)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ConnectionPasswordE, "ldap.connectionPassword")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Domain, "ldap.domain")
                        .withFieldEncoder(ADtoDBHybridAuthProperties.ExtraUserAttributes, (record, json) -> {
                            // Same parse as in the AD hybrid, written into the ldap object, which
                            // must already exist in the output.
                            String value = record.getString(ADtoDBHybridAuthProperties.ExtraUserAttributes);
                            parseExtraLdapAttributes(value, json.get("ldap").getAsJsonObject());
                        })
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Host1, "ldap.host1")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Host2, "ldap.host2")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.PageSize, "ldap.pageSize")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Port1, "ldap.port1")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Port2, "ldap.port2")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ReadTimeout, "ldap.readTimeout")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Referral, "ldap.referral")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SSODomain, "ldap.ssoDomain")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SSOEnabled, "ldap.ssoEnabled")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SaslMechanism, "ldap.saslMechanism")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SaslMutualAuthentication, "ldap.saslMutualAuthentication")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SaslProtectionStrength, "ldap.saslProtectionStrength")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SaslQualityOfProtection, "ldap.saslQualityOfProtection")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SaslRealm, "ldap.saslRealm")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.SecurityProtocol, "ldap.securityProtocol")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UsePrefixAndSuffixForGatewayUser, "ldap.usePrefixAndSuffixForGatewayUser")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UseSSL, "ldap.useSSL")
                        .withFieldEncoder(
                            ADtoDBHybridAuthProperties.UserListBase,
                            new ADBaseEntryFieldEncoder(ADtoDBHybridAuthProperties.UserListBase, "userListBase", false)
                        )
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserListFilter, "ldap.userListFilter")
                        .withFieldEncoder(ADtoDBHybridAuthProperties.UserNameAttribute, (persistentRecord, json) -> {
                            // Same as the AD hybrid user name encoder: both values go into the
                            // ldap object.
                            String value = persistentRecord.getString(ADtoDBHybridAuthProperties.UserNameAttribute);
                            JsonObject ldapJson = json.get("ldap").getAsJsonObject();
                            ldapJson.addProperty("userNameAttribute", value);
                            JsonObject userIdAttribute = new JsonObject();
                            userIdAttribute.addProperty("name", value);
                            userIdAttribute.addProperty("binary", false);
                            ldapJson.add("userIdAttribute", userIdAttribute);
                        })
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserPrefix, "ldap.userPrefix")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserSearchFilter, "ldap.userSearchFilter")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserSuffix, "ldap.userSuffix")
                        .ignoreField(ADtoDBHybridAuthProperties.AutoCreate)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.BadgeAuthQuery, "database.badgeAuthQuery")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ContactInfoQuery, "database.contactInfoQuery")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.Datasource, "database.datasource")
                        .ignoreField(ADtoDBHybridAuthProperties.Expert)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ExtraPropsQuery, "database.extraPropsQuery")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.FindUserQuery, "database.findUserQuery")
                        .ignoreField(ADtoDBHybridAuthProperties.MappingRoleIdColumn)
                        .ignoreField(ADtoDBHybridAuthProperties.MappingTable)
                        .ignoreField(ADtoDBHybridAuthProperties.MappingUserIdColumn)
                        .ignoreField(ADtoDBHybridAuthProperties.RoleIdColumn)
                        .ignoreField(ADtoDBHybridAuthProperties.RoleNameColumn)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.RoleQuery, "database.roleQuery")
                        .ignoreField(ADtoDBHybridAuthProperties.RoleTable)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.ScheduleAdjustmentQuery, "database.scheduleAdjustmentQuery")
                        .ignoreField(ADtoDBHybridAuthProperties.UserIdColumn)
                        .ignoreField(ADtoDBHybridAuthProperties.UserNameColumn)
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserPropsQuery, "database.userPropsQuery")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserQuery, "database.userQuery")
                        .withCustomFieldName(ADtoDBHybridAuthProperties.UserRoleQuery, "database.userRoleQuery")
                        .ignoreField(ADtoDBHybridAuthProperties.UserTable);
                })
                .build()
        ));

        // Database
        register(new UserSourceMigrationStrategy<>(
            "DATASOURCE",
            DefaultUserSourceResourceEncodingDelegate.builder(DBAuthProperties.META)
                .setSettingsRecordEncoderCustomizer(settingsRecordEncoder -> settingsRecordEncoder
                    .ignoreField(DBAuthProperties.AutoCreate)
                    .ignoreField(DBAuthProperties.Expert)
                    .ignoreField(DBAuthProperties.UserTable)
                    .ignoreField(DBAuthProperties.UserIdColumn)
                    .ignoreField(DBAuthProperties.UserNameColumn)
                    .ignoreField(DBAuthProperties.UserPasswordColumn)
                    .ignoreField(DBAuthProperties.HashFunction)
                    .ignoreField(DBAuthProperties.RoleTable)
                    .ignoreField(DBAuthProperties.RoleIdColumn)
                    .ignoreField(DBAuthProperties.RoleNameColumn)
                    .ignoreField(DBAuthProperties.MappingTable)
                    .ignoreField(DBAuthProperties.MappingRoleIdColumn)
                    .ignoreField(DBAuthProperties.MappingUserIdColumn)
                    .withFieldEncoder(DBAuthProperties.Mode, (persistentRecord, json) -> {
                        // The mode is copied unchanged. Example: "automatic" matches
                        // case-insensitively and also adds enableUuids false. Any other mode, or a
                        // null mode, adds no enableUuids key. The many ignored fields before this
                        // encoder cover table and column layout and hashing, none of which is
                        // written to the output.
                        String value = persistentRecord.getString(DBAuthProperties.Mode);
                        json.addProperty("mode", value);
                        if (StringUtils.equalsIgnoreCase(value, "Automatic")) {
                            // "Automatic" mode profiles are migrated with UUIDs disabled
                            json.addProperty("enableUuids", false);
                        }
                    }))
                .build()
        ));

        // Internal (Default)
        try {
            // Schema for the internal profile is updated before its strategy is registered: first
            // the persistent records for the internal properties and user source profiles, then
            // the password policy feature. Any exception, checked or unchecked, is rethrown as a
            // RuntimeException and stops construction.
            SchemaUpdater schemaUpdater = context.getSchemaUpdater();
            schemaUpdater.updatePersistentRecords(
                InternalAuthProperties.META,
                UserSourceProfileRecord.META
            );
            schemaUpdater.updateSchema("", List.of(new PasswordPolicySchemaFeature()));
        } catch (Exception e) {
            throw new RuntimeException("Failed to update schema for internal auth profile password policies.", e);
        }
        register(new InternalUserSourceMigrationStrategy<>(
            "INTERNAL",
            DefaultUserSourceResourceEncodingDelegate.builder(InternalAuthProperties.META)
                .setSettingsRecordEncoderCustomizer(settingsRecordEncoderBuilder -> {
                    // Only the password policy fields are renamed, from the Pwd prefix to
                    // password. All other fields keep the delegate's default handling.
                    settingsRecordEncoderBuilder
                        .withCustomFieldName(InternalAuthProperties.PwdMaxAge, "passwordMaxAge")
                        .withCustomFieldName(InternalAuthProperties.PwdMinLength, "passwordMinLength")
                        .withCustomFieldName(InternalAuthProperties.PwdComplexity, "passwordComplexity")
                        .withCustomFieldName(InternalAuthProperties.PwdHistory, "passwordHistory")
                        .withCustomFieldName(InternalAuthProperties.PwdContainsPassword, "passwordContainsPassword")
                        .withCustomFieldName(InternalAuthProperties.PwdContainsUserName, "passwordContainsUserName")
                        .withCustomFieldName(InternalAuthProperties.PwdMaxRepeatedChars, "passwordMaxRepeatedChars");
                }).build()
        ));
    }

    /**
     * Parses a space-separated list of attribute descriptors into objects with attribute,
     * property, binary and multiValued keys, stored as extraUserAttributes on the given object. A
     * descriptor is an optional property name and colon, then an attribute name, then an optional
     * semicolon and modifier letters. The letter b sets binary and m sets multiValued. Tokens that
     * do not match are skipped without notice, and a null value adds nothing.
     */
    private void parseExtraLdapAttributes(String value, JsonObject jsonObject) {
        // Group 1 is the lazy property prefix, group 2 the attribute and group 3 the modifiers.
        // Example: "email:mail;m" gives property email, attribute mail and multiValued true.
        // "mail" gives property and attribute mail with both flags false. "a:b:c" has a second
        // colon, fails to match and is skipped.
        Pattern descriptorPattern = Pattern.compile("([^:;]*?):?([^:;]+);?([^:;]*)");
        if (value != null) {
            JsonArray jsonArray = new JsonArray();
            // Splitting on a single space means two adjacent spaces yield an empty token. That
            // token fails the pattern, because the attribute group needs at least one character,
            // so it is dropped.
            List.of(value.split(" ")).forEach(descriptor -> {
                Matcher m = descriptorPattern.matcher(descriptor);
                if (!m.matches()) {
                    return;
                }
                String modifiers = m.group(3);
                String attribute = m.group(2);
                // A blank prefix makes the property default to the attribute name.
                String property = m.group(1).isBlank() ? attribute : m.group(1);

                JsonObject jsonDescriptor = new JsonObject();
                jsonDescriptor.addProperty("attribute", attribute);
                jsonDescriptor.addProperty("property", property);
                // Modifiers are tested by containment, so "bm" or "mb" sets both flags and any
                // other letters are ignored.
                jsonDescriptor.addProperty("binary", StringUtils.contains(modifiers, "b"));
                jsonDescriptor.addProperty("multiValued", StringUtils.contains(modifiers, "m"));
                jsonArray.add(jsonDescriptor);
            });
            // Added even when every token was skipped, which gives an empty array. A non-null
            // empty string therefore still produces the key, because splitting it yields one empty
            // token.
            jsonObject.add("extraUserAttributes", jsonArray);
        }
    }

    /**
     * Registers the standard and remote tag provider strategies built by their extension points,
     * the managed provider strategy, and a cleanup strategy for the tag provider settings table.
     */
    private void registerTagProviderStrategies() {
        register(StandardTagProviderExtensionPoint.buildMigrationStrategy());
        register(RemoteTagProviderExtensionPoint.buildMigrationStrategy());
        register(new ManagedTagProviderMigrationStrategy());
        register(new ExtensionPointCleanupStrategy(TagProviderSettingsRecord.META));
    }

    /**
     * Each journal type pairs the shared AlarmJournalRecord profile table with its own settings
     * table, linked through that settings record's Profile field, and writes resources of the
     * alarm journal type. Dotted names group settings under sections such as events, eventData,
     * pruning and dataFilters. The cleanup strategy for the profile table is registered before the
     * three types, and the edge journal strategy after them.
     */
    private void registerAlarmJournalStrategies() {
        register(new ExtensionPointCleanupStrategy(AlarmJournalRecord.META));

        register(ExtensionPointRecordMigrationStrategy.newBuilder("LOCAL")
            .profileMeta(AlarmJournalRecord.META)
            .settingsRecordForeignKey(LocalJournalRecord.Profile)
            .settingsMeta(LocalJournalRecord.META)
            .settingsEncoder(u -> u
                .withCustomFieldName(LocalJournalRecord.Store_FromEnabledChange, "events.storeFromEnabledChange")
                .withCustomFieldName(LocalJournalRecord.Store_ShelvedEvents, "events.storeShelvedEvents")
                .withCustomFieldName(LocalJournalRecord.MinPriority, "events.minPriority")
                .withCustomFieldName(LocalJournalRecord.EventData_DynAsscData, "eventData.dynamicAssociatedData")
                .withCustomFieldName(LocalJournalRecord.EventData_StatAsscData, "eventData.staticAssociatedData")
                .withCustomFieldName(LocalJournalRecord.EventData_DynConf, "eventData.dynamicConfig")
                .withCustomFieldName(LocalJournalRecord.EventData_StatConf, "eventData.staticConfig")
                .withCustomFieldName(LocalJournalRecord.PruningEnabled, "pruning.enabled")
                .withCustomFieldName(LocalJournalRecord.PruneAge, "pruning.age")
                .withCustomFieldName(LocalJournalRecord.PruneAgeUnits, "pruning.ageUnits")
                .withCustomFieldName(LocalJournalRecord.SourceFilterName, "dataFilters.sourceFilterName")
                .withCustomFieldName(LocalJournalRecord.PathFilterName, "dataFilters.pathFilterName")
                .withCustomFieldName(LocalJournalRecord.PathOrSourceFilterName, "dataFilters.pathOrSourceFilterName"))
            .typeField(AlarmJournalRecord.Type)
            .nameField(AlarmJournalRecord.Name)
            .resourceType(AlarmJournalConfig.RESOURCE_TYPE)
            .build());

        // Database journals add datasource at the top level, plus an advanced section that holds
        // both table names and the store-and-forward flag.
        register(ExtensionPointRecordMigrationStrategy.newBuilder("DATASOURCE")
            .profileMeta(AlarmJournalRecord.META)
            .settingsRecordForeignKey(DatabaseJournalRecord.Profile)
            .settingsMeta(DatabaseJournalRecord.META)
            .settingsEncoder(u -> u
                .withCustomFieldName(DatabaseJournalRecord.Datasource, "datasource")
                .withCustomFieldName(DatabaseJournalRecord.MinPriority, "events.minPriority")
                .withCustomFieldName(DatabaseJournalRecord.Store_ShelvedEvents, "events.storeShelvedEvents")
                .withCustomFieldName(DatabaseJournalRecord.Store_FromEnabledChange, "events.storeFromEnabledChange")
                .withCustomFieldName(DatabaseJournalRecord.EventData_DynAsscData, "eventData.dynamicAssociatedData")
                .withCustomFieldName(DatabaseJournalRecord.EventData_StatAsscData, "eventData.staticAssociatedData")
                .withCustomFieldName(DatabaseJournalRecord.EventData_DynConf, "eventData.dynamicConfig")
                .withCustomFieldName(DatabaseJournalRecord.EventData_StatConf, "eventData.staticConfig")
                .withCustomFieldName(DatabaseJournalRecord.SourceFilterName, "dataFilters.sourceFilterName")
                .withCustomFieldName(DatabaseJournalRecord.PathFilterName, "dataFilters.pathFilterName")
                .withCustomFieldName(DatabaseJournalRecord.PathOrSourceFilterName, "dataFilters.pathOrSourceFilterName")
                .withCustomFieldName(DatabaseJournalRecord.PruningEnabled, "pruning.enabled")
                .withCustomFieldName(DatabaseJournalRecord.PruneAge, "pruning.age")
                .withCustomFieldName(DatabaseJournalRecord.PruneAgeUnits, "pruning.ageUnits")
                .withCustomFieldName(DatabaseJournalRecord.DataTableName, "advanced.dataTableName")
                .withCustomFieldName(DatabaseJournalRecord.TableName, "advanced.tableName")
                .withCustomFieldName(DatabaseJournalRecord.UseStoreAndForward, "advanced.useStoreAndForward"))
            .typeField(AlarmJournalRecord.Type)
            .nameField(AlarmJournalRecord.Name)
            .resourceType(AlarmJournalConfig.RESOURCE_TYPE)
            .build());

        // Remote journals rename their four fields into remoteGateway, advanced and other
        // sections.
        register(ExtensionPointRecordMigrationStrategy.newBuilder("REMOTE")
            .profileMeta(AlarmJournalRecord.META)
            .settingsRecordForeignKey(RemoteJournalRecord.Profile)
            .settingsMeta(RemoteJournalRecord.META)
            .settingsEncoder(u -> u
                .withCustomFieldName(RemoteJournalRecord.TargetServer, "remoteGateway.targetServer")
                .withCustomFieldName(RemoteJournalRecord.TargetJournal, "remoteGateway.targetJournal")
                .withCustomFieldName(RemoteJournalRecord.UseStoreAndForward, "advanced.useStoreAndForward")
                .withCustomFieldName(RemoteJournalRecord.MaxGroupSize, "other.maxGroupSize"))
            .typeField(AlarmJournalRecord.Type)
            .nameField(AlarmJournalRecord.Name)
            .resourceType(AlarmJournalConfig.RESOURCE_TYPE)
            .build());

        register(new EdgeJournalSettingsMigrationStrategy());
    }

    /**
     * Raw schedule rows get a no-op strategy and holiday rows become named resources. Basic and
     * composite schedules both read the ScheduleProfileRecord table into the schedule resource
     * type, each with its own settings table. The cleanup for the profile table is registered
     * after both variants, so where they report the same table it comes last in that table's list.
     */
    private void registerAlarmScheduleStrategies() {
        register(new NoOpMigrationStrategy(ScheduleRecord.META));

        register(new NamedRecordMigrationStrategy(
            HolidayRecord.META,
            ScheduleManager.HOLIDAY_RESOURCE_TYPE
        ));

        register(ExtensionPointRecordMigrationStrategy.newBuilder("basic schedule")
            .resourceType(ScheduleManager.SCHEDULE_RESOURCE_TYPE)
            .profileMeta(ScheduleProfileRecord.META)
            .settingsMeta(BasicScheduleRecord.META)
            .profilePredicate(profile -> profile.getLong(ScheduleProfileRecord.ID) >= 0)
            .build());

        // Composite schedules rename their two sub-profile references to schedule1 and schedule2.
        register(ExtensionPointRecordMigrationStrategy.newBuilder("composite schedule")
            .resourceType(ScheduleManager.SCHEDULE_RESOURCE_TYPE)
            .profileMeta(ScheduleProfileRecord.META)
            .settingsMeta(CompositeScheduleRecord.META)
            .settingsEncoder(u -> u
                .withCustomFieldName(CompositeScheduleRecord.SubProfile1, "schedule1")
                .withCustomFieldName(CompositeScheduleRecord.SubProfile2, "schedule2"))
            .build());

        register(new ExtensionPointCleanupStrategy(ScheduleProfileRecord.META));
    }

    /**
     * Audit profiles share the AuditProfileRecord table, and every variant overwrites the Type
     * field with a fixed string instead of copying the stored value. Example: an INTERNAL profile
     * comes out with type local, like a LOCAL one, and the two differ only in the augmenter
     * applied. Cleanup is registered first, and the no-op for the audit log and local settings
     * tables last.
     */
    private void registerAuditProfileStrategies() {
        register(new ExtensionPointCleanupStrategy(AuditProfileRecord.META));

        // DatasourceAuditProfile
        register(ExtensionPointRecordMigrationStrategy.newBuilder("DATASOURCE")
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .profileMeta(AuditProfileRecord.META)
            .profileEncoder(customizer -> customizer
                .withCustomFieldName(AuditProfileRecord.Retention, "retentionDays")
                .withFieldEncoder(AuditProfileRecord.Type, (record, jsonObject) -> {
                    // Type is set to database, and the settings come from the datasource
                    // properties table with Datasource renamed to databaseName.
                    jsonObject.addProperty("type", "database");
                }))
            .settingsMeta(DatasourceAuditProfileProperties.META)
            .settingsEncoder(customizer -> customizer
                .withCustomFieldName(DatasourceAuditProfileProperties.Datasource, "databaseName"))
            .build());

        // Edge profiles drop Retention entirely instead of renaming it, and reuse the local
        // augmenter.
        register(ExtensionPointRecordMigrationStrategy.newBuilder("EDGE")
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .profileMeta(AuditProfileRecord.META)
            .profileEncoder(customizer -> customizer
                .ignoreField(AuditProfileRecord.Retention)
                .withFieldEncoder(AuditProfileRecord.Type, (record, jsonObject) -> {
                    jsonObject.addProperty("type", "edge");
                }))
            .resourceMigrationAugmenter(new AuditProfileAugmenters.LocalAuditProfileAugmenter())
            .build());

        // LocalAuditProfile
        register(ExtensionPointRecordMigrationStrategy.newBuilder("LOCAL")
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .profileMeta(AuditProfileRecord.META)
            .profileEncoder(customizer -> customizer
                .withCustomFieldName(AuditProfileRecord.Retention, "retentionDays")
                .withFieldEncoder(AuditProfileRecord.Type, (record, jsonObject) -> {
                    jsonObject.addProperty("type", "local");
                }))
            .resourceMigrationAugmenter(new AuditProfileAugmenters.LocalAuditProfileAugmenter())
            .build());

        register(ExtensionPointRecordMigrationStrategy.newBuilder("INTERNAL")
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .profileMeta(AuditProfileRecord.META)
            .profileEncoder(customizer -> customizer
                .withCustomFieldName(AuditProfileRecord.Retention, "retentionDays")
                .withFieldEncoder(AuditProfileRecord.Type, (record, jsonObject) -> {
                    // Written as local, not internal; only the internal augmenter distinguishes
                    // these resources.
                    jsonObject.addProperty("type", "local");
                }))
            .resourceMigrationAugmenter(new AuditProfileAugmenters.InternalAuditProfileAugmenter())
            .build());

        register(ExtensionPointRecordMigrationStrategy.newBuilder("REMOTE")
            .resourceType(AuditProfileType.RESOURCE_TYPE)
            .profileMeta(AuditProfileRecord.META)
            .profileEncoder(customizer -> customizer
                .withCustomFieldName(AuditProfileRecord.Retention, "retentionDays")
                .withFieldEncoder(AuditProfileRecord.Type, (record, jsonObject) -> {
                    // Remote profiles take their settings from the remote properties table with no
                    // settings encoder customisation.
                    jsonObject.addProperty("type", "remote");
                }))
            .settingsMeta(RemoteAuditProfileProperties.META)
            .build());

        // LocalAuditProfileProperties is handled by the local audit profile augmenter
        register(new NoOpMigrationStrategy(
            PersistentAuditRecord.META,
            LocalAuditProfileProperties.META
        ));
    }

    /**
     * Stores the edge sync settings row as one singleton resource, renaming its remote provider,
     * remote audit and schedule-flag fields.
     */
    private void registerSyncServicesStrategies() {
        register(new SingletonRecordMigrationStrategy(
            EdgeSyncSettingsRecord.META,
            EdgeRemoteSyncSettings.RESOURCE_TYPE,
            DefaultRecordEncodingDelegate.newBuilder()
                .withCustomFieldName(EdgeSyncSettingsRecord.RemoteProviderName, "remoteHistoryProviderName")
                .withCustomFieldName(EdgeSyncSettingsRecord.HistoryEnableSchedule, "historyScheduleEnabled")
                .withCustomFieldName(EdgeSyncSettingsRecord.HistoryEnableSchedule, "historyScheduleEnabled")
                .withCustomFieldName(EdgeSyncSettingsRecord.JournalEnableSchedule, "journalScheduleEnabled")
                .withCustomFieldName(EdgeSyncSettingsRecord.RemoteAuditName, "remoteAuditProfileName")
                .withCustomFieldName(EdgeSyncSettingsRecord.AuditEnableSchedule, "auditScheduleEnabled")
                .build()
        ));
    }

    /**
     * The only public register helper. It adds the system properties migrator and a singleton
     * strategy for the edge system properties row.
     */
    public void registerSystemPropertiesStrategy() {
        register(new SystemPropertiesMigrator());
        // ReadOnly and the three permission fields are ignored, so they are not written to the
        // resource.
        register(
            new SingletonRecordMigrationStrategy(EdgeSystemPropertiesRecord.META, EdgeSystemPropertiesResource.RESOURCE_TYPE,
                DefaultRecordEncodingDelegate.newBuilder()
                    .withFieldEncoder(EdgeSystemPropertiesRecord.TagProvider, (record, jsonObject) -> {
                        // The tag provider column holds a reference. The encoder resolves it
                        // through the record's persistence session to the referenced tag provider
                        // settings row and writes that row's name. When no reference is found, the
                        // value falls back to "edge". The cast requires the data set's session to
                        // be a PersistenceSession.
                        PersistenceSession session = (PersistenceSession) record.getDataSet().getSession();
                        String tagProviderName = DefaultRecordEncodingDelegate.findReference(session, record, EdgeSystemPropertiesRecord.TagProvider)
                            .map(TagProviderSettingsRecord.class::cast)
                            .map(TagProviderSettingsRecord::getName)
                            .orElse("edge");
                        jsonObject.add("tagProvider", new JsonPrimitive(tagProviderName));
                    })
                    .ignoreField(EdgeSystemPropertiesRecord.ReadOnly, EdgeSystemPropertiesRecord.ReadPermissions,
                        EdgeSystemPropertiesRecord.WritePermissions, EdgeSystemPropertiesRecord.EditPermissions)
                    .build()
            ) {
                @Override
                public @NonNull String getStrategyName() {
                    // Name reported for this strategy in place of the default one.
                    return "Edge System Properties Migrator";
                }
            }
        );
    }

    /**
     * OAuth2 clients become named resources, with Name as the name field and Description as the
     * description field.
     */
    private void registerOAuth2ClientsStrategy() {
        register(
            new NamedRecordMigrationStrategy(
                OAuth2ClientSettingsRecord.META,
                OAuth2ClientSettingsRecord.Name,
                OAuth2ClientSettingsRecord.Description,
                null,
                OAuth2ClientSettings.RESOURCE_TYPE,
                DefaultRecordEncodingDelegate.newBuilder()
                    .withFieldEncoder(OAuth2ClientSettingsRecord.AuthorizationUrl, (persistentRecord, jsonObject) -> {
                        // Adds authorizationUrl only when the column is non-null, so a null URL
                        // leaves the key absent instead of writing a JSON null.
                        String authorizationUrl = persistentRecord.getString(OAuth2ClientSettingsRecord.AuthorizationUrl);
                        if (authorizationUrl != null) {
                            jsonObject.addProperty("authorizationUrl", authorizationUrl);
                        }
                    })
                    .withFieldEncoder(OAuth2ClientSettingsRecord.UseFormPost, (persistentRecord, jsonObject) -> {
                        // Converts the boolean column into a response mode: true writes
                        // authorizationResponseMode with FORM_POST's name, and false writes
                        // nothing.
                        boolean useFormPost = persistentRecord.getBoolean(OAuth2ClientSettingsRecord.UseFormPost);
                        if (useFormPost) {
                            jsonObject.addProperty("authorizationResponseMode", OAuth2AuthorizationResponseMode.FORM_POST.name());
                        }
                    })
                    .build()
            )
        );
    }

    /**
     * Security levels become one singleton resource whose securityLevels member is the parsed JSON
     * held in the CONFIG column.
     */
    private void registerSecurityLevelsStrategies() {
        register(
            new SingletonRecordMigrationStrategy(
                SecurityLevelRecord.META,
                SecurityLevelsResource.RESOURCE_TYPE,
                DefaultRecordEncodingDelegate.newBuilder()
                    .withFieldEncoder(SecurityLevelRecord.CONFIG, (record, jsonObject) -> {
                        // The field meta is looked up by name on the record's own meta, and the
                        // column is read as bytes, decoded as UTF-8 and parsed. Malformed JSON
                        // makes parseString throw while the record is being encoded.
                        SFieldMeta field = record.getMeta().getField(SecurityLevelRecord.CONFIG.getFieldName());
                        String value = new String(record.getBytes(field), StandardCharsets.UTF_8);
                        jsonObject.add("securityLevels", JsonParser.parseString(value));
                    })
                    .build()
            ) {

                @Override public @NonNull String getStrategyName() {
                    return "Security Levels Migrator";
                }
            }
        );
    }

    /**
     * Registers the translation and keyboard layout migrators.
     */
    private void registerI18nStrategies() {
        register(new TranslationMigrator());
        register(new KeyboardLayoutMigrator());
    }

    /**
     * Turns a stored map of extra OAuth2 request parameters into an array of name and value
     * objects, in the map's iteration order. Example: a map holding audience=api gives
     * [{"name":"audience","value":"api"}]. An empty Optional from the record passes through
     * unchanged.
     */
    private static Optional<JsonElement> encodeAdditionalRequestParameters(PersistentRecord pRecord, SFieldMeta field) {
        return OAuth2SmtpEmailProfileSettingsRecord.getAdditionalRequestParameters(pRecord, field)
                .map(additionalRequestParameters -> {
                    // Sized to the map so the array does not have to grow while it is filled.
                    JsonArray jsonArray = new JsonArray(additionalRequestParameters.size());
                    additionalRequestParameters.forEach((name, value) -> {
                        JsonObject additionalRequestParameter = new JsonObject();
                        additionalRequestParameter.addProperty("name", name);
                        additionalRequestParameter.addProperty("value", value);
                        jsonArray.add(additionalRequestParameter);
                    });
                    return jsonArray;
                });
    }

    /**
     * Email profiles share the EmailProfileSettingsRecord table. The OAuth2 and classic SMTP
     * variants each reach their own settings table through its Profile foreign key, and sort
     * fields into settings, oAuth2, advanced and advancedOAuth2 sections. The SMTP settings
     * strategy is registered after both variants.
     */
    private void registerEmailProfileStrategies() {
        // SMTP + OAuth 2.0
        register(ExtensionPointRecordMigrationStrategy.newBuilder("smtp.oauth2")
                .profileMeta(EmailProfileSettingsRecord.META)
                .settingsRecordForeignKey(OAuth2SmtpEmailProfileSettingsRecord.Profile)
                .settingsMeta(OAuth2SmtpEmailProfileSettingsRecord.META)
                .settingsEncoder(builder -> builder
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.Hostname, "settings.hostname")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.Port, "settings.port")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.UseSSLPort, "settings.useSslPort")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.StartTlsEnabled, "settings.startTlsEnabled")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.Username, "oAuth2.username")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.OAuth2Client, "oAuth2.oAuth2Client")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.Interactive, "oAuth2.interactive")
                        .withFieldEncoder(OAuth2SmtpEmailProfileSettingsRecord.Scope, "oAuth2.scope", record -> {
                            // This withFieldEncoder form takes the target name and a function that
                            // returns an Optional JSON value. Here the stored scope is converted
                            // with OAuth2Scope::toJsonTree.
                            return OAuth2SmtpEmailProfileSettingsRecord.getScope(record, OAuth2SmtpEmailProfileSettingsRecord.Scope)
                                    .map(OAuth2Scope::toJsonTree);
                        })
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.SmtpTimeout, "advanced.smtpTimeout")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.DebugModeEnabled, "advanced.debugModeEnabled")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.SSLProtocols, "advanced.sslProtocols")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.AccessTokenTimeout, "advancedOAuth2.accessTokenTimeout")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.DefaultAccessTokenExpiration, "advancedOAuth2.defaultAccessTokenExpiration")
                        .withCustomFieldName(OAuth2SmtpEmailProfileSettingsRecord.RefreshBeforeExpiration, "advancedOAuth2.refreshBeforeExpiration")
                        .withFieldEncoder(OAuth2SmtpEmailProfileSettingsRecord.AdditionalAuthorizationRequestParameters, "advancedOAuth2.additionalAuthorizationRequestParameters", record -> {
                            // All four additional-parameter fields go through the shared helper
                            // with their own field, and each becomes an array under
                            // advancedOAuth2.
                            return encodeAdditionalRequestParameters(record, OAuth2SmtpEmailProfileSettingsRecord.AdditionalAuthorizationRequestParameters);
                        })
                        .withFieldEncoder(OAuth2SmtpEmailProfileSettingsRecord.AdditionalAuthorizationCodeAccessTokenRequestParameters, "advancedOAuth2.additionalAuthorizationCodeAccessTokenRequestParameters", record -> {
                            return encodeAdditionalRequestParameters(record, OAuth2SmtpEmailProfileSettingsRecord.AdditionalAuthorizationCodeAccessTokenRequestParameters);
                        })
                        .withFieldEncoder(OAuth2SmtpEmailProfileSettingsRecord.AdditionalClientCredentialsAccessTokenRequestParameters, "advancedOAuth2.additionalClientCredentialsAccessTokenRequestParameters", record -> {
                            return encodeAdditionalRequestParameters(record, OAuth2SmtpEmailProfileSettingsRecord.AdditionalClientCredentialsAccessTokenRequestParameters);
                        })
                        .withFieldEncoder(OAuth2SmtpEmailProfileSettingsRecord.AdditionalRefreshTokenAccessTokenRequestParameters, "advancedOAuth2.additionalRefreshTokenAccessTokenRequestParameters", record -> {
                            return encodeAdditionalRequestParameters(record, OAuth2SmtpEmailProfileSettingsRecord.AdditionalRefreshTokenAccessTokenRequestParameters);
                        }))
                .typeField(EmailProfileSettingsRecord.Type)
                .nameField(EmailProfileSettingsRecord.Name)
                .resourceType(EmailProfileConfig.RESOURCE_TYPE)
                .build());

        // Classic SMTP
        register(ExtensionPointRecordMigrationStrategy.newBuilder("smtp.classic")
                .profileMeta(EmailProfileSettingsRecord.META)
                .settingsRecordForeignKey(ClassicSmtpEmailProfileSettingsRecord.Profile)
                .settingsMeta(ClassicSmtpEmailProfileSettingsRecord.META)
                .settingsEncoder(builder -> builder
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.Hostname, "settings.hostname")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.Port, "settings.port")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.UseSSLPort, "settings.useSslPort")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.StartTlsEnabled, "settings.startTlsEnabled")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.Username, "settings.username")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.Password, "settings.password")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.SmtpTimeout, "advanced.smtpTimeout")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.DebugModeEnabled, "advanced.debugModeEnabled")
                        .withCustomFieldName(ClassicSmtpEmailProfileSettingsRecord.SSLProtocols, "advanced.sslProtocols")
                        .build())
                .typeField(EmailProfileSettingsRecord.Type)
                .nameField(EmailProfileSettingsRecord.Name)
                .resourceType(EmailProfileConfig.RESOURCE_TYPE)
                .build());

        register(new SmtpSettingsMigrationStrategy());
    }

    private void registerSecurityZoneStrategies() {
        register(new SecurityZoneMigrationStrategy());
    }

    /**
     * The gateway network persistent records are updated before any gateway network strategy is
     * registered, so that update runs during construction. The channel, connection, incoming
     * connection, queue and proxy rule strategies follow.
     */
    private void registerGatewayNetworkStrategies() {
        GatewayNetworkManagerImpl.updatePersistentRecords(context);

        register(new WSChannelSettingsMigrator());
        register(new WSConnectionSettingsMigrationStrategy());

        register(new IncomingConnectionMigrationStrategy());
        register(new QueueSettingsMigrationStrategy());

        register(new ProxyRulesMigrationStrategy());
    }


    /**
     * Metrics dashboards become named resources. The CONFIG column holds a JSON object stored as a
     * string.
     */
    private void registerMetricsDashboardsStrategies() {
        register(new NamedRecordMigrationStrategy(
            MetricsDashboardRecord.META,
            MetricsDashboardResource.RESOURCE_TYPE,
            DefaultRecordEncodingDelegate.newBuilder()
                .withFieldEncoder(MetricsDashboardRecord.CONFIG, (record, jsonObject) -> {
                    // Only the grid and widgets members of the stored object are copied; no other
                    // member is written. A value that is not a JSON object makes getAsJsonObject
                    // throw.
                    JsonObject config = JsonParser
                        .parseString(record.getString(MetricsDashboardRecord.CONFIG))
                        .getAsJsonObject();
                    jsonObject.add("grid", config.get("grid"));
                    jsonObject.add("widgets", config.get("widgets"));
                })
                .build()
        ));
    }

    /**
     * General alarm settings become one singleton resource with the default encoding.
     */
    private void registerAlarmSettingsStrategies() {
        register(new SingletonRecordMigrationStrategy(
            GeneralAlarmSettings.META,
            GeneralAlarmSettingsConfig.RESOURCE_TYPE
        ));
    }

    /**
     * Constructs a new {@link MigrationStrategyRegistryImpl} for a {@link GatewayContext}.
     *
     * @param context a {@link GatewayContext}
     */
    public MigrationStrategyRegistryImpl(GatewayContext context) {
        // Set before any register helper runs, because some of those helpers read this field. The
        // tag config factory below captures the constructor parameter instead.
        this.context = context;

        // The order of register calls sets the order of strategies within each table's list,
        // because the multimap keeps insertion order per key.
        register(new ImageMigrator());

        // Co-branding is a singleton resource with its own encoding delegate.
        register(
            new SingletonRecordMigrationStrategy(
                CoBrandingRecord.META,
                CoBrandingResource.RESOURCE_TYPE,
                new CoBrandingRecordEncodingDelegate()
            )
        );

        registerTagProviderStrategies();
        register(new TagGroupMigrationStrategy());
        // The tag config strategy receives a factory. For each provider name, it builds an error
        // handler that writes reports into a directory derived from the gateway logs directory.
        register(
            new TagConfigMigrationStrategy(
                providerName ->
                    new TagMigrationJsonErrorHandler(
                        TagMigrationJsonErrorHandler.reportDirectory(context.getSystemManager().getLogsDir()),
                        providerName
                    )
            )
        );
        register(TagReportSearchLogic.createMigrationStrategy());

        registerI18nStrategies();

        registerDatabaseStrategies();
        registerAlarmJournalStrategies();
        registerAlarmScheduleStrategies();
        registerAuditProfileStrategies();
        registerSystemPropertiesStrategy();
        registerOAuth2ClientsStrategy();
        registerSecurityLevelsStrategies();
        registerEmailProfileStrategies();
        registerSecurityZoneStrategies();
        // Schema changes made during construction follow call order: first the gateway network
        // records, then the internal auth records and password policies, then the identity
        // provider backups.
        registerGatewayNetworkStrategies();
        registerAuthProfileStrategies();
        registerMetricsDashboardsStrategies();
        registerAlarmSettingsStrategies();
        registerSyncServicesStrategies();

        register(new StoreAndForwardMigrationStrategy());

        registerIdentityProviderStrategies();

        register(new QuickStartMigrator());

        // These records have no migration of their own; they are registered as no-ops
        register(
            new NoOpMigrationStrategy(
                AlertNotificationProfileRecord.META,
                AlertStorageProfileRecord.META,
                BasicEmailAlertNotificationProfileAddressesProperties.META,
                BasicEmailAlertNotificationProfileProperties.META,
                DistributionEmailAlertNotificationProfileProperties.META,
                DatasourceAlertStorageProfileProperties.META,
                PersistentAlertStorageRecord.META
            )
        );
    }

    /**
     * Files the strategy under each table name it reports, upper-cased with Locale.ROOT so the key
     * does not depend on the default locale (for example, the Turkish dotless i). A strategy that
     * reports no table names is stored nowhere. Registering the same strategy twice stores it
     * twice under each of its tables.
     */
    public void register(IdbMigrationStrategy strategy) {
        strategy.getTableNames()
                .stream()
                .map(tableName -> tableName.toUpperCase(Locale.ROOT))
                .forEach(tableName -> strategies.put(tableName, strategy));
    }

    /**
     * Package-private lookup. The name is upper-cased the same way as in register, so lookups
     * ignore case. A table with no strategies gives an empty collection, as Guava's get does for a
     * missing key, and a null name throws. The result is the multimap's live view.
     */
    Collection<IdbMigrationStrategy> find(String tableName) {
        return strategies.get(tableName.toUpperCase(Locale.ROOT));
    }

    /**
     * Gets the distinct {@link SRecordMeta}s of all registered migration strategies, in registration order.
     */
    public List<SRecordMeta<? extends SRecordInstance>> getAllRecordMetas() {
        // A strategy filed under several tables appears once per table in values(), so its metas
        // repeat. Calling distinct keeps one of each, as judged by equals.
        return strategies.values()
                .stream()
                .flatMap(strategy -> strategy.getRecordMetas().stream())
                .distinct()
                .toList();
    }
}
