/*
 * Declares the stored settings of a database authentication profile: a key tied to the owning user
 * source profile, a mandatory datasource reference, an authentication Mode, query strings, a table
 * name prefix, and deprecated table, column and hash settings. Each field is a column descriptor
 * built against the shared META, so an instance carries values only through these descriptors.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * Holds all settings/configuration items for a database authentication profile.
 */
@Deprecated(since = "8.3.0")
public class DBAuthProperties extends PersistentRecord {
    /**
     * META is declared first because every field below passes it to its constructor, and static
     * initializers run top to bottom.
     */
    public static final RecordMeta<DBAuthProperties> META =
            new RecordMeta<>(DBAuthProperties.class, "AuthProfileProperties_DB");

    /**
     * As the primary key, ProfileId allows at most one settings row per profile.
     */
    public static final LongField ProfileId =
            new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * The Profile reference uses ProfileId as its linking column, so the key and the link are the
     * same value.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile =
            new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    /**
     * The field is mandatory but defaults to null, so a fresh record has no datasource until one
     * is set.
     */
    public static final LongField DatasourceId =
            new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);

    /**
     * The reference is flagged mandatory in the same expression, and the result is cast back to
     * its declared generic type.
     */
    public static final ReferenceField<DatasourceRecord> Datasource = (ReferenceField<DatasourceRecord>)
            new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId)
                    .addFlag(SFieldFlags.SMANDATORY);

    /**
     * Mode defaults to DBAuthMode.Automatic. It is the only enum setting in this record.
     */
    public static final EnumField<DBAuthMode> Mode =
            new EnumField<>(META, "Mode", DBAuthMode.class).setDefault(DBAuthMode.Automatic);


    /**
     * Unlike the hybrid record, where AutoCreate has no default, here it defaults to true.
     */
    @Deprecated
    public static final BooleanField AutoCreate =
            new BooleanField(META, "AutoCreate").setDefault(true);

    @Deprecated
    public static final BooleanField Expert =
            new BooleanField(META, "ExpertMode").setDefault(true);

    /**
     * AuthQuery and the query strings after it carry no default.
     */
    public static final StringField AuthQuery =
            new StringField(META, "AuthQuery");

    public static final StringField BadgeAuthQuery =
            new StringField(META, "BadgeAuthQuery");

    public static final StringField RoleQuery =
            new StringField(META, "RoleQuery");

    public static final StringField UserRoleQuery =
            new StringField(META, "UserRoleQuery");

    public static final StringField FindUserQuery =
            new StringField(META, "FindUserQuery");

    public static final StringField UserQuery =
            new StringField(META, "UserQuery");

    public static final StringField ContactInfoQuery =
            new StringField(META, "ContactInfoQuery");

    public static final StringField ScheduleAdjustmentQuery =
            new StringField(META, "ScheduleAdjustmentQuery");

    public static final StringField ExtraPropsQuery =
            new StringField(META, "ExtraPropsQuery");

    /**
     * TableNamePrefix is the only non-deprecated string here with a non-empty default.
     */
    public static final StringField TableNamePrefix =
            new StringField(META, "TableNamePrefix").setDefault("scada_");

    @Deprecated
    public static final StringField UserTable =
            new StringField(META, "UserTable");

    @Deprecated
    public static final StringField UserIdColumn =
            new StringField(META, "UserIdColumn");

    @Deprecated
    public static final StringField UserNameColumn =
            new StringField(META, "UserNameColumn");

    /**
     * UserPasswordColumn and HashFunction appear in this record but not in the hybrid one, which
     * has no password column settings.
     */
    @Deprecated
    public static final StringField UserPasswordColumn =
            new StringField(META, "UserPasswordColumn");

    @Deprecated
    public static final StringField HashFunction =
            new StringField(META, "HashFunction");

    @Deprecated
    public static final StringField RoleTable =
            new StringField(META, "RoleTable");

    @Deprecated
    public static final StringField RoleIdColumn =
            new StringField(META, "RoleIdColumn");

    @Deprecated
    public static final StringField RoleNameColumn =
            new StringField(META, "RoleNameColumn");

    @Deprecated
    public static final StringField MappingTable =
            new StringField(META, "MappingTable");

    @Deprecated
    public static final StringField MappingRoleIdColumn =
            new StringField(META, "MappingRoleIdColumn");

    @Deprecated
    public static final StringField MappingUserIdColumn =
            new StringField(META, "MappingUserIdColumn");

    /**
     * This returns the single static META shared by all instances.
     */
    @Override
    public RecordMeta<DBAuthProperties> getMeta() {
        return META;
    }
}
