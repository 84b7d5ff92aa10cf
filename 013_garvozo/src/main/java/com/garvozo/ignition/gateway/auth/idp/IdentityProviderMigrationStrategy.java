/*
 * Migrates legacy identity provider database records into create operations for resources in the
 * "core" collection. The public migrate gets the identity provider resource type meta from the
 * gateway and builds a shared context. The next overload then queries the records not flagged
 * migrated. Each record is parsed from its JSON, tagged into the logging MDC, upgraded through
 * IdentityProviderUpgrader and encoded with the type's codec. A record whose parsing or upgrade
 * throws is logged and skipped, so only successfully converted records are flagged migrated. The
 * table is reported as fully migrated only when a fresh query finds no unflagged records.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class IdentityProviderMigrationStrategy implements IdbMigrationStrategy {

  /**
   * Instance logger, also handed to the shared migration context so that the upgrade code logs
   * through it.
   */
  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Builds one resource from a parsed record. Its path is the config name under the identity
   * provider resource type. It sets enabled to true, adds a new random uuid on every run and keeps
   * the record id as legacyId. Returns empty when the upgrade throws, which leaves the record
   * unflagged.
   */
  private Optional<ChangeOperation> migrate(
      IdentityProviderRecordMigrationContext context, IdpAdapterConfig idpAdapterConfig) {
    IdentityProviderMigrationContext parentContext = context.parentContext();
    IdentityProviderUpgrader upgrader = new IdentityProviderUpgrader(parentContext);
    IdentityProviderUpgradeResult<?> upgradeResult;
    try {
      upgradeResult = upgrader.upgrade(idpAdapterConfig);
    } catch (Exception e) {
      log.error("Failed to upgrade Identity Provider", e);
      return Optional.empty();
    }
    ExtensionPointConfig<IdentityProviderConfig, ?> config = upgradeResult.getConfig();
    ResourceBuilder builder =
        Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(
                IdentityProviderConfig.RESOURCE_TYPE.childPath(idpAdapterConfig.getName()))
            .setDocumentation(idpAdapterConfig.getDescription())
            .putAttribute("enabled", true)
            .putAttribute("uuid", UUID.randomUUID().toString())
            .putAttribute("legacyId", context.record().getId());
    Optional<? extends ExtensionPointConfig<IdentityProviderConfig, ?>> optBackupConfig =
        upgradeResult.getBackupConfig();
    ResourceCodec<ExtensionPointConfig<IdentityProviderConfig, ?>> codec =
        parentContext.identityProviderMeta().getCodec();
    // When there is a backup config, the codec encodes both configs into the same builder;
    // otherwise it encodes only the primary.
    if (optBackupConfig.isPresent()) {
      ExtensionPointConfig<IdentityProviderConfig, ?> backupConfig = optBackupConfig.get();
      codec.encode(config, backupConfig, builder);
    } else {
      codec.encode(config, builder);
    }
    ChangeOperation change =
        ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration"));
    return Optional.of(change);
  }

  /**
   * Any exception from JSON parsing or from reading the name and strategy type, including a
   * missing strategy config, is logged with the record id, and the record is skipped.
   */
  private Optional<ChangeOperation> migrate(IdentityProviderRecordMigrationContext context) {
    IdpAdapterRecord idpRecord = context.record();
    long id = idpRecord.getId();
    String idpAdapterConfigJson = idpRecord.getConfig();
    IdpAdapterConfig idpAdapterConfig;
    String name;
    String type;
    try {
      idpAdapterConfig =
          IdpAdapterConfig.GSON.fromJson(idpAdapterConfigJson, IdpAdapterConfig.class);
      name = idpAdapterConfig.getName();
      WebAuthStrategyConfig webAuthStrategyConfig = idpAdapterConfig.getWebAuthStrategyConfig();
      type = webAuthStrategyConfig.getType();
    } catch (Exception e) {
      log.error("Failed to read Identity Provider record {}", id, e);
      return Optional.empty();
    }
    // These MDC entries label every log line written during this record's upgrade. The finally
    // block clears them even on failure, so the next record's lines are not mislabelled.
    MDC.put("idp-id", Long.toString(id));
    MDC.put("idp-name", name);
    MDC.put("idp-type", type);
    try {
      log.trace("Migrating {} record", IdpAdapterRecord.META.getTableName());
      return migrate(context, idpAdapterConfig);
    } finally {
      MDC.remove("idp-id");
      MDC.remove("idp-name");
      MDC.remove("idp-type");
    }
  }

  private MigrationResult migrate(IdentityProviderMigrationContext context) {
    SQuery<IdpAdapterRecord> query =
        new SQuery<>(IdpAdapterRecord.META).eq(IdpAdapterRecord.MIGRATED, false);
    PersistenceSession session = context.getPersistenceSession();
    List<IdpAdapterRecord> records = session.query(query);
    List<ChangeOperation> changes = new ArrayList<>();
    for (IdpAdapterRecord idpRecord : records) {
      migrate(new IdentityProviderRecordMigrationContext(context, idpRecord))
          .ifPresent(
              change -> {
                changes.add(change);
                // Only records whose change was produced are flagged; failed records stay
                // unflagged for the completeness check below.
                idpRecord.setMigrated(true);
              });
    }

    // Queries again instead of counting skips, so the table is listed as migrated only when no
    // unflagged record is found.
    List<String> migratedTables;
    if (session
        .query(new SQuery<>(IdpAdapterRecord.META).eq(IdpAdapterRecord.MIGRATED, false))
        .isEmpty()) {
      String table = IdpAdapterRecord.META.getTableName();
      log.info("All records of type '{}' have been migrated", table);
      migratedTables = Collections.singletonList(table);
    } else {
      migratedTables = Collections.emptyList();
    }

    return new MigrationResult(Collections.unmodifiableList(changes), migratedTables);
  }

  /**
   * Entry point that takes the type meta, and with it the codec, from the gateway's identity
   * provider manager.
   */
  @Override
  public IdbMigrationStrategy.MigrationResult migrate(MigrationContext context) {
    ResourceTypeMeta<ExtensionPointConfig<IdentityProviderConfig, ?>> resourceTypeMeta =
        IgnitionGateway.get().getIdentityProviderManager().getIdentityProviderMeta();
    return migrate(new IdentityProviderMigrationContext(context, log, resourceTypeMeta));
  }

  @Override
  public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
    return Collections.singletonList(IdpAdapterRecord.META);
  }

  @NonNull
  @Override
  public String getStrategyName() {
    return "Identity Provider Migrator";
  }
}
