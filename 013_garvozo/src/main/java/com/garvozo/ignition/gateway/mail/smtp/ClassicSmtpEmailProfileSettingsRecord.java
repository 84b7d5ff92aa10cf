/*
 * Defines the stored settings record for an SMTP email profile (host, port, SSL/STARTTLS,
 * credentials, timeout, debug flag) as static column descriptors registered on one RecordMeta
 * named "ClassicSmtpEmailProfiles". The protected getters hand these descriptors to
 * SmtpEmailProfileSettingsRecord, so shared superclass code reads and writes values through them.
 * The password is the exception: it has no such getter and is reached only through the public
 * getPassword and setPassword.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.mail.EmailProfileSettingsRecord;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class ClassicSmtpEmailProfileSettingsRecord extends SmtpEmailProfileSettingsRecord {

    /**
     * Every field below is constructed with META, and static fields initialize in textual order,
     * so META must stay declared first or the fields would receive null.
     */
    public static final RecordMeta<ClassicSmtpEmailProfileSettingsRecord> META =
        new RecordMeta<>(ClassicSmtpEmailProfileSettingsRecord.class, "ClassicSmtpEmailProfiles");

    /**
     * The primary key of each row.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * The reference is built on the ProfileId column, so the primary key also serves as the link
     * to the parent EmailProfileSettingsRecord row.
     */
    public static final ReferenceField<EmailProfileSettingsRecord> Profile =
        new ReferenceField<>(META, EmailProfileSettingsRecord.META, "Profile", ProfileId);

    public static final StringField Hostname = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    /**
     * Mandatory, and a new record starts at 25, the standard SMTP port.
     */
    public static final IntField Port =
        new IntField(META, "Port", SFieldFlags.SMANDATORY)
            .setDefault(25);

    public static final BooleanField UseSSLPort =
        new BooleanField(META, "UseSSLPort")
            .setDefault(false);

    public static final BooleanField StartTlsEnabled =
        new BooleanField(META, "StartTlsEnabled")
            .setDefault(false);

    public static final StringField Username = new StringField(META, "Username");

    public static final EncodedStringField Password = new EncodedStringField(META, "Password");

    /**
     * Mandatory, defaulting to 10000; the unit is whatever the superclass code that reads
     * getSmtpTimeoutField applies.
     */
    public static final LongField SmtpTimeout =
        new LongField(META, "SmtpTimeout", SFieldFlags.SMANDATORY)
            .setDefault(10_000L);

    public static final BooleanField DebugModeEnabled =
        new BooleanField(META, "DebugModeEnabled")
            .setDefault(false);

    public static final StringField SSLProtocols =
        new StringField(META, "SSLProtocols")
            .setDefault("TLSv1.2");

    @Override
    public RecordMeta<ClassicSmtpEmailProfileSettingsRecord> getMeta() {
        return META;
    }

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

    /**
     * Reads through the encoded field with getString, so callers pass and receive the plain
     * string, not its stored form.
     */
    public String getPassword() {
        return getString(Password);
    }

    public void setPassword(String password) {
        setString(Password, password);
    }

    @Override
    protected LongField getSmtpTimeoutField() {
        return SmtpTimeout;
    }

    @Override
    protected BooleanField getDebugModeEnabledField() {
        return DebugModeEnabled;
    }

}
