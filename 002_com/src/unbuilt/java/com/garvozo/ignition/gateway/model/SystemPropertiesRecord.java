/*
 * Declares gateway settings stored under "SysProps" as static field descriptors with defaults,
 * plus form metadata that groups them into five indexed categories. The static block hides
 * internal fields, checks the backup schedule with cron4j, swaps in a password editor and turns
 * off default display on several text fields. Typed getters read a few values through the
 * PersistentRecord base.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import it.sauronsoftware.cron4j.SchedulingPattern;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.StringValidator;

import fenmevik.dataset.SFieldFlags;

@SuppressWarnings("unused")
public class SystemPropertiesRecord extends PersistentRecord {

    /**
     * Every field descriptor below passes META to its constructor, which ties it to this record
     * type.
     */
    public static final RecordMeta<SystemPropertiesRecord> META = new RecordMeta<>(SystemPropertiesRecord.class, "SysProps");
    /**
     * Primary key; the static block hides it from the settings form.
     */
    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField SystemName = new StringField(META, "SystemName", SFieldFlags.SMANDATORY).setDefault("");
    /**
     * Mandatory numeric id of the auth profile; SystemAuthProfile resolves it to a
     * UserSourceProfileRecord and getSystemAuthProfileId returns it as a Long.
     */
    public static final LongField SystemAuthProfileId = new LongField(META, "SystemAuthProfileId", SFieldFlags.SMANDATORY);
    /**
     * Reference field joining UserSourceProfileRecord.META through SystemAuthProfileId; the Main
     * category shows this reference rather than the raw id.
     */
    public static final ReferenceField<UserSourceProfileRecord> SystemAuthProfile = new ReferenceField<>(META, UserSourceProfileRecord.META, "SystemAuthProfile", SystemAuthProfileId);
    /**
     * Mandatory, with default "Administrator"; DesignerRoleName shares that default but is not
     * mandatory.
     */
    public static final StringField ConfigRoleName = new StringField(META, "ConfigRoleName", SFieldFlags.SMANDATORY).setDefault("Administrator");
    public static final StringField StatusPageRoleName = new StringField(META, "StatusPageRoleName").setDefault("");
    public static final StringField HomePageRoleName = new StringField(META, "HomePageRoleName").setDefault("");
    public static final StringField DesignerRoleName = new StringField(META, "DesignerRoleName").setDefault("Administrator");
    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    /**
     * Enum-backed field whose default is LaunchScriptPolicy.Direct; it sits in the Launching
     * category beside the JRE, RAM and graphics options.
     */
    public static final EnumField<LaunchScriptPolicy> LaunchScriptingPolicy =
            new EnumField<>(META, "LaunchScriptingPolicy", LaunchScriptPolicy.class).setDefault(LaunchScriptPolicy.Direct);

    /**
     * More than one JRE entry is packed into a single semicolon-separated string instead of
     * separate fields.
     */
    public static final StringField LaunchJREs = new StringField(META, "LaunchJREs").setDefault("1.6;1.7");
    /**
     * Mandatory enum with default RamOption.MB512.
     */
    public static final EnumField<RamOption> DesignerRAM = new EnumField<>(META, "DesignerRAM", RamOption.class, SFieldFlags.SMANDATORY).setDefault(RamOption.MB512);
    public static final BooleanField Disable3DPipeline =  new BooleanField(META, "Disable3DPipeline").setDefault(true);
    public static final BooleanField DisableDirectDraw = new BooleanField(META, "DisableDirectDraw").setDefault(false);
    public static final BooleanField PersistAlerts = new BooleanField(META, "PersistAlerts").setDefault(true);

    // -- Backup / Restore --
    public static final BooleanField ScheduledBackupsEnabled = new BooleanField(META, "ScheduledBackupsEnabled").setDefault(false);
    
    public static final StringField ScheduledBackupPath = new StringField(META, "ScheduledBackupPath").setDefault("");
    
    /**
     * Schedule text that the validator added in the static block checks with
     * SchedulingPattern.validate.
     */
    public static final StringField ScheduledBackupTimes = new StringField(META, "ScheduledBackupTimes").setDefault("15 1 * * *");
    
    /**
     * Retention count defaults to 5 and, like the other backup fields, appears in the Backup
     * category.
     */
    public static final IntField ScheduledBackupRetentionCount = new IntField(META, "ScheduledBackupRetentionCount").setDefault(5);
    
    
    
    // -- Error Reporting --
    
    public static final StringField ErrorReportSMTPServer = new StringField(META, "ErrorReportSMTPServer").setDefault("");
    
    public static final StringField ErrorReportToEmail = new StringField(META, "ErrorReportToEmail").setDefault("");
    
    public static final StringField ErrorReportFromEmail = new StringField(META, "ErrorReportFromEmail").setDefault("");
    
    public static final StringField ErrorReportUsername = new StringField(META, "ErrorReportUsername").setDefault("");
    
    /**
     * Its form editor is replaced in the static block by the shared PasswordEditorSource instance.
     */
    public static final StringField ErrorReportPassword = new StringField(META, "ErrorReportPassword").setDefault("");
    
    // -- Multicast --
    
    public static final BooleanField MulticastEnabled = new BooleanField(META, "MulticastEnabled").setDefault(Boolean.TRUE);
    
    public static final StringField MulticastIPAddr = new StringField(META, "MulticastIPAddr").setDefault("231.1.1.1");
    
    /**
     * Ports and interval are StringFields with string defaults, not IntFields, so their values
     * come back as text.
     */
    public static final StringField MulticastSendPort = new StringField(META, "MulticastSendPort").setDefault("4445");
    
    public static final StringField MulticastReceivePort = new StringField(META, "MulticastReceivePort").setDefault("4446");
    
    public static final StringField MulticastIntervalMillis = new StringField(META, "MulticastIntervalMillis").setDefault("5000");
    
    /**
     * Default is 2*60*60 = 7200; the field is hidden from the form in the static block.
     */
    public static final IntField DemoTimeRemaining = new IntField(META, "DemoTimeRemaining").setDefault(2*60*60);
    
    /**
     * No default is set; it is hidden from the form and read back by getSystemUID.
     */
    public static final StringField SystemUID = new StringField(META, "SystemUID");
    
    public static final BooleanField EnableUpdateNotifications = new BooleanField(META,"EnableUpdateNotifications").setDefault(true);

    static {
        // These three fields stay in the record but are left off the generated settings form.
        Id.getFormMeta().setVisible(false);
        DemoTimeRemaining.getFormMeta().setVisible(false);
        SystemUID.getFormMeta().setVisible(false);

        // Runs on the text entered for ScheduledBackupTimes; when SchedulingPattern.validate
        // rejects it, the error key "Config.Conf.GWSettings.CronError" is added to the
        // validatable.
        ScheduledBackupTimes.addValidator(new StringValidator() {
			@Override
			public void validate(IValidatable<String> validatable) {
				if (!SchedulingPattern.validate(validatable.getValue())) {
					validatable.error(new ValidationError("Config.Conf.GWSettings.CronError"));
				}
			}
        });

        ErrorReportPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        
        // Applies setShowDefault(false) to the backup path and four error-report fields; the
        // password field is not in this list.
        ScheduledBackupPath.getFormMeta().setShowDefault(false);
        ErrorReportSMTPServer.getFormMeta().setShowDefault(false);
        ErrorReportToEmail.getFormMeta().setShowDefault(false);
        ErrorReportFromEmail.getFormMeta().setShowDefault(false);
        ErrorReportUsername.getFormMeta().setShowDefault(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
    
    /**
     * Only four fields have typed accessors here; this one returns a Long wrapper rather than a
     * primitive.
     */
    public Long getSystemAuthProfileId() {
        return getLong(SystemAuthProfileId);
    }
    
    public String getSystemName() {
        return getString(SystemName);
    }
    
    public boolean isUseSSL() {
        return getBoolean(UseSSL);
    }
    
    public String getSystemUID() {
        return getString(SystemUID);
    }

    /**
     * Each Category takes a title key and an index, 0 to 4 across this class, and lists the fields
     * it shows; Id, SystemAuthProfileId, DemoTimeRemaining and SystemUID belong to none.
     */
    final Category Main = new Category("Config.Conf.GWSettings.PanelTitle", 0).include(
        SystemName, SystemAuthProfile, ConfigRoleName, StatusPageRoleName, HomePageRoleName, DesignerRoleName, UseSSL,
        PersistAlerts, EnableUpdateNotifications);
    
    final Category Launching = new Category("Config.Conf.GWSettings.LaunchSection", 1).include(
        LaunchScriptingPolicy, LaunchJREs, DesignerRAM, Disable3DPipeline, DisableDirectDraw);
    
    final Category Backup = new Category("Config.Conf.GWSettings.BackupSection", 2).include(
        ScheduledBackupsEnabled, ScheduledBackupPath, ScheduledBackupTimes, ScheduledBackupRetentionCount);
    
    final Category ErrorReport = new Category("Config.Conf.GWSettings.ErrorReportSection", 3).include(
        ErrorReportSMTPServer, ErrorReportToEmail, ErrorReportFromEmail, ErrorReportUsername, ErrorReportPassword);
    
    /**
     * Multicast settings form the last category, index 4, holding the enable flag, address, both
     * ports and the interval.
     */
    final Category Multicast = new Category("Config.Conf.GWSettings.MulticastSection", 4).include(
        MulticastEnabled, MulticastIPAddr, MulticastSendPort, MulticastReceivePort, MulticastIntervalMillis);
}
