/*
 * Maps the SECURITY_LEVELS table to a record with an identity key and a CONFIG blob holding the
 * configuration as UTF-8 text.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class SecurityLevelRecord extends PersistentRecord {

    public static final RecordMeta<SecurityLevelRecord> META = new RecordMeta<>(SecurityLevelRecord.class, "SECURITY_LEVELS");

    /**
     * The config service only ever uses id 0, so one row holds the whole configuration.
     */
    public static final IdentityField ID = new IdentityField(META);

    public static final BlobField CONFIG = new BlobField(META, "CONFIG");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(ID);
    }

    public void setId(long id) {
        setLong(ID, id);
    }

    /**
     * Decodes the blob as UTF-8, the encoding setConfig writes, so a round trip returns the same
     * string.
     */
    public String getConfig() {
        byte[] configBytes = getBytes(CONFIG);
        return new String(configBytes, StandardCharsets.UTF_8);
    }

    public void setConfig(@Nonnull String config) {
        byte[] configBytes = config.getBytes(StandardCharsets.UTF_8);
        setBytes(CONFIG, configBytes);
    }

}
