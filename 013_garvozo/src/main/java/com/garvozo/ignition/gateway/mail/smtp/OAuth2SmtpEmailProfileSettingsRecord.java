/*
 * Persists the settings of an SMTP email profile that signs in with OAuth 2.0, as one table whose
 * columns are the static field descriptors declared below. The abstract base class reads and
 * writes the shared SMTP settings through the protected getters overridden here, so those values
 * land in this table's columns. Scope and the four extra-parameter columns store text: scope as
 * JSON turned back into an OAuth2Scope, parameters as URL-encoded data turned back into a
 * multimap. The static helpers accept any record and field, while each instance method passes this
 * record and its matching column.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.google.common.collect.ListMultimap;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2Scope;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.mail.EmailProfileSettingsRecord;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * Record to capture the smtp email profile settings to be persisted between restarts of the gateway. In this case SMTP
 * profiles that are using OAuth 2.0 authentication.
 */
@Deprecated(since = "8.3")
public class OAuth2SmtpEmailProfileSettingsRecord extends SmtpEmailProfileSettingsRecord {

    /**
     * Used only for debug-level messages when stored scope text cannot be turned back into a
     * scope.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OAuth2SmtpEmailProfileSettingsRecord");

    public static final RecordMeta<OAuth2SmtpEmailProfileSettingsRecord> META =
            new RecordMeta<>(OAuth2SmtpEmailProfileSettingsRecord.class, "OAuth2SmtpEmailProfiles");
    /**
     * The primary key also backs the Profile reference below, so each row is keyed by the parent
     * EmailProfileSettingsRecord it belongs to.
     */
    public static final LongField ProfileId =
            new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<EmailProfileSettingsRecord> Profile =
            new ReferenceField<>(META, EmailProfileSettingsRecord.META, "Profile", ProfileId);
    public static final StringField Hostname =
            new StringField(META, "Hostname", SFieldFlags.SMANDATORY);
    /**
     * New records get port 25 unless a value is set.
     */
    public static final IntField Port =
            new IntField(META, "Port", SFieldFlags.SMANDATORY).setDefault(25);
    public static final BooleanField UseSSLPort =
            new BooleanField(META, "UseSSLPort").setDefault(false);
    public static final BooleanField StartTlsEnabled =
            new BooleanField(META, "StartTlsEnabled").setDefault(false);
    public static final StringField Username =
            new StringField(META, "Username", SFieldFlags.SMANDATORY);
    public static final StringField OAuth2Client =
            new StringField(META, "OAuth2Client", SFieldFlags.SMANDATORY);
    public static final BooleanField Interactive =
            new BooleanField(META, "Interactive", SFieldFlags.SMANDATORY);
    /**
     * Holds the JSON text written by setScope, or null when no scope was set; read back through
     * getScope.
     */
    public static final StringField Scope =
            new StringField(META, "Scope", Integer.MAX_VALUE);
    public static final LongField SmtpTimeout =
            new LongField(META, "SmtpTimeout", SFieldFlags.SMANDATORY).setDefault(10_000L);
    public static final BooleanField DebugModeEnabled =
            new BooleanField(META, "DebugModeEnabled").setDefault(false);
    /**
     * Stored as a comma-separated list, while the base class's accessors expose it
     * space-separated; the default is the single entry TLSv1.2.
     */
    public static final StringField SSLProtocols =
            new StringField(META, "SSLProtocols").setDefault("TLSv1.2");
    /**
     * This field and the next two are read and written by the ...Seconds accessors below; their
     * defaults are 120, 0 and 5 * 60 = 300.
     */
    public static final LongField AccessTokenTimeout =
            new LongField(META, "AccessTokenTimeout", SFieldFlags.SMANDATORY).setDefault(120L);
    public static final LongField DefaultAccessTokenExpiration =
            new LongField(META, "DefaultAccessTokenExpiration", SFieldFlags.SMANDATORY).setDefault(0L);
    public static final LongField RefreshBeforeExpiration =
            new LongField(META, "RefreshBeforeExpiration", SFieldFlags.SMANDATORY).setDefault(5 * 60L);
    /**
     * This and the following three columns hold URL-encoded parameter text, or null when unset,
     * converted by the static parameter helpers.
     */
    public static final StringField AdditionalAuthorizationRequestParameters =
            new StringField(META, "AdditionalAuthorizationRequestParameters", Integer.MAX_VALUE);
    public static final StringField AdditionalAuthorizationCodeAccessTokenRequestParameters =
            new StringField(META, "AdditionalAuthorizationCodeAccessTokenRequestParameters", Integer.MAX_VALUE);
    public static final StringField AdditionalClientCredentialsAccessTokenRequestParameters =
            new StringField(META, "AdditionalClientCredentialsAccessTokenRequestParameters", Integer.MAX_VALUE);
    public static final StringField AdditionalRefreshTokenAccessTokenRequestParameters =
            new StringField(META, "AdditionalRefreshTokenAccessTokenRequestParameters", Integer.MAX_VALUE);

    /**
     * Returning META binds the base class and the persistence layer to this table.
     */
    @Override
    public RecordMeta<OAuth2SmtpEmailProfileSettingsRecord> getMeta() {
        return META;
    }

    /**
     * These overrides give the base class its columns, and each base getter and setter calls one
     * of them on every access.
     */
    @Override
    protected StringField getHostnameField() {
        return Hostname;
    }

    @Override
    protected IntField getPortField() {
        return Port;
    }

    @Override
    protected BooleanField getUseSSLportField() {
        return UseSSLPort;
    }

    @Override
    protected BooleanField getStartTlsEnabledField() {
        return StartTlsEnabled;
    }

    @Override
    protected StringField getSslProtocolsField() {
        return SSLProtocols;
    }

    @Override
    protected StringField getUsernameField() {
        return Username;
    }

    @Override
    protected LongField getSmtpTimeoutField() {
        return SmtpTimeout;
    }

    @Override
    protected BooleanField getDebugModeEnabledField() {
        return DebugModeEnabled;
    }

    public String getOAuth2Client() {
        return getString(OAuth2Client);
    }

    public void setOAuth2Client(String oAuth2Client) {
        setString(OAuth2Client, oAuth2Client);
    }

    public boolean isInteractive() {
        return getBoolean(Interactive);
    }

    public void setInteractive(boolean interactive) {
        setBoolean(Interactive, interactive);
    }

    /**
     * Works in two stages, parsing the text as JSON and then building an OAuth2Scope from the
     * tree. An exception at either stage is logged at debug level and yields an empty Optional, so
     * callers cannot tell bad JSON apart from an invalid scope.
     */
    public static Optional<OAuth2Scope> getScope(SRecordInstance record, SFieldMeta field) {
        String str = record.getString(field);
        JsonElement jsonElement;
        try {
            jsonElement = JsonParser.parseString(str);
        } catch (Exception e) {
            LOG.debugf("Unable to parse scope json element from string '%s'", str, e);
            return Optional.empty();
        }

        OAuth2Scope scope;
        try {
            scope = OAuth2Scope.fromJsonTree(jsonElement);
        } catch (Exception e) {
            LOG.debugf("Unable to parse scope from json element '%s'", jsonElement, e);
            return Optional.empty();
        }

        // Reached only when both stages succeeded.
        return Optional.of(scope);
    }

    public Optional<OAuth2Scope> getScope() {
        return getScope(this, Scope);
    }

    /**
     * A null scope stores null. Otherwise the scope's JSON tree is stored as its string form,
     * which is the text getScope parses back.
     */
    public static void setScope(SRecordInstance record, SFieldMeta field, @Nullable OAuth2Scope scope) {
        String str = Optional
                .ofNullable(scope)
                .map(OAuth2Scope::toJsonTree)
                .map(JsonElement::toString)
                .orElse(null);

        record.setString(field, str);
    }

    public void setScope(@Nullable OAuth2Scope scope) {
        setScope(this, Scope, scope);
    }

    public long getAccessTokenTimeoutSeconds() {
        return getLong(AccessTokenTimeout);
    }

    public void setAccessTokenTimeoutSeconds(long accessTokenTimeoutSeconds) {
        setLong(AccessTokenTimeout, accessTokenTimeoutSeconds);
    }

    public long getDefaultAccessTokenExpirationSeconds() {
        return getLong(DefaultAccessTokenExpiration);
    }

    public void setDefaultAccessTokenExpirationSeconds(long defaultAccessTokenExpirationSeconds) {
        setLong(DefaultAccessTokenExpiration, defaultAccessTokenExpirationSeconds);
    }

    public long getRefreshBeforeExpirationSeconds() {
        return getLong(RefreshBeforeExpiration);
    }

    public void setRefreshBeforeExpirationSeconds(long refreshBeforeExpirationSeconds) {
        setLong(RefreshBeforeExpiration, refreshBeforeExpirationSeconds);
    }

    /**
     * A null column gives an empty Optional instead of an empty map, so "never set" stays distinct
     * from "set to nothing". Any non-null text, even an empty string, is parsed by URLEncodedData,
     * and its getAll result comes back as a list multimap, where one key can carry several values.
     */
    public static Optional<ListMultimap<String, String>> getAdditionalRequestParameters(SRecordInstance record, SFieldMeta field) {
        String str = record.getString(field);
        if (str == null) {
            return Optional.empty();
        }

        URLEncodedData urlEncodedData = URLEncodedData.parse(str);

        ListMultimap<String, String> additionalRequestParameters = urlEncodedData.getAll();

        return Optional.of(additionalRequestParameters);
    }

    /**
     * Does the reverse of getAdditionalRequestParameters. Null clears the column so that reads
     * return empty. A non-null multimap, even an empty one, is encoded and stored as text.
     */
    public static void setAdditionalRequestParameters(SRecordInstance record, SFieldMeta field, @Nullable ListMultimap<String, String> additionalRequestParameters) {
        String str;
        if (additionalRequestParameters == null) {
            str = null;
        } else {
            URLEncodedData.Builder urlEncodedDataBuilder = URLEncodedData.builder();

            // Multimap forEach visits every key/value entry, so a key with several values adds one
            // parameter per value.
            additionalRequestParameters.forEach(urlEncodedDataBuilder::addParam);

            URLEncodedData urlEncodedData = urlEncodedDataBuilder.build();

            str = urlEncodedData.toString();
        }

        // The column gets either null or the builder's string form; the parsing getter reads back
        // only this string form.
        record.setString(field, str);
    }

    /**
     * These overloads take any field, and the named getters and setters below pass one of the four
     * parameter columns.
     */
    public Optional<ListMultimap<String, String>> getAdditionalRequestParameters(SFieldMeta field) {
        return getAdditionalRequestParameters(this, field);
    }

    public void setAdditionalRequestParameters(SFieldMeta field, @Nullable ListMultimap<String, String> additionalRequestParameters) {
        setAdditionalRequestParameters(this, field, additionalRequestParameters);
    }

    public Optional<ListMultimap<String, String>> getAdditionalAuthorizationRequestParameters() {
        return getAdditionalRequestParameters(AdditionalAuthorizationRequestParameters);
    }

    public void setAdditionalAuthorizationRequestParameters(@Nullable ListMultimap<String, String> additionalAuthorizationRequestParameters) {
        setAdditionalRequestParameters(AdditionalAuthorizationRequestParameters, additionalAuthorizationRequestParameters);
    }

    public Optional<ListMultimap<String, String>> getAdditionalAuthorizationCodeAccessTokenRequestParameters() {
        return getAdditionalRequestParameters(AdditionalAuthorizationCodeAccessTokenRequestParameters);
    }

    public void setAdditionalAuthorizationCodeAccessTokenRequestParameters(@Nullable ListMultimap<String, String> additionalAuthorizationCodeAccessTokenRequestParameters) {
        setAdditionalRequestParameters(AdditionalAuthorizationCodeAccessTokenRequestParameters, additionalAuthorizationCodeAccessTokenRequestParameters);
    }

    public Optional<ListMultimap<String, String>> getAdditionalClientCredentialsAccessTokenRequestParameters() {
        return getAdditionalRequestParameters(AdditionalClientCredentialsAccessTokenRequestParameters);
    }

    public void setAdditionalClientCredentialsAccessTokenRequestParameters(@Nullable ListMultimap<String, String> additionalClientCredentialsAccessTokenRequestParameters) {
        setAdditionalRequestParameters(AdditionalClientCredentialsAccessTokenRequestParameters, additionalClientCredentialsAccessTokenRequestParameters);
    }

    public Optional<ListMultimap<String, String>> getAdditionalRefreshTokenAccessTokenRequestParameters() {
        return getAdditionalRequestParameters(AdditionalRefreshTokenAccessTokenRequestParameters);
    }

    public void setAdditionalRefreshTokenAccessTokenRequestParameters(@Nullable ListMultimap<String, String> additionalRefreshTokenAccessTokenRequestParameters) {
        setAdditionalRequestParameters(AdditionalRefreshTokenAccessTokenRequestParameters, additionalRefreshTokenAccessTokenRequestParameters);
    }
}
