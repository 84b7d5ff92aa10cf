/*
 * Defines a persisted table of OPC UA connection settings, keyed by the id of the server settings
 * entry each row belongs to. The static field objects declare the columns and their defaults
 * against META. The Category groups arrange those fields into form sections, and the static block
 * adjusts their form metadata. Instance setters and getters read and write a row through the
 * PersistentRecord helpers, using the same field objects. A primary and a failover endpoint each
 * carry a host, port, security policy, security mode, username and password. The advanced group
 * holds the switches and overrides around them.
 */
package com.garvozo.xopc.gateway.records;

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
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.opcua.types.SecurityPolicy;
import com.garvozo.opcua.types.enums.MessageSecurityMode;

import fenmevik.dataset.SFieldFlags;

@Deprecated
public class UAConnectionSettingsRecord extends PersistentRecord {

    /**
     * Table metadata named UAConnectionSettings; every field below registers against it, and
     * getMeta returns it.
     */
    public static final RecordMeta<UAConnectionSettingsRecord> META =
        new RecordMeta<>(UAConnectionSettingsRecord.class, "UAConnectionSettings");

    /**
     * Primary key; it also backs the ServerSettings reference, so a row's key is the id of the
     * OPCServerSettingsRecord it belongs to.
     */
    public static final LongField ServerSettingsId =
        new LongField(META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Reuses ServerSettingsId as its column rather than adding a separate one; the static block
     * hides it from forms.
     */
    public static final ReferenceField<OPCServerSettingsRecord> ServerSettings =
        new ReferenceField<>(META, OPCServerSettingsRecord.META, "ServerSettings", ServerSettingsId);

    public static final BooleanField Enabled = new BooleanField(META, "Enabled")
        .setDefault(Boolean.TRUE);

    public static final StringField EndpointUrlPath = new StringField(META, "EndpointUrlPath")
        .setDefault("");

    public static final StringField HostOverride = new StringField(META, "HostOverride")
        .setDefault("");

    public static final StringField FailoverHostOverride = new StringField(META, "FailoverHostOverride")
        .setDefault("");

    /**
     * Defaults to 5; getAttemptsBeforeFailover reads it as a primitive int.
     */
    public static final IntField AttemptsBeforeFailover = new IntField(META, "AttemptsBeforeFailover")
        .setDefault(5);

    public static final BooleanField FailoverEnabled = new BooleanField(META, "FailoverEnabled")
        .setDefault(false);

    /**
     * Host and Port have no defaults, unlike the failover switch, overrides and security settings.
     */
    public static final StringField Host = new StringField(META, "Host");

    public static final IntField Port = new IntField(META, "Port");

    /**
     * Stored under the column name SecurityPolicy; the Setting suffix only keeps the Java field
     * apart from the enum type. The primary and failover settings both default to Basic128Rsa15
     * with SignAndEncrypt.
     */
    public static final EnumField<SecurityPolicy> SecurityPolicySetting =
        new EnumField<>(META, "SecurityPolicy", SecurityPolicy.class)
            .setDefault(SecurityPolicy.Basic128Rsa15);

    public static final EnumField<MessageSecurityMode> MessageSecurityModeSetting =
        new EnumField<>(META, "MessageSecurityMode", MessageSecurityMode.class)
            .setDefault(MessageSecurityMode.SignAndEncrypt);

    public static final StringField Username = new StringField(META, "Username");

    /**
     * Superseded by PasswordE and hidden from forms; no accessor in this class reads or writes it.
     */
    @Deprecated
    public static final StringField Password = new StringField(META, "Password");

    /**
     * Edited through the shared password editor assigned in the static block, and listed in the
     * connection section in place of Password.
     */
    public static final EncodedStringField PasswordE = new EncodedStringField(META, "PasswordE");

    public static final StringField FailoverHost = new StringField(META, "FailoverHost");

    public static final IntField FailoverPort = new IntField(META, "FailoverPort");

    public static final EnumField<SecurityPolicy> FailoverSecurityPolicySetting =
        new EnumField<>(META, "FailoverSecurityPolicy", SecurityPolicy.class)
            .setDefault(SecurityPolicy.Basic128Rsa15);

    public static final EnumField<MessageSecurityMode> FailoverMessageSecurityModeSetting =
        new EnumField<>(META, "FailoverMessageSecurityMode", MessageSecurityMode.class)
            .setDefault(MessageSecurityMode.SignAndEncrypt);

    public static final StringField FailoverUsername = new StringField(META, "FailoverUsername");

    /**
     * Hidden from forms and written only through setConverted here; defaults to false.
     */
    public static final BooleanField Converted = new BooleanField(META, "Converted")
        .setDefault(false);

    /**
     * Counterpart of Password for the failover endpoint, hidden from forms in the same way.
     */
    @Deprecated
    public static final StringField FailoverPassword = new StringField(META, "FailoverPassword");

    public static final EncodedStringField FailoverPasswordE = new EncodedStringField(META, "FailoverPasswordE");

    /**
     * Each section gets a resource key and a number, 1000 to 1002, and the later two also pass
     * true. Only the encoded password fields appear in sections; the deprecated plain passwords,
     * ServerSettings and Converted are left out.
     */
    static final Category ConnectionSettings =
        new Category("UAConnectionSettingsRecord.Category.ConnectionSettings", 1000)
            .include(
                UAConnectionSettingsRecord.Host,
                UAConnectionSettingsRecord.Port,
                UAConnectionSettingsRecord.SecurityPolicySetting,
                UAConnectionSettingsRecord.MessageSecurityModeSetting,
                UAConnectionSettingsRecord.Username,
                UAConnectionSettingsRecord.PasswordE
            );

    /**
     * Enabled, the endpoint path, both host overrides and the failover switch and attempt count
     * are grouped here, apart from the endpoint credentials.
     */
    static final Category AdvancedSettings =
        new Category("UAConnectionSettingsRecord.Category.Advanced", 1001, true)
            .include(
                UAConnectionSettingsRecord.Enabled,
                UAConnectionSettingsRecord.EndpointUrlPath,
                UAConnectionSettingsRecord.HostOverride,
                UAConnectionSettingsRecord.FailoverHostOverride,
                UAConnectionSettingsRecord.AttemptsBeforeFailover,
                UAConnectionSettingsRecord.FailoverEnabled
            );

    /**
     * Mirrors ConnectionSettings field for field, with the failover columns.
     */
    static final Category FailoverConnectionSettings =
        new Category("UAConnectionSettingsRecord.Category.FailoverConnectionSettings", 1002, true)
            .include(
                UAConnectionSettingsRecord.FailoverHost,
                UAConnectionSettingsRecord.FailoverPort,
                UAConnectionSettingsRecord.FailoverSecurityPolicySetting,
                UAConnectionSettingsRecord.FailoverMessageSecurityModeSetting,
                UAConnectionSettingsRecord.FailoverUsername,
                UAConnectionSettingsRecord.FailoverPasswordE
            );

    static {
        // Must stay below the field declarations: static initializers run in text order, so any
        // field declared after this block would still be null here.
        ServerSettings.getFormMeta().setVisible(false);
        Password.getFormMeta().setVisible(false);
        FailoverPassword.getFormMeta().setVisible(false);
        // Both encoded password fields share one editor instance.
        PasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        FailoverPasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        Converted.getFormMeta().setVisible(false);
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Takes a boxed Long, while getServerSettingsId returns a primitive long.
     */
    public void setServerSettingsId(Long id){
        setLong(ServerSettingsId, id);
    }

    public void setHost(String host) {
        setString(Host, host);
    }

    public void setPort(int port) {
        setInt(Port, port);
    }

    public void setSecurityPolicySetting(SecurityPolicy policy) {
        setEnum(SecurityPolicySetting, policy);
    }

    public void setMessageSecurityModeSetting(MessageSecurityMode mode) {
        setEnum(MessageSecurityModeSetting, mode);
    }

    public void setEnabled(boolean enabled) {
        setBoolean(Enabled, enabled);
    }

    /**
     * Writes through setString on the encoded field object, the same column getPasswordE reads
     * back.
     */
    public void setPasswordE(String password) {
        setString(PasswordE, password);
    }

    public void setUsername(String username) {
        setString(Username, username);
    }

    public void setConverted(boolean converted) {
        setBoolean(Converted, converted);
    }

    /**
     * Returns the boxed Boolean; compare isFailoverEnabled, which unboxes.
     */
    public Boolean isEnabled() {
        return (Boolean) getBoolean(Enabled);
    }

    public String getEndpointUrlPath() {
        return getString(EndpointUrlPath);
    }

    public int getAttemptsBeforeFailover() {
        return getInt(AttemptsBeforeFailover);
    }

    /**
     * Unboxes to boolean, so a null stored value would throw NullPointerException; the field's
     * default is false.
     */
    public boolean isFailoverEnabled() {
        return (Boolean) getBoolean(FailoverEnabled);
    }

    public long getServerSettingsId() { return getLong(ServerSettingsId);}

    public String getUsername() { return getString(Username);}

    public String getPasswordE() { return getString(PasswordE); }

    public MessageSecurityMode getMessageSecurityMode() { return getEnum(MessageSecurityModeSetting);}

    public SecurityPolicy getSecurityPolicy() { return getEnum(SecurityPolicySetting);}

    public String getHost() {return getString(Host);}

    /**
     * Returns Integer through getIntObj rather than int; Port has no default set here.
     */
    public Integer getPort() {return getIntObj(Port);}

    /**
     * The failover fields have getters but no setters in this class.
     */
    public String getFailoverUsername() {return getString(FailoverUsername);}

    public String getFailoverPasswordE() {return getString(FailoverPasswordE);}

    public MessageSecurityMode getFailoverMessageSecurityMode() {return getEnum(FailoverMessageSecurityModeSetting);}

    public SecurityPolicy getFailoverSecurityPolicy() {return getEnum(FailoverSecurityPolicySetting);}

    public String getFailoverHost() {return getString(FailoverHost);}

    public Integer getFailoverPort() {return getIntObj(FailoverPort);}

    /**
     * Both overrides default to the empty string rather than null.
     */
    public String getHostOverride() { return getString(HostOverride); }

    public String getFailoverHostOverride() { return getString(FailoverHostOverride); }
}
