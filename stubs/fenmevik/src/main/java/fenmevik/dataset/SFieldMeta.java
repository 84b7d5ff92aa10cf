// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenmevik.dataset.validation.SValidatorI;
import fenmevik.dataset.validation.SValidatorNotNull;

/** A field of a record: either a column ({@link SFieldScalar}) or a reference to another record. */
public abstract class SFieldMeta {
    private final SRecordMeta<?> recordMeta;
    private final String fieldName;
    private final int fieldIndex;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final Map<Object, Object> userProperties = new HashMap<>();
    private final List<SValidatorI> validators = new ArrayList<>();

    protected SFieldMeta(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        this.recordMeta = recordMeta;
        this.fieldName = fieldName;
        for (SFieldFlags flag : flags) {
            this.flags.add(flag);
        }
        this.fieldIndex = recordMeta.addField(this);
        addNotNullIfRequired();
    }

    /** Key and mandatory columns get a {@link SValidatorNotNull}. */
    private void addNotNullIfRequired() {
        if (this instanceof SFieldScalar && (isPrimary() || isMandatory())
                && validators.stream().noneMatch(v -> v instanceof SValidatorNotNull)) {
            validators.add(new SValidatorNotNull());
        }
    }

    public SRecordMeta<?> getRecordMeta() {
        return recordMeta;
    }

    public String getFieldName() {
        return fieldName;
    }

    int getFieldIndex() {
        return fieldIndex;
    }

    /** The field's flags; changes to the set change the field. */
    public Set<SFieldFlags> getFlags() {
        return flags;
    }

    public SFieldMeta addFlag(SFieldFlags flag) {
        flags.add(flag);
        if (flag == SFieldFlags.SMANDATORY || flag == SFieldFlags.SPRIMARY_KEY) {
            addNotNullIfRequired();
        }
        return this;
    }

    public boolean isPrimary() {
        return flags.contains(SFieldFlags.SPRIMARY_KEY);
    }

    public boolean isMandatory() {
        return flags.contains(SFieldFlags.SMANDATORY);
    }

    public Map<Object, Object> getUserProperties() {
        return userProperties;
    }

    public Object getUserProperty(Object key) {
        return userProperties.get(key);
    }

    public SFieldMeta putUserProperty(Object key, Object value) {
        userProperties.put(key, value);
        return this;
    }

    /**
     * Asks for the column name to be quoted in SQL, as a reserved word such as LIMIT must be. This
     * stand-in writes every identifier quoted ({@link SSql#quote}), so the column already is.
     */
    public SFieldMeta setQuoted(boolean quoted) {
        return this;
    }

    /** The validators run when a value is set and before a record is written; the list is live. */
    public List<SValidatorI> getValidators() {
        return validators;
    }

    public SFieldMeta addValidator(SValidatorI validator) {
        validators.add(validator);
        return this;
    }

    /** Runs the validators against the record's current value of this field. */
    void validate(SRecordInstance instance) {
        for (SValidatorI validator : validators) {
            validator.onValidate(this, instance);
        }
    }

    @Override
    public String toString() {
        return recordMeta.getTableName() + "." + fieldName;
    }
}
