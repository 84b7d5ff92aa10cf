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
import fenmevik.sessionjdbc.ClusterAwareSequenceGenerator;
import fenmevik.sessionjdbc.SGenerator;

/**
 * Generic ID field definition that includes the definition of the corresponding
 * sequence. 
 */
public class IdentityField extends SFieldLong {

    /**
     * Transient, so it is null after deserialization and getTheGenerator builds a new one on first
     * use.
     */
    transient SGenerator generator;

    String seqName;

    Object[] genParams;

    /**
     * The default constructor for a sequence-generated key field.
     * 
     * @param meta
     *            the owning record definition
     */
    public IdentityField(SRecordMeta<?> meta) {
        // Default column name is the table name plus "_ID", e.g. table "USERS" gives column
        // "USERS_ID".
        this(meta, meta.getTableName() + "_ID");
    }

    /**
     * The version of the constructor with a custom name.
     * 
     * @param meta
     *            the owning record definition
     * @param columnName
     *            the field name
     */
    public IdentityField(SRecordMeta<?> meta, String columnName) {
        super(meta, columnName, new SFieldFlags[] { SFieldFlags.SPRIMARY_KEY });
        // The sequence is named from the table, not the column, so a custom column name still uses
        // "USERS_SEQ".
        seqName = meta.getTableName() + "_SEQ";
        genParams = new Object[] { seqName };
        // Remove a validator that may be copied from the parent
        List<SValidatorI> validators = getValidators();
        // Iterator.remove is used so entries can be dropped while walking the list.
        for (Iterator<SValidatorI> it = validators.iterator(); it.hasNext();) {
            SValidatorI val = it.next();
            if (val instanceof SValidatorNotNull) {
                it.remove();
            }
        }
    }

    @Override
    public SGeneratorMode getGeneratorMode() {
        return SGeneratorMode.SSEQUENCE;
    }

    @Override
    public Object[] getGeneratorParameter() {
        return genParams;
    }

    @Override
    synchronized public Object getTheGenerator() {
        if (generator == null) {
            generator = new ClusterAwareSequenceGenerator(this, seqName);
        }
        return generator;
    }

    @Override
    public void setTheGenerator(Object theGenerator) {
        // The generator is fixed to the cluster-aware sequence; replacing it is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGenerated() {
        return true;
    }

    @Override
    public <T extends SFieldScalar> T setGeneratorMode(SGeneratorMode gen, Object... params) {
        // The mode is always SSEQUENCE with the sequence name as parameter, so changing it is
        // rejected.
        throw new UnsupportedOperationException();
    }

    public String getSeqName() {
        return seqName;
    }

}
