/*
 * Declares the stored settings for an OPC server module as static field descriptors registered on
 * one RecordMeta, plus typed getters and setters that read and write those fields on a record
 * instance through the inherited PersistentRecord accessors. Two reference fields each pair a
 * stored long id with a link to another record type. Three Category objects group some of the
 * fields under resource keys with the numeric values 1000, 1001 and 1003.
 */
package com.garvozo.xopc.gateway.records;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.validation.SValidatorGreaterEqual;

/**
 * Record that stores the persisted configuration for the XOPC
 * module.
 */
@Deprecated
public class XOPCSettingsRecord extends PersistentRecord {
    /**
     * Binds this class to the stored name "XOPCSettings". Every field below is built with META,
     * and Java runs static initializers in textual order, so this declaration must stay above them
     * or they would receive null.
     */
    public static final RecordMeta<XOPCSettingsRecord> META = new RecordMeta<XOPCSettingsRecord>(XOPCSettingsRecord.class, "XOPCSettings")
        .setNounKey("XOPCSettingsRecord.Noun")
        .setNounPluralKey("XOPCSettingsRecord.Noun.Plural");

    /**
     * Read and written as a boxed Long through setId and getId.
     */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory raw id that the AuthProfile reference below is keyed on; setAuthProfileId and
     * getAuthProfileId work on this column directly.
     */
    public static final LongField AuthProfileId =
        new LongField(META, "AuthProfileId", SFieldFlags.SMANDATORY);

    /**
     * The last constructor argument ties this reference to AuthProfileId, so the link is stored as
     * that long value rather than in a column of its own.
     */
    public static final ReferenceField<UserSourceProfileRecord> AuthProfile =
        new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "AuthProfile", AuthProfileId);

    public static final StringField Roles = new StringField(META, "Roles", SFieldFlags.SMANDATORY);

    public static final BooleanField AllowAnonymousAccess =
        new BooleanField(META, "AllowAnonymousAccess");

    /**
     * Mandatory with no default, unlike most fields here, so a new record has no port value until
     * setPort is called.
     */
    public static final IntField Port = new IntField(META, "Port", SFieldFlags.SMANDATORY);

    /**
     * Both address overrides default to "localhost"; getEndpointAddress and
     * getBackupEndpointAddress return these override fields.
     */
    public static final StringField EndpointAddressOverride =
        new StringField(META, "EndpointAddressOverride").setDefault("localhost");

    public static final StringField BackupEndpointAddressOverride =
        new StringField(META, "BackupEndpointAddressOverride").setDefault("localhost");

    /**
     * The cast restores the IntField type after the chained builder calls. The validator requires
     * a value of at least 1.0, which the default of 100 meets.
     */
    public static final IntField MinimumSamplingInterval =
        (IntField) new IntField(META, "MinimumSamplingInterval", SFieldFlags.SMANDATORY)
            .setDefault(100)
            .addValidator(new SValidatorGreaterEqual(1.0));

    /**
     * Mandatory with a default of 5.0 and no validator attached, so this declaration puts no bound
     * on the value.
     */
    public static final DoubleField StaleThreshold =
        new DoubleField(META, "StaleThreshold", SFieldFlags.SMANDATORY).setDefault(5.0);

    public static final BooleanField AutoCastWrites =
        new BooleanField(META, "AutoCastWrites").setDefault(true);

    public static final BooleanField ExposeTagProviders =
        new BooleanField(META, "ExposeTagProviders").setDefault(false);

    public static final BooleanField AuditEnabled =
        new BooleanField(META, "AuditEnabled").setDefault(false);

    /**
     * Unlike AuthProfileId this id is not flagged mandatory, so a record may hold no audit
     * profile.
     */
    public static final LongField AuditProfileId = new LongField(META, "AuditProfileId");

    public static final ReferenceField<AuditProfileRecord> AuditProfile =
        new ReferenceField<AuditProfileRecord>(META, AuditProfileRecord.META, "AuditProfile",
            AuditProfileId);

    /**
     * Defaults to false and is exposed only through isReadOnlyWhenInactiveNode.
     */
    public static final BooleanField ReadOnlyWhenInactiveNode =
        new BooleanField(META, "ReadOnlyWhenInactiveNode").setDefault(false);

    public static final BooleanField Upgraded =
        new BooleanField(META, "Upgraded").setDefault(false);


    /**
     * Groups the AuthProfile reference rather than its backing id, together with the roles string
     * and the anonymous-access flag.
     */
    final static Category Authentication = new Category("XOPCSettingsRecord.Category.Authentication", 1000)
        .include(AuthProfile, Roles, AllowAnonymousAccess);

    final static Category Server = new Category("XOPCSettingsRecord.Category.Server", 1001)
        .include(Port, MinimumSamplingInterval, EndpointAddressOverride, BackupEndpointAddressOverride);

    /**
     * Includes AuditProfile next to AuditEnabled, so the optional audit reference is grouped with
     * the flag.
     */
    final static Category ConfiguredTagsCategory = new Category("XOPCSettingsRecord.Category.ConfiguredTags", 1003)
        .include(ExposeTagProviders, AuditEnabled, AuditProfile);

    public void setId(Long idValue) {
        setLong(Id, idValue);
    }

    public Long getId() {
        return getLong(Id);
    }

    public void setAuthProfileId(Long idValue) {
        setLong(AuthProfileId, idValue);
    }

    /**
     * Returns a boxed Boolean, while the other boolean getters here return primitive boolean.
     */
    public Boolean isAuditEnabled() {return getBoolean(AuditEnabled);}

    public Long getAuthProfileId() {
        return getLong(AuthProfileId);
    }

    public void setAuditProfileId(Long idValue) {setLong(AuditProfileId, idValue);}

    public Long getAuditProfileId() {return getLong(AuditProfileId);}

    public void setRoles(String roles) {
        setString(Roles, roles);
    }

    public String getRoles() {
        return getString(Roles);
    }

    public void setPort(int port) {
        setInt(Port, port);
    }

    public int getPort() {
        return getInt(Port);
    }

    public int getMinimumSamplingInterval() {
        return getInt(MinimumSamplingInterval);
    }

    /**
     * Returns primitive boolean, so the value from getBoolean is unboxed; with the default, a new
     * record yields true.
     */
    public boolean getAutoCastWrites() {
        return getBoolean(AutoCastWrites);
    }

    public boolean isReadOnlyWhenInactiveNode() {
        return getBoolean(ReadOnlyWhenInactiveNode);
    }

    public void setMinimumSamplingInterval(int samplingInterval) {
        setInt(MinimumSamplingInterval, samplingInterval);
    }

    /**
     * Writes to EndpointAddressOverride, so a value set here replaces the "localhost" default.
     */
    public void setEndpointAddress(String endpointAddress) {
        setString(EndpointAddressOverride, endpointAddress);
    }

    public String getEndpointAddress() {
        return getString(EndpointAddressOverride);
    }

    public String getBackupEndpointAddress() {
        return getString(BackupEndpointAddressOverride);
    }


    public void setAllowAnonymousAccess(boolean allow) {
        setBoolean(AllowAnonymousAccess, allow);
    }

    public boolean getAllowAnonymousAccess() {
        return getBoolean(AllowAnonymousAccess);
    }

    public double getStaleThreshold() {
        return getDouble(StaleThreshold);
    }

    public void setStaleThreshold(double staleThreshold) {
        setDouble(StaleThreshold, staleThreshold);
    }

    public void setAutoCastWrites(boolean autoCastWrites) {
        setBoolean(AutoCastWrites, autoCastWrites);
    }

    public boolean getExposeTagProviders() {
        return getBoolean(ExposeTagProviders);
    }

    public boolean isUpgraded() {
        return getBoolean(Upgraded);
    }

    public void setUpgraded(boolean upgraded) {
        setBoolean(Upgraded, upgraded);
    }

    /**
     * Returns the shared static META, so every instance reports the same field schema.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
