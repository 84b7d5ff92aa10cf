/*
 * Persisted key/value properties for an internal user. Each row is keyed by the user and the
 * property name.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Stores extra key/value properties for an internal user.
 */
public class InternalUserExtraPropsRecord extends PersistentRecord {
    
	
    public static final RecordMeta<InternalUserExtraPropsRecord> META = 
        new RecordMeta<InternalUserExtraPropsRecord>(InternalUserExtraPropsRecord.class, "InternalUserExtraProps");
    
    /**
     * Part of a two-column primary key. cleanupInternalAuth also uses this column to find a user's
     * properties for deletion.
     */
    public static final LongField UserId = new LongField(META, "UserId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<InternalUserRecord> User = new ReferenceField<InternalUserRecord>(META, 
        InternalUserRecord.META, "User", UserId);
    /**
     * The second key column, together with UserId. A given user can have only one value per key.
     */
    public static final StringField PropertyKey = new StringField(META, "PropertyKey", new SFieldFlags[]{SFieldFlags.SPRIMARY_KEY});
    public static final StringField PropertyValue = new StringField(META, "PropertyValue");
    
    public RecordMeta<?> getMeta() {
        return META;
    }
}
