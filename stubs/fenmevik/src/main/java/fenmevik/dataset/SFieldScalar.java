// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;

import fenmevik.sessionjdbc.SGenerator;

/** A field stored in one column of the record's table. */
public abstract class SFieldScalar extends SFieldMeta {
    /** When set, the SQL type used for the column instead of {@link #defaultSqlDataType()}. */
    public String sqlDataTypeOverride;

    private SGeneratorMode generatorMode = SGeneratorMode.SNONE;
    private Object[] generatorParameter = new Object[0];
    private SGenerator generator;

    protected SFieldScalar(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    /** The column holding the field; the same as the field name. */
    public String getColumnName() {
        return getFieldName();
    }

    /** The SQL type used for the column when the table is created. */
    public abstract String defaultSqlDataType();

    /** The {@link java.sql.Types} constant used when a null is written. */
    public abstract int javaSqlType();

    /** Reads the field's value from the given column of the current row. */
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        Object raw = rs.getObject(sqlIndex);
        return raw == null ? null : convertToDataSetFieldType(raw);
    }

    /** Converts the field's value into the value bound to a statement parameter. */
    public Object writeFieldValue(Object value) {
        return value;
    }

    /** Converts a value given to a setter into the field's Java type. */
    protected Object convertToDataSetFieldType(Object raw) {
        return raw;
    }

    /** Whether this field can hold a foreign key to the given primary key field. */
    public boolean isFKeyCompatible(SFieldScalar field) {
        return getClass().isInstance(field) || field.getClass().isInstance(this)
                || (this instanceof SFieldNumber && field instanceof SFieldNumber);
    }

    public SGeneratorMode getGeneratorMode() {
        return generatorMode;
    }

    public Object[] getGeneratorParameter() {
        return generatorParameter;
    }

    /** Sets how new values are generated; for {@link SGeneratorMode#SSEQUENCE} the parameter is the sequence name. */
    @SuppressWarnings("unchecked")
    public <T extends SFieldScalar> T setGeneratorMode(SGeneratorMode mode, Object... parameter) {
        this.generatorMode = mode;
        this.generatorParameter = parameter;
        this.generator = null;
        return (T) this;
    }

    /** The generator that hands out new values for this field, or null if the field is not generated. */
    public Object getTheGenerator() {
        if (generator == null && getGeneratorMode() == SGeneratorMode.SSEQUENCE) {
            generator = new SGenerator(this, String.valueOf(getGeneratorParameter()[0]));
        }
        return generator;
    }
}
