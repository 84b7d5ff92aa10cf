package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

/**
 * Legacy persistent record for email notification settings; each static field is a column of the
 * "EmailNotificationSettings" table, and defaults apply when a row has no value.
 */
@Deprecated(since="8.3.0")
public class EmailNotificationSettingsRecord extends PersistentRecord {
    public static final RecordMeta<EmailNotificationSettingsRecord> META = new RecordMeta<>(
            EmailNotificationSettingsRecord.class, "EmailNotificationSettings");

    /** Central ID for this record. */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Foreign key to the owning alarm notification profile; Profile resolves it through this id
     * column.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile = new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    /**
     * Defaults to false, so rows without a value use the host settings stored in this record
     * rather than a shared profile.
     */
    public static final BooleanField UseSMTPProfile = new BooleanField(META, "UseSMTPProfile").setDefault(false);

    /**
     * The SMTP profile id reference from older versions. {@link #EmailProfile} refers to the
     * email profile by name instead. This field may still be read to migrate older email
     * alarm notification configs during an upgrade.
     */
    @Deprecated
    public static final LongField SmtpProfileId = new LongField(META, "SmtpProfileId");
    /**
     * Email profile reference stored by name; when blank, the SMTP id above may still be resolved
     * by LegacyEmailProfileResolver.
     */
    public static final StringField EmailProfile = new StringField(META, "EmailProfile");

    /** The hostname for the SMTP mail server. */
    public static final StringField Hostname = new StringField(META, "Hostname");

    /** The port for the SMTP mail server. */
    public static final IntField Port = new IntField(META, "Port").setDefault(25);

    /** Whether the server requires SSL. */
    public static final BooleanField SSLEnabled = new BooleanField(META, "SSLEnabled").setDefault(false);

    /** Username for the mail server. */
    public static final StringField Username = new StringField(META, "Username");

    /** Legacy support for the password column that was a plain text */
    @Deprecated
    public static final StringField Password = new StringField(META, "Password");
    /**
     * Encoded replacement for the plain Password column; both may exist on older rows.
     */
    public static final EncodedStringField PasswordE = new EncodedStringField(META, "PasswordE");

    /** Audit profile for this email profile. */
    public static final LongField AuditProfileId = new LongField(META, "AuditProfileId");
    /**
     * Audit profile is referenced by id here, unlike the name-based reference in the newer config.
     */
    public static final ReferenceField<AuditProfileRecord> AuditProfile = new ReferenceField<>(META, AuditProfileRecord.META, "AuditProfile", AuditProfileId);

    /** Whether this profile is two way. */
    public static final BooleanField TwoWayEnabled = new BooleanField(META, "TwoWayEnabled");

    /** The address of the gateway. */
    public static final StringField GatewayAddress = new StringField(META, "GatewayAddress");

    /** Whether HTTPS links are enabled. */
    public static final BooleanField HttpsLinkEnabled = new BooleanField(META, "HttpsLinkEnabled");

    /** Set if this profile's POP3 is configured for acknowledgement. */
    public static final BooleanField Pop3TwoWayEnabled = new BooleanField(META, "Pop3TwoWayEnabled");

    /** Whether POP3 use SSL. */
    public static final BooleanField Pop3SSLEnabled = new BooleanField(META, "Pop3SSLEnabled");

    /** Whether POP3 need to delete messages after processing. */
    public static final BooleanField Pop3DeleteMessage = new BooleanField(META, "Pop3DeleteMessage");

    /** POP3 host name. */
    public static final StringField Pop3Hostname = new StringField(META, "Pop3Hostname");

    /** POP3 port. */
    public static final IntField Pop3Port = new IntField(META, "Pop3Port").setDefault(110);

    /** POP3 user name. */
    public static final StringField Pop3Username = new StringField(META, "Pop3Username");

    /** POP3 password. */
    public static final EncodedStringField Pop3Password = new EncodedStringField(META, "Pop3Password");

    /** POP3 custom message. */
    public static final StringField Pop3CustomMessage = new StringField(META, "Pop3CustomMessage");

    /** POP3 polling interval. */
    public static final LongField Pop3PollingInterval = new LongField(META, "Pop3PollingInterval").setDefault(60000L);

    /** SMTP timeout. */
    public static final LongField SmtpTimeout = new LongField(META, "SmtpTimeout").setDefault(10000L);

    /** Debug mode. */
    public static final BooleanField DebugModeEnabled = new BooleanField(META, "DebugModeEnabled").setDefault(false);

    /** StartTLS enabled */
    public static final BooleanField StartTLSEnabled = new BooleanField(META, "StartTLSEnabled").setDefault(false);

    /**
     * Getters below read the Hostname, Port and Username columns; Port falls back to 25 when
     * unset.
     */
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

    public String getUsername() {
        return getString(Username);
    }
}
