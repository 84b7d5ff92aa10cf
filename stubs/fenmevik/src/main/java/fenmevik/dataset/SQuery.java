// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * A query for records of one meta. Conditions added with the builder methods are joined with AND;
 * every value becomes a statement parameter.
 */
public class SQuery<T extends SRecordInstance> {
    final SRecordMeta<T> meta;
    final SQueryMode queryMode;
    final SSelectMode selectMode;
    /** The fields to read besides the key, or null for those of the select mode. */
    final List<SFieldScalar> selectedFields;
    final List<String> conditions = new ArrayList<>();
    final List<Object> parameters = new ArrayList<>();
    final List<String> ordering = new ArrayList<>();

    public SQuery(SRecordMeta<? extends T> meta) {
        this(meta, SQueryMode.SBASIC, SSelectMode.SNORMAL);
    }

    public SQuery(SRecordMeta<? extends T> meta, SSelectMode selectMode) {
        this(meta, SQueryMode.SBASIC, selectMode);
    }

    public SQuery(SRecordMeta<? extends T> meta, SQueryMode queryMode) {
        this(meta, queryMode, SSelectMode.SNORMAL);
    }

    @SuppressWarnings("unchecked")
    public SQuery(SRecordMeta<? extends T> meta, SQueryMode queryMode, SSelectMode selectMode) {
        this.meta = (SRecordMeta<T>) meta;
        this.queryMode = queryMode;
        this.selectMode = selectMode;
        this.selectedFields = null;
    }

    /** Reads only the key and the given fields; other fields are read when first used. */
    @SuppressWarnings("unchecked")
    public SQuery(SRecordMeta<? extends T> meta, SQueryMode queryMode, SFieldMeta... fields) {
        this.meta = (SRecordMeta<T>) meta;
        this.queryMode = queryMode;
        this.selectMode = SSelectMode.SNORMAL;
        this.selectedFields = new ArrayList<>();
        for (SFieldMeta field : fields) {
            if (field instanceof SFieldReference<?> ref) {
                checkOwn(ref);
                selectedFields.addAll(ref.foreignKeyList());
            } else {
                selectedFields.add(scalar(field));
            }
        }
    }

    /** Field equals value; a null value matches nulls, a reference field takes the referenced record. */
    public SQuery<T> eq(SFieldMeta field, Object value) {
        if (field instanceof SFieldReference<?> ref) {
            return referenceCondition(ref, (SRecordInstance) value, true);
        }
        return value == null ? isNull(field) : compare(field, "=", value);
    }

    /** Field differs from value; a null value matches non-nulls. Rows where the column is null never match a value. */
    public SQuery<T> ne(SFieldMeta field, Object value) {
        if (field instanceof SFieldReference<?> ref) {
            return referenceCondition(ref, (SRecordInstance) value, false);
        }
        if (value == null) {
            conditions.add(SSql.column(scalar(field)) + " IS NOT NULL");
            return this;
        }
        return compare(field, "<>", value);
    }

    public SQuery<T> gt(SFieldMeta field, Object value) {
        return compare(field, ">", value);
    }

    public SQuery<T> ge(SFieldMeta field, Object value) {
        return compare(field, ">=", value);
    }

    public SQuery<T> lt(SFieldMeta field, Object value) {
        return compare(field, "<", value);
    }

    public SQuery<T> le(SFieldMeta field, Object value) {
        return compare(field, "<=", value);
    }

    /** SQL LIKE with the pattern as given ("%" and "_" are wildcards). */
    public SQuery<T> like(SFieldMeta field, String pattern) {
        conditions.add(SSql.column(scalar(field)) + " LIKE ?");
        parameters.add(pattern);
        return this;
    }

    /** Field is one of the values; no values match no rows. */
    public SQuery<T> in(SFieldMeta field, Object... values) {
        SFieldScalar scalar = scalar(field);
        if (values.length == 0) {
            conditions.add("1=0");
            return this;
        }
        StringBuilder sb = new StringBuilder(SSql.column(scalar)).append(" IN (");
        int n = 0;
        for (Object value : values) {
            sb.append(n++ == 0 ? "?" : ", ?");
            addParameter(scalar, value);
        }
        conditions.add(sb.append(')').toString());
        return this;
    }

    public SQuery<T> isNull(SFieldMeta field) {
        if (field instanceof SFieldReference<?> ref) {
            return referenceCondition(ref, null, true);
        }
        conditions.add(SSql.column(scalar(field)) + " IS NULL");
        return this;
    }

    public SQuery<T> ascending(SFieldMeta field) {
        ordering.add(SSql.column(scalar(field)));
        return this;
    }

    public SQuery<T> descending(SFieldMeta field) {
        ordering.add(SSql.column(scalar(field)) + " DESC");
        return this;
    }

    private SQuery<T> compare(SFieldMeta field, String operator, Object value) {
        SFieldScalar scalar = scalar(field);
        conditions.add(SSql.column(scalar) + " " + operator + " ?");
        addParameter(scalar, value);
        return this;
    }

    private void addParameter(SFieldScalar field, Object value) {
        parameters.add(field.writeFieldValue(field.convertToDataSetFieldType(value)));
    }

    private SQuery<T> referenceCondition(SFieldReference<?> ref, SRecordInstance target, boolean equal) {
        checkOwn(ref);
        List<SFieldScalar> fks = ref.foreignKeyList();
        List<SFieldScalar> pks = ref.getReferencedPrimaryKeys();
        Object[] keys = new Object[fks.size()];
        for (int i = 0; i < keys.length && target != null; i++) {
            keys[i] = target.getObject(pks.get(i));
            if (keys[i] == null) {
                // a record without a key yet is not referenced by any row
                conditions.add(equal ? "1=0" : "1=1");
                return this;
            }
        }
        StringBuilder sb = new StringBuilder(equal ? "(" : "NOT (");
        for (int i = 0; i < fks.size(); i++) {
            sb.append(i > 0 ? " AND " : "").append(SSql.column(fks.get(i)));
            if (target == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                addParameter(fks.get(i), keys[i]);
            }
        }
        conditions.add(sb.append(')').toString());
        return this;
    }

    private SFieldScalar scalar(SFieldMeta field) {
        checkOwn(field);
        if (!(field instanceof SFieldScalar scalar)) {
            throw new IllegalArgumentException(field + " is not a column");
        }
        return scalar;
    }

    private void checkOwn(SFieldMeta field) {
        if (field.getRecordMeta() != meta) {
            throw new IllegalArgumentException(field + " is not a field of " + meta.getTableName());
        }
    }

    @Override
    public String toString() {
        return "[SQuery " + SSql.select(this) + " " + parameters + "]";
    }
}
