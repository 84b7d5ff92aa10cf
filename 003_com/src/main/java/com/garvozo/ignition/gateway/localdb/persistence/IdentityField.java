package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.Iterator;
import java.util.List;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SGeneratorMode;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.validation.SValidatorI;
import fenmevik.dataset.validation.SValidatorNotNull;
import fenmevik.sessionjdbc.SGenerator;

/**
 * Identity field - a long primary key that we can't change.
 */
public class IdentityField extends SFieldLong {
    transient SGenerator generator;
    String seqName;
    Object[] genParams;

    public IdentityField(SRecordMeta<?> meta) {
        // Defaults the column to the table name plus "_ID", so a table "USERS" gets the key column
        // "USERS_ID".
        this(meta, meta.getTableName() + "_ID");
    }

    public IdentityField(SRecordMeta<?> meta, String columnName) {
        super(meta, columnName, new SFieldFlags[]{SFieldFlags.SPRIMARY_KEY});
        // The sequence name always comes from the table, not the column, so "USERS" draws from
        // "USERS_SEQ" even when a custom column name is given.
        this.seqName = meta.getTableName() + "_SEQ";
        this.genParams = new Object[]{seqName};

        // Generated fields get their value from the sequence, so the NotNull validator is removed.
        List<SValidatorI> validators = this.getValidators();
        // Iterator.remove is used because removing from the list inside a for-each would throw
        // ConcurrentModificationException.
        for (Iterator<SValidatorI> it = validators.iterator(); it.hasNext(); ) {
            SValidatorI val = it.next();
            if (val instanceof SValidatorNotNull)
                it.remove();
        }
    }

    public SGeneratorMode getGeneratorMode() {
        return SGeneratorMode.SSEQUENCE;
    }

    public Object[] getGeneratorParameter() {
        return genParams;
    }

    public boolean isGenerated() {
        return true;
    }

    /**
     * Not supported: the generator mode of an identity field is fixed to a sequence.
     *
     * @param mode
     * @param parameter
     * @throws UnsupportedOperationException always
     */
    public <T extends SFieldScalar> T setGeneratorMode(SGeneratorMode mode, Object... parameter) {
        // Always throws, which keeps the sequence mode and parameters fixed for the life of the
        // field.
        throw new UnsupportedOperationException();
    }

    public String getSeqName() {
        return seqName;
    }
}
