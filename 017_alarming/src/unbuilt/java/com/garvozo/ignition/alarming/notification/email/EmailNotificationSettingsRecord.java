/*
 * A persistent settings record for an email notification profile. Static field descriptors declare
 * its columns and their defaults, plus references to the owning notification profile, an SMTP
 * profile and an audit profile. The fields are grouped into numbered categories for the settings
 * form. Getters read the current values through PersistentRecord's typed accessors. The static
 * block hides the profile reference and the legacy plain password from the form, and gives both
 * encoded password fields a password editor.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.smtp.SmtpSettings;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQueryMode;

public class EmailNotificationSettingsRecord extends PersistentRecord {

    /**
     * Ties the class to the record name "EmailNotificationSettings"; every field below is
     * registered against this META.
     */
    public static final RecordMeta<EmailNotificationSettingsRecord> META =
        new RecordMeta<>(EmailNotificationSettingsRecord.class, "EmailNotificationSettings");

    public static final IdentityField Id =
        new IdentityField(META);

    /**
     * Holds the key of the owning profile; the Profile reference below is built on this column.
     * SmtpProfileId and AuditProfileId follow the same pair pattern.
     */
    public static final LongField ProfileId =
        new LongField(META, "ProfileId");

    public static final ReferenceField<AlarmNotificationProfileRecord> Profile =
        new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    /**
     * When false, the record's own Hostname, Port and related fields describe the SMTP server
     * rather than a linked SMTP profile.
     */
    public static final BooleanField UseSMTPProfile =
        new BooleanField(META, "UseSMTPProfile").setDefault(false);

    public static final LongField SmtpProfileId =
        new LongField(META, "SmtpProfileId");

    public static final ReferenceField<SmtpSettings> SmtpProfile =
        new ReferenceField<>(META, SmtpSettings.META, "SmtpProfile", SmtpProfileId);

    public static final StringField Hostname =
        new StringField(META, "Hostname");

    /**
     * Defaults to 25, the same port that EmailSession.Builder assumes.
     */
    public static final IntField Port =
        new IntField(META, "Port")
            .setDefault(25);

    public static final BooleanField SSLEnabled =
        new BooleanField(META, "SSLEnabled")
            .setDefault(false);

    public static final StringField Username =
        new StringField(META, "Username");

    /**
     * Hidden from the form in the static block and included in no category; PasswordE is the
     * password field shown under Settings.
     */
    @Deprecated
    public static final StringField Password =
        new StringField(META, "Password");

    public static final EncodedStringField PasswordE =
        new EncodedStringField(META, "PasswordE");

    public static final LongField AuditProfileId =
        new LongField(META, "AuditProfileId");

    public static final ReferenceField<AuditProfileRecord> AuditProfile =
        new ReferenceField<>(META, AuditProfileRecord.META, "AuditProfile", AuditProfileId);

    public static final BooleanField TwoWayEnabled =
        new BooleanField(META, "TwoWayEnabled");

    public static final StringField GatewayAddress =
        new StringField(META, "GatewayAddress");

    public static final BooleanField HttpsLinkEnabled =
        new BooleanField(META, "HttpsLinkEnabled");

    public static final BooleanField Pop3TwoWayEnabled =
        new BooleanField(META, "Pop3TwoWayEnabled");

    public static final BooleanField Pop3SSLEnabled =
        new BooleanField(META, "Pop3SSLEnabled");

    public static final BooleanField Pop3DeleteMessage =
        new BooleanField(META, "Pop3DeleteMessage");

    public static final StringField Pop3Hostname =
        new StringField(META, "Pop3Hostname");

    public static final IntField Pop3Port =
        new IntField(META, "Pop3Port")
            .setDefault(110);

    public static final StringField Pop3Username =
        new StringField(META, "Pop3Username");

    public static final EncodedStringField Pop3Password =
        new EncodedStringField(META, "Pop3Password");

    public static final StringField Pop3CustomMessage =
        new StringField(META, "Pop3CustomMessage");

    /**
     * Defaults to 60000, and SmtpTimeout defaults to 10000, which matches the EmailSession.Builder
     * timeout default.
     */
    public static final LongField Pop3PollingInterval =
        new LongField(META, "Pop3PollingInterval")
            .setDefault(60000L);

    public static final LongField SmtpTimeout =
        new LongField(META, "SmtpTimeout")
            .setDefault(10000L);

    public static final BooleanField DebugModeEnabled =
        new BooleanField(META, "DebugModeEnabled")
            .setDefault(false);

    public static final BooleanField StartTLSEnabled =
        new BooleanField(META, "StartTLSEnabled")
            .setDefault(false);

    /**
     * Each category has a bundle key and an order number, and the fields passed to include are
     * shown under it.
     */
    static final Category Settings =
        new Category("EmailNotificationSettingsRecord.Category.Settings", 1)
            .include(UseSMTPProfile, SmtpProfile, Hostname, Port, SSLEnabled, Username, PasswordE);

    static final Category TwoWay =
        new Category("EmailNotificationSettingsRecord.Category.TwoWay", 2)
            .include(TwoWayEnabled, GatewayAddress, HttpsLinkEnabled);

    static final Category TwoWayPop3 =
        new Category("EmailNotificationSettingsRecord.Category.Pop3TwoWay", 3)
            .include(
                Pop3TwoWayEnabled,
                Pop3Hostname,
                Pop3Port,
                Pop3DeleteMessage,
                Pop3SSLEnabled,
                Pop3Username,
                Pop3Password,
                Pop3CustomMessage,
                Pop3PollingInterval);

    static final Category Auditing =
        new Category("EmailNotificationSettingsRecord.Category.Audit", 4)
            .include(AuditProfile);

    /**
     * This is the only category constructed with a third argument, true.
     */
    static final Category Advanced = new Category("EmailNotificationSettingsRecord.Category.Advanced", 5, true)
        .include(
            DebugModeEnabled,
            SmtpTimeout,
            StartTLSEnabled
        );

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname() {
        return getString(Hostname);
    }

    public int getPort() {
        return getInt(Port);
    }

    public boolean isSslEnabled() {
        return getBoolean(SSLEnabled);
    }

    public String getUsername() {
        return getString(Username);
    }

    public String getPasswordE() {
        return getString(PasswordE);
    }

    public boolean isUseSmtpProfile() {
        return getBoolean(UseSMTPProfile);
    }

	public String getSmtpProfileName() {
        // The lookup is read-only, and the result is null when no SMTP profile record is found, so
        // callers must handle a null name.
        SmtpSettings rec = findReference(SmtpProfile, SQueryMode.SREAD_ONLY);
        return (rec == null) ? null : rec.getName(); //$NON-NLS-1$
    }

    public Long getSmtpProfileId() {
        return getLong(SmtpProfileId);
    }

    /**
     * No flag is stored for this; it is derived from the username. For example, "alarms" gives
     * true, and null, "" or "   " give false.
     */
    public boolean isAuthenticationRequired() {
        return StringUtils.isNotBlank(getUsername());
    }

    public String getGatewayAddress() {
        return getString(GatewayAddress);
    }

    public boolean isTwoWayEnabled() {
        return getBoolean(TwoWayEnabled);
    }

    public boolean isHttpsLinkEnabled() {
        return getBoolean(HttpsLinkEnabled);
    }

    public long getSmtpTimeout() {
        return getLong(SmtpTimeout);
    }
    
    public boolean isDebugModeEnabled() {
    	return getBoolean(DebugModeEnabled);
    }

    public boolean isStartTlsEnabled() {
    	return getBoolean(StartTLSEnabled);
    }

    public String getAuditProfileName() {
        // Like getSmtpProfileName, this returns null when no audit profile record is found.
        AuditProfileRecord rec = findReference(AuditProfile, SQueryMode.SREAD_ONLY);
        return (rec == null) ? null : rec.getName(); //$NON-NLS-1$
    }

    public boolean isPop3TwoWayEnabled() {
        return getBoolean(Pop3TwoWayEnabled);
    }

    public boolean isPop3SslEnabled() {
        return getBoolean(Pop3SSLEnabled);
    }

    public boolean isPop3DeletingMessages() {
        return getBoolean(Pop3DeleteMessage);
    }

    public String getPop3Hostname() {
        return getString(Pop3Hostname);
    }

    public int getPop3Port() {
        return getInt(Pop3Port);
    }

    public String getPop3Username() {
        return getString(Pop3Username);
    }

    public String getPop3Password() {
        return getString(Pop3Password);
    }

    public String getPop3CustomMessage() {
        return getString(Pop3CustomMessage);
    }

    public long getPop3PollingInterval() {
        return getLong(Pop3PollingInterval);
    }

    static {
        // Runs after all the field initializers above because it comes later in the class, so
        // every field it touches already exists.
        Profile.getFormMeta().setVisible(false);
        Password.getFormMeta().setVisible(false);
        PasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

        Pop3Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
    }
}
