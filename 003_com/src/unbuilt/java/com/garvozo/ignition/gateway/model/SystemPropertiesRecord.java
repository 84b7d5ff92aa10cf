/*
 * Defines the persisted record of gateway-wide settings: one static field descriptor per stored
 * column, all bound to the shared META for the "SysProps" record. Static initializers then group
 * the fields into six numbered form categories and adjust each field's form metadata: visibility,
 * required flags, default display, editors and a cron validator. Instances read and write values
 * through the inherited typed accessors keyed by those descriptors. Permission settings are stored
 * as UTF-8 JSON blobs and go through getPermissions and setPermissions, which share one encoding
 * so stored values, column defaults and fallbacks round-trip.
 */
package com.garvozo.ignition.gateway.model;

import static fenmevik.dataset.SFieldFlags.SMANDATORY;
import static fenmevik.dataset.SFieldFlags.SPRIMARY_KEY;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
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
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.PermissionsConfigEditorSource;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.StringValidator;

import fenmevik.dataset.SRecordInstance;

/**
 * Holds no instance fields; every value lives in the base record and is addressed by the static
 * descriptors below.
 */
public class SystemPropertiesRecord extends PersistentRecord {

    /**
     * Used only by getPermissions to report a blob that could not be turned into a
     * PermissionsConfig.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ApplicationScope.getScopePrefix() + ".SystemPropertiesRecord");

// Record Implementation

    public static final RecordMeta<SystemPropertiesRecord> META =
            new RecordMeta<>(SystemPropertiesRecord.class, "SysProps");

// Field Declarations

    public static final LongField Id =
            new LongField(META, "Id", SPRIMARY_KEY);

    /**
     * Mandatory, but its empty-string default lets a new record satisfy that without input.
     */
    public static final StringField SystemName =
            new StringField(META, "SystemName", SMANDATORY).setDefault("");

    public static final LongField SystemAuthProfileId =
            new LongField(META, "SystemAuthProfileId", SMANDATORY);

    /**
     * Resolves the user source profile through the id stored in SystemAuthProfileId; both fields
     * are hidden from the form in the static block.
     */
    public static final ReferenceField<UserSourceProfileRecord> SystemAuthProfile =
            new ReferenceField<>(META, UserSourceProfileRecord.META, "SystemAuthProfile", SystemAuthProfileId);

    public static final StringField SystemIdentityProvider =
            new StringField(META, "SystemIdentityProvider", SMANDATORY).setDefault("");

    public static final BooleanField ForceIdpAuth =
            new BooleanField(META, "ForceIdpAuth", SMANDATORY).setDefault(true);

    /**
     * Mandatory enum column defaulting to CLASSIC; it is hidden on the form, so that default stays
     * unless code sets another value.
     */
    public static final EnumField<AuthenticationStrategy> DesignerAuthStrategy =
            new EnumField<>(META, "DesignerAuthStrategy", AuthenticationStrategy.class, SMANDATORY).setDefault(AuthenticationStrategy.CLASSIC);

    /**
     * Still declared and still placed in the Main category, but hidden in the static block.
     */
    @Deprecated
    public static final StringField ConfigRoleName =
            new StringField(META, "ConfigRoleName", SMANDATORY).setDefault("Administrator");

    @Deprecated
    public static final StringField StatusPageRoleName =
            new StringField(META, "StatusPageRoleName").setDefault("Administrator");

    @Deprecated
    public static final StringField HomePageRoleName =
            new StringField(META, "HomePageRoleName").setDefault("");

    public static final StringField DesignerRoleName =
            new StringField(META, "DesignerRoleName", SMANDATORY).setDefault("Administrator");

    public static final StringField CreateProjectRoleName =
            new StringField(META, "CreateProjectRoleName").setDefault("");

    /**
     * An AllOf config with one security level entry built from the Authenticated and Roles
     * reserved levels plus "Administrator". It serves both as the column default for the
     * admin-guarded blobs and as the read fallback in their getters, so a missing or broken blob
     * behaves like a fresh install.
     */
    public static final PermissionsConfig DEFAULT_ADMIN_ROLE_PERMISSIONS = PermissionsConfig.builder(PermissionsConfig.Type.AllOf)
            .addSecurityLevel(ReservedSecurityLevel.Authenticated.toString(), ReservedSecurityLevel.Roles.toString(), "Administrator")
            .build();

    /**
     * The default is the JSON text of the config encoded as UTF-8 bytes, the same encoding
     * setPermissions writes and getPermissions reads back.
     */
    public static final BlobField ConfigPermissions =
            new BlobField(META, "ConfigPermissions")
                    .setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));

    public static final BlobField StatusPagePermissions =
            new BlobField(META, "StatusPagePermissions")
                    .setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));

    /**
     * Home page and create-project permissions default to PermissionsConfig.DEFAULT rather than
     * the administrator config, and their getters fall back to the same value.
     */
    public static final BlobField HomePagePermissions =
            new BlobField(META, "HomePagePermissions")
                    .setDefault(PermissionsConfig.DEFAULT.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));

    public static final BlobField DesignerPermissions =
            new BlobField(META, "DesignerPermissions")
                    .setDefault(DEFAULT_ADMIN_ROLE_PERMISSIONS.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));

    public static final BlobField CreateProjectPermissions =
            new BlobField(META, "CreateProjectPermissions")
                    .setDefault(PermissionsConfig.DEFAULT.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));

    /**
     * Mandatory with a default of 10; the unit is not set by this record.
     */
    public static final LongField UserInactivityTimeout =
            new LongField(META, "UserInactivityTimeout", SMANDATORY).setDefault(10L);

    public static final BooleanField AllowUserAdmin =
            new BooleanField(META, "AllowUserAdmin").setDefault(false);

    public static final BooleanField AllowDesignerSSO =
            new BooleanField(META, "AllowDesignerSSO").setDefault(false);

    @Deprecated
    public static final BooleanField UseSSL =
            new BooleanField(META, "UseSSL").setDefault(false);

    public static final EnumField<LaunchScriptPolicy> LaunchScriptingPolicy =
            new EnumField<>(META, "LaunchScriptingPolicy", LaunchScriptPolicy.class)
                    .setDefault(LaunchScriptPolicy.Direct);

    /**
     * The default holds two entries joined by a semicolon; the field is hidden on the form.
     */
    public static final StringField LaunchJREs =
            new StringField(META, "LaunchJREs").setDefault("9;1.8");

    /**
     * Mandatory enum defaulting to RamOption.MB1024 and shown in the Launching category.
     */
    public static final EnumField<RamOption> DesignerRAM =
            new EnumField<>(META, "DesignerRAM", RamOption.class, SMANDATORY).setDefault(RamOption.MB1024);

    public static final BooleanField Disable3DPipeline =
            new BooleanField(META, "Disable3DPipeline").setDefault(true);

    public static final BooleanField DisableDirectDraw =
            new BooleanField(META, "DisableDirectDraw").setDefault(false);

    public static final BooleanField UseCondensedDialogFont =
            new BooleanField(META, "UseCondensedDialogFont").setDefault(false);

    public static final BooleanField PersistAlerts =
            new BooleanField(META, "PersistAlerts").setDefault(true);

    public static final StringField HomepageUrl =
            new StringField(META, "HomepageUrl").setDefault("/web/home");

    public static final BooleanField ClientFallbackEnabled =
            new BooleanField(META, "ClientFallbackEnabled").setDefault(false);

    public static final IntField SecondsBeforeFailover =
            new IntField(META, "SecondsBeforeFailover").setDefault(60);

    /**
     * Defaults to null, so a record may have no fallback project; the id and its ProjectRecord
     * reference are both hidden, and the form shows FallbackProjectName instead.
     */
    public static final LongField FallbackProjectId =
        new LongField(META, "FallbackProjectId").setDefault(null);
    public static final ReferenceField<ProjectRecord> FallbackProject =
        new ReferenceField<>(META, ProjectRecord.META, "FallbackProject", FallbackProjectId);
    public static final StringField FallbackProjectName =
        new StringField(META, "FallbackProjectName").setDefault(null);

    public static final BooleanField ScheduledBackupsEnabled =
            new BooleanField(META, "ScheduledBackupsEnabled").setDefault(false);

    public static final StringField ScheduledBackupPath =
            new StringField(META, "ScheduledBackupPath").setDefault("");

    /**
     * Default cron pattern in minute, hour, day, month, weekday order: minute 15 of hour 1 on
     * every day, i.e. 01:15 daily. Any edited value must pass the cron4j validator added in the
     * static block.
     */
    public static final StringField ScheduledBackupTimes =
            new StringField(META, "ScheduledBackupTimes").setDefault("15 1 * * *");

    /**
     * Defaults to 5 and is shown in the Backup category.
     */
    public static final IntField ScheduledBackupRetentionCount =
            new IntField(META, "ScheduledBackupRetentionCount").setDefault(5);

    public static final StringField ErrorReportSMTPServer =
            new StringField(META, "ErrorReportSMTPServer").setDefault("");

    public static final StringField ErrorReportToEmail =
            new StringField(META, "ErrorReportToEmail").setDefault("");

    public static final StringField ErrorReportFromEmail =
            new StringField(META, "ErrorReportFromEmail").setDefault("");

    public static final StringField ErrorReportUsername =
            new StringField(META, "ErrorReportUsername").setDefault("");

    /**
     * Plain-text password column kept alongside its encoded replacement; it is hidden, and
     * ErrorReportPasswordE is the one included in the ErrorReport category.
     */
    @Deprecated
    public static final StringField ErrorReportPassword =
            new StringField(META, "ErrorReportPassword").setDefault("");

    /**
     * Has no default and gets the shared password editor in the static block.
     */
    public static final EncodedStringField ErrorReportPasswordE =
            new EncodedStringField(META, "ErrorReportPasswordE");

    /**
     * The address, ports and interval below are StringFields, so readers receive text such as
     * "4445" rather than numbers.
     */
    public static final BooleanField MulticastEnabled =
            new BooleanField(META, "MulticastEnabled").setDefault(Boolean.TRUE);

    public static final StringField MulticastIPAddr =
            new StringField(META, "MulticastIPAddr").setDefault("231.1.1.1");

    public static final StringField MulticastSendPort =
            new StringField(META, "MulticastSendPort").setDefault("4445");

    public static final StringField MulticastReceivePort =
            new StringField(META, "MulticastReceivePort").setDefault("4446");

    public static final StringField MulticastIntervalMillis =
            new StringField(META, "MulticastIntervalMillis").setDefault("5000");

    /**
     * Defaults to 7200 and is hidden from the form; the unit is not set here.
     */
    public static final IntField DemoTimeRemaining =
            new IntField(META, "DemoTimeRemaining").setDefault(7200);

    /**
     * No default, so a new record holds no UID until one is set; hidden from the form.
     */
    public static final StringField SystemUID =
            new StringField(META, "SystemUID");

    public static final BooleanField EnableUpdateNotifications =
            new BooleanField(META, "EnableUpdateNotifications").setDefault(true);

    /**
     * Added to the Main category only on the Standard edition, and left visible there.
     */
    public static final StringField GatewayScriptingProject = new StringField(META, "GatewayScriptingProject").setDefault("");

    public static final StringField GatewayAuditProfile = new StringField(META, "GatewayAuditProfile").setDefault("");

// Category Declarations

    static final Category Main =
            new Category("Config.Conf.GWSettings.PanelTitle", 0).include(SystemName,
                    SystemAuthProfile, ConfigRoleName, StatusPageRoleName, HomePageRoleName, DesignerRoleName,
                    CreateProjectRoleName, AllowUserAdmin, AllowDesignerSSO, UseSSL, PersistAlerts, HomepageUrl,
                    ConfigPermissions, StatusPagePermissions, HomePagePermissions, DesignerPermissions,
                    CreateProjectPermissions, UserInactivityTimeout);

    static {
        // Static initializers run in source order, so Main is already built here; this block must
        // stay below the Main declaration or include would be called on null.
        if (PlatformEdition.isStandard()) {
            Main.include(GatewayScriptingProject, GatewayAuditProfile);
        }
    }

    /**
     * The second constructor argument orders the sections: Main is 0, then Launching 1 through
     * Multicast 5.
     */
    static final Category Launching =
            new Category("Config.Conf.GWSettings.LaunchSection", 1).include(
                    DesignerRAM, Disable3DPipeline, DisableDirectDraw, UseCondensedDialogFont);

    /**
     * Lists the name field rather than the project reference, since the id and reference are
     * hidden.
     */
    static final Category ClientFallback =
            new Category("Config.Conf.GWSettings.ClientFallbackSection", 2).include(
                    ClientFallbackEnabled, SecondsBeforeFailover, FallbackProjectName);

    static final Category Backup =
            new Category("Config.Conf.GWSettings.BackupSection", 3).include(
                    ScheduledBackupsEnabled, ScheduledBackupPath, ScheduledBackupTimes,
                    ScheduledBackupRetentionCount);

    static final Category ErrorReport =
            new Category("Config.Conf.GWSettings.ErrorReportSection", 4).include(
                    ErrorReportSMTPServer, ErrorReportToEmail, ErrorReportFromEmail, ErrorReportUsername,
                    ErrorReportPasswordE);

    static final Category Multicast =
            new Category("Config.Conf.GWSettings.MulticastSection", 5).include(
                    MulticastEnabled, MulticastIPAddr, MulticastSendPort, MulticastReceivePort, MulticastIntervalMillis);

    static {
        // Runs after every descriptor and category above is initialized, because static blocks and
        // field initializers execute in textual order.
        Id.getFormMeta().setVisible(false);

        UseSSL.getFormMeta().setVisible(false);
        DemoTimeRemaining.getFormMeta().setVisible(false);
        SystemUID.getFormMeta().setVisible(false);

        // Anonymous StringValidator that checks the whole value against cron4j's pattern grammar
        // instead of length rules.
        ScheduledBackupTimes.addValidator(new StringValidator() {

            @Override
            public void validate(IValidatable<String> validatable) {
                if (!SchedulingPattern.validate(validatable.getValue())) {
                    // Reports a message key rather than literal text, so the form's localization
                    // resolves the wording.
                    validatable.error(new ValidationError("Config.Conf.GWSettings.CronError"));
                }
            }

        });

        ErrorReportPassword.getFormMeta().setVisible(false);
        // The encoded password is edited through the shared PasswordEditorSource instance.
        ErrorReportPasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

        // These fields default to the empty string, so displaying the default would show nothing
        // useful.
        ScheduledBackupPath.getFormMeta().setShowDefault(false);
        ErrorReportSMTPServer.getFormMeta().setShowDefault(false);
        ErrorReportToEmail.getFormMeta().setShowDefault(false);
        ErrorReportFromEmail.getFormMeta().setShowDefault(false);
        ErrorReportUsername.getFormMeta().setShowDefault(false);
        FallbackProjectId.getFormMeta().setVisible(false);
        FallbackProject.getFormMeta().setVisible(false);
        EnableUpdateNotifications.getFormMeta().setVisible(false);

        LaunchScriptingPolicy.getFormMeta().setVisible(false);
        LaunchJREs.getFormMeta().setVisible(false);

        StatusPageRoleName.getFormMeta().setRequired(true);

        ConfigPermissions.getFormMeta().setRequired(true);
        StatusPagePermissions.getFormMeta().setRequired(true);

        // Each permissions blob gets its own PermissionsConfigEditorSource instance rather than a
        // shared one.
        ConfigPermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
        StatusPagePermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
        HomePagePermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
        DesignerPermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
        CreateProjectPermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());

        // Authentication settings are kept in the record but none of them are editable through
        // this form.
        SystemAuthProfileId.getFormMeta().setVisible(false);
        SystemAuthProfile.getFormMeta().setVisible(false);
        SystemIdentityProvider.getFormMeta().setVisible(false);
        ForceIdpAuth.getFormMeta().setVisible(false);
        DesignerAuthStrategy.getFormMeta().setVisible(false);

        ConfigRoleName.getFormMeta().setVisible(false);
        StatusPageRoleName.getFormMeta().setVisible(false);
        HomePageRoleName.getFormMeta().setVisible(false);
        DesignerRoleName.getFormMeta().setVisible(false);
        CreateProjectRoleName.getFormMeta().setVisible(false);

        // These calls hide every permissions blob, including the two marked required above, so
        // their values change only through the setters below.
        ConfigPermissions.getFormMeta().setVisible(false);
        StatusPagePermissions.getFormMeta().setVisible(false);
        HomePagePermissions.getFormMeta().setVisible(false);
        DesignerPermissions.getFormMeta().setVisible(false);
        CreateProjectPermissions.getFormMeta().setVisible(false);

        AllowUserAdmin.getFormMeta().setVisible(false);
        AllowDesignerSSO.getFormMeta().setVisible(false);

        // Hidden even on the Standard edition, where it was added to Main; GatewayScriptingProject
        // from that same include stays visible.
        GatewayAuditProfile.getFormMeta().setVisible(false);

        UserInactivityTimeout.getFormMeta().setVisible(false);
    }

    public SystemPropertiesRecord() {
        // NOOP
    }

    /**
     * Every instance reports the single shared META, tying it to the "SysProps" record definition.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

// Property Accessors

    public Long getSystemAuthProfileId() {
        return getLong(SystemAuthProfileId);
    }

    public String getSystemName() {
        return getString(SystemName);
    }

    @Deprecated
    public boolean isUseSSL() {
        return getBoolean(UseSSL);
    }

    public String getSystemUID() {
        return getString(SystemUID);
    }

    public String getHomepageUrl() {
        return getString(HomepageUrl);
    }

    public String getGatewayScriptingProject() { return getString(GatewayScriptingProject); }

    public void setGatewayScriptingProject(String project) { setString(GatewayScriptingProject, project); }

    public String getGatewayAuditProfile() { return getString(GatewayAuditProfile); }

    public void setGatewayAuditProfile(String profileName) { setString(GatewayAuditProfile, profileName); }

    /**
     * Reads the raw bytes for the field, decodes them as UTF-8, parses the text to a JSON tree and
     * builds a PermissionsConfig from it. Any exception on the way, including the
     * NullPointerException from new String when the bytes are null, a parse error, or a rejected
     * tree, is caught; it is logged through LogUtil.logOncePerMinute with WARN and DEBUG levels
     * and defaultPermissions is returned. The method never throws, so callers cannot tell a stored
     * value from a fallback.
     */
    public static PermissionsConfig getPermissions(SRecordInstance record, BlobField field, PermissionsConfig defaultPermissions) {
        try {
            byte[] bytes = record.getBytes(field);
            String json = new String(bytes, StandardCharsets.UTF_8);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(json);

            return PermissionsConfig.fromJsonTree(jsonElement);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.WARN, Level.DEBUG,
                    String.format("Unable to get permissions from field '%s' - defaulting to '%s'", field, defaultPermissions),
                    e);

            return defaultPermissions;
        }
    }

    /**
     * Instance form of the static reader, passing this record as the source.
     */
    public PermissionsConfig getPermissions(BlobField field, PermissionsConfig defaultPermissions) {
        return getPermissions(this, field, defaultPermissions);
    }

    /**
     * Uses the same toJsonTree, toString and UTF-8 steps as the column defaults, so values written
     * here parse back through getPermissions; a null permissions argument throws a
     * NullPointerException before anything is stored.
     */
    public void setPermissions(BlobField field, PermissionsConfig permissions) {
        byte[] bytes = permissions.toJsonTree().toString().getBytes(StandardCharsets.UTF_8);
        setBytes(field, bytes);
    }

    /**
     * Falls back to the administrator config, matching this column's default.
     */
    public PermissionsConfig getConfigPermissions() {
        return getPermissions(ConfigPermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    public void setConfigPermissions(PermissionsConfig permissions) {
        setPermissions(ConfigPermissions, permissions);
    }

    /**
     * Falls back to the administrator config, matching this column's default.
     */
    public PermissionsConfig getStatusPagePermissions() {
        return getPermissions(StatusPagePermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    public void setStatusPagePermissions(PermissionsConfig permissions) {
        setPermissions(StatusPagePermissions, permissions);
    }

    /**
     * Falls back to PermissionsConfig.DEFAULT, matching this column's default.
     */
    public PermissionsConfig getHomePagePermissions() {
        return getPermissions(HomePagePermissions, PermissionsConfig.DEFAULT);
    }

    public void setHomePagePermissions(PermissionsConfig permissions) {
        setPermissions(HomePagePermissions, permissions);
    }

    /**
     * Falls back to the administrator config, matching this column's default.
     */
    public PermissionsConfig getDesignerPermissions() {
        return getPermissions(DesignerPermissions, DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    public void setDesignerPermissions(PermissionsConfig permissions) {
        setPermissions(DesignerPermissions, permissions);
    }

    /**
     * Falls back to PermissionsConfig.DEFAULT, matching this column's default.
     */
    public PermissionsConfig getCreateProjectPermissions() {
        return getPermissions(CreateProjectPermissions, PermissionsConfig.DEFAULT);
    }

    public void setCreateProjectPermissions(PermissionsConfig permissions) {
        setPermissions(CreateProjectPermissions, permissions);
    }

    /**
     * Reads the Launching-section flag that defaults to false.
     */
    public boolean useCondensedDialogFont() {

        return getBoolean(UseCondensedDialogFont);
    }
}
