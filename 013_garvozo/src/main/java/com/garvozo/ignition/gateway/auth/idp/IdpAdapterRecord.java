/*
 * Maps rows of the IDP_ADAPTERS table, each holding an identity id, a config string stored as a
 * UTF-8 blob, and a migrated flag that starts as false. Each setter writes through the
 * PersistentRecord accessors and returns this, so calls can be chained.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.nio.charset.StandardCharsets;

@Deprecated(since = "8.3.0")
public class IdpAdapterRecord extends PersistentRecord {

    public static final RecordMeta<IdpAdapterRecord> META = new RecordMeta<>(IdpAdapterRecord.class, "IDP_ADAPTERS");

    public static final IdentityField ID = new IdentityField(META);
    public static final BlobField CONFIG = new BlobField(META, "CONFIG");
    public static final BooleanField MIGRATED = new BooleanField(META, "MIGRATED")
        .setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(ID);
    }

    public IdpAdapterRecord setId(long id) {
        setLong(ID, id);
        return this;
    }

    public String getConfig() {
        var configBytes = getBytes(CONFIG);
        // Decodes with UTF-8 to match setConfig. A blob written in another charset would not read
        // back as the same text.
        return new String(configBytes, StandardCharsets.UTF_8);
    }

    public IdpAdapterRecord setConfig(String config) {
        // A null config throws NullPointerException here, before anything is stored.
        var configBytes = config.getBytes(StandardCharsets.UTF_8);
        setBytes(CONFIG, configBytes);
        return this;
    }

    public boolean isMigrated() {
        return getBoolean(MIGRATED);
    }

    public IdpAdapterRecord setMigrated(boolean migrated) {
        setBoolean(MIGRATED, migrated);
        return this;
    }
}
