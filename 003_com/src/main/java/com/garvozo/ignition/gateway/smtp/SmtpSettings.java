/*
 * Defines the persisted SMTP profile record: META names the record type, and each static field
 * describes one stored column with its flags and default. The categories group those fields on the
 * configuration form. The typed getters read the current values back through the base record's
 * accessors, and getSslProtocols also reshapes its stored text.
 */
package com.garvozo.ignition.gateway.smtp;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import fenmevik.dataset.SFieldFlags;

/**
 * Settings record for an SMTP profile. The profiles can be added, deleted,
 * and configured by the user in the Gateway Configuration.
 */
public class SmtpSettings extends PersistentRecord {

    /**
     * Static finals initialise in textual order, so META must stay first: every field below
     * registers against it and would otherwise receive null.
     */
    public static final RecordMeta<SmtpSettings> META =
            new RecordMeta<>(SmtpSettings.class, "SmtpSettings")
            .setNounKey("SmtpSettings.SMTP.Noun")
            .setNounPluralKey("SmtpSettings.SMTP.Noun.Plural");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and unique, so profiles can be picked by name alone, as the test panel does when
     * it passes the record name to sendEmail.
     */
    public static final StringField Name = new StringField(
            META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE
    ).setUnique(true);

    public static final StringField Description = new StringField(
            META, "Description", SFieldFlags.SDESCRIPTIVE
    ).setDefault("");

    public static final StringField Hostname = new StringField(
            META, "Hostname", SFieldFlags.SMANDATORY
    );

    public static final IntField Port = new IntField(
            META, "Port", SFieldFlags.SMANDATORY
    ).setDefault(25);

    public static final BooleanField UseSSLPort = new BooleanField(
            META, "UseSSLPort"
    ).setDefault(false);

    /**
     * Stored under the column name "SSLEnabled" even though the Java name says StartTLS, so
     * renaming that string changes which stored column is read.
     */
    public static final BooleanField StartTlsEnabled = new BooleanField(
            META, "SSLEnabled"
    ).setDefault(false);

    public static final StringField Username = new StringField(
            META, "Username"
    );

    public static final EncodedStringField Password = new EncodedStringField(
            META, "Password"
    );

    public static final LongField SmtpTimeout = new LongField(
            META, "SmtpTimeout", SFieldFlags.SMANDATORY
    ).setDefault(10000L);

    public static final BooleanField DebugModeEnabled = new BooleanField(
            META, "DebugModeEnabled"
    ).setDefault(false);

    /**
     * Held as comma-separated text; getSslProtocols turns the commas into spaces.
     */
    public static final StringField SSLProtocols = new StringField(
            META, "SSLProtocols"
    ).setDefault("TLSv1.2");

    static {
        // Runs after Password has been initialised, because it follows that field in the source,
        // and swaps the form editor for the shared password editor.
        Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
    }

    /**
     * The three categories are numbered 0 to 2, and each field is included in exactly one of them.
     */
    final static Category Main = new Category("SmtpSettings.Category.Main", 0)
            .include(Name, Description);

    final static Category Settings = new Category("SmtpSettings.Category.Settings", 1)
            .include(Hostname, Port, UseSSLPort, StartTlsEnabled, Username, Password);

    final static Category Advanced = new Category("SmtpSettings.Category.Advanced", 2, true)
            .include(DebugModeEnabled, SmtpTimeout, SSLProtocols);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId()             { return getLongObj(Id);        }
    public String getName()         { return getString(Name);       }
    public String getHostname()      { return getString(Hostname);      }
    public int getPort()            { return getInt(Port);          }
    public boolean isUseSSLport()   { return getBoolean(UseSSLPort);   }
    public boolean isStartTlsEnabled() { return getBoolean(StartTlsEnabled); }
    public String getSslProtocols()   {
        // Null becomes an empty string so the split below cannot throw; an empty string splits to
        // a single empty element and joins back to "".
        String rawProperty = getString(SSLProtocols) == null ? "" : getString(SSLProtocols);
        // For example "TLSv1.2,TLSv1.3" becomes "TLSv1.2 TLSv1.3", while "a, b" becomes "a  b"
        // because spaces around the commas are kept.
        return String.join(" ", rawProperty.split(","));
    }
    public String getUsername()     { return getString(Username);   }
    public String getPassword()     { return getString(Password);   }
    public long getSmtpTimeout()    { return getLong(SmtpTimeout);  }
    public boolean isDebugModeEnabled() { return getBoolean(DebugModeEnabled); }
}
