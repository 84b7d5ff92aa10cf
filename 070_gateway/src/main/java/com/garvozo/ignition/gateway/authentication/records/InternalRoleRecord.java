/*
 * Describes the columns of a role table row for the local persistence layer. META ties the class
 * to its table name, and each static field registers one column against that META as the class
 * initializes. Profile pairs with ProfileId to link a role to a user source profile record.
 * getMeta hands the shared META to code that handles instances generically.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * No Longer used as of 8.3.x, but kept here for the purpose of migration.
 */
@Deprecated(since = "8.3")
public class InternalRoleRecord extends PersistentRecord {

    /**
     * Declared first because static initializers run in textual order. Every field below passes
     * META to its constructor and would otherwise receive null.
     */
    public static final RecordMeta<InternalRoleRecord> META = new RecordMeta<>(InternalRoleRecord.class, "InternalRoleTable");

    public static final IdentityField RoleId = new IdentityField(META, "RoleId");
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<UserSourceProfileRecord> Profile =
    	new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);
    public static final StringField Rolename = new StringField(META, "Rolename", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");

    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);
    public static final StringField MigratedUuid = new StringField(META, "MigratedUuid").setDefault("");
    
    @Override
    public RecordMeta<?> getMeta() {
       return META;
    }
}
