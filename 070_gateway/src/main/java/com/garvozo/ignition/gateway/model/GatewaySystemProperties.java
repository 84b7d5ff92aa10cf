/*
 * Defines the gateway's system settings as static final BasicProperty constants. Each is built
 * from a key name, a value type and, for most, a default value passed to the constructor. The
 * annotations on each constant repeat that default as text in @DefaultValue and add a description,
 * a pattern, or a required or non-secret marker, so the annotation text and the constructor
 * argument have to be kept in step by hand. The class also holds shared constants used as
 * defaults. Three static helpers check or clean a system name or a backup file name, and the
 * private constructor keeps the class from being instantiated.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Pattern;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

/**
 * Basic system properties associated with a particular gateway.
 */
public class GatewaySystemProperties {
    /**
     * Any-of permission built from the reserved Authenticated level, then the reserved Roles
     * level, then "Administrator", in that order. It is the default for ReadPermissions,
     * WritePermissions and DesignerPermissions, while AccessPermissions and
     * CreateProjectPermissions default to PermissionsConfig.DEFAULT instead.
     */
    public static final PermissionsConfig DEFAULT_ADMIN_PERMISSIONS = PermissionsConfig.builder(PermissionsConfig.Type.AnyOf)
        .addSecurityLevel(ReservedSecurityLevel.Authenticated.toString(), ReservedSecurityLevel.Roles.toString(), "Administrator")
        .build();

    private static final String DEFAULT_HOMEPAGE_NOTES = "Welcome to your Ignition Gateway. This customizable area is intended to " +
        "capture the critical details you want to document for this Gateway. You might include information about " +
        "the environment (production, testing, or development), key workflows, or maintenance schedules. It's also a " +
        "great place to list instructions for your team, important reminders about system health, or details about " +
        "your configuration that require regular review. Use this space to keep everyone informed and ensure smooth " +
        "operations across the board.";

    /**
     * Checked by isValidFilename. The name must start with a letter, digit, $, {, }, (, ), _ or -,
     * followed by 0 to 127 further characters that may also include :, . and whitespace, and it
     * must end in a lowercase .gwbk. That makes the part before the extension 1 to 128 characters
     * long. The ScheduledBackupFilename default passes; ".old.gwbk" fails on its first character
     * and "a/b.gwbk" fails on the slash.
     */
    public static final String backupFilenameRegex = "^[a-zA-Z0-9${}()_\\-][a-zA-Z0-9${}():_.\\s-]{0,127}\\.gwbk$";

    @Description(
        "The name of this Ignition system, used to differentiate this system from others in a larger architecture.\n"
    )
    @Pattern("[^|]")
    public static final BasicProperty<String> SystemName =
        new BasicProperty<>("SystemName", String.class, "20dfb40c-6985-4fa8-b16e-11c63d25af6b");

    @Description("This user source controls access to the Gateway's web configuration interface and the Designer.\n")
    @Required
    public static final BasicProperty<String> SystemAuthProfile =
        new BasicProperty<>("SystemAuthProfile", String.class);

    @Description("The name of the identity provider to use for system-level authentication.\n")
    @Required
    public static final BasicProperty<String> SystemIdentityProvider =
        new BasicProperty<>("SystemIdentityProvider", String.class);

    /**
     * Defaults to true, both in the annotation text and in the Boolean constructor argument.
     */
    @Description("If true, users will be forced to authenticate through the identity provider.\n")
    @DefaultValue("true")
    public static final BasicProperty<Boolean> ForceIdpAuth =
        new BasicProperty<>("ForceIdpAuth", Boolean.class, true);

    @DefaultValue("CLASSIC")
    @Description(
        "Controls how the Designer authenticates users. Options are Classic or Identity Provider. " +
        "The Classic strategy requires the user to enter their username and password in an embedded login form in " +
        "the Designer. Classic authentication is performed against the System User Source. " +
        "The Identity Provider strategy redirects the user to their IdP in their web browser in order to authenticate. " +
        "The System Identity Provider setting controls which Identity Provider the user is redirected to."
    )
    public static final BasicProperty<AuthenticationStrategy> DesignerAuthStrategy =
        new BasicProperty<>("DesignerAuthStrategy", AuthenticationStrategy.class, AuthenticationStrategy.CLASSIC);

    @DefaultValue("10")
    @Description(
        "(Identity Provider strategy only) The number of minutes which must elapse before expiring a Designer user's auth " +
        "token due to inactivity caused by a disconnected session. Must be greater than zero. Default value is 10."
    )
    @NonSecret
    public static final BasicProperty<Long> DesignerAuthTokenInactivityTimeout =
        new BasicProperty<>("DesignerAuthTokenInactivityTimeout", Long.class, 10L);

    /**
     * The default 0L falls in the "less than or equal to zero" case, so by default tokens have no
     * maximum lifetime and expire only through the inactivity timeout above.
     */
    @DefaultValue("0")
    @Description(
        "(Identity Provider strategy only) The maximum number of minutes a Designer user's auth token may exist " +
        "before it expires. If set to any number less than or equal to zero, auth tokens may live forever, as long " +
        "as the auth token has not expired due to inactivity."
    )
    @NonSecret
    public static final BasicProperty<Long> DesignerAuthTokenTimeToLive =
        new BasicProperty<>("DesignerAuthTokenTimeToLive", Long.class, 0L);

    /**
     * Holds a single comma-separated string, so "Administrator" names one role, while
     * "Administrator,Designer" would name two. The annotation and the constructor both default to
     * that single role.
     */
    @Description(
        "Users must belong to one of these roles in order to log into the Designer. Multiple roles can be specified " +
        "by separating them with commas.\n")
    @DefaultValue("Administrator")
    public static final BasicProperty<String> DesignerRoleName =
        new BasicProperty<>("DesignerRoleName", String.class, "Administrator");

    /**
     * Deprecated for removal and built without a default; its description points to
     * DesignerRoleName as the setting that governs Designer access.
     */
    @Deprecated(since = "8.3.7", forRemoval = true)
    @Description(
        "Users must belong to one of these roles in order to create a new Designer project. " +
        "Multiple roles can be specified by separating them with commas. " +
        "NOTE: This property is deprecated as of 8.3.7. The designerRoleName property controls who has access to " +
        "the Designer and anybody who has access to the Designer has access to create Projects.\n")
    public static final BasicProperty<String> CreateProjectRoleName =
        new BasicProperty<>("CreateProjectRoleName", String.class);

    /**
     * Defaults to PermissionsConfig.DEFAULT rather than DEFAULT_ADMIN_PERMISSIONS, so general
     * Access does not start out requiring the Administrator role path.
     */
    @Description(
        "The security levels required for general access to the Gateway. If empty, then all users will be given " +
        "Access permissions, which means they will be able to view the Gateway pages within the Home section, with " +
        "the exception of the Perspective Sessions and Brand Settings pages.")
    public static final BasicProperty<PermissionsConfig> AccessPermissions =
        new BasicProperty<>("AccessPermissions", PermissionsConfig.class, PermissionsConfig.DEFAULT);

    /**
     * Defaults to the shared admin permission; by its description, holding Read also grants
     * Access.
     */
    @Description(
        "The security levels required for Read capabilities to the Gateway. " +
        "If empty, then all users will be given Read permissions, meaning they can view all Gateway pages and settings. " +
        "Users who receive these permissions will also receive Access permissions regardless of settings applied to that field.")
    public static final BasicProperty<PermissionsConfig> ReadPermissions =
        new BasicProperty<>("ReadPermissions", PermissionsConfig.class, DEFAULT_ADMIN_PERMISSIONS);

    /**
     * Same shared admin default. By the descriptions, Write grants Read, which in turn grants
     * Access, giving a Write, Read, Access chain.
     */
    @Description(
        "The security levels required for Write capabilities to the Gateway. " +
        "If empty, then all users will be given Write permissions, meaning they can interact with all Gateway pages and settings. " +
        "Users who receive these permissions will also receive Read permissions regardless of settings applied to that field.")
    public static final BasicProperty<PermissionsConfig> WritePermissions =
        new BasicProperty<>("WritePermissions", PermissionsConfig.class, DEFAULT_ADMIN_PERMISSIONS);

    /**
     * Also defaults to DEFAULT_ADMIN_PERMISSIONS, the very same static instance used by
     * ReadPermissions and WritePermissions.
     */
    @Description(
        "The security levels required for access to the Designer. " +
        "If empty, then all users will be given Designer permissions."
    )
    public static final BasicProperty<PermissionsConfig> DesignerPermissions =
        new BasicProperty<>("DesignerPermissions", PermissionsConfig.class, DEFAULT_ADMIN_PERMISSIONS);

    /**
     * Deprecated for removal; it defaults to PermissionsConfig.DEFAULT, and its description names
     * DesignerPermissions as the setting in force.
     */
    @Deprecated(since = "8.3.7", forRemoval = true)
    @Description(
        "NOTE: This property is deprecated as of 8.3.7. " +
        "The designerPermissions property controls who has access to the Designer and anybody who has access to " +
        "the Designer has access to create Projects.")
    public static final BasicProperty<PermissionsConfig> CreateProjectPermissions =
        new BasicProperty<>("CreateProjectPermissions", PermissionsConfig.class, PermissionsConfig.DEFAULT);

    /**
     * Minutes as a Long, with 10L matching the annotation; by the description, a value of 0 or
     * below means sessions never time out.
     */
    @DefaultValue("10")
    @Description(
        "The number of minutes which must elapse before expiring a user's Gateway web interface session " +
        "to inactivity. Sessions will not timeout if set to any number less than or equal to zero.")
    public static final BasicProperty<Long> UserInactivityTimeout =
        new BasicProperty<>("UserInactivityTimeout", Long.class, 10L);

    /**
     * Off by default, with false given both in the annotation and in the constructor.
     */
    @Description(
        "Allows the administration of the gateway's system user source from the designer and client. " +
        "Unless this is enabled, the Vision module's 'User Management Component' will be prevented from " +
        "altering the gateway's system user source and scripts will not be able to alter users or roles.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> AllowUserAdmin =
        new BasicProperty<>("AllowUserAdmin", Boolean.class, false);


    /**
     * Off by default; the description ties it to whether the gateway user source supports single
     * sign-on.
     */
    @Description("Allows single-sign-on authentication for logging into the designer if the gateway user source " +
        "supports it.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> AllowDesignerSSO =
        new BasicProperty<>("AllowDesignerSSO", Boolean.class, false);

    /**
     * Typed as the RamOption enum, so the annotation text "MB1024" is the name of the
     * RamOption.MB1024 constant given to the constructor.
     */
    @Description("Specify the maximum amount of memory that the designer has access to.\n")
    @DefaultValue("MB1024")
    public static final BasicProperty<RamOption> DesignerRAM =
        new BasicProperty<>("DesignerRAM", RamOption.class, RamOption.MB1024);

    /**
     * The only one of the three client rendering flags here that defaults to true.
     */
    @Description(
        "Disables the Direct3D rendering pipeline launched clients. Direct3D can cause performance problems with XOR painting. (affects clients on Windows only)\n")
    @DefaultValue("true")
    public static final BasicProperty<Boolean> Disable3DPipeline =
        new BasicProperty<>("Disable3DPipeline", Boolean.class, true);

    /**
     * Defaults to false in both places.
     */
    @Description(
        "Disables the DirectDraw system for launched clients. Can be useful for some video cards that don't support DirectDraw well. (affects clients on Windows only)\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> DisableDirectDraw =
        new BasicProperty<>("DisableDirectDraw", Boolean.class, false);

    /**
     * Defaults to false in both places.
     */
    @Description(
        "Designers and Vision Clients will use a condensed version of the \"Dialog\" font for better compatibility with pre-8.0 Vision project design. (affects clients on Windows and Linux only)\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> UseCondensedDialogFont =
        new BasicProperty<>("UseCondensedDialogFont", Boolean.class, false);

    /**
     * The default "/app" is a relative path on this gateway, the first of the two forms the
     * description allows.
     */
    @Description("The URL this gateway will redirect to when http://ip:port/ is visited. " +
        "Can either be a relative path (e.g., /app/welcome), or fully qualified (e.g., https://company.example).\n")
    @DefaultValue("/app")
    public static final BasicProperty<String> HomepageUrl =
        new BasicProperty<>("HomepageUrl", String.class, "/app");

    /**
     * Both the annotation and the constructor take DEFAULT_HOMEPAGE_NOTES, so the two defaults
     * cannot drift apart.
     */
    @Description("A customizable message that is displayed on the Ignition Gateway default homepage.")
    @DefaultValue(DEFAULT_HOMEPAGE_NOTES)
    public static final BasicProperty<String> HomepageNotes =
        new BasicProperty<>("HomepageNotes", String.class, DEFAULT_HOMEPAGE_NOTES);

    /**
     * The number of seconds remaining in the demo.
     */
    @Description(
        " Represents the amount of demo time remaining, in seconds. Updated on shutdown, not kept " +
        " up-to-date while the system is running.\n"
    )
    @DefaultValue("7200")
    public static final BasicProperty<Integer> DemoTimeRemaining =
        new BasicProperty<>("DemoTimeRemaining", Integer.class, (int) TimeUnit.SECONDS.convert(2, TimeUnit.HOURS));

    /**
     * Unique ID used to identify this system.
     */
    public static final BasicProperty<String> SystemUID = new BasicProperty<>("SystemUID", String.class);

    /**
     * Off by default; SecondsBeforeFailover and FallbackProjectName below describe how this
     * fallback behaves.
     */
    @Description(
        "Enables a Vision client to fall back to a project in a local Gateway if communication is lost to the " +
        "central Gateway. Note that port 6501 must be open on the local machine.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> ClientFallbackEnabled =
        new BasicProperty<>("ClientFallbackEnabled", Boolean.class, false);

    /**
     * Integer seconds, with a default of 60 in both places.
     */
    @Description("The number of seconds to wait before switching to the local Gateway project after comm loss.\n")
    @DefaultValue("60")
    public static final BasicProperty<Integer> SecondsBeforeFailover =
        new BasicProperty<>("SecondsBeforeFailover", Integer.class, 60);

    /**
     * Built without a default argument, so the fallback project has to be named explicitly.
     */
    @Description("The local project to use during fallback.\n")
    public static final BasicProperty<String> FallbackProjectName =
        new BasicProperty<>("FallbackProjectName", String.class);

    /**
     * Off by default; the path, schedule, retention and filename properties below describe how
     * those backups are made.
     */
    @Description("Enables the scheduled backup system which will automatically make backups at a scheduled time.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> ScheduledBackupsEnabled =
        new BasicProperty<>("ScheduledBackupsEnabled", Boolean.class, false);

    /**
     * Built without a default, unlike the schedule and filename properties that follow.
     */
    @Description("A path to a folder in which to put the scheduled backups.\n")
    public static final BasicProperty<String> ScheduledBackupPath =
        new BasicProperty<>("ScheduledBackupPath", String.class);

    /**
     * Five-field crontab string: "15 1 * * *" means minute 15 of hour 1 on every day, month and
     * weekday, so 01:15 daily.
     */
    @Description("A UNIX crontab style scheduling string representing when to make the backups.\n")
    @DefaultValue("15 1 * * *")
    public static final BasicProperty<String> ScheduledBackupTimes =
        new BasicProperty<>("ScheduledBackupTimes", String.class, "15 1 * * *");

    /**
     * Integer count with a default of 5.
     */
    @Description("The number of backups to keep in the backup folder.\n")
    @DefaultValue("5")
    public static final BasicProperty<Integer> ScheduledBackupRetentionCount =
        new BasicProperty<>("ScheduledBackupRetentionCount", Integer.class, 5);

    /**
     * Template with ${gatewayName}, ${edition} and ${timestamp} placeholders. The default
     * satisfies backupFilenameRegex because $, { and } are allowed characters and the name ends in
     * .gwbk.
     */
    @Description("The filename pattern used for creating scheduled and manually downloaded gateway backups.\n")
    @DefaultValue("${gatewayName}_Ignition-backup-${edition}${timestamp}.gwbk")
    public static final BasicProperty<String> ScheduledBackupFilename =
        new BasicProperty<>("ScheduledBackupFilename", String.class, "${gatewayName}_Ignition-backup-${edition}${timestamp}.gwbk");

    /**
     * Off by default; the four properties below set when dumps are taken and how many are kept.
     */
    @Description("Enables automated thread dump generation when CPU utilization exceeds the CPU threshold.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> AutomaticThreadDumpsEnabled =
        new BasicProperty<>("AutomaticThreadDumpsEnabled", Boolean.class, false);

    /**
     * Seconds between dumps, with a default of 60.
     */
    @Description("Number of seconds between thread dumps when utilization threshold+duration is met.\n")
    @DefaultValue("60")
    public static final BasicProperty<Integer> AutomaticThreadDumpsIntervalSeconds =
        new BasicProperty<>("AutomaticThreadDumpsIntervalSeconds", Integer.class, 60);

    /**
     * A percentage with a default of 70.
     */
    @Description("CPU Usage Threshold (%) that when exceeded for a given duration (below) will trigger a thread dump capture.\n")
    @DefaultValue("70")
    public static final BasicProperty<Integer> AutomaticThreadDumpsCpuThreshold =
        new BasicProperty<>("AutomaticThreadDumpsCpuThreshold", Integer.class, 70);

    /**
     * Seconds, default 10. With the defaults, the descriptions mean CPU must stay above 70% for 10
     * seconds before a dump is captured.
     */
    @Description("Duration (seconds) during CPU Usage Threshold exceedance to delay a thread dump capture.\n")
    @DefaultValue("10")
    public static final BasicProperty<Integer> AutomaticThreadDumpsCpuThresholdExceededDuration =
        new BasicProperty<>("AutomaticThreadDumpsCpuThresholdExceededDuration", Integer.class, 10);

    /**
     * Keeps 50 dumps by default.
     */
    @Description("The number of thread dumps to keep in the logs folder.\n")
    @DefaultValue("50")
    public static final BasicProperty<Integer> AutomaticThreadDumpsRetentionCount =
        new BasicProperty<>("AutomaticThreadDumpsRetentionCount", Integer.class, 50);

    /**
     * Built without a default; by its description, error emails are sent only when this is not
     * blank.
     */
    @Description("When not blank, user-reported errors will be emailed using this SMTP server.\n")
    public static final BasicProperty<String> ErrorReportSMTPServer =
        new BasicProperty<>("ErrorReportSMTPServer", String.class);

    /**
     * Takes several recipients in one string, separated by semicolons, rather than a list type.
     */
    @Description("The email address(es) that will receive the error notification. Separate multiple email " +
                 "addresses with a semicolon (;).\n")
    public static final BasicProperty<String> ErrorReportToEmail =
        new BasicProperty<>("ErrorReportToEmail", String.class);

    /**
     * A plain String with no default.
     */
    @Description("The email address that the error notification is from.\n")
    public static final BasicProperty<String> ErrorReportFromEmail =
        new BasicProperty<>("ErrorReportFromEmail", String.class);

    /**
     * A plain String with no default.
     */
    @Description("A username for the SMTP server, if required.\n")
    public static final BasicProperty<String> ErrorReportUsername =
        new BasicProperty<>("ErrorReportUsername", String.class);

    /**
     * Unlike the other error-report fields, this is typed as SecretConfig rather than String.
     */
    @Description("A password for the SMTP server, if required.\n")
    public static final BasicProperty<SecretConfig> ErrorReportPassword =
        new BasicProperty<>("ErrorReportPassword", SecretConfig.class);

    /**
     * Defaults to true in both places.
     */
    @Description("Allows this Gateway to be discoverable on your local network.\n")
    @DefaultValue("true")
    public static final BasicProperty<Boolean> MulticastEnabled =
        new BasicProperty<>("MulticastEnabled", Boolean.class, true);

    /**
     * The default address is stored as a String, as are the port and interval values that follow.
     */
    @Description("Gateway messages will be broadcast on this address.\n")
    @DefaultValue("231.1.1.1")
    public static final BasicProperty<String> MulticastIPAddr =
        new BasicProperty<>("MulticastIPAddr", String.class, "231.1.1.1");

    /**
     * The port is a String property, so "4445" is a string default and callers must parse it to
     * use it as a number.
     */
    @Description("This port must be open on this machine to send multicast messages.\n")
    @DefaultValue("4445")
    public static final BasicProperty<String> MulticastSendPort =
        new BasicProperty<>("MulticastSendPort", String.class, "4445");

    /**
     * String default "4446", one above the send port's default.
     */
    @Description("This port must be open on any machine that will receive multicast messages.\n")
    @DefaultValue("4446")
    public static final BasicProperty<String> MulticastReceivePort =
        new BasicProperty<>("MulticastReceivePort", String.class, "4446");

    /**
     * Milliseconds held as a String; the default "5000" is five seconds.
     */
    @Description("The interval in milliseconds at which multicast messages will be sent.\n")
    @DefaultValue("5000")
    public static final BasicProperty<String> MulticastIntervalMillis =
        new BasicProperty<>("MulticastIntervalMillis", String.class, "5000");

    /**
     * Built without a default; the project is named by a plain string.
     */
    @Description(
        "The name of the Project that gateway-scoped scripts with no project affiliation can access user script " +
        "libraries in.\n")
    public static final BasicProperty<String> GatewayScriptingProject =
        new BasicProperty<>("GatewayScriptingProject", String.class);

    /**
     * Built without a default; the audit profile is named by a plain string.
     */
    @Description(
        "The name of the audit profile that gateway-scoped actions will log to.\n")
    public static final BasicProperty<String> GatewayAuditProfile =
        new BasicProperty<>("GatewayAuditProfile", String.class);

    /**
     * Defaults to true in both places.
     */
    @Description(
        "Enables the storing of Tag Reference entries to a database on the local Gateway for analysis in " +
        "a Designer for 3rd party modules.\n")
    @DefaultValue("true")
    public static final BasicProperty<Boolean> EnableTagReferenceStore =
        new BasicProperty<>("EnableTagReferenceStore", Boolean.class, true);

    /**
     * The field shares its name with the ScriptMessageEncoding type, so the default value names the
     * enum by its full name.
     */
    @Description(
        "Sets the message encoding format used for script messages (system.util.sendMessage, sendRequest) between\n" +
        "client/designer and gateway.\n"
    )
    @DefaultValue("Protobuf")
    public static final BasicProperty<ScriptMessageEncoding> ScriptMessageEncoding =
        new BasicProperty<>("ScriptMessageEncoding", ScriptMessageEncoding.class,
            com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding.Protobuf);

    public static String sanitizeSystemName(@NonNull String name) {
        // Stripping happens first, so surrounding whitespace is gone before the replacement. A
        // blank name comes back as "", which isValidSystemName rejects.
        return name.strip().replace('|', '_');
    }

    /**
     * Returns false for null, for blank names and for any name containing '|'. The null check
     * comes first, so isBlank and contains never run on null.
     */
    public static boolean isValidSystemName(String newName) {
        // isBlank covers both empty and whitespace-only strings, so "   " is invalid while "Plant
        // A" is valid.
        return newName != null && !newName.isBlank() && !newName.contains("|");
    }

    /**
     * Returns false for null; otherwise the whole name must match backupFilenameRegex.
     */
    public static boolean isValidFilename(String filename) {
        // String.matches requires the entire string to match, so "x.gwbk.tmp" is rejected even
        // though it contains ".gwbk".
        return filename != null && filename.matches(backupFilenameRegex);
    }

    /**
     * Private and empty, because the class holds only static members.
     */
    private GatewaySystemProperties() {
    }
}
