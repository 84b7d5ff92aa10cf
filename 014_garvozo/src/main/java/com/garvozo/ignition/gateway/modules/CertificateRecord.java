/*
 * Maps the CERTIFICATES table of the gateway's local persistence layer: the static META describes
 * the table, each static field object names one column, and instances read column values through
 * the inherited typed getters.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class CertificateRecord extends PersistentRecord {

    public static final RecordMeta<CertificateRecord> META = new RecordMeta<>(CertificateRecord.class, "CERTIFICATES");

    public static final IdentityField Id = new IdentityField(META);

    public static final BlobField Thumbprint = new BlobField(META, "Thumbprint");

    public static final StringField SubjectName = new StringField(META, "SubjectName");


    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the raw bytes held in the Thumbprint blob column of this row.
     */
    public byte[] getThumbprint() {
        return getBytes(Thumbprint);
    }
}
