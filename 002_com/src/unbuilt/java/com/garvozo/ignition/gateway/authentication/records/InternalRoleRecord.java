/*
 * Persisted role of an internal user source, tied to its profile by ProfileId. The form shows only
 * the role's name and description.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * Represents a role in the internal auth database. There is a many-to-many
 * relationship between roles and users, handled by 
 * {@link InternalUserRoleMapping}
 */
public class InternalRoleRecord extends PersistentRecord {

    /**
     * Stored in the table "InternalRoleTable". The fields below register against this descriptor,
     * so it must be declared first.
     */
    public static final RecordMeta<InternalRoleRecord> META = new RecordMeta<InternalRoleRecord>(InternalRoleRecord.class, "InternalRoleTable");
    
    /**
     * Generated identity. Role mappings refer to roles by this value.
     */
    public static final IdentityField RoleId = new IdentityField(META, "RoleId");
    /**
     * The value cleanupInternalAuth queries on to delete a profile's roles.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(META, 
        UserSourceProfileRecord.META, "Profile", ProfileId);
    
    /**
     * Mandatory and descriptive, and shown in the Main category.
     */
    public static final StringField Rolename = new StringField(META, "Rolename", new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});
    /**
     * Defaults to the empty string and is edited as multi-line text.
     */
    public static final StringField Description = new StringField(META, "Description", new SFieldFlags[]{SFieldFlags.SDESCRIPTIVE}).setDefault("").setMultiLine();
    
    static final Category Main = new Category("InternalRoleRecord.Category.Main.Name", 0).include(
    	Rolename, Description);
    
    
    static {
        // Hidden because the profile is set by the owning profile, not on the form.
        Profile.getFormMeta().setVisible(false);
    }
    
    public RecordMeta<?> getMeta() {
        return META;
    }
    
    /**
     * Returns the generated id, read as a long.
     */
    public long getRoleId() {
        return getLong(RoleId);
    }
    
    public String getRolename() {
        return getString(Rolename);
    }
}
