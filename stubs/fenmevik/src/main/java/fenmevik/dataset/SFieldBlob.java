// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** A binary field of at most maxSize bytes; values are byte arrays. */
public class SFieldBlob extends SFieldScalar {
    private final int maxSize;

    public SFieldBlob(SRecordMeta<?> meta, String columnName, int maxSize, SFieldFlags... flags) {
        super(meta, columnName, flags);
        this.maxSize = maxSize;
    }

    @Override
    public String defaultSqlDataType() {
        return "BLOB";
    }

    @Override
    public int javaSqlType() {
        return Types.BLOB;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return rs.getBytes(sqlIndex);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        if (raw instanceof byte[] bytes && bytes.length > maxSize) {
            throw new IllegalArgumentException(this + " takes at most " + maxSize + " bytes, not " + bytes.length);
        }
        if (raw == null || raw instanceof byte[]) {
            return raw;
        }
        throw new IllegalArgumentException(this + " takes byte[] values, not " + raw.getClass().getName());
    }
}
