// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** A text field of at most maxSize characters. */
public class SFieldString extends SFieldScalar {
    private final int maxSize;

    public SFieldString(SRecordMeta<?> meta, String columnName, int maxSize, SFieldFlags... flags) {
        super(meta, columnName, flags);
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public String defaultSqlDataType() {
        return "VARCHAR(" + maxSize + ")";
    }

    @Override
    public int javaSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return rs.getString(sqlIndex);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return raw == null ? null : raw.toString();
    }
}
