// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** A 32 bit integer field. */
public class SFieldInteger extends SFieldNumber {

    public SFieldInteger(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    public String defaultSqlDataType() {
        return "INTEGER";
    }

    @Override
    public int javaSqlType() {
        return Types.INTEGER;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        int v = rs.getInt(sqlIndex);
        return rs.wasNull() ? null : v;
    }

    @Override
    Object fromNumber(Number n) {
        return n.intValue();
    }

    @Override
    Object fromString(String s) {
        return Integer.valueOf(s);
    }
}
