/*
 * Local database record, stored in the table described by META, that maps a managed tag provider
 * name to a provider id and keeps a non-use counter. incrementAllNonUse raises every row's counter
 * by one in a single statement, and resetUseCount sets one record's counter back to zero. The
 * counter therefore counts the increments since that record's last reset.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class ManagedTagProviderProfileRecord extends PersistentRecord {

	public static final RecordMeta<ManagedTagProviderProfileRecord> META = new RecordMeta<>(ManagedTagProviderProfileRecord.class,"SimpleTagProviderProfile");

    /**
     * Name is the primary key, so there is one record per provider name.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SPRIMARY_KEY);

    public static final LongField ProviderId = new LongField(META, "ProviderId");

    public static final IntField NonUseCount = new IntField(META, "NonUseCount");


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }


    public String getName() {
        return getString(Name);
    }

    public void setName(String value) {
        setString(Name, value);
    }


    public long getProviderId() {
        return getLong(ProviderId);
    }

    public void setProviderId(long value) {
        setLong(ProviderId, value);
    }

    public void resetUseCount() {
        setInt(NonUseCount, 0);
    }

    public static void incrementAllNonUse(PersistenceSession session) {

            // The statement has no WHERE clause, in the form UPDATE <table> set <field>=<field>+1,
            // so it updates every row in the table.
            String sql = String.format("UPDATE %s set %s=%s+1", META.getTableName(), NonUseCount.getFieldName(), NonUseCount.getFieldName());
            session.rawUpdateDB(sql);
            // The session is committed inside this call, right after the update.
            session.commit();

    }



}
