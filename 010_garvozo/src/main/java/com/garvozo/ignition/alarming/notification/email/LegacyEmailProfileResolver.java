package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Resolves legacy Email Notification Profile references against pre-existing SMTP
 * Profile records from pre-8.1.24.
 *
 * <p>Older email notification profile records may store a reference (by ID) to an SMTP
 * profile instead of an email profile name. The encoder returns the configured email
 * profile name when present, otherwise the old SMTP Profile's name if it still exists and
 * the conversion hasn't already run.
 */
public final class LegacyEmailProfileResolver {

    /** Feature key marking completion of the email notification profile reference migration. */
    public static final String EMAIL_NOTIFICATION_CONVERSION_FEATURE_KEY =
        "email-notification-settings-smtp-profile-migration";

    /** Feature key marking completion of the one-way notification profile reference migration. */
    public static final String ONE_WAY_NOTIFICATION_CONVERSION_FEATURE_KEY =
        "one-way-notification-settings-smtp-profile-migration";

    /**
     * Module id and table names must match the stored SRFEATURES and SMTPSETTINGS rows for the
     * lookups to find anything.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(LegacyEmailProfileResolver.class);
    private static final String CONVERSION_MODULE_ID = "ignition.alarmnotificationmanager";
    private static final String SMTP_SETTINGS_TABLE = "SMTPSETTINGS";
    private static final String SMTP_SETTINGS_NAME_COLUMN = "Name";
    private static final String SMTP_SETTINGS_ID_COLUMN = "SMTPSETTINGS_ID";

    private LegacyEmailProfileResolver() {
    }

    /**
     * Builds the encoder that resolves the effective Email Profile reference
     * for one of the legacy email-profile records.
     *
     * @param emailProfileField the Email Profile reference field (stores the name)
     * @param smtpProfileIdField the legacy SMTP Profile ID reference field
     * @param conversionFeatureKey the SRFEATURES key marking the conversion completion
     * @return an encoder producing the resolved Email Profile name, if any
     */
    public static Function<PersistentRecord, Optional<JsonElement>> emailProfileEncoder(
        StringField emailProfileField, LongField smtpProfileIdField, String conversionFeatureKey) {
        // The session is taken from the record's own data set, so the lookups run in the same
        // session that loaded the record.
        return record -> {
            PersistenceSession session = (PersistenceSession) (Object) record.getDataSet().getSession();
            String emailProfile = record.getString(emailProfileField);
            Long smtpProfileId = record.getLongObj(smtpProfileIdField);
            return resolveEmailProfileName(session, emailProfile, smtpProfileId, conversionFeatureKey);
        };
    }

    /**
     * Resolves the effective Email Profile reference value for an email profile record.
     *
     * <p>If a name is configured, it is returned. Otherwise, if an SMTP Profile ID is stored
     * and the conversion has not yet run, the old SMTP Profile's name is looked up.
     * In all other cases the result is empty.
     *
     * @param session the current internal database session
     * @param configuredEmail the value of the Email Profile reference field
     * @param smtpProfileId the stored SMTP Profile ID, if one was set
     * @param conversionFeatureKey the SRFEATURES key marking the conversion completion
     * @return the configured name when present, otherwise the legacy reference name,
     *          or empty if it is missing, already converted, or no longer exists
     */
    static Optional<JsonElement> resolveEmailProfileName(PersistenceSession session, @Nullable String configuredEmail,
        @Nullable Long smtpProfileId, String conversionFeatureKey) {
        // A non-blank configured name always wins; the legacy id is ignored even if set.
        if (StringUtils.isNotBlank(configuredEmail)) {
            return Optional.of(new JsonPrimitive(configuredEmail));
        }

        if (smtpProfileId == null) {
            return Optional.empty();
        }

        try {
            // Once the conversion has run, the legacy id is no longer resolved
            if (legacyConversionAlreadyRan(session, conversionFeatureKey)) {
                return Optional.empty();
            }
            // Example: id 3 with a matching SMTPSETTINGS row named "Main" yields the JSON string
            // "Main".
            String legacyProfileName = lookupSmtpProfileName(session, smtpProfileId);
            // A missing row, or a null or blank name, is treated as a deleted profile and leaves
            // the reference unset.
            if (StringUtils.isBlank(legacyProfileName)) {
                LOG.warnf(
                    "A pre-8.1.24 notification profile referenced SMTP profile id %d, "
                        + "which no longer exists; its Email Profile must be reset manually "
                        + "on the Gateway config page.",
                    smtpProfileId);
                return Optional.empty();
            }
            LOG.infof(
                "Recovered pre-8.1.24 SMTP profile reference '%s' (id %d) during upgrade.",
                legacyProfileName, smtpProfileId);
            return Optional.of(new JsonPrimitive(legacyProfileName));
        } catch (SQLException e) {
            LOG.warn(
                "Unable to recover the legacy SMTP profile reference for SMTP profile id %d; leaving the Email Profile unset.".formatted(smtpProfileId), e);
            return Optional.empty();
        }
    }

    /**
     * True only when a count of at least one row is returned; an empty result counts as not yet
     * run.
     */
    private static boolean legacyConversionAlreadyRan(PersistenceSession session, String conversionFeatureKey)
        throws SQLException {
        String sql = "SELECT count(*) FROM SRFEATURES WHERE moduleid = '%s' AND featurekey = '%s'".formatted(
            CONVERSION_MODULE_ID, conversionFeatureKey);

        List<List<Object>> result = session.getDBInterface().runQuery(sql);
        // The count is read as a Number, since its concrete type depends on the database driver.
        return !result.isEmpty() && !result.get(0).isEmpty() && ((Number) result.get(0).get(0)).longValue() > 0;
    }

    /**
     * Returns the first row's name column, or null when there are no rows or the value is null.
     */
    private static @Nullable String lookupSmtpProfileName(PersistenceSession session, long smtpProfileId)
        throws SQLException {
        String sql = "SELECT %s FROM %s WHERE %s = %d".formatted(
            SMTP_SETTINGS_NAME_COLUMN, SMTP_SETTINGS_TABLE, SMTP_SETTINGS_ID_COLUMN, smtpProfileId);

        List<List<Object>> result = session.getDBInterface().runQuery(sql);
        if (result.isEmpty() || result.get(0).isEmpty()) {
            return null;
        }
        Object value = result.get(0).get(0);
        return value == null ? null : value.toString();
    }
}
