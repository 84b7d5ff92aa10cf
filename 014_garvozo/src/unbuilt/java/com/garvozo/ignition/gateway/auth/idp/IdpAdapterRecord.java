/*
 * Maps one row of the IDP_ADAPTERS table: a generated identity ID plus a CONFIG blob holding an
 * adapter configuration as text. setConfig and getConfig convert between String and UTF-8 bytes,
 * so a string stored through setConfig reads back unchanged.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import fenmevik.dataset.SFieldFlags;

public class IdpAdapterRecord extends PersistentRecord {
    public static final RecordMeta<IdpAdapterRecord> META
        = new RecordMeta<>(IdpAdapterRecord.class, "IDP_ADAPTERS");

    public static final IdentityField ID = new IdentityField(META);

    public static final BlobField CONFIG =
        new BlobField(META, "CONFIG", new SFieldFlags[0]);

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
        // Decoding with new String does not throw on bytes that are not valid UTF-8; each
        // malformed sequence becomes a replacement character instead.
        byte[] configBytes = getBytes(CONFIG);
        return new String(configBytes, StandardCharsets.UTF_8);
    }

    public IdpAdapterRecord setConfig(@Nonnull String config) {
        // Encodes as UTF-8 to match the decoding in getConfig; a null config throws
        // NullPointerException here before anything is stored.
        byte[] configBytes = config.getBytes(StandardCharsets.UTF_8);
        setBytes(CONFIG, configBytes);
        return this;
    }

}
