/*
 * Turns each row of the legacy SMTP settings table into a create operation for an email profile
 * resource, unless an SRFEATURES marker shows an earlier conversion already handled it. In that
 * case it returns no changes but still lists the table for removal. Names already present, either
 * as local email profile records (matched ignoring case) or as named configuration resources, are
 * logged and skipped. Each remaining row goes through toResourceOp, which calls encodePassword to
 * re-encrypt the stored password. The returned result carries the operations built so far.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.mail.EmailProfileSettingsRecord;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Converts each row of the legacy {@code SMTPSETTINGS} table into an {@link EmailProfileConfig} resource carrying a
 * {@link ClassicSmtpEmailProfileSettingsConfig}. The decrypted password is re-encrypted with the gateway system's
 * encryption service.
 *
 * <p>Profiles whose name already exists are skipped, with a log entry naming each collision. The legacy table is
 * listed for removal only if every row migrated cleanly. Otherwise the table stays in place so the migration can be
 * re-attempted.
 */
public class SmtpSettingsMigrationStrategy implements IdbMigrationStrategy {

  /** Legacy table name. */
  static final String LEGACY_TABLE = "SMTPSETTINGS";

  private static final String LEGACY_CONVERSION_MODULE_ID = "ignition";
  private static final String LEGACY_CONVERSION_FEATURE_KEY = "SMTP_SETTINGS_TO_EMAIL_PROFILES";
  /**
   * Column order here is the contract for toResourceOp, which reads row values by index 0 to 10,
   * so reordering or inserting columns shifts every field.
   */
  private static final String SELECT_SQL = "SELECT Name, Description, Hostname, Port, UseSSLPort, "
      + "SSLEnabled, Username, Password, SmtpTimeout, DebugModeEnabled, SSLProtocols FROM " + LEGACY_TABLE;
  /**
   * legacyConversionAlreadyRan treats any count above zero as proof that the earlier conversion
   * ran.
   */
  private static final String LEGACY_CONVERSION_COUNT_SQL = "SELECT count(*) FROM SRFEATURES "
      + "WHERE moduleid = 'ignition' AND featurekey = 'SMTP_SETTINGS_TO_EMAIL_PROFILES'";

  /**
   * With serializeNulls, null fields such as a missing username are written to config.json as
   * explicit JSON nulls rather than dropped.
   */
  private final Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
  private final ClassicSmtpEmailProfileExtensionPoint extensionPoint = new ClassicSmtpEmailProfileExtensionPoint();

  @Override
  public MigrationResult migrate(MigrationContext context) throws MigrationException {
    PersistenceSession session = context.getPersistenceSession();

    // This check runs before the legacy table is read, so a table that is already gone does not
    // fail the migration once the marker exists.
    if (legacyConversionAlreadyRan(session)) {
      // The legacy conversion already migrated the email profiles, so they are not migrated again.
      return new MigrationResult(List.of(), getTableNames());
    }

    List<List<Object>> rows;
    try {
      rows = session.getDBInterface().runQuery(SELECT_SQL);
    } catch (SQLException e) {
      throw new MigrationException("Unable to read legacy SMTPSETTINGS table", e);
    }

    // Names are lowercased with Locale.ROOT, so an existing "Alerts" record blocks a legacy row
    // named "alerts".
    Set<String> existingProfileNames = new HashSet<>();
    session.query(new SQuery<>(EmailProfileSettingsRecord.META))
        .forEach(record -> existingProfileNames.add(normalize(record.getName())));

    List<ChangeOperation> changes = new ArrayList<>(rows.size());
    // Only an exception from toResourceOp clears this flag. Blank names and name collisions are
    // skipped without keeping the table.
    var allMigrated = true;

    for (List<Object> row : rows) {
      String name = asString(row.get(0));
      if (name == null || name.isBlank())
        continue;

      // The record set is compared ignoring case, but the configuration manager lookup uses the
      // raw name.
      if (existingProfileNames.contains(normalize(name)) ||
          context.getConfigurationManager().getNamedResource(EmailProfileConfig.RESOURCE_TYPE, name).isPresent()) {
        context.getLog().strategyMessage("Email profile '%s' already exists; skipping legacy SMTP settings."
            .formatted(name));
        continue;
      }

      // Catching per row lets the remaining rows still migrate when one fails.
      try {
        changes.add(toResourceOp(context, row, name));
      } catch (Exception e) {
        allMigrated = false;
        context.getLog().strategyError("Unable to migrate legacy SMTP settings for '%s'".formatted(name), e);
      }
    }

    // An empty table list keeps SMTPSETTINGS, so a rerun can retry the failed rows. Rows that
    // migrated now will then be skipped as name collisions.
    return new MigrationResult(changes, allMigrated ? getTableNames() : List.of());
  }

  private boolean legacyConversionAlreadyRan(PersistenceSession session) throws MigrationException {
    try {
      List<List<Object>> result = session.getDBInterface().runQuery(LEGACY_CONVERSION_COUNT_SQL);
      // The count is cast to Number and read with longValue so any numeric type returned for
      // count(*) works. An empty result counts as not run.
      return !result.isEmpty() && !result.get(0).isEmpty() && ((Number) result.get(0).get(0)).longValue() > 0;
    } catch (SQLException e) {
      throw new MigrationException("Unable to read SRFEATURES", e);
    }
  }

  private ChangeOperation toResourceOp(MigrationContext context, List<Object> row, String name) throws Exception {
    // Null columns fall back to defaults: empty hostname, port 25, no SSL, a 10000 timeout and
    // "TLSv1.2" protocols. Username stays null.
    var settings = new ClassicSmtpEmailProfileSettingsConfig(
        new ClassicSmtpEmailProfileSettingsConfig.Settings(
            asString(row.get(2), ""), // Hostname
            asInt(row.get(3), 25),    // Port
            asBool(row.get(4), false),   // UseSSLPort
            asBool(row.get(5), false),   // SSLEnabled
            asString(row.get(6)),     // Username
            encodePassword(context, name, asString(row.get(7)))
        ),
        new ClassicSmtpEmailProfileSettingsConfig.Advanced(
            asLong(row.get(8), 10000L),   // SmtpTimeout
            asBool(row.get(9), false),   // DebugModeEnabled
            asString(row.get(10), "TLSv1.2")
        )
    );

    String description = asString(row.get(1), "");

    var jsonObject = new JsonObject();
    // The profile section names the "smtp.classic" type, and the settings section holds the
    // extension point's encoding of the settings above.
    jsonObject.add("profile", gson.toJsonTree(new EmailProfileConfig("smtp.classic")));
    jsonObject.add("settings", extensionPoint.encode(settings));

    // Every migrated profile is enabled and gets a fresh random UUID. The legacy description
    // becomes the resource documentation and the profile name becomes the resource path.
    Resource resource = Resource.newBuilder()
        .putAttribute("enabled", true)
        .putAttribute("uuid", UUID.randomUUID().toString())
        .setResourceCollectionName("core")
        .setDocumentation(description)
        .setResourcePath(EmailProfileConfig.RESOURCE_TYPE.childPath(name))
        .putData("config.json", gson.toJson(jsonObject))
        .build();

    return ChangeOperation.newCreateOp(
        LastModification.update(resource, "8.3-migration"));
  }

  /** Decodes a legacy encrypted password, re-encrypts it via the gateway system encryption service, and wraps
   *  it as an embedded {@link SecretConfig}. */
  private static @Nullable SecretConfig encodePassword(
      MigrationContext context,
      String name,
      @Nullable String cipher
  ) throws Exception {
    // A null or empty stored password yields a null secret, so the profile has no password.
    if (StringUtils.isEmpty(cipher)) {
      return null;
    }

    String plain;
    try {
      // A decryption failure is only logged and the profile still migrates without a password. It
      // does not clear allMigrated in migrate, so the table can still be removed.
      plain = GatewaySec.decrypt(cipher, GatewaySec.customKeyOrDefault());
    } catch (Exception e) {
      context.getLog().strategyError(
          "Unable to decrypt stored SMTP password for '%s'; migrating profile without a password."
              .formatted(name),
          e);
      return null;
    }

    var plaintext = Plaintext.fromString(plain, StandardCharsets.UTF_8);

    try {
      JsonElement ciphertext = context.getSystemEncryptionService().encryptToJson(plaintext);
      return SecretConfig.embedded(ciphertext);
    } finally {
      // The finally block clears the plaintext buffer whether encryption succeeds or throws.
      plaintext.clear();
    }
  }

  @Override
  public List<String> getTableNames() {
    // Both migrate paths return this list when the legacy table should be dropped.
    return List.of(LEGACY_TABLE);
  }

  @Override
  public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
    return List.of();
  }

  /**
   * Null becomes "", so a null record name never matches a non-blank legacy name.
   */
  private static String normalize(@Nullable String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT);
  }

  private static @Nullable String asString(@Nullable Object value) {
    return value == null ? null : value.toString();
  }

  private static String asString(@Nullable Object value, String fallback) {
    return value == null ? fallback : value.toString();
  }

  /**
   * Non-null values are converted by TypeUtilities; only null uses the fallback.
   */
  private static int asInt(@Nullable Object value, int fallback) {
    return value == null ? fallback : TypeUtilities.toInteger(value);
  }

  private static long asLong(@Nullable Object value, long fallback) {
    return value == null ? fallback : TypeUtilities.toLong(value);
  }

  private static boolean asBool(@Nullable Object value, boolean fallback) {
    return value == null ? fallback : TypeUtilities.toBool(value);
  }
}
