/*
 * Defines the columns of one persistent record of gateway-wide settings. Each public static field
 * binds a column name, flags and default value to the shared META descriptor, and instances read
 * and write their values through these field objects. Permission columns hold PermissionsConfig
 * values serialized as UTF-8 JSON bytes. The static getPermissions decodes such a column and
 * returns a supplied fallback on any exception. The instance getters pair each permission column
 * with its fallback: the admin-role config for config, status page and designer, and
 * PermissionsConfig.DEFAULT for home page and project creation.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;

import fenmevik.dataset.SRecordInstance;

import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Authenticated;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Roles;
import static java.nio.charset.StandardCharsets.UTF_8;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;
import static fenmevik.dataset.SFieldFlags.SPRIMARY_KEY;

@Deprecated(since = "8.3.0")
public class SystemPropertiesRecord extends PersistentRecord {
    /**
     * Used only by getPermissions to report columns that cannot be decoded.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build(ApplicationScope.getScopePrefix() + ".SystemPropertiesRecord");

    /**
     * META must be declared before every field below, because each field constructor receives it.
     * Static initializers run in textual order, so a field declared above META would be given
     * null.
     */
    public static final RecordMeta<SystemPropertiesRecord> META = new RecordMeta<>(SystemPropertiesRecord.class, "SysProps");
    /**
     * Primary key column of the record.
     */
    public static final LongField Id = new LongField(META, "Id", SPRIMARY_KEY);

    public static final StringField SystemName = new StringField(META, "SystemName", SMANDATORY).setDefault("");
    /**
     * Mandatory id column with no default. SystemAuthProfile below resolves its linked
     * UserSourceProfileRecord through this column.
     */
    public static final LongField SystemAuthProfileId = new LongField(META, "SystemAuthProfileId", SMANDATORY);
    /**
     * The reference column takes SystemAuthProfileId as its key, so SystemAuthProfileId has to be
     * initialized first.
     */
    public static final ReferenceField<UserSourceProfileRecord> SystemAuthProfile =
        new ReferenceField<>(META, UserSourceProfileRecord.META, "SystemAuthProfile", SystemAuthProfileId);

    public static final StringField SystemIdentityProvider = new StringField(META, "SystemIdentityProvider", SMANDATORY).setDefault("");
    public static final BooleanField ForceIdpAuth = new BooleanField(META, "ForceIdpAuth", SMANDATORY).setDefault(true);

    public static final EnumField<AuthenticationStrategy> DesignerAuthStrategy =
        new EnumField<>(META, "DesignerAuthStrategy", AuthenticationStrategy.class, SMANDATORY)
            .setDefault(AuthenticationStrategy.CLASSIC);

    public static final LongField DesignerAuthTokenInactivityTimeout =
        new LongField(META, "DesignerAuthTokenInactivityTimeout", SMANDATORY).setDefault(10L);

    public static final LongField DesignerAuthTokenTimeToLive =
        new LongField(META, "DesignerAuthTokenTimeToLive", SMANDATORY).setDefault(0L);

    /**
     * These role-name string columns stay in the schema next to the blob permission columns. The
     * permission getters in this class read only the blob columns.
     */
    @Deprecated
    public static final StringField ConfigRoleName = new StringField(META, "ConfigRoleName", SMANDATORY).setDefault("Administrator");
    @Deprecated
    public static final StringField StatusPageRoleName = new StringField(META, "StatusPageRoleName").setDefault("Administrator");
    @Deprecated
    public static final StringField HomePageRoleName = new StringField(META, "HomePageRoleName").setDefault("");
    public static final StringField DesignerRoleName = new StringField(META, "DesignerRoleName", SMANDATORY).setDefault("Administrator");
    @Deprecated(since = "8.3.7", forRemoval = true)
    public static final StringField CreateProjectRoleName = new StringField(META, "CreateProjectRoleName").setDefault("");

    /**
     * Serves two purposes: it is the stored default of several blob columns and the fallback their
     * getters return. It is an AllOf config built from the Authenticated and Roles reserved-level
     * names plus the role name "Administrator".
     */
    public static final PermissionsConfig DEFAULT_ADMIN_ROLE_PERMISSIONS = PermissionsConfig.builder(PermissionsConfig.Type.AllOf)
        .addSecurityLevel(Authenticated.toString(), Roles.toString(), "Administrator")
        .build();

    /**
     * Blob defaults are computed once at class load by turning the config into a JSON tree, then
     * its string form, then UTF-8 bytes. getPermissions reverses exactly these steps, so the two
     * encodings must stay matched.
     */
    public static final BlobField ConfigPermissions =
        new BlobField(META, "ConfigPermissions").setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(UTF_8));
    public static final BlobField StatusPagePermissions =
        new BlobField(META, "StatusPagePermissions").setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(UTF_8));
    /**
     * The home page default is PermissionsConfig.DEFAULT rather than the admin-role config, which
     * matches the fallback used in getHomePagePermissions.
     */
    public static final BlobField HomePagePermissions =
        new BlobField(META, "HomePagePermissions").setDefault(PermissionsConfig.DEFAULT.toJsonTree().toString().getBytes(UTF_8));
    public static final BlobField DesignerPermissions =
        new BlobField(META, "DesignerPermissions").setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(UTF_8));
    /**
     * Like the home page column, this defaults to PermissionsConfig.DEFAULT, and
     * getCreateProjectPermissions falls back to the same value.
     */
    @Deprecated(since = "8.3.7", forRemoval = true)
    public static final BlobField CreateProjectPermissions =
        new BlobField(META, "CreateProjectPermissions").setDefault(PermissionsConfig.DEFAULT.toJsonTree().toString().getBytes(UTF_8));

    public static final LongField UserInactivityTimeout =
        new LongField(META, "UserInactivityTimeout", SMANDATORY).setDefault(10L);
    public static final BooleanField AllowUserAdmin = new BooleanField(META, "AllowUserAdmin").setDefault(false);
    public static final BooleanField AllowDesignerSSO = new BooleanField(META, "AllowDesignerSSO").setDefault(false);
    @Deprecated
    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    /**
     * This column is not flagged SMANDATORY, unlike DesignerAuthStrategy, although it does carry a
     * default.
     */
    public static final EnumField<LaunchScriptPolicy> LaunchScriptingPolicy =
        new EnumField<>(META, "LaunchScriptingPolicy", LaunchScriptPolicy.class)
            .setDefault(LaunchScriptPolicy.Direct);

    public static final StringField LaunchJREs =
        new StringField(META, "LaunchJREs").setDefault("9;1.8");

    public static final EnumField<RamOption> DesignerRAM = new EnumField<>(META, "DesignerRAM", RamOption.class, SMANDATORY)
        .setDefault(RamOption.MB1024);
    public static final BooleanField Disable3DPipeline = new BooleanField(META, "Disable3DPipeline").setDefault(true);
    public static final BooleanField DisableDirectDraw = new BooleanField(META, "DisableDirectDraw").setDefault(false);
    public static final BooleanField UseCondensedDialogFont = new BooleanField(META, "UseCondensedDialogFont").setDefault(false);
    public static final StringField HomepageUrl = new StringField(META, "HomepageUrl").setDefault("/web/home");
    public static final BooleanField ClientFallbackEnabled = new BooleanField(META, "ClientFallbackEnabled").setDefault(false);
    public static final IntField SecondsBeforeFailover = new IntField(META, "SecondsBeforeFailover").setDefault(60);
    /**
     * Defaults to null and is not mandatory, so a record may have no fallback project.
     * FallbackProject resolves its ProjectRecord through this id.
     */
    public static final LongField FallbackProjectId = new LongField(META, "FallbackProjectId").setDefault(null);
    public static final ReferenceField<ProjectRecord> FallbackProject =
        new ReferenceField<>(META, ProjectRecord.META, "FallbackProject", FallbackProjectId);
    /**
     * Also defaults to null. It is stored independently of FallbackProjectId, and nothing in this
     * class keeps the two consistent.
     */
    public static final StringField FallbackProjectName = new StringField(META, "FallbackProjectName").setDefault(null);
    public static final BooleanField ScheduledBackupsEnabled = new BooleanField(META, "ScheduledBackupsEnabled").setDefault(false);
    public static final StringField ScheduledBackupPath = new StringField(META, "ScheduledBackupPath").setDefault("");
    public static final StringField ScheduledBackupTimes = new StringField(META, "ScheduledBackupTimes").setDefault("15 1 * * *");
    public static final IntField ScheduledBackupRetentionCount =
        new IntField(META, "ScheduledBackupRetentionCount").setDefault(5);
    /**
     * The ${...} tokens are stored literally, and nothing in this class expands them.
     */
    public static final StringField ScheduledBackupFilename = new StringField(META, "ScheduledBackupFilename")
        .setDefault("${gatewayName}_Ignition-backup-${edition}${timestamp}.gwbk");

    public static final BooleanField AutomaticThreadDumpsEnabled = new BooleanField(META, "AutomaticThreadDumpsEnabled").setDefault(false);
    public static final IntField AutomaticThreadDumpsIntervalSeconds =
        new IntField(META, "AutomaticThreadDumpsIntervalSeconds").setDefault(60);
    public static final IntField AutomaticThreadDumpsCPUThreshold =
        new IntField(META, "AutomaticThreadDumpsCPUThreshold").setDefault(70);
    public static final IntField AutomaticThreadDumpsCPUThresholdExceededDuration =
        new IntField(META, "AutomaticThreadDumpsCPUThresholdExceededDuration").setDefault(10);
    public static final IntField AutomaticThreadDumpsRetentionCount =
        new IntField(META, "AutomaticThreadDumpsRetentionCount").setDefault(50);

    public static final StringField ErrorReportSMTPServer = new StringField(META, "ErrorReportSMTPServer").setDefault("");
    public static final StringField ErrorReportToEmail = new StringField(META, "ErrorReportToEmail").setDefault("");
    public static final StringField ErrorReportFromEmail = new StringField(META, "ErrorReportFromEmail").setDefault("");
    public static final StringField ErrorReportUsername = new StringField(META, "ErrorReportUsername").setDefault("");
    @Deprecated
    public static final StringField ErrorReportPassword = new StringField(META, "ErrorReportPassword").setDefault("");
    /**
     * This column has no setDefault call, unlike the plain ErrorReportPassword column above it.
     */
    public static final EncodedStringField ErrorReportPasswordE = new EncodedStringField(META, "ErrorReportPasswordE");

    public static final BooleanField MulticastEnabled = new BooleanField(META, "MulticastEnabled").setDefault(Boolean.TRUE);
    /**
     * Ports and the interval below are stored as strings, not ints, so readers must parse them and
     * handle text that is not numeric.
     */
    public static final StringField MulticastIPAddr = new StringField(META, "MulticastIPAddr").setDefault("231.1.1.1");
    public static final StringField MulticastSendPort = new StringField(META, "MulticastSendPort").setDefault("4445");
    public static final StringField MulticastReceivePort = new StringField(META, "MulticastReceivePort").setDefault("4446");
    public static final StringField MulticastIntervalMillis = new StringField(META, "MulticastIntervalMillis").setDefault("5000");
    public static final IntField DemoTimeRemaining = new IntField(META, "DemoTimeRemaining").setDefault(7200);

    /**
     * Neither mandatory nor given a default, so it can be absent on a record.
     */
    public static final StringField SystemUID = new StringField(META, "SystemUID");

    public static final BooleanField EnableUpdateNotifications =
        new BooleanField(META, "EnableUpdateNotifications").setDefault(true);

    public static final StringField GatewayScriptingProject = new StringField(META, "GatewayScriptingProject").setDefault("");
    public static final StringField GatewayAuditProfile = new StringField(META, "GatewayAuditProfile").setDefault("");

    public static final BooleanField EnableTagReferenceStore =
        new BooleanField(META, "EnableTagReferenceStore").setDefault(true);

    /**
     * Every instance reports the same shared descriptor, which ties it to the column definitions
     * above.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Being static and taking any SRecordInstance, this can decode a permission column without a
     * SystemPropertiesRecord in hand. It reads the raw bytes, decodes them as UTF-8, parses the
     * text to a JsonElement and builds the config from that tree. Null bytes make the String
     * constructor throw, which is caught like any other failure. For example, a column holding
     * only "{" fails to parse and yields defaultPermissions.
     */
    public static PermissionsConfig getPermissions(SRecordInstance record, BlobField field, PermissionsConfig defaultPermissions) {
        try {
            byte[] bytes = record.getBytes(field);
            String json = new String(bytes, StandardCharsets.UTF_8);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(json);

            return PermissionsConfig.fromJsonTree(jsonElement);
        } catch (Exception e) {
            // Catches Exception rather than specific parse errors, so a corrupt or empty column
            // returns the fallback instead of propagating. The message names both the field and
            // the substituted default so the cause can be traced from the log.
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.WARN, Level.DEBUG,
                    String.format("Unable to get permissions from field '%s' - defaulting to '%s'", field, defaultPermissions),
                    e);

            return defaultPermissions;
        }
    }

    /**
     * Instance convenience form: passes this record to the static decoder.
     */
    public PermissionsConfig getPermissions(BlobField field, PermissionsConfig defaultPermissions) {
        return getPermissions(this, field, defaultPermissions);
    }

    /**
     * Config access falls back to admin-role-only permissions when the stored column cannot be
     * decoded.
     */
    public PermissionsConfig getConfigPermissions() {
        return getPermissions(ConfigPermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    /**
     * Uses the same admin-role fallback as the config page.
     */
    public PermissionsConfig getStatusPagePermissions() {
        return getPermissions(StatusPagePermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    /**
     * The home page falls back to PermissionsConfig.DEFAULT, so an unreadable column does not
     * restrict it to administrators.
     */
    public PermissionsConfig getHomePagePermissions() {
        return getPermissions(HomePagePermissions, PermissionsConfig.DEFAULT);
    }

    /**
     * Designer access uses the admin-role fallback.
     */
    public PermissionsConfig getDesignerPermissions() {
        return getPermissions(DesignerPermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    /**
     * Falls back to PermissionsConfig.DEFAULT, matching the column's stored default.
     */
    public PermissionsConfig getCreateProjectPermissions() {
        return getPermissions(CreateProjectPermissions, PermissionsConfig.DEFAULT);
    }
}
