/*
 * Turns each stored store-and-forward configuration row into a resource-creation operation during
 * a configuration migration. migrate reads every row, orders them by id and drops later rows whose
 * names collide case-insensitively. It passes each remaining row to recordToChangeOp, which builds
 * the engine settings (policy from determinePolicy, schedule from getForwardSchedule) and wraps
 * them as a config.json resource. The result carries these operations together with the source
 * table's name.
 */
package com.garvozo.ignition.gateway.storeforward.resource;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.history.StoreAndForwardConfigRecord;
import com.garvozo.ignition.gateway.storeforward.strategy.StorageForwardingPolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class StoreAndForwardMigrationStrategy implements IdbMigrationStrategy {

  private static final LoggerEx LOGGER =
      LoggerEx.newBuilder()
          .eventSystem("store-forward")
          .build(StoreAndForwardMigrationStrategy.class);

  private static final List<SRecordMeta<? extends SRecordInstance>> RECORD_METAS =
      List.of(StoreAndForwardConfigRecord.META);

  @Override
  public @NonNull String getStrategyName() {
    return "Store And Forward Migrator";
  }

  @Override
  public MigrationResult migrate(MigrationContext context) throws MigrationException {
    // Loads every row of the configuration table in one query; nothing is filtered at this stage.
    List<StoreAndForwardConfigRecord> storeAndForwardConfigs =
        context.getPersistenceSession().query(new SQuery<>(StoreAndForwardConfigRecord.META));

    // Pretty printing gson used to write the resources.
    Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // Records are processed in id order; later records whose name only differs by case are skipped.
    var ops =
        storeAndForwardConfigs.stream()
            .sorted(Comparator.comparing(StoreAndForwardConfigRecord::getId))
            .filter(uniqueByNormalizedName(StoreAndForwardConfigRecord::getName))
            .map(record -> recordToChangeOp(gson, record))
            .toList();

    // The table name goes along with the operations in the MigrationResult.
    return new MigrationResult(ops, List.of(StoreAndForwardConfigRecord.META.getTableName()));
  }

  private ChangeOperation recordToChangeOp(Gson gson, StoreAndForwardConfigRecord record) {
    // Write times are copied as-is; only the policy and schedule are derived from other columns.
    StoreAndForwardEngineSettings settings =
        new StoreAndForwardEngineSettings(
            record.getStoreWriteTime(),
            record.getForwardWriteTime(),
            determinePolicy(record.getEnableDiskStore(), record.getForwardFromStore()),
            getForwardSchedule(record),
            record.isThirdParty());
    // The resource path is the settings type's child path named after the record, which is why
    // names are deduplicated before this point. The JSON tree is made deterministic before being
    // pretty-printed.
    var resource =
        Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(StoreAndForwardEngineSettings.getType().childPath(record.getName()))
            .setApplicationScope(1)
            .putData(
                "config.json",
                gson.toJson(JsonUtilities.createDeterministicCopy(gson.toJsonTree(settings))))
            .putAttribute("enabled", true)
            .build();
    return ChangeOperation.newCreateOp(LastModification.update(resource, "8.3-migration"));
  }

  private StorageForwardingPolicy determinePolicy(
      boolean enableDiskStore, boolean forwardFromStore) {
    // Disk store off gives PRIMARY_ONLY whatever forwardFromStore says; on with forwardFromStore
    // true gives SECONDARY_ONLY; on with false gives ALL.
    if (!enableDiskStore) {
      return StorageForwardingPolicy.PRIMARY_ONLY;
    }
    return forwardFromStore
        ? StorageForwardingPolicy.SECONDARY_ONLY
        : StorageForwardingPolicy.ALL;
  }

  /**
   * A disabled schedule is stored as an empty string, not as the saved pattern.
   */
  private String getForwardSchedule(StoreAndForwardConfigRecord record) {
    return record.isScheduleEnabled()
        ? TypeUtilities.toStringLocalized(record.getSchedulePattern())
        : "";
  }

  private static Predicate<StoreAndForwardConfigRecord> uniqueByNormalizedName(
      Function<StoreAndForwardConfigRecord, String> nameExtractor) {
    // Created anew on each call, so every migrate run starts with no names seen. The predicate
    // depends on the stream visiting records sequentially in the sorted order.
    var seen = new HashMap<String, Boolean>();
    return resource -> {
      var normalizedName = nameExtractor.apply(resource).toLowerCase(Locale.ROOT);
      // putIfAbsent returns null only for the first record with a given lowercased name. For
      // example, id 1 "Default" is kept and id 3 "default" is skipped with a warning.
      var wasUnique = seen.putIfAbsent(normalizedName, Boolean.TRUE) == null;
      if (!wasUnique) {
        LOGGER.warnf(
            "Store & Forward resource with duplicate name found and will be skipped: %s",
            resource.getName());
      }
      return wasUnique;
    };
  }

  @Override
  public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
    return RECORD_METAS;
  }
}
