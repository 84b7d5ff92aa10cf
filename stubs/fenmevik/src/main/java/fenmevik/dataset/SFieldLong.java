// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** A 64 bit integer field. */
public class SFieldLong extends SFieldNumber {

    public SFieldLong(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    public String defaultSqlDataType() {
        return "BIGINT";
    }

    @Override
    public int javaSqlType() {
        return Types.BIGINT;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        long v = rs.getLong(sqlIndex);
        return rs.wasNull() ? null : v;
    }

    @Override
    Object fromNumber(Number n) {
        return n.longValue();
    }

    @Override
    Object fromString(String s) {
        return Long.valueOf(s);
    }
}
